/*
 * Builds CloudBookmark objects from synced key-value entries (CloudKV), synced files with JSON
 * metadata (CloudFile) and serialized JSON. It also creates new article and cut-out bookmarks
 * whose metadata is ready for upload. CloudKV entries are dispatched by key prefix to the page or
 * av builder. CloudFile entries of the three built-in types are parsed here, and every other type
 * goes to the createCustomCloudBookmark hooks, which return null in this class. Each reader looks
 * up the document first in the current PDF places and then in the archive, and takes its date
 * fields from that document's release date. The factory also creates bookmark managers, either
 * registered for cloud-manager events or bound to a service.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.Parse;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class CloudBookmarksManagerFactory {
	
	public CloudBookmarksManagerFactory() {
	}
	
	/**
	 * Returns null for a deleted entry, for a key without the "av_" prefix, or when parsing fails.
	 * A key with the wrong number of parts also deletes the entry.
	 */
	public CloudBookmark createCloudAvBookmark(CloudKV f) {
		try {
			if (f.isDeleted())
				return null;
			
			if (!f.key().startsWith("av_"))
				return null;
		
			CloudBookmark cb = new CloudBookmark();
			cb.mPlatform = "";
			cb.mCloudKV = f;
			// The entry's value is read as the bookmark timestamp, with 0 as the fallback.
			cb.mTimestamp = f.valAsLong(0);

			// key format: av_<groupId>_<documentId>_<avId>
			String[] fNameParts = f.key().split("_", 4);
			
			// A short key such as "av_3_120" deletes the entry. A non-numeric id throws instead,
			// and the catch below returns null without deleting the entry.
			if (fNameParts.length != 4) {
				f.delete();
				return null;
			}
			
			int pdfGroupId = Integer.parseInt(fNameParts[1]);
			int pdfDocumentId = Integer.parseInt(fNameParts[2]);
			String avId = fNameParts[3];
			
			// This group id from the key stays only when no document is found; otherwise it is
			// replaced by the document's own group id.
			cb.mPdfGroupId = pdfGroupId;
			cb.mPdfDocumentId = pdfDocumentId;
			cb.mArticleId = avId;
			cb.mRawPageNo = -1;
			
			cb.mType = "av_bookmark";
			cb.mRequirePdfToShow = true;
			
			// The live PDF places are searched first, and the archive only when that search
			// returns null.
			PdfDocument pdfDoc = App.get().getState().getPdfPlaces().findDocumentById(pdfDocumentId);
			
			if (pdfDoc == null)
				pdfDoc = App.get().archive().getDocument(pdfDocumentId);
			
			if (pdfDoc != null) {
				cb.mPdf = pdfDoc;
				cb.mPdfGroupId = pdfDoc.getGroupId();
				cb.mPdfReleaseDate = pdfDoc.getReleaseDateFull();
			}
			
			// With no release date the fields come from the Unix epoch in the device's default
			// time zone. Calendar months are zero-based.
			Calendar c = Calendar.getInstance();
			c.setTime(cb.mPdfReleaseDate != null ? cb.mPdfReleaseDate : new Date(0));
			
			cb.mYear = c.get(Calendar.YEAR);
			cb.mMonth = c.get(Calendar.MONTH);
			cb.mDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
			cb.mDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
			
			return cb;
			
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public CloudBookmark createCloudBookmark(CloudFile f) {
		try {
			if (f.isDeleted())
				return null;
			
			// A missing Type defaults to "bookmark", which is not a built-in type here, so such
			// files go to the custom hook.
			String fileType = f.getMeta("Type", "bookmark");
			
			// Built-in file types are handled here, anything else goes to the custom hook
			if (fileType.equals("cut_out") || 
					fileType.equals("text_cut") || 
					fileType.equals("text_article")) {
				
				CloudBookmark cb = new CloudBookmark();
				cb.mType = fileType;
				cb.mCloudFile = f;
				// A missing Timestamp or Issueid falls back to 0 or -1 through Parse.
				cb.mTimestamp = Parse.longInteger(f.getMeta("Timestamp", null), 0);
				cb.mPdfDocumentId = Parse.integer(f.getMeta("Issueid", null), -1);
				
				cb.mArticleId = f.getMeta("Articleid", null);
				
				PdfDocument pdfDoc = App.get().getState().getPdfPlaces().findDocumentById(cb.mPdfDocumentId);
				
				if (pdfDoc == null)
					pdfDoc = App.get().archive().getDocument(cb.mPdfDocumentId);
				
				if (pdfDoc != null) { 
					cb.mPdf = pdfDoc;
					cb.mPdfReleaseDate = pdfDoc.getReleaseDateFull();
				}
				
				Calendar c = Calendar.getInstance();
				c.setTime(cb.mPdfReleaseDate != null ? cb.mPdfReleaseDate : new Date(0));
				
				cb.mYear = c.get(Calendar.YEAR);
				cb.mMonth = c.get(Calendar.MONTH);
				cb.mDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
				cb.mDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
				
				// The defaults are page 1, group -1, document required to show, and the current
				// device's platform.
				cb.mRawPageNo = Parse.integer(f.getMeta("Pageid", null), 1);
				cb.mPdfGroupId = Parse.integer(f.getMeta("Groupid", "-1"), -1);
				cb.mRequirePdfToShow = Parse.bool(f.getMeta("Requireissue", "1"), true);
						
				cb.mPlatform = f.getMeta("Platform", getPlatform());
				
				return cb;
			} else
				return createCustomCloudBookmark(f);
			
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Follows the same steps as the av builder, but for "bmp_" keys, and the result has no article
	 * id.
	 */
	public CloudBookmark createCloudPageBookmark(CloudKV f) {
		try {
			if (f.isDeleted())
				return null;
			
			if (!f.key().startsWith("bmp_"))
				return null;
		
			CloudBookmark cb = new CloudBookmark();
			cb.mPlatform = "";
			cb.mCloudKV = f;
			cb.mTimestamp = f.valAsLong(0);

			// key format: bmp_<documentId>_<pageNo>
			String[] fNameParts = f.key().split("_");
			
			if (fNameParts.length != 3) {
				f.delete();
				return null;
			}
			
			int pdfDocumentId = Integer.parseInt(fNameParts[1]);
			int pageNo = Integer.parseInt(fNameParts[2]);
			
			cb.mPdfDocumentId = pdfDocumentId;
			cb.mRawPageNo = pageNo;
			
			// mPdfGroupId is set only when the document is found.
			cb.mType = "bookmark";
			cb.mRequirePdfToShow = true;
			
			PdfDocument pdfDoc = App.get().getState().getPdfPlaces().findDocumentById(pdfDocumentId);
			
			if (pdfDoc == null)
				pdfDoc = App.get().archive().getDocument(pdfDocumentId);
			
			if (pdfDoc != null) {
				cb.mPdf = pdfDoc;
				cb.mPdfGroupId = pdfDoc.getGroupId();
				cb.mPdfReleaseDate = pdfDoc.getReleaseDateFull();
			}
			
			Calendar c = Calendar.getInstance();
			c.setTime(cb.mPdfReleaseDate != null ? cb.mPdfReleaseDate : new Date(0));
			
			cb.mYear = c.get(Calendar.YEAR);
			cb.mMonth = c.get(Calendar.MONTH);
			cb.mDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
			cb.mDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
			
			return cb;
			
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public CloudBookmark createCustomCloudBookmark(CloudFile f) {
		return null;
	}

	public CloudBookmark createCustomCloudBookmark(CloudKV f) {
		return null;
	}
	
	
	/**
	 * Picks a builder by key prefix. The builders check the deleted flag again, and they catch
	 * their own errors.
	 */
	public CloudBookmark createCloudBookmark(CloudKV f) {
		try {
			if (f.isDeleted())
				return null;
			
			
			if (f.key().startsWith("bmp_"))
				return createCloudPageBookmark(f);
			else if (f.key().startsWith("av_"))
				return createCloudAvBookmark(f);
			else
				return createCustomCloudBookmark(f);
			
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Creates a new, unsynced text bookmark. Its metadata keys are the ones
	 * createCloudBookmark(CloudFile) reads back. Requireissue is not written, so reading it back
	 * yields true.
	 */
	public CloudBookmark createCloudBookmarkArticle(String articleText, int pdfDocumentId, int pdfGroupId, Date pdfReleaseDate, int rawPageNo, String articleId) {
		try {
			CloudBookmark cb = new CloudBookmark();
			cb.mType = "text_article";
			cb.mPdfGroupId = pdfGroupId;
			cb.mPdfDocumentId = pdfDocumentId;
			cb.mArticleId = articleId;
			cb.mPdfReleaseDate = pdfReleaseDate;
			// The stored page is one higher than the argument: rawPageNo 0 is written as Pageid
			// "1".
			cb.mRawPageNo = rawPageNo + 1;
			
			cb.mPlatform = getPlatform();
			cb.mTimestamp = getTimestamp();
			
			JSONObject metaData = new JSONObject();
			
			metaData.put("Type", cb.mType);
			metaData.put("Groupid", Integer.toString(cb.mPdfGroupId));
			metaData.put("Issueid", Integer.toString(cb.mPdfDocumentId));
			metaData.put("Articleid", cb.mArticleId);
			metaData.put("Pageid", Integer.toString(cb.mRawPageNo));
			metaData.put("Platform", cb.mPlatform);
			metaData.put("Timestamp", Long.toString(cb.mTimestamp));
			
			// The file name is the current time in milliseconds. isSync is false, so needsSync
			// reports true until a sync.
			cb.mCloudFile = new CloudFile(CloudManager.get(), genUniqueFileName(), new Date(), metaData, false);
			
			// Unlike the readers, this looks only in the PDF places and not in the archive.
			if (App.get().getState() != null)
				cb.mPdf = App.get().getState().getPdfPlaces().findDocumentById(cb.mPdfDocumentId);
			
			cb.setFileData(articleText);
			
			return cb;
			
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Follows the same steps as the article builder, but writes no Articleid and attaches a bitmap
	 * as the file data.
	 */
	public CloudBookmark createCloudBookmarkCutOut(Bitmap cutOutBitmap, int pdfDocumentId, int pdfGroupId, Date pdfReleaseDate, int rawPageNo) {
		try {
			CloudBookmark cb = new CloudBookmark();
			cb.mType = "cut_out";
			cb.mPdfGroupId = pdfGroupId;
			cb.mPdfDocumentId = pdfDocumentId;
			
			cb.mPdfReleaseDate = pdfReleaseDate;
			cb.mRawPageNo = rawPageNo + 1;
			
			cb.mPlatform = getPlatform();
			cb.mTimestamp = getTimestamp();
			
			JSONObject metaData = new JSONObject();
			
			metaData.put("Type", cb.mType);
			metaData.put("Groupid", Integer.toString(cb.mPdfGroupId));
			metaData.put("Issueid", Integer.toString(cb.mPdfDocumentId));
			metaData.put("Pageid", Integer.toString(cb.mRawPageNo));
			metaData.put("Platform", cb.mPlatform);
			metaData.put("Timestamp", Long.toString(cb.mTimestamp));
			
			cb.mCloudFile = new CloudFile(null, genUniqueFileName(), new Date(), metaData, false);
			
			if (App.get().getState() != null)
				cb.mPdf = App.get().getState().getPdfPlaces().findDocumentById(cb.mPdfDocumentId);
			
			cb.setFileData(cutOutBitmap);
			
			return cb;
			
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
	

	/**
	 * A missing required key makes a get call throw, and the method returns null. cbArticleId,
	 * cbCloudKV and cbCloudFile are optional.
	 */
	public CloudBookmark createCloudBookmarkFromJSON(JSONObject json) {
		try {
			CloudBookmark cb = new CloudBookmark();
			cb.mType = json.getString("cbType");
			cb.mPdfDocumentId = json.getInt("cbPdfId");

			cb.mArticleId = json.optString("cbArticleId", null);
			cb.mPdfGroupId = json.getInt("cbPdfGroupId");
			cb.mRawPageNo = json.getInt("cbRawPageNo");
			cb.mRequirePdfToShow = json.getBoolean("cbRequirePdf");
			cb.mTimestamp = json.getLong("cbTimestamp");
			cb.mPdfReleaseDate = new Date(json.getLong("cbReleaseDate"));
			cb.mPlatform = json.getString("cbPlatform");
			
			// CloudFile.fromJSON returns null when its object is absent.
			cb.mCloudKV = CloudKV.fromJSON(json.optJSONObject("cbCloudKV"));
			cb.mCloudFile = CloudFile.fromJSON(json.optJSONObject("cbCloudFile"));
			
			if (App.get().getState() != null)
				cb.mPdf = App.get().getState().getPdfPlaces().findDocumentById(cb.mPdfDocumentId);
			
			return cb;
			
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public CloudBookmark createCloudBookmarkFromJSON(String json) {
		try {
			return createCloudBookmarkFromJSON(new JSONObject(json));
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The manager is registered for initialization, sync and file-ready events before it is
	 * returned.
	 */
	public CloudBookmarksManager createCloudBookmarksManagerInstance(Context ctx) {
		CloudBookmarksManager m = new CloudBookmarksManager();
		EV.register("evCloudManagerInitialized", m);
		EV.register("evCloudManagerSync", m);
		EV.register("evCloudManagerFileReady", m);
		return m;
	}
	
	/**
	 * Binding is asynchronous. Until onServiceConnected runs, the returned manager gives its
	 * unbound defaults.
	 */
	public CloudBookmarksManager createCloudBookmarksManagerViaServiceInstance(Context ctx) {
		try {
			CloudBookmarksManagerViaService m = new CloudBookmarksManagerViaService();
			ctx.bindService(new Intent(ctx, CloudBookmarksService.class), m.mServiceConn, Context.BIND_AUTO_CREATE);
			return m;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public long getTimestamp() {
		return App.get().getUnixTimestamp();
	}
	
	/**
	 * The name is the current time in milliseconds, written in decimal.
	 */
	public String genUniqueFileName() {
		return Long.toString(System.currentTimeMillis());
	}
	

	/**
	 * Kindle is checked before BlackBerry; any other device reports "Android".
	 */
	public String getPlatform() {
		if (App.get().AMAZON_KINDLE())
			return "Kindle";
		else if (App.get().BLACKBERRY())
			return "BB";
		else
			return "Android";
	}

}
