/*
 * Holds one issue read from a JSON object of its group: parse fills the fields, with dates read
 * through two shared formats and falling back to defaults when missing or unparseable. Download
 * urls are built from relative file names with a configured template and, when the issue is
 * flagged and an Akamai base url is configured, also rewritten onto that base; the choice of zip
 * file and pdf size is left to one static package policy. Per-issue products are parsed on first
 * use because they need the owning group, which archived documents look up by id in the current
 * places. serialize and deserialize store the raw JSON plus the fields that may differ from it, in
 * one fixed order.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.util.download.zip.ZipDir;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One issue (pdf document) of a pdf place, as read from the places JSON.
 */
public class PdfDocument {

	/**
	 * Decides which zip package (file name and size) of an issue is downloaded.
	 */
	public interface PdfDocumentZipPackagePolicy {
		String getIssueZip(PdfDocument doc);
		int getPdfSize(PdfDocument doc);
	}

	private static final int SERIALIZE_VERSION = 1;

	// page-by-page zips: one zip per page, the page number goes in for %d
	private static final String PPD_FILE_PREFFIX = "pdf-";
	/**
	 * The %d stays in the file name and is filled with the page number later, e.g. issue 42 gives
	 * "pdf-42-page-%d.zip" and page 3 gives "pdf-42-page-3.zip".
	 */
	private static final String PPD_FILE_PAGE_TEMPLATE = "-page-%d.zip";
	/**
	 * Lets isPPDUrlFirstPageUrl spot page 1 without formatting the template.
	 */
	private static final String PPD_FIRST_PAGE_SUFFIX = "-page-1.zip";

	/**
	 * Both formats are shared by every document; parseDate locks the format while parsing, since
	 * SimpleDateFormat keeps internal state during a parse.
	 */
	protected static final SimpleDateFormat rsdf = new SimpleDateFormat(C.RELEASE_DATE_FORMAT);
	protected static final SimpleDateFormat usdf = new SimpleDateFormat(C.PRIMARY_DATE_FORMAT);

	/**
	 * Static, so every document picks its zip file and pdf size the same way.
	 */
	private static PdfDocumentZipPackagePolicy smZipPackagePolicy = new DeviceSpecificPdfDocumentZipPackagePolicy();

	protected JSONObject mJson;

	protected int mId;
	protected int mGroupId;
	protected PdfGroup mGroup;

	protected String mName;
	protected String mReleaseDateFullStr;
	protected Date mReleaseDateFull;
	protected int mYear;
	protected int mMonth;
	protected Date mExpireDate;

	protected int mPagesCount;
	protected boolean mFlagPageByPage;
	protected boolean mOnAkamai;

	protected Date mPdfUpdate;
	protected Date mMediaUpdate;
	protected Date mMediaJsonUpdate;
	protected long mMediaSize;
	protected Date mCoverUpdate;

	protected String mIssueZipDefault;
	protected String mIssueZipPhone;
	protected String mIssueZipTablet;
	protected JSONObject mIssueZips;
	protected int mPdfSizeDefault;
	protected int mPdfSizePhone;
	protected int mPdfSizeTablet;

	protected int[] mCategoryIds;
	protected JSONObject mProperties;

	protected List<AboProduct> mProducts;

	/**
	 * Used by cloneWithDate and deserialize, which fill the fields themselves; without copyFrom
	 * mGroup stays null and getGroup then looks the group up by id.
	 */
	protected PdfDocument() {
	}

	PdfDocument(JSONObject json, PdfGroup group) throws JSONException {
		mGroup = group;
		mGroupId = group.getGroupId();
		parse(json);
	}

	private void parse(JSONObject json) throws JSONException {
		mJson = json;
		mId = json.getInt("id");
		mName = json.optString("name", "");

		// The key is required (getString throws without it), but a value that does not parse still
		// gives the epoch through setReleaseDate.
		mReleaseDateFullStr = json.getString("release_date_full");
		setReleaseDate(mReleaseDateFullStr);
		// Missing or unparseable gives null, which getExpireDate reports as no expiry.
		mExpireDate = parseDate(rsdf, json.optString("expire_date", null), null);

		mPagesCount = json.optInt("pages", 0);
		mFlagPageByPage = json.optBoolean("pageByPage", false);
		mOnAkamai = json.optBoolean("akamai", false);

		// Missing update dates become the epoch, so getFileVersion gives "0" instead of failing on
		// null.
		mPdfUpdate = parseDate(usdf, json.optString("pdfUpdate", null), new Date(0));
		mMediaUpdate = parseDate(usdf, json.optString("mediaUpdate", null), new Date(0));
		mMediaJsonUpdate = parseDate(usdf, json.optString("mediaJsonUpdate", null), new Date(0));
		mMediaSize = json.optLong("mediaSize", 0);
		// Without coverUpdate the cover version follows the pdf version.
		mCoverUpdate = parseDate(usdf, json.optString("coverUpdate", null), mPdfUpdate);

		// Default name is "pdf-" + id + ".zip", e.g. "pdf-42.zip" for id 42.
		mIssueZipDefault = json.optString("issueZip", PPD_FILE_PREFFIX + mId + ".zip");
		mIssueZipPhone = json.optString("issueZipPhone", null);
		mIssueZipTablet = json.optString("issueZipTablet", null);
		mIssueZips = json.optJSONObject("issueZips");
		mPdfSizeDefault = json.optInt("pdfSize", 0);
		mPdfSizePhone = json.optInt("pdfSizePhone", 0);
		mPdfSizeTablet = json.optInt("pdfSizeTablet", 0);

		JSONArray cats = json.optJSONArray("categories");
		// No categories array gives an empty id array, so hasCategories then passes only for an
		// empty request.
		mCategoryIds = new int[cats == null ? 0 : cats.length()];
		for (int i = 0; i < mCategoryIds.length; i++) {
			mCategoryIds[i] = cats.getInt(i);
		}
		mProperties = json.optJSONObject("properties");
		// Reset on every parse so a reparsed document does not keep products of its old JSON.
		mProducts = null; // parsed when first needed, the group must be known
	}

	/**
	 * Year and month come from a calendar in the default time zone; Calendar.MONTH counts from
	 * zero, so January gives 0.
	 */
	private void setReleaseDate(String releaseDateFullStr) {
		mReleaseDateFull = parseDate(rsdf, releaseDateFullStr, new Date(0));
		Calendar c = Calendar.getInstance();
		c.setTime(mReleaseDateFull);
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
	}

	/**
	 * Null, empty or unparseable input all give defaultDate, e.g. "" returns the default without
	 * parsing.
	 */
	private static Date parseDate(SimpleDateFormat format, String str, Date defaultDate) {
		if (str == null || str.length() == 0)
			return defaultDate;
		try {
			synchronized (format) {
				return format.parse(str);
			}
		} catch (Throwable t) {
			return defaultDate;
		}
	}

	/**
	 * Shallow copy: the JSON, category array, properties and product list are shared by both
	 * documents.
	 */
	protected void copyFrom(PdfDocument aOther) {
		mJson = aOther.mJson;
		mId = aOther.mId;
		mGroupId = aOther.mGroupId;
		mGroup = aOther.mGroup;
		mName = aOther.mName;
		mReleaseDateFullStr = aOther.mReleaseDateFullStr;
		mReleaseDateFull = aOther.mReleaseDateFull;
		mYear = aOther.mYear;
		mMonth = aOther.mMonth;
		mExpireDate = aOther.mExpireDate;
		mPagesCount = aOther.mPagesCount;
		mFlagPageByPage = aOther.mFlagPageByPage;
		mOnAkamai = aOther.mOnAkamai;
		mPdfUpdate = aOther.mPdfUpdate;
		mMediaUpdate = aOther.mMediaUpdate;
		mMediaJsonUpdate = aOther.mMediaJsonUpdate;
		mMediaSize = aOther.mMediaSize;
		mCoverUpdate = aOther.mCoverUpdate;
		mIssueZipDefault = aOther.mIssueZipDefault;
		mIssueZipPhone = aOther.mIssueZipPhone;
		mIssueZipTablet = aOther.mIssueZipTablet;
		mIssueZips = aOther.mIssueZips;
		mPdfSizeDefault = aOther.mPdfSizeDefault;
		mPdfSizePhone = aOther.mPdfSizePhone;
		mPdfSizeTablet = aOther.mPdfSizeTablet;
		mCategoryIds = aOther.mCategoryIds;
		mProperties = aOther.mProperties;
		mProducts = aOther.mProducts;
	}

	/**
	 * A copy of this document released on the given date (format dd/MM/yy).
	 */
	public PdfDocument cloneWithDate(String aDate) {
		PdfDocument clone = new PdfDocument();
		clone.copyFrom(this);
		// Only the release date fields change; id, group, urls and update dates stay those of this
		// document, and an unparseable date gives the epoch with year 1970.
		clone.mReleaseDateFullStr = aDate;
		clone.setReleaseDate(aDate);
		return clone;
	}

	///////////////////////////////

	public int getId() {
		return mId;
	}

	public int getGroupId() {
		return mGroupId;
	}

	/**
	 * @return the owning group; documents read from the archive look it up in the current pdf places
	 */
	public PdfGroup getGroup() {
		// Set for documents parsed with their group; null for deserialized ones.
		if (mGroup != null)
			return mGroup;
		AppState state = App.get() == null ? null : App.get().getState();
		if (state == null || state.getPdfPlaces() == null)
			return null;
		return state.getPdfPlaces().findGroupById(mGroupId);
	}

	public String getName() {
		return mName;
	}

	public Date getReleaseDateFull() {
		return mReleaseDateFull;
	}

	public String getReleaseDateFullStr() {
		return mReleaseDateFullStr;
	}

	/**
	 * @return the last day the document is valid, null if it does not expire
	 */
	public Date getExpireDate() {
		return mExpireDate;
	}

	public String getProperty(String key) {
		if (mProperties == null)
			return null;
		return mProperties.optString(key, null);
	}

	public boolean hasCategories(int[] aCategoryIds) {
		// Every requested id must be among the document's own ids; an empty request returns true.
		for (int catId : aCategoryIds) {
			boolean found = false;
			for (int own : mCategoryIds) {
				if (own == catId) {
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}
		return true;
	}

	public int getPagesCount() {
		return mPagesCount;
	}

	public boolean getFlagPageByPage() {
		return mFlagPageByPage;
	}

	/**
	 * @return version of the downloaded files: changes when the pdf is updated on the server
	 */
	public String getFileVersion() {
		// Milliseconds of pdfUpdate as text, so "0" when the JSON had no pdfUpdate.
		return String.valueOf(mPdfUpdate.getTime());
	}

	public String getCoverVersion() {
		return String.valueOf(mCoverUpdate.getTime());
	}

	public String getDirName() {
		return String.valueOf(mId);
	}

	public String getPreviewDirName() {
		return mId + C.PDF_PREVIEW_ZIP_SUFFIX;
	}

	public String getEvQueueZipDirEvent() {
		return ZipDir.getEvQueueZipDirEvent(mId);
	}

	///////////////////////////////  zips

	public JSONObject getIssueZips() {
		return mIssueZips;
	}

	public String getIssueZipDefault() {
		return mIssueZipDefault;
	}

	public String getIssueZipPhone() {
		return mIssueZipPhone;
	}

	public String getIssueZipTablet() {
		return mIssueZipTablet;
	}

	public int getPdfSizeDefault() {
		return mPdfSizeDefault;
	}

	public int getPdfSizePhone() {
		return mPdfSizePhone;
	}

	public int getPdfSizeTablet() {
		return mPdfSizeTablet;
	}

	public int getPdfSize() {
		return smZipPackagePolicy.getPdfSize(this);
	}

	///////////////////////////////  urls

	private String fileUrl(String file) {
		// Absolute urls from the JSON are used as they are; otherwise the template gets group id,
		// document id and file name.
		if (file.startsWith("http://") || file.startsWith("https://"))
			return file;
		return String.format(C.get.DOC_ZIP_URL_TEMPLATE, mGroupId, mId, file);
	}

	private String akamaiUrl(String url) {
		// Null when the issue is not on Akamai or the url is not under BASE_URL (e.g. an absolute
		// url on another host); callers then have only the plain url.
		if (!isOnAkamai() || url == null || !url.startsWith(C.get.BASE_URL))
			return null;
		// Swaps the BASE_URL prefix for the Akamai base and keeps the rest of the path.
		return App.get().getState().getMainJSON().getAkamaiUrl() + url.substring(C.get.BASE_URL.length());
	}

	/**
	 * @return true if the issue files are also served by the Akamai CDN
	 */
	public boolean isOnAkamai() {
		// Needs both the JSON flag and a non-empty Akamai url in the main JSON.
		if (!mOnAkamai)
			return false;
		AppState state = App.get().getState();
		if (state == null || state.getMainJSON() == null)
			return false;
		String akamai = state.getMainJSON().getAkamaiUrl();
		return akamai != null && akamai.length() > 0;
	}

	public String getPdfZipUrl() {
		return fileUrl(smZipPackagePolicy.getIssueZip(this));
	}

	public String getPdfZipAkamiUrl() {
		return akamaiUrl(getPdfZipUrl());
	}

	public String getPdfPreviewZipUrl() {
		return fileUrl(mId + C.PDF_PREVIEW_ZIP_SUFFIX);
	}

	public String getPdfPreviewZipAkamaiUrl() {
		return akamaiUrl(getPdfPreviewZipUrl());
	}

	/**
	 * @return url template of the page zips, String.format it with the page number
	 */
	public String getPdfZipPPDUrlTemplate() {
		// The file name goes in as a format argument, so its %d survives this formatting and is
		// filled by getPdfZipUrlForPage.
		return fileUrl(PPD_FILE_PREFFIX + mId + PPD_FILE_PAGE_TEMPLATE);
	}

	public String getPdfAkamaiZipPPDUrlTemplate() {
		return akamaiUrl(getPdfZipPPDUrlTemplate());
	}

	public String getPdfZipUrlForPage(int page) {
		return String.format(getPdfZipPPDUrlTemplate(), page);
	}

	public String getPdfAkamaiZipUrlForPage(int page) {
		String template = getPdfAkamaiZipPPDUrlTemplate();
		// Null when there is no Akamai template, so no format is attempted.
		return template == null ? null : String.format(template, page);
	}

	/**
	 * @return true if the url (query parameters allowed) is the zip of page 1 of a page-by-page download
	 */
	public static boolean isPPDUrlFirstPageUrl(String url) {
		if (url == null)
			return false;
		// Query dropped so "…/pdf-42-page-1.zip?x=1" still matches; the file name is what follows
		// the last slash, or the whole url when there is none.
		int q = url.indexOf('?');
		if (q >= 0)
			url = url.substring(0, q);
		String file = url.substring(url.lastIndexOf('/') + 1);
		// "pdf-42-page-10.zip" does not match, because its last eleven characters are
		// "page-10.zip", not "-page-1.zip".
		return file.startsWith(PPD_FILE_PREFFIX) && file.endsWith(PPD_FIRST_PAGE_SUFFIX);
	}

	public String getCoverUrl(boolean useSmallCover) {
		// The document id fills two slots of the template after the group id.
		return String.format(useSmallCover ? C.get.COVER_SMALL_URL_TEMPLATE : C.get.COVER_BIG_URL_TEMPLATE, mGroupId, mId, mId);
	}

	public String getPageThumbUrl(int page) {
		// The page number is passed as text into the template.
		return String.format(C.get.PAGE_THUMB_URL_TEMPLATE, mGroupId, mId, mId, String.valueOf(page));
	}

	///////////////////////////////  products

	/**
	 * @return the products sold for this issue only (key "products" of the document)
	 */
	protected List<AboProduct> getProducts() {
		// Built once and kept; entries that fail to parse are skipped, and with no JSON or no
		// group the list is empty.
		if (mProducts == null) {
			List<AboProduct> products = new ArrayList<AboProduct>();
			JSONArray arr = mJson == null ? null : mJson.optJSONArray("products");
			if (arr != null && getGroup() != null) {
				for (int i = 0; i < arr.length(); i++) {
					try {
						products.add(AboProduct.fromJSON(arr.getJSONObject(i), this));
					} catch (Throwable t) {
						// invalid product entry
					}
				}
			}
			mProducts = products;
		}
		return mProducts;
	}

	/**
	 * @return the product to buy this single issue: its own product, else the single purchase product of its group
	 */
	public AboProduct getSinglePurchaseProduct() {
		for (AboProduct p : getProducts()) {
			// Free issue products are skipped here; getFreeIssueProduct finds them.
			if (p.getType() == AboProduct.TYPE.SINGLE_PURCHASE && !p.isFreeIssueProduct())
				return p;
		}
		PdfGroup group = getGroup();
		// Falls back to the single purchase product of the parent group, or of this group when it
		// has no parent; null when the group cannot be found.
		return group == null ? null : group.getParentGroupOrSelf().getSinglePurchaseProduct();
	}

	public boolean hasFreeIssueProduct() {
		return getFreeIssueProduct() != null;
	}

	public AboProduct getFreeIssueProduct() {
		for (AboProduct p : getProducts()) {
			if (p.isFreeIssueProduct())
				return p;
		}
		return null;
	}

	///////////////////////////////  archive storage

	public void serialize(DataOutput out) throws IOException {
		// Write order must match the reads in deserialize.
		out.writeInt(SERIALIZE_VERSION);
		PdfPlaces.writeLongString(out, mJson.toString());
		out.writeInt(mGroupId);
		out.writeUTF(mReleaseDateFullStr);
		out.writeLong(mPdfUpdate.getTime());
		out.writeLong(mMediaUpdate.getTime());
		out.writeLong(mMediaJsonUpdate.getTime());
		out.writeLong(mMediaSize);
	}

	public static PdfDocument deserialize(DataInput in) throws IOException, JSONException {
		if (in.readInt() != SERIALIZE_VERSION)
			throw new IOException("unknown document version");
		PdfDocument doc = new PdfDocument();
		// Parsing the stored JSON comes first, then the stored fields overwrite what it gave, e.g.
		// the release date set by cloneWithDate.
		doc.parse(new JSONObject(PdfPlaces.readLongString(in)));
		// mGroup stays null; getGroup resolves it from this id.
		doc.mGroupId = in.readInt();
		doc.mReleaseDateFullStr = in.readUTF();
		doc.setReleaseDate(doc.mReleaseDateFullStr);
		doc.mPdfUpdate = new Date(in.readLong());
		doc.mMediaUpdate = new Date(in.readLong());
		doc.mMediaJsonUpdate = new Date(in.readLong());
		doc.mMediaSize = in.readLong();
		return doc;
	}

	///////////////////////////////

	public static final Comparator<PdfDocument> DOCUMENT_ID_COMPARATOR = new Comparator<PdfDocument>() {
		@Override
		public int compare(PdfDocument lhs, PdfDocument rhs) {
			return lhs.getId() < rhs.getId() ? -1 : (lhs.getId() == rhs.getId() ? 0 : 1);
		}
	};

	/**
	 * newest first
	 */
	public static final Comparator<PdfDocument> RELEASE_DATE_COMPARATOR = new Comparator<PdfDocument>() {
		@Override
		public int compare(PdfDocument lhs, PdfDocument rhs) {
			// Operands reversed so later dates sort first; equal dates put the higher id first.
			int comp = rhs.getReleaseDateFull().compareTo(lhs.getReleaseDateFull());
			if (comp == 0)
				return DOCUMENT_ID_COMPARATOR.compare(rhs, lhs);
			return comp;
		}
	};

	@Override
	public String toString() {
		return "PdfDocument{" + mId + ", group " + mGroupId + ", " + mName + ", " + mReleaseDateFullStr + "}";
	}
}
