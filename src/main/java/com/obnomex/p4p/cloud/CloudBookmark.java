/*
 * Models one saved item, namely a page bookmark, screen cut-out, text cut or text article, that is
 * tied to a PDF document and page and backed by a CloudKV entry or a CloudFile. getDataFile
 * locates the content: cloud types read the CloudFile, and page bookmarks read a page thumbnail in
 * the document's zip cache. Text is read on ImageManager's disk executor and kept behind a weak
 * reference, and a completed preload posts EV_CLOUD_BOOKMARK_CONTENT_UPDATED; images are loaded
 * into a view through ImageManager and also held weakly. toJSONObject serialises the item,
 * saveDataToPath writes any pending mFileData, and delete goes through the CloudBookmarksManager
 * singleton.
 */
package com.obnomex.p4p.cloud;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.TextUtils;
import com.obnomex.util.dateorder.DateOrdered;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.images.Image;
import com.obnomex.util.images.ImageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

public class CloudBookmark implements DateOrdered {

	public static final String TYPE_BOOKMARK = "bookmark";
	public static final String TYPE_AV_BOOKMARK = "av_bookmark";
	public static final String TYPE_CUT_OUT = "cut_out";
	public static final String TYPE_TEXT_CUT = "text_cut";
	public static final String TYPE_TEXT_ARTICLE = "text_article";

	public static final String EV_CLOUD_BOOKMARK_CONTENT_UPDATED = "cloudBookmarkContentUpdated";

	/**
	 * Expected to hold one of the TYPE_ constants; the type checks call mType.equals, so a null
	 * type throws.
	 */
	protected String mType;
	protected CloudKV mCloudKV;
	protected int mPdfDocumentId;
	protected String mArticleId;
	protected int mPdfGroupId;
	/**
	 * One-based page number: getRawPageIdx and the thumbnail file name both use mRawPageNo - 1.
	 */
	protected int mRawPageNo;
	protected boolean mRequirePdfToShow;
	protected long mTimestamp;
	protected Date mPdfReleaseDate;
	protected String mPlatform;
	protected PdfDocument mPdf;
	protected int mYear, mMonth, mDayOfWeek, mDayOfMonth;
	protected CloudFile mCloudFile;

	/**
	 * Either a Bitmap or any object whose toString is written as text; a Bitmap is released once
	 * it has been written.
	 */
	protected Object mFileData;
	/**
	 * Weak references may be cleared by the garbage collector, so the cached text and image can
	 * vanish and have to be reloaded.
	 */
	protected WeakReference<String> mTextRef;
	protected WeakReference<Image> mImageRef;


	protected CloudBookmark() {
	}

	public void delete() {
		CloudBookmarksManager.get().removeBookmark(this);
	}

	public boolean ismRequirePdfToShow() {
		return mRequirePdfToShow;
	}

	public String getArticleId() {
		return mArticleId;
	}

	/**
	 * The file is resolved on the calling thread and read on the executor. Each getText call on a
	 * cold cache queues another read. Errors are swallowed, and the event is posted only for
	 * non-null text.
	 */
	private void preloadText() {
		final File dataFile = getDataFile();

		ImageManager.get().getLoadFromDiskExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String res = TextUtils.loadTextFile(dataFile);
					mTextRef = new WeakReference<String>(res);
					if (res != null) {
						EV.post(EV_CLOUD_BOOKMARK_CONTENT_UPDATED, CloudBookmark.this);
					}
				} catch (Throwable t) {
				}
			}
		});
	}

	/**
	 * Orders by newest timestamp first. For example, with o1=100 and o2=200 the difference is 100
	 * and the result is 1, so o1 sorts after o2.
	 */
	public static Comparator<CloudBookmark> getComparatorByLatestTimestamp() {
		return new Comparator<CloudBookmark>() {
			@Override
			public int compare(CloudBookmark o1, CloudBookmark o2) {
				long l = o2.mTimestamp - o1.mTimestamp;
				if (l > 0)
					return 1;
				else if (l < 0)
					return -1;
				else
					return 0;
			}
		};
	}

	public CloudFile getCloudFile() {
		return mCloudFile;
	}

	public CloudKV getCloudKV() {
		return mCloudKV;
	}

	/**
	 * The av_bookmark type and unknown types fall through to null, and any exception is printed
	 * before null is returned.
	 */
	public File getDataFile() {
		try {
			if (mType.equals(TYPE_CUT_OUT) || mType.equals(TYPE_TEXT_CUT) || mType.equals(TYPE_TEXT_ARTICLE)) { // CLOUD
				if (mCloudFile != null)
					return mCloudFile.getFile();
				else
					return null;
			}

			if (mType.equals(TYPE_BOOKMARK)) {
				if (mPdf == null)
					return null;
				ZipDir zipDir = App.get().getZipDirForDoc(mPdf);
				// For example, raw page 5 maps to the file "4.thumb" in the PDF cache dir.
				File f = new File(zipDir.getPdfCacheDir(), Integer.toString(mRawPageNo - 1) + ".thumb");
				return f;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	public int getDayOfMonth() {
		return mDayOfMonth;
	}

	public int getDayOfWeek() {
		return mDayOfWeek;
	}

	public Object getFileData() {
		return mFileData;
	}

	/**
	 * The KV key takes precedence over the file name; null is returned when neither backing object
	 * exists.
	 */
	public String getId() {
		if (mCloudKV != null)
			return mCloudKV.key();
		else if (mCloudFile != null)
			return mCloudFile.getName();
		else
			return null;
	}

	public Image getImage() {
		if (mImageRef == null)
			return null;
		return mImageRef.get();
	}

	@Override
	public int getMonth() {
		return mMonth;
	}

	@Override
	public int getOrderIdx() {
		return mRawPageNo;
	}

	public PdfDocument getPdfDocument() {
		return mPdf;
	}

	public int getPdfDocumentId() {
		return mPdfDocumentId;
	}

	public int getPdfGroupId() {
		return mPdfGroupId;
	}

	public Date getPdfReleaseDate() {
		return mPdfReleaseDate;
	}

	public int getRawPageIdx() {
		return mRawPageNo - 1;
	}

	public int getRawPageNo() {
		return mRawPageNo;
	}

	public String getText() {
		if (mTextRef != null && mTextRef.get() != null)
			return mTextRef.get();

		// not cached yet: load in the background, listeners get an event when done
		preloadText();
		return null;
	}

	/**
	 * Returns 0 when there is no release date, and this value is also written as cbReleaseDate.
	 */
	@Override
	public long getTime() {
		if (mPdfReleaseDate == null)
			return 0;
		else
			return mPdfReleaseDate.getTime();
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public String getType() {
		return mType;
	}

	@Override
	public int getYear() {
		return mYear;
	}

	public boolean isImageBased() {
		return mType.equals(TYPE_BOOKMARK) || mType.equals(TYPE_CUT_OUT);
	}

	public boolean isPdfDownloaded() {
		if (mPdf == null)
			return false;
		// True only when the document's zip dir reports status 3; false when no PDF is attached.
		return App.get().getZipDirForDoc(mPdf).getStatus() == 3;
	}

	public boolean isScreenCut() {
		return mType.equals(TYPE_CUT_OUT);
	}

	public boolean isTextBased() {
		return mType.equals(TYPE_TEXT_CUT) || mType.equals(TYPE_TEXT_ARTICLE);
	}

	public boolean isTextCut() {
		return mType.equals(TYPE_TEXT_CUT);
	}

	/**
	 * The returned Image is kept weakly so that getImage can return it while it is still in
	 * memory.
	 */
	public void loadImageToView(ImageView iv) {
		if (!mType.equals(TYPE_BOOKMARK) && !mType.equals(TYPE_CUT_OUT)) {
			return;
		}

		File f = getDataFile();
		mImageRef = new WeakReference<Image>(ImageManager.get().fromFile(f, iv));
	}

	/**
	 * Cached text is posted to the main looper because a TextView must be updated on the UI
	 * thread. A cleared reference is reset to null before the text is reloaded from disk.
	 */
	public void loadTextToView(final TextView tv) {
		if (isTextBased()) {
			if (mTextRef != null) {
				final String text = mTextRef.get();
				if (text != null) {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							tv.setText(text);
						}
					});

					return;
				} else {
					mTextRef = null;
				}
			}

			File f = getDataFile();
			tv.setTag(this);
			ImageManager.get().getLoadFromDiskExecutor().execute(new TextLoadTask(this, f, tv));
		}
	}

	/**
	 * Returns false when there is no data. A Bitmap is written as a PNG at quality 100 and then
	 * dropped; other data is written as UTF-8 text and kept.
	 */
	public boolean saveDataToPath(String path) {
		if (mFileData == null)
			return false;

		FileOutputStream fo = null;
		try {
			File f = new File(path);
			fo = new FileOutputStream(f);
			if (mFileData instanceof Bitmap) {
				((Bitmap) mFileData).compress(Bitmap.CompressFormat.PNG, 100, fo);
				mFileData = null;
			} else {
				OutputStreamWriter w = new OutputStreamWriter(fo, "utf-8");
				w.write(mFileData.toString());
				w.flush();
			}

			return true;
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			try {
				fo.close();
			} catch (Throwable t) {
			}
		}
		return false;
	}

	public void setFileData(Object fileData) {
		mFileData = fileData;
	}

	/**
	 * Nests the CloudKV and CloudFile only when they are present, and returns an empty object
	 * instead of throwing when building fails.
	 */
	public JSONObject toJSONObject() {
		try {
			JSONObject res = new JSONObject();

			res.put("cbType", mType);

			res.put("cbPdfId", mPdfDocumentId);

			res.put("cbArticleId", mArticleId);

			res.put("cbPdfGroupId", mPdfGroupId);

			res.put("cbRawPageNo", mRawPageNo);

			res.put("cbRequirePdf", mRequirePdfToShow);

			res.put("cbTimestamp", mTimestamp);

			res.put("cbReleaseDate", getTime());

			res.put("cbPlatform", mPlatform);

			if (mCloudKV != null)
				res.put("cbCloudKV", mCloudKV.toJSONObject());

			if (mCloudFile != null)
				res.put("cbCloudFile", mCloudFile.toJSONObject());

			return res;
		} catch (Throwable t) {
			t.printStackTrace();
			return new JSONObject();
		}
	}
}
