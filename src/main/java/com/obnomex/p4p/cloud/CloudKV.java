package com.obnomex.p4p.cloud;

import org.json.JSONObject;

/**
 * A key value entry of the cloud store (synchronized with the server by CloudSync)
 *
 */
public class CloudKV {

    private static final String KEY = "key";
    private static final String VAL = "val";
    private static final String IS_SYNC = "isSync";
    private static final String IS_DELETED = "isDeleted";

    protected CloudManager mCM;
    protected String mKey;
    protected String mVal;
    protected boolean mSync;
    /**
     * An entry starts as not deleted.
     */
    protected boolean mDeleted = false;

    /**
     * A locally set value: it is sent to the server with the next sync
     */
    public CloudKV(CloudManager cm, String key, String val){
        // mSync false, so needsSync() is true until a sync sets it.
        this(cm, key, val, false);
    }

    public CloudKV(CloudManager cm, String key, String val, boolean isSync){
        this.mCM = cm;
        this.mKey = key;
        this.mVal = val;
        this.mSync = isSync;
    }

    /**
     * null for null input or a missing key; a missing value becomes "", and missing flags become
     * false.
     */
    public static CloudKV fromJSON(JSONObject kvInfo){

        if(kvInfo == null)
            return null;

        try {
            // Takes the current CloudManager, which is null before init; delete() then changes
            // only this object and saves nothing.
            CloudKV kv = new CloudKV(CloudManager.get(),
                    kvInfo.getString(KEY),
                    kvInfo.optString(VAL, ""),
                    kvInfo.optBoolean(IS_SYNC, false));
            kv.mDeleted = kvInfo.optBoolean(IS_DELETED, false);
            return kv;

        }catch (Throwable t){
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Marks the value as deleted: the next sync sends it with an empty value and the server removes it
     */
    public void delete(){
        // The flags are set before putKV, so the stored and saved entry is already the deleted
        // one.
        mDeleted = true;
        mSync = false;
        if(mCM != null){
            mCM.putKV( this ); // replaces the entry with this key and saves the local store
        }
    }

    public boolean isDeleted() { return mDeleted; }

    public String key() { return mKey; }

    /**
     * Inverse of the stored isSync flag.
     */
    public boolean needsSync() { return !mSync; }

    public void setSync(boolean isSync) { mSync = isSync; }

    public JSONObject toJSONObject(){
        try {
            JSONObject kvInfo = new JSONObject();
            kvInfo.put(KEY, mKey);
            kvInfo.put(VAL, mVal);
            kvInfo.put(IS_SYNC, mSync);
            kvInfo.put(IS_DELETED, mDeleted);
            return kvInfo;

        }catch (Throwable t){
            t.printStackTrace();
        }

        // An empty object when building the JSON fails.
        return new JSONObject();
    }

    public String val() { return mVal; }

    /**
     * @return the value as a number, defaultVal if it is none
     */
    public long valAsLong(long defaultVal){
        try {
            // e.g. "42" gives 42, while null, "" and "4.2" give defaultVal.
            return Long.parseLong( mVal );
        }catch (Throwable t){
            return defaultVal;
        }
    }

}
