/*
 * Holds one followed topic: its phrase, the cleaned phrase used as its name, app and sign-on ids,
 * remote folder id, active flag and creation time. It is built either from an id and a phrase or
 * by streaming one JSON object through parse, which sets only the fields whose keys it finds.
 * equals and hashCode cover the same eight fields, so equal folders hash alike.
 */
package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.util.HashEq;

import java.io.IOException;

public class TMGSTopicFolder {

    /**
     * In folders parsed from JSON this is the folder id string's hashCode, so equal id strings
     * give equal ids; for "ab" it is 97 * 31 + 98 = 3105.
     */
    protected long mUniqueId;
    protected long mCreateTsMillis;
    protected String mPhrase;
    protected String mCleanPhrase;
    protected String mAppId;
    protected String mSsoId;
    protected String mGsFolderId;
    protected boolean mActive;


    /**
     * JSON keys read by parse; other keys are skipped.
     */
    public static final String K_GS_FOLDER_ID = "id";
    public static final String K_APP_ID = "appId";
    public static final String K_SSO_ID = "ssoId";
    public static final String K_PHRASE = "phrase";
    public static final String K_CLEAN_PHRASE = "cleanPhrase";
    public static final String K_ACTIVE = "active";
    public static final String K_CREATED = "created";

    public TMGSTopicFolder(long uniqueId, String phrase)
    {
        mUniqueId = uniqueId;
        mPhrase = phrase;
    }

    public TMGSTopicFolder(JsonReader json) throws IOException
    {
        parse(json);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TMGSTopicFolder that = (TMGSTopicFolder) o;
        // phrase, cleanPhrase and gsFolderId are compared by calling equals on this object's
        // value, so they must be non-null here; the app and sign-on ids go through HashEq.
        return mActive == that.mActive &&
                mUniqueId == that.mUniqueId &&
                mCreateTsMillis == that.mCreateTsMillis &&
                mPhrase.equals(that.mPhrase) &&
                mCleanPhrase.equals(that.mCleanPhrase) &&
                HashEq.equals(mAppId, that.mAppId) &&
                HashEq.equals(mSsoId, that.mSsoId) &&
                mGsFolderId.equals(that.mGsFolderId);
    }

    public String getAppId() {
        return mAppId;
    }

    public String getCleanPhrase() {
        return mCleanPhrase;
    }

    public long getCreateTsMillis() {
        return mCreateTsMillis;
    }

    /**
     * returns the name of the topic (the clean phrase)
     */
    public String getDisplayedName()
    {
        // Same value as getCleanPhrase, so it is null when the JSON had no clean phrase.
        return mCleanPhrase;
    }

    public String getGsFolderId() {
        return mGsFolderId;
    }

    public String getPhrase() {
        return mPhrase;
    }

    public String getSsoId() {
        return mSsoId;
    }

    public long getUniqueId() {
        return mUniqueId;
    }

    @Override
    public int hashCode()
    {
        return HashEq.hashObjects(mActive, mPhrase, mCleanPhrase, mAppId, mSsoId, mGsFolderId, mUniqueId, mCreateTsMillis);
    }

    public boolean isActive() {
        return mActive;
    }

    public void parse(JsonReader json) throws IOException {
        // The reader must sit at the start of an object; it is consumed up to and including its
        // closing brace.
        json.beginObject();

        while (json.hasNext())
        {
            String name = json.nextName();
            // Null is peeked once per key; each branch leaves a null token unread so the single
            // check below consumes it.
            boolean isNull = json.peek() == JsonToken.NULL;

            if (name.equals(K_GS_FOLDER_ID))
            {
                // A null folder id leaves mUniqueId unchanged, which is zero when built from JSON.
                mGsFolderId = json.peek() != JsonToken.NULL ? json.nextString() : null;
                if (mGsFolderId != null)
                {
                    mUniqueId = mGsFolderId.hashCode();
                }
            }
            else if (name.equals(K_APP_ID))
            {
                mAppId = isNull ? null : json.nextString();
            }
            else if (name.equals(K_SSO_ID))
            {
                mSsoId = isNull ? null : json.nextString();
            }
            else if (name.equals(K_PHRASE))
            {
                mPhrase = isNull ? null : json.nextString();
            }
            else if (name.equals(K_CLEAN_PHRASE))
            {
                mCleanPhrase = isNull ? null : json.nextString();
            }

            else if (name.equals(K_ACTIVE))
            {
                mActive = isNull ? true : json.nextBoolean();               // a folder without a value is assumed to be active
            }
            else if (name.equals(K_CREATED))
            {
                // A null creation time becomes zero.
                mCreateTsMillis = isNull ? 0 : json.nextLong();
            }

            else if (!isNull)
            {
                json.skipValue();
            }

            // Consumes the null token for every key, known or unknown, so the reader moves on to
            // the next name.
            if (isNull)
            {
                json.nextNull();
            }
        }

        json.endObject();
    }

    /**
     * sets the monitor to active or not
     */
    public void setActive(boolean active) {
        mActive = active;
    }
}
