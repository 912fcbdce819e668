/*
 * Runs one sync pass of files and key/value pairs between a CloudManager and its server, as a
 * Runnable so it can run on its own thread. The constructor takes the manager's file and value
 * lists and its name maps. run() then does one of two things by operation type: a reset, which
 * clears local state and downloads values and the file index, or a send-and-update, which posts
 * modified values, deletes and uploads files, then re-reads the index. Each private step sorts
 * entries into the added, modified and deleted lists. It records its failures in a shared error
 * list instead of throwing, so the steps after it still run.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.util.HttpHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A sync operation (download from or upload to server)
 *
 */
public class CloudSync implements Runnable {

    /**
     * Lifecycle codes held in mState; run() ends in COMPLETED or COMPLETED_WITH_ERRORS, chosen
     * only by whether any step recorded an error.
     */
    public static final int CREATED  = 0;
    public static final int STARTED  = 1;
    public static final int COMPLETED = 2;
    public static final int COMPLETED_WITH_ERRORS = 3;
    public static final int ERROR   = -1;

    /**
     * Operation codes that run() switches on; any other value skips every step and still ends
     * COMPLETED, because the error list stays empty.
     */
    public static final int OP_RESET_TO_SERVER_STATE = 0;
    public static final int OP_SEND_AND_UPDATE = 2;

    private static final String ERRMSG_COMM = "commError";
    private static final String ERRCODE_SEND_VALUES    = "sendValuesError";
    private static final String ERRCODE_DOWNLOAD_VALUES  = "downloadValuesError";
    private static final String ERRCODE_DOWNLOAD_FILE_INDEX  = "downloadFileIndexError";
    private static final String ERRCODE_UPLOAD_FILES = "uploadFilesError";
    private static final String ERRCODE_DELETE_FILE = "deleteFilesError";

    /**
     * The manager supplies the URLs, auth parameters, ids and the shared lists and maps this sync
     * reads and changes.
     */
    protected CloudManager mCM;
    protected int mOpType;

    protected int mState = CREATED;

    // state
    protected List<CloudFile> mAllFiles                 = new ArrayList<>();
    /**
     * Result buckets filled during run() and exposed through the getters, which return these same
     * list objects rather than copies.
     */
    protected List<CloudFile> mFilesLocallyDeleted      = new ArrayList<>();
    protected List<CloudFile> mFilesLocallyAdded        = new ArrayList<>();
    protected List<CloudFile> mFilesRemotelyDeleted     = new ArrayList<>();
    protected List<CloudFile> mFilesRemotelyAdded       = new ArrayList<>();
    protected List<CloudFile> mFilesRemotelyModified    = new ArrayList<>();

    protected List<CloudKV> mAllValues                  = new ArrayList<>();
    protected List<CloudKV> mValuesLocallyModified      = new ArrayList<>();
    protected List<CloudKV> mValuesRemotelyModified     = new ArrayList<>();
    protected List<CloudKV> mValuesRemotelyRemoved      = new ArrayList<>();
    protected List<CloudKV> mValuesRemotelyAdded        = new ArrayList<>();
    protected List<CloudKV> mAllRemoteValues            = new ArrayList<>();

    /**
     * Flags set only at the end of a step that got through without an early return or exception,
     * so a caller can tell which steps finished.
     */
    protected boolean mValuesDownloaded = false;
    protected boolean mValuesSent = false;
    protected boolean mFileIndexDownloaded = false;
    protected boolean mFilesUploaded = false;
    protected boolean mFilesDeleted  = false;

    /**
     * Every step appends here instead of throwing; after all steps, an empty list means COMPLETED
     * and a non-empty one means COMPLETED_WITH_ERRORS.
     */
    private List<CloudError> mSubOpsErrors = new ArrayList<>();

    /**
     * Name maps from the manager that downloadFileIndex and sendValues remove matched names from,
     * so whatever is left afterwards counts as deleted on the server.
     */
    protected HashMap<String, CloudKV> mValuesByName;
    protected HashMap<String, CloudFile> mCloudFilesByName;

    public CloudSync(CloudManager cm, int opType){
        this.mCM = cm;
        this.mOpType = opType;
        mAllFiles = cm.getFiles();
        mAllValues = cm.getValues();

        mValuesByName = cm.getValuesByName();
        mCloudFilesByName = cm.getCloudFilesByName();

    }

    /**
     * Sorts each server index entry against mCloudFilesByName. For example, a name missing locally
     * goes to remotely added. With a local time of 10:00 and a server time of 11:00 it goes to
     * remotely modified. With a server time of 09:00 and a local file that needs sync and is not
     * deleted, it goes to locally added. Matched names are removed from the map, and the names
     * left over become remotely deleted.
     */
    private void downloadFileIndex(){

        try {
            HttpHelper.Response<String> resp = HttpHelper.RequestGet( mCM.getFileIndexUrl() );
            if(!resp.commStatusOk( )) {
                mSubOpsErrors.add(new CloudError(mCM, 4,
                        ERRCODE_DOWNLOAD_FILE_INDEX, ERRMSG_COMM, resp.getThrownError(), this, null));
                return;
            }

            JSONArray cloudFiles = new JSONArray( resp.getContent() );
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for(int i = 0; i<cloudFiles.length(); i++){
                JSONObject jo = cloudFiles.getJSONObject(i);

                // A missing lastModified defaults to the current time, so a known file without it
                // almost always sorts as remotely modified.
                Date lastModifiedDate = jo.has("lastModified")
                        ? sdf.parse( jo.getString("lastModified") )
                        : new Date();

                String fileName = jo.getString("name");
                // Missing or non-object metadata becomes an empty object, so CloudFile never
                // receives null metadata.
                JSONObject fileMetadata = jo.optJSONObject("metadata");
                if(fileMetadata == null){
                    fileMetadata = new JSONObject();
                }

                CloudFile localCloudFile = mCloudFilesByName.get(fileName);

                if(localCloudFile == null ){
                    CloudFile cloudFile = new CloudFile(mCM, fileName, lastModifiedDate, fileMetadata, true);
                    mFilesRemotelyAdded.add( cloudFile );
                }
                else if( lastModifiedDate.after(localCloudFile.getLastModified())) {
                    CloudFile cloudFile = new CloudFile(mCM, fileName, lastModifiedDate, fileMetadata, true);
                    mFilesRemotelyModified.add( cloudFile );
                    mCloudFilesByName.remove( fileName );
                }
                else {
                    if(localCloudFile.needsSync() && !localCloudFile.isDeleted()){
                        CloudFile cloudFile = new CloudFile(mCM, fileName, lastModifiedDate, fileMetadata, true);
                        mFilesLocallyAdded.add( cloudFile );
                    }
                    mCloudFilesByName.remove( fileName );
                }
            }

            // Runs only after the whole array is read; an early failure skips it, so no file is
            // wrongly reported as remotely deleted.
            mFilesRemotelyDeleted.addAll( mCloudFilesByName.values() );

            mFileIndexDownloaded = true;

        }catch (Throwable t){
            mSubOpsErrors.add(new CloudError(mCM, 4,
                    ERRCODE_DOWNLOAD_FILE_INDEX, t.getClass().getCanonicalName(), t, this, null));
        }
    }

    /**
     * Posts only the auth parameters in the URL and collects every key/value pair from every
     * object in the returned array into mAllRemoteValues; it does not compare them with local
     * values.
     */
    private void downloadValues(){

        try {
            HttpHelper.Response<String> resp = HttpHelper.RequestPost( mCM.getKVStoreUrl()+"?"+ mCM.getUrlAuthParams());
            if(!resp.commStatusOk( )) {
                mSubOpsErrors.add(new CloudError(mCM, 4,
                        ERRCODE_DOWNLOAD_VALUES, ERRMSG_COMM, resp.getThrownError(), this, null));
                return;
            }

            JSONArray kvEntries = new JSONArray( resp.getContent() );
            for(int i = 0; i<kvEntries.length(); i++){
                JSONObject jo = kvEntries.getJSONObject(i);

                Iterator it = jo.keys();
                while(it.hasNext()){
                    String crtKey = (String)it.next();
                    String crtVal = jo.getString(crtKey);
                    CloudKV kv = new CloudKV(mCM, crtKey, crtVal, true);
                    mAllRemoteValues.add(kv);
                }
            }

            mValuesDownloaded = true;

        }catch (Throwable t){
            mSubOpsErrors.add(new CloudError(mCM, 4,
                    ERRCODE_DOWNLOAD_VALUES, t.getClass().getCanonicalName(), t, this, null));
        }
    }

    /**
     * Sends the locally modified values, then treats the response as the full server state. A
     * returned key absent locally is remotely added. A key whose value differs, such as server "2"
     * against local "1", is remotely modified. Matched keys leave mValuesByName, and the keys left
     * over become remotely removed.
     */
    private void sendValues(){

        try {
            String kvStoreUrl = mCM.getKVStoreUrl();
            HashMap<String,String> postData = new HashMap<>();
            postData.put("appId", mCM.getAppId());
            if(mCM.getSsoId()!=null){
                postData.put("ssoId", mCM.getSsoId());
            }

            // With nothing modified, no data field is posted, yet the response is still parsed, so
            // this also works as a plain download.
            if(!mValuesLocallyModified.isEmpty()){
                JSONArray kvData = new JSONArray();
                for(CloudKV modifiedKV: mValuesLocallyModified){
                    JSONObject crtJo = new JSONObject();
                    crtJo.put( modifiedKV.key(),
                            modifiedKV.isDeleted()
                            ? ""  // deleted keys are sent with an empty value
                            : modifiedKV.val() );
                    kvData.put( crtJo );
                }
                postData.put("data", kvData.toString() );
            }

            HttpHelper.Response<String> resp = HttpHelper.RequestPost( kvStoreUrl, postData);
            if(!resp.commStatusOk( )) {
                mSubOpsErrors.add(new CloudError(mCM, 4,
                        ERRCODE_DOWNLOAD_VALUES, ERRMSG_COMM, resp.getThrownError(), this, null));
                return;
            }

            JSONArray kvEntries = new JSONArray( resp.getContent() );
            for(int i = 0; i<kvEntries.length(); i++){
                JSONObject jo = kvEntries.getJSONObject(i);

                Iterator it = jo.keys();
                while(it.hasNext()){
                    String crtKey = (String)it.next();
                    String crtVal = jo.getString(crtKey);
                    CloudKV kv = new CloudKV(mCM, crtKey, crtVal);
                    // Marked as synced because the value came from the server.
                    kv.setSync(true);
                    mAllRemoteValues.add(kv);

                    CloudKV localKV = mValuesByName.get( crtKey );
                    if(localKV==null){
                        mValuesRemotelyAdded.add(kv);
                    }
                    else{
                        if(!kv.val().equals(localKV.val())){
                            mValuesRemotelyModified.add( kv );
                        }
                        mValuesByName.remove(crtKey);
                    }
                }
            }

            mValuesRemotelyRemoved.addAll( mValuesByName.values() );

            mValuesDownloaded = true;
            mValuesSent = true;

        }catch (Throwable t){
            mSubOpsErrors.add(new CloudError(mCM, 4,
                    ERRCODE_SEND_VALUES, t.getClass().getCanonicalName(), t, this, null));
        }
    }

    /**
     * Takes each locally deleted file out of mAllFiles and the name map before asking the server
     * to delete it. A later index pass therefore never matches that name against a local entry.
     * Each file is tried on its own, so one failure does not stop the rest.
     */
    private void syncLocallyDeletedFiles(){

        String deleteUrl = mCM.getFileDeleteUrl()+"?"+ mCM.getUrlAuthParams()+"&package=";

        Iterator<CloudFile> it = mAllFiles.iterator();
        while(it.hasNext()){
            CloudFile cf = it.next();
            if(cf.isDeleted()){
                // Iterator.remove is needed here; removing through the list while looping would
                // throw ConcurrentModificationException.
                it.remove(); // remove from all files sync list
                mCloudFilesByName.remove( cf.getName( ) ); // remove from the global sync list
                mFilesLocallyDeleted.add( cf ); // add to locally deleted list
                try {
                    HttpHelper.Response resp = HttpHelper.RequestGet(deleteUrl + cf.getName());
                     if(resp.commStatusOk()) {
                        // OK {"errorCode":"OK"}
                         JSONObject jo = new JSONObject((String)resp.getContent());
                         // Only an explicit "ERROR" counts as failure; a reply without errorCode
                         // defaults to "OK".
                         if(jo.optString("errorCode", "OK").equals("ERROR")){
                             mSubOpsErrors.add(new CloudError(mCM, 4,
                                     ERRCODE_DELETE_FILE,
                                     jo.optString("error", "server returned error"),
                                     null, this, cf));
                         }
                         else{
                             cf.setSync( true ); //deleted
                         }
                         // Set whenever the server answered, even with an error, which makes run()
                         // pause before uploading.
                         mFilesDeleted = true;
                    }
                    else{
                        // error with communication with the server
                        mSubOpsErrors.add(new CloudError(mCM, 4,
                                ERRCODE_DELETE_FILE, ERRMSG_COMM, resp.getThrownError(), this, cf));
                    }

                } catch (Throwable t){
                    mSubOpsErrors.add(new CloudError(mCM, 4,
                            ERRCODE_DELETE_FILE, t.getClass().getCanonicalName(), t, this, cf));
                }
            }
        }
    }

    /**
     * Uploads each file that needs sync and is not deleted, posting app id, optional SSO id and
     * metadata with the file as the "package" part. A server-reported error is recorded and the
     * loop goes on. A communication error or exception stops the loop, leaving later files unsent
     * and mFilesUploaded false.
     */
    private void uploadFiles(){

        String fileAddUrl = mCM.getFileAddUrl();
        HashMap<String, String> postData = new HashMap<>();

        // Declared outside the try so the catch can attach the failing file to its error.
        CloudFile crtFile = null;
        try {

            for(CloudFile cf:mAllFiles){
                crtFile = cf;
                // Cleared on every pass so fields from the previous file never leak into the next
                // request.
                postData.clear();
                if(crtFile.needsSync() && !crtFile.isDeleted()) {

                    postData.put("appId", mCM.getAppId());
                    if(mCM.getSsoId()!=null){
                        postData.put("ssoId", mCM.getSsoId());
                    }
                    postData.put("metadata", crtFile.getMetadataObj().toString() );
                    HttpHelper.Response<String> resp = HttpHelper.RequestPostWithFile(fileAddUrl, postData, "package", crtFile.getFile());
                    if(resp.commStatusOk( )) {

                        // OK {"errorCode":"OK"} or ERROR {"errorCode":"ERROR"} with the error text in "error"

                        JSONObject jo = new JSONObject((String)resp.getContent());
                        if(jo.optString("errorCode", "OK").equals("ERROR")){
                            mSubOpsErrors.add(new CloudError(mCM, 4,
                                    ERRCODE_DELETE_FILE,
                                    jo.optString("error", "server returned error"),
                                    null, this, crtFile));
                        }
                        else{
                            crtFile.setSync( true ); //uploaded
                        }
                    }
                    else{
                        // communication error
                        mSubOpsErrors.add(new CloudError(mCM, 4,
                                ERRCODE_UPLOAD_FILES, ERRMSG_COMM, resp.getThrownError(), this, crtFile));
                        return;
                    }
                }
            }

            mFilesUploaded = true;
        } catch (Throwable t){
            mSubOpsErrors.add(new CloudError(mCM, 4,
                    ERRCODE_UPLOAD_FILES, t.getClass().getCanonicalName(), t, this, crtFile));
        }
    }

    public boolean fileIndexDownloaded() {
        return mFileIndexDownloaded;
    }

    public boolean filesDeleted() {
        return mFilesDeleted;
    }

    public boolean filesUploaded() {
        return mFilesUploaded;
    }

    public List<CloudKV> getAllRemoteValues() {
        return mAllRemoteValues;
    }

    public List<CloudKV> getAllValues() {
        return mAllValues;
    }

    public List<CloudFile> getFilesLocallyAdded() {
        return mFilesLocallyAdded;
    }

    public List<CloudFile> getFilesLocallyDeleted() {
        return mFilesLocallyDeleted;
    }

    public List<CloudFile> getFilesRemotelyAdded() {
        return mFilesRemotelyAdded;
    }

    public List<CloudFile> getFilesRemotelyDeleted() {
        return mFilesRemotelyDeleted;
    }

    public List<CloudFile> getFilesRemotelyModified() {
        return mFilesRemotelyModified;
    }

    public int getOpType() { return mOpType; }

    public List<CloudKV> getRemotelyRemovedValues() {
        return mValuesRemotelyRemoved;
    }

    public int getState() {
        return mState;
    }

    public List<CloudError> getSubOpsErrors() {
        return mSubOpsErrors;
    }

    public boolean isInProgress(){
        return mState == STARTED;
    }

    /**
     * True only after run() finished with no recorded errors; COMPLETED_WITH_ERRORS gives false.
     */
    public boolean isOk(){
        return mState == COMPLETED;
    }

    @Override
    public void run() {

        switch (mOpType){
            // Clears the lists and maps first, so every entry in the downloaded index sorts as
            // remotely added.
            case OP_RESET_TO_SERVER_STATE:
                mAllValues.clear();
                mValuesByName.clear();
                mAllFiles.clear();
                mCloudFilesByName.clear();
                downloadValues();
                downloadFileIndex();
                break;

            case OP_SEND_AND_UPDATE:
                // Collects the values flagged for sync before sendValues posts them.
                for(CloudKV kv: mAllValues){
                    if(kv.needsSync()){
                        mValuesLocallyModified.add(kv);
                    }
                }
                sendValues();

                // Order matters: deletes run first, then uploads, then the index download. That
                // last pass compares the server's files with the map after the deleted names have
                // been taken out.
                syncLocallyDeletedFiles();
                if(mFilesDeleted) {
                    try {
                        // The pause happens only if a delete got a server reply; an interrupt just
                        // cuts it short.
                        Thread.sleep(5000);  // wait 5 sec before uploading
                    } catch (Throwable t) {
                        // ignored
                    }
                }
                uploadFiles();

                downloadFileIndex();
                break;
        }



        // The state is decided only after all steps have run, so a failed step never prevents the
        // later ones.
        if(mSubOpsErrors.isEmpty()) {
            mState = COMPLETED;
        }
        else{
            mState = COMPLETED_WITH_ERRORS;
            // log the errors
            CloudError.syncError(mCM, this, mSubOpsErrors);
        }

        // report back to the cloud manager
        mCM.c( this );
    }

    public boolean valuesDownloaded() { return mValuesDownloaded; }

    public boolean valuesSent() { return mValuesSent; }

}
