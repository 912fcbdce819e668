/*
 * Represents one cloud-synced file: its name, last-modified time, JSON metadata, and flags for
 * sync, download and deletion. The CloudManager supplies its local path and remote URL. Instances
 * pass through toJSONObject and fromJSON using the key constants below. A download runs the object
 * itself as a Runnable on the manager's download executor. On success it marks itself downloaded,
 * saves the manager's local file index and posts evCloudManagerFileReady; on failure it reports
 * through CloudError.
 */
package com.obnomex.p4p.cloud;

import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudFile implements Runnable {
	/**
	 * Metadata keys must have a non-lowercase first letter and no uppercase after it, as
	 * verifyMetaName enforces.
	 */
	private static final String BAD_META_NAME = "Cloud file meta key must be like 'Xxxxxx' - first letter upper case other lower case";

	/**
	 * The format keeps whole seconds only, so a time of 12:00:00.750 comes back as 12:00:00.000
	 * after a JSON round trip.
	 */
	public static final String CLOUD_FILE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String IS_DELETED = "isDeleted";
	public static final String IS_DOWNLOADED = "isDownloaded";
	public static final String IS_SYNC = "isSync";
	public static final String LAST_MODIFIED = "lastModified";
	public static final String METADATA = "metadata";
	public static final String NAME = "name";
	protected CloudManager mCM;
	protected boolean mDeleted;
	protected boolean mDownloaded;
	protected Date mLastModified;
	protected JSONObject mMetaData;
	protected String mName;
	protected boolean mSync;
	
	public CloudFile(CloudManager cm, String name, Date lastModified, JSONObject metaData, boolean isSync) {
		mCM = cm;
		mName = name;
		mLastModified = lastModified;
		mMetaData = metaData;
		mDownloaded = false;
		mSync = isSync;
	}
	
	/**
	 * Returns null when the argument is null or when any required key is missing or unparseable.
	 */
	public static CloudFile fromJSON(JSONObject fileInfo) {
		
		if (fileInfo == null)
			return null;
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(CLOUD_FILE_DATE_FORMAT);
			
			CloudFile f = new CloudFile(CloudManager.get(), 
					fileInfo.getString(NAME), 
					sdf.parse(fileInfo.getString(LAST_MODIFIED)), 
					fileInfo.getJSONObject(METADATA),
					fileInfo.getBoolean(IS_SYNC));
			
			f.setDownloaded(fileInfo.getBoolean(IS_DOWNLOADED));
			boolean deleted = fileInfo.getBoolean(IS_DELETED);
			
			// A saved deleted flag is replayed through delete(), which also removes any local
			// copy.
			if (deleted)
				f.delete();
			
			return f;
			
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void clearMeta(String k) {
		mMetaData.remove(k);
	}
	
	/**
	 * A file that does not exist on disk counts as deleted. If File.delete fails, both flags stay
	 * as they were.
	 */
	public boolean delete() {
		boolean deleted = getFile().exists() ? getFile().delete() : true;
		mDeleted = deleted;
		
		if (deleted)
			mDownloaded = false;
		
		return deleted;
	}
	
	/**
	 * Does nothing when the file is already downloaded. forceDownloadAsync clears the flag first,
	 * so the file is fetched again.
	 */
	public void downloadAsync() {
		if (isDownloaded())
			return;
		
		mCM.getDownloadFilesExecutor().execute(this);
	}
	
	public void forceDownloadAsync() {
		mDownloaded = false;
		mCM.getDownloadFilesExecutor().execute(this);
	}
	
	public File getFile() {
		return mCM.getFileOnDisk(mName);
	}
	
	public String getFileUrl() {
		return mCM.getFileUrl(mName);
	}

	public Date getLastModified() {
		return mLastModified;
	}
	
	public String getMeta(String k, String defaultVal) {
		return mMetaData.optString(k, defaultVal);
	}
	
	public JSONObject getMetadataObj() {
		return mMetaData;
	}
	
	public String getName() {
		return mName;
	}
	
	public boolean isDeleted() {
		return mDeleted;
	}
	
	public boolean isDownloaded() {
		return mDownloaded;
	}
	
	public boolean isSync() {
		return mSync;
	}
	
	public boolean needsSync() {
		return !mSync;
	}
	
	@Override
	public synchronized void run() {
		try {
			Log.e("CloudFile.run()", "downloading: " + getFile().getName());
			
			boolean downloaded = FilesUtil.downloadFileSync(getFileUrl(), getFile(), true);
			
			if (!downloaded)
				throw new Exception("File not downloaded");
				
			setDownloaded(true);
			
			// The index is saved after the flag is set, so the persisted index records the file as
			// downloaded.
			mCM.saveFileIndexLocal();
			
			EV.post("evCloudManagerFileReady", this);
			
		} catch (Throwable e) {
			Log.e("CloudFile.run()", "error", e);
			CloudError.downloadFileError(mCM, this, e);
		}
	}
	
	public synchronized void setDownloaded(boolean downloaded) {
		mDownloaded = downloaded;
	}
	
	public void setLastModified(Date lastModified) {
		mLastModified = lastModified;
	}
	
	/**
	 * Rejects a badly cased key with IllegalArgumentException, and an empty key throws as well.
	 * Any stored change marks the file as needing sync.
	 */
	public void setMeta(String k, String v) {
		k = verifyMetaName(k);
		
		try
		{
			mMetaData.put(k, v);
			setSync(false);
		}
		catch (JSONException jsone)
		{
			jsone.printStackTrace();
		}
	}
	
	public void setSync(boolean isSync) {
		mSync = isSync;
	}
	
	/**
	 * Each call makes a new SimpleDateFormat, so no formatter is shared between threads. On any
	 * error it returns an empty object.
	 */
	public JSONObject toJSONObject()
	{
		try
		{
			JSONObject fileInfo = new JSONObject();
			fileInfo.put(NAME, mName);
			
			SimpleDateFormat sdf = new SimpleDateFormat(CLOUD_FILE_DATE_FORMAT);
			
			fileInfo.put(LAST_MODIFIED, sdf.format(mLastModified));
			fileInfo.put(METADATA, mMetaData);
			fileInfo.put(IS_SYNC, mSync);
			fileInfo.put(IS_DELETED, mDeleted);
			fileInfo.put(IS_DOWNLOADED, mDownloaded);
			return fileInfo;
			
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
		
		return new JSONObject();
	}
	
	/**
	 * "Issueid" passes, while "issueid" and "IssueId" are rejected.
	 */
	public String verifyMetaName(String k) {
		if (Character.isLowerCase(k.charAt(0)))
			throw new IllegalArgumentException(BAD_META_NAME);
		
		for (int i = 1; i < k.length(); i++)
			if (Character.isUpperCase(k.charAt(i)))
				throw new IllegalArgumentException(BAD_META_NAME);
		
		return k;
	}
	
}
