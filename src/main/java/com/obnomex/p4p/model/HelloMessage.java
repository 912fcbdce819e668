/*
 * Decides which remote hello messages (normal, update, end-of-life, tutorial, first start) to
 * fetch, and whether each one should be shown. fromJSON parses per-language entries from a
 * device-specific JSON branch. downloadNewMessages then fetches each message that the text asset
 * manager reports as needing an update, storing the text through that manager and unzipping the
 * tutorial into an external files directory. The shouldShow flags live on the instance and are
 * cleared by the set...Showed methods. The update and tutorial methods also persist the running
 * app version into settings slots 8 and 14, and later checks compare against those slots.
 */
package com.obnomex.p4p.model;

import android.net.Uri;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.VersionComparator;
import com.obnomex.util.download.zip.ZipDlManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class HelloMessage {
	public static final String TUTORIAL_MESSAGE_DEFAULT = "tutorial.html";
	
	public static final String NORMAL_MESSAGE_KEY = "NORMAL_MESSAGE";
	public static final String EOL_MESSAGE_KEY = "EOL_MESSAGE";
	public static final String FIRST_START_MESSAGE_KEY = "FIRST_START_MESSAGE";
	public static final String UPDATE_MESSAGE_KEY = "UPDATE_MESSAGE";
	public static final String TUTORIAL_MESSAGE_KEY = "TUTORIAL_MESSAGE";
	
	/**
	 * Parses messageModified strings in the form year-month-day hours:minutes:seconds; one static
	 * instance is shared by every MessageEntry.
	 */
	private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static SimpleDateFormat getFormatter(){
		return formatter;
	}
	
	/**
	 * Keyed by language code and matched against Settings.get().getCurrentLanguage(); these maps
	 * stay null when fromJSON skips remote data.
	 */
	private HashMap<String, MessageEntry> normalMessage;
	private HashMap<String, MessageEntry> eolMessage;
	private HashMap<String, MessageEntry> updateMessage;
	private HashMap<String, MessageEntry> tutorialMessage;
	private HashMap<String, MessageEntry> firstAppStartMessage;
	
	/**
	 * All flags start false and are raised only by downloadNewMessages or
	 * performCheckForTutorialMessage; callers read them through the shouldShow methods and clear
	 * them with set...Showed.
	 */
	private boolean shouldShowNormalMessage = false;
	private boolean shouldShowUpdateMessage = false;
	private boolean shouldShowEolMessage = false;
	private boolean shouldShowTutorialMessage = false;

	/**
	 * Downloads zipUrl into tempFile, then extracts every entry under destDir. Returns false on
	 * null arguments, an HTTP status of 400 or more, or any download or extraction failure; any
	 * existing tempFile and destDir are deleted first.
	 */
	private boolean downloadAndUnzip(String zipUrl, File destDir, File tempFile) {
		if (destDir == null || tempFile == null || zipUrl == null) {
			return false;
		}

		// One 128 KiB buffer (131072 bytes) is reused for both the download and each extracted
		// entry.
		final int BUFFER_SIZE = 128 * 1024;		
		byte buffer[] = new byte[BUFFER_SIZE];

		if(tempFile.exists()) {
			tempFile.delete();
		}

		if(destDir.exists()) {
			destDir.delete();
		}
		destDir.mkdirs();

		FileOutputStream f = null;
		InputStream is = null;
		try {
			if(!tempFile.exists()) {
				tempFile.createNewFile();
			}							
			// Opened in append mode, so this relies on the delete above to start from an empty
			// file.
			f = new FileOutputStream(tempFile, true);

			// The client from HttpHelper carries the configured HTTP credentials, and the
			// User-Agent comes from the same C.get configuration.
			OkHttpClient httpConn = HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD);
			Request request = new Request.Builder()
				.url(zipUrl)			
				.header("User-Agent", C.get.getHttpUserAgent())
				.build();			
			
			Response resp = httpConn.newCall(request).execute();

			final int rc = resp.code();
			// Codes below 400 pass this check; only 400 and above abort, and the thrown exception
			// lands in the catch below as a false return.
			if(rc >= 400) {
				throw new Exception("Bad HTTP response-" + rc + " " + resp.message());
			}		

			is = resp.body().byteStream();				
			int read = is.read(buffer);
			// Stops on a read of 0 or -1; the 5 ms pause after each chunk throttles the copy, so a
			// 1 MiB body takes at least 8 chunks and therefore at least 40 ms of sleeping.
			while(read > 0) {
				f.write(buffer, 0, read);
				try {
					Thread.sleep(5);
				} catch(Exception e) {}
				read = is.read(buffer);
			}
		} catch(Exception ex) {
			if(ZipDlManager.DBG) {
				Log.e("Tutorial", "Error downloading zip", ex);
			}
			
			return false;
		} finally {
			// Either stream may still be null if the failure came early; the empty catches absorb
			// the resulting exception.
			try {
				f.close();
			} catch(Exception e) {}

			try {
				is.close();
			} catch(Exception e) {}
		}

		// Cleared so the extraction loop can reuse the same variables for each entry.
		f = null;
		is = null;
		
		try {
			ZipFile zf = new ZipFile(tempFile);
			final Enumeration<? extends ZipEntry> en = zf.entries();			

			while(en.hasMoreElements()) {
				final ZipEntry e = en.nextElement();

				if(!e.isDirectory()) {								
					// File entries resolve under destDir and are rejected with a SecurityException
					// unless their canonical path stays strictly inside it. For example, an entry
					// named "../x" fails, and any error thrown during extraction makes the method
					// return false.
					File zipEntry = new File(destDir.getPath() + "/" + e.getName());

					if(!zipEntry.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
						throw new SecurityException("zt");
					}

					final File parent = zipEntry.getParentFile();

					if(parent != null && !parent.exists()) {
						parent.mkdirs();
					}

					// Each entry's output is closed before the next one starts; parent folders are
					// created first because an archive may list files without their directory
					// entries.
					f = new FileOutputStream(zipEntry);
					is = zf.getInputStream(e);

					int read = is.read(buffer);

					while(read > 0) {
						f.write(buffer, 0, read);
						read = is.read(buffer);
					}

					f.close();
					f = null;
				} else {
					// Directory entries get a trailing separator before the comparison, so an
					// entry that resolves to destDir itself still passes.
					File zipEntry = new File(destDir, e.getName());

					if(!(zipEntry.getCanonicalPath() + File.separator).startsWith(destDir.getCanonicalPath() + File.separator)) {
						throw new SecurityException("zt");
					}

					zipEntry.mkdirs();
				}
			}						

			zf.close();
			zf = null;

			// The temp archive is deleted only after a full extraction; on failure it stays until
			// the next call deletes it at the start.
			tempFile.delete();
		} catch(Throwable t) {
			if(ZipDlManager.DBG) {
				Log.e("Tutorial", "Error extracting zip", t);
			}
			
			return false;
		} 

		return true;
	}
	/**
	 * For each message kind, content is fetched only when the entry has a non-empty url and
	 * needsUpdate reports it stale. When the current language has no entry, the flag is cleared
	 * and the stored asset is reset. Network failures are swallowed, leaving the flag and the old
	 * asset as they were. The tutorial is fetched as a zip rather than text, and its show check
	 * runs whatever the download outcome.
	 */
	private void downloadNewMessages() {
		String lang = Settings.get().getCurrentLanguage();
		if (normalMessage != null && normalMessage.containsKey(lang)) {
			MessageEntry messageEntry = normalMessage.get(lang);
			if (messageEntry.url != null && messageEntry.url.length() > 0
					&& App.get().getTextAssetManager().needsUpdate(NORMAL_MESSAGE_KEY, messageEntry.modified, lang)) {
				try {
					HttpHelper.Response<String> resp = HttpHelper.RequestGet(messageEntry.url);
					if (resp.commStatusOk()) {
						// Normal and end-of-life messages show only when new content was fetched
						// in this call; an unchanged entry leaves the flag false.
						shouldShowNormalMessage = true;
						App.get().getTextAssetManager().update(NORMAL_MESSAGE_KEY, resp.getContent(), messageEntry.modified, lang);
					}
				} catch (Exception e) {
				}
			}
		} else {
			shouldShowNormalMessage = false;
			App.get().getTextAssetManager().resetAsset(NORMAL_MESSAGE_KEY);
		}
		
		String appVersion = Settings.getAppVersion(App.get());
		if (updateMessage != null && updateMessage.containsKey(lang)) {
			MessageEntry messageEntry = updateMessage.get(lang);
			if (messageEntry.url != null && messageEntry.url.length() > 0
					&& App.get().getTextAssetManager().needsUpdate(UPDATE_MESSAGE_KEY, messageEntry.modified, lang)) {
				try {
					HttpHelper.Response<String> resp = HttpHelper.RequestGet(messageEntry.url);
					if (resp.commStatusOk()) {
						App.get().getTextAssetManager().update(UPDATE_MESSAGE_KEY, resp.getContent(), messageEntry.modified, lang);
						
						// settings slot 8 holds the app version the update message was last shown for
						String updateMessageVersion = Settings.get().getString(8, null);						
						// Shows only when the entry's minVersion equals the running version and
						// slot 8 is empty or compares greater. For example, minVersion "3.1" with
						// app "3.1" and nothing stored sets the flag.
						if (VersionComparator.compare(messageEntry.minVersion, appVersion) == 0) {
							if (updateMessageVersion == null || VersionComparator.compare(updateMessageVersion, appVersion) > 0) {
								shouldShowUpdateMessage = true;
							}
						}
					}
				} catch (Exception e) {
				}
			} else {
				// With no new download, if a stored text exists the same version check still runs,
				// so the update message can show from cached content.
				if (App.get().getTextAssetManager().getText(UPDATE_MESSAGE_KEY) != null) {
					try{
						String updateMessageVersion = Settings.get().getString(8, null);						
						if (VersionComparator.compare(messageEntry.minVersion, appVersion) == 0) {
							if (updateMessageVersion == null || VersionComparator.compare(updateMessageVersion, appVersion) > 0) {
								shouldShowUpdateMessage = true;
							}
						}
					}catch(Throwable t){
						t.printStackTrace();
					}
				}
			}
		} else {
			shouldShowUpdateMessage = false;
			App.get().getTextAssetManager().resetAsset(UPDATE_MESSAGE_KEY);
		}
		
		if (eolMessage != null && eolMessage.containsKey(lang)) {
			MessageEntry messageEntry = eolMessage.get(lang);
			if (messageEntry.url != null && messageEntry.url.length() > 0
					&& App.get().getTextAssetManager().needsUpdate(EOL_MESSAGE_KEY, messageEntry.modified, lang)) {
				try {
					HttpHelper.Response<String> resp = HttpHelper.RequestGet(messageEntry.url);
					if (resp.commStatusOk()) {
						shouldShowEolMessage = true;
						App.get().getTextAssetManager().update(EOL_MESSAGE_KEY, resp.getContent(), messageEntry.modified, lang);
					}
				} catch (Exception e) {
				}
			}
		} else {
			shouldShowEolMessage = false;
			App.get().getTextAssetManager().resetAsset(EOL_MESSAGE_KEY);
		}	
		
		// The tutorial needs both a url and a parsable modified date; if either is missing, the
		// unzipped directory is removed.
		File destDir = getDestTutorialDir();
		String tutorialUrl = null;		
		Date tutorialModified = null;
		String tutorialMinVersion = null;
		if (tutorialMessage != null && tutorialMessage.containsKey(lang)) {
			MessageEntry messageEntry = tutorialMessage.get(lang);
			tutorialUrl = messageEntry.url;
			tutorialModified = messageEntry.modified;
			tutorialMinVersion = messageEntry.minVersion;
		}
		
		if (tutorialUrl != null && tutorialModified != null) {
			if (tutorialUrl.length() > 0 && App.get().getTextAssetManager().needsUpdate(TUTORIAL_MESSAGE_KEY, tutorialModified, lang)) {
				boolean unzipSucc = false;
				try {
					unzipSucc = downloadAndUnzip(tutorialUrl, destDir, getTempTutorialFile());
					if (unzipSucc) {
						// Stores the url as the asset text, so needsUpdate can track the
						// tutorial's modified date while the HTML itself lives on disk.
						App.get().getTextAssetManager().update(TUTORIAL_MESSAGE_KEY, tutorialUrl, tutorialModified, lang);
					}
				} catch (Exception e) {
				} finally {
					// A failed download or extraction removes any partially extracted directory.
					if (!unzipSucc && destDir != null && destDir.exists()) {
						destDir.delete();
					}
				}
			}
		} else {		
			if (destDir != null && destDir.exists()) {
				destDir.delete();
			}
		}	
		
		// tutorialMinVersion is null when there is no tutorial entry, and
		// performCheckForTutorialMessage then falls back to appVersion.
		performCheckForTutorialMessage(appVersion, tutorialMinVersion);
		
		if (firstAppStartMessage != null && firstAppStartMessage.containsKey(lang)) {
			MessageEntry messageEntry = firstAppStartMessage.get(lang);
			if (messageEntry.url != null && messageEntry.url.length() > 0
					&& App.get().getTextAssetManager().needsUpdate(FIRST_START_MESSAGE_KEY, messageEntry.modified, lang)) {
				try {
					HttpHelper.Response<String> resp = HttpHelper.RequestGet(messageEntry.url);
					// The first-start message has no flag of its own; it is only cached for
					// getFirstStartMessage.
					if (resp.commStatusOk()) {						
						App.get().getTextAssetManager().update(FIRST_START_MESSAGE_KEY, resp.getContent(), messageEntry.modified, lang);
					}
				} catch (Exception e) {
				}
			}
		} else {			
			App.get().getTextAssetManager().resetAsset(FIRST_START_MESSAGE_KEY);
		}		
	}
	
	/**
	 * Builds an instance and, when remote data is used, calls downloadNewMessages before
	 * returning, so this call includes all the network work.
	 */
	public static HelloMessage fromJSON(JSONObject json, boolean useRemote) {
		HelloMessage msg = new HelloMessage();
		// Without remote data only the tutorial check runs; passing the app version as the
		// tutorial version makes the version match hold.
		if (!useRemote || json == null) {
			String appVersion = Settings.getAppVersion(App.get());
			msg.performCheckForTutorialMessage(appVersion, appVersion);
			return msg;
		}
		msg.normalMessage = new HashMap<String, MessageEntry>();
		msg.updateMessage = new HashMap<String, MessageEntry>();
		msg.eolMessage = new HashMap<String, MessageEntry>();
		msg.tutorialMessage = new HashMap<String, MessageEntry>();
		msg.firstAppStartMessage = new HashMap<String, MessageEntry>();
		// A missing section leaves its map empty, which downloadNewMessages treats as no message
		// for the language, resetting the stored asset.
		parseMessages(json.optJSONObject("Normal"), msg.normalMessage);
		parseMessages(json.optJSONObject("Update"), msg.updateMessage);
		parseMessages(json.optJSONObject("EOL"), msg.eolMessage);
		parseMessages(json.optJSONObject("Tutorial"), msg.tutorialMessage);
		parseMessages(json.optJSONObject("FirstStart"), msg.firstAppStartMessage);	
		msg.downloadNewMessages();
		return msg;
	}
	
	private File getDestTutorialDir() {
		File dir = App.get().getApplicationContext().getExternalFilesDir(null);
		return new File(dir, ".tutorial");
	}
	
	private File getTempTutorialFile() {
		File dir = App.get().getApplicationContext().getExternalFilesDir(null);
		return new File(dir, ".tempTutorial");
	}
	
	/**
	 * Picks one device-specific sub-object based on App's device checks, with "androidSm" as the
	 * last case. Each language key whose value is a JSON object is copied into messageMap, and
	 * other values are skipped.
	 */
	private static void parseMessages(JSONObject obj, HashMap<String, MessageEntry> messageMap) {
		if (obj == null) {
			return;
		}
		
		JSONObject obj2 = null;
		if (App.get().AMAZON_KINDLE()) {
			obj2 = obj.optJSONObject("kindle");
		} else if (App.get().BLACKBERRY() ){
			obj2 = obj.optJSONObject("blackberry");
		} else if (App.get().ANDROID_TABLET()) {
			obj2 = obj.optJSONObject("androidTab");
		} else {
			obj2 = obj.optJSONObject("androidSm");
		}
		
		if (obj2 != null) {
			Iterator<String> it = obj2.keys();
			while (it.hasNext()) {
				String key = it.next();
				MessageEntry entry = MessageEntry.fromJSON(obj2.optJSONObject(key));
				if (entry != null) {
					messageMap.put(key, entry);
				}
			}
		}		
	}
	
	public String getEolMessage() {
		return App.get().getTextAssetManager().getText(EOL_MESSAGE_KEY);
	}
	
	public String getFirstStartMessage() {
		return App.get().getTextAssetManager().getText(FIRST_START_MESSAGE_KEY);
	}
	
	public String getNormalMessage() {
		return App.get().getTextAssetManager().getText(NORMAL_MESSAGE_KEY);
	}
	
	/**
	 * Prefers index.html from the downloaded tutorial directory, then the bundled asset if it
	 * opens, and otherwise returns null, which makes performCheckForTutorialMessage clear the
	 * flag.
	 */
	public String getTutorialMessagePath() {
		File dir = getDestTutorialDir();
		
		File indexFile = new File(dir, "index.html");
		if (indexFile.exists()) {
			return Uri.fromFile(indexFile).toString();
		}
		
		InputStream is = null;
		try {
			is = App.get().getResources().getAssets().open(TUTORIAL_MESSAGE_DEFAULT);
			if (is != null) {
				is.close();
				return "file:///android_asset/" + TUTORIAL_MESSAGE_DEFAULT;
			}
		} catch (Throwable t) {			
		}
		return null;		
	}
	
	public String getUpdateMessage() {
		return App.get().getTextAssetManager().getText(UPDATE_MESSAGE_KEY);
	}
	
	/**
	 * When a tutorial path exists, raises the flag if slot 14 is empty or holds a version
	 * comparing greater than appVersion, and never lowers an already raised flag.
	 */
	public void performCheckForTutorialMessage(String appVersion, String tutorialVersion) {
		// A null or empty tutorialVersion is treated as equal to the app version.
		if (tutorialVersion == null || tutorialVersion.isEmpty()) {
			tutorialVersion = appVersion;
		}
		String tutorialPath = getTutorialMessagePath();
		if (tutorialPath != null) {
			// settings slot 14 holds the app version the tutorial was last shown for
			String tutorialMessageVersion = Settings.get().getString(14, null);										
			if (VersionComparator.compare(tutorialVersion, appVersion) == 0) {
				if (tutorialMessageVersion == null || VersionComparator.compare(tutorialMessageVersion, appVersion) > 0) {
					shouldShowTutorialMessage = true;
				}
			} 
			if (tutorialMessageVersion == null || VersionComparator.compare(tutorialMessageVersion, appVersion) > 0) {
				shouldShowTutorialMessage = true;
			}
			
		} else {
			shouldShowTutorialMessage = false;
		}
	}
	
	public void setEolMessageShowed() {
		shouldShowEolMessage = false;
	}
	
	public void setNormalMessageShowed() {
		shouldShowNormalMessage = false;
	}
	
	/**
	 * Persists the running version to slot 14 and saves it, so the next check finds the stored and
	 * current versions equal (compare gives 0) and no longer raises the flag.
	 */
	public void setTutorialMessageShowed() {
		shouldShowTutorialMessage = false;
		String appVersion = Settings.getAppVersion(App.get());
		Settings.get().setString(14, appVersion);
		Settings.get().save();
	}
	
	/**
	 * Does the same with slot 8, which the update check in downloadNewMessages reads.
	 */
	public void setUpdateMessageShowed() {
		shouldShowUpdateMessage = false;
		String appVersion = Settings.getAppVersion(App.get());
		Settings.get().setString(8, appVersion);
		Settings.get().save();
	}
	
	public boolean shouldShowEolMessage() {
		return shouldShowEolMessage;
	}
	
	public boolean shouldShowNormalMessage() {
		return shouldShowNormalMessage;
	}
	
	public boolean shouldShowTutorialMessage() {
		return shouldShowTutorialMessage;
	}
	
	public boolean shouldShowUpdateMessage() {
		return shouldShowUpdateMessage;
	}
	
	/**
	 * Parsed form of one language entry: url and minVersion are null when absent, and modified is
	 * null when missing or unparsable, which blocks the tutorial download.
	 */
	private static class MessageEntry {
		public String url;
		public Date modified;
		public String minVersion;
		public static MessageEntry fromJSON(JSONObject json) {
			if (json == null) {
				return null;
			}
			
			MessageEntry me = new MessageEntry();
			me.url = json.optString("messageUrl", null);
			try {
				// A missing or malformed date makes parse throw ParseException, which leaves
				// modified null.
				me.modified = getFormatter().parse(json.optString("messageModified", ""));
			} catch (ParseException e) {
				me.modified = null;
			}
			me.minVersion = json.optString("minVersion", null);
			return me;
		}
	}	
}
