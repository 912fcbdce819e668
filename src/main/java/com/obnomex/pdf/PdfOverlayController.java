/*
 * Drives the overlay UI of the PDF reader: a horizontal strip of page thumbnails plus toolbar
 * buttons that open small popup "clouds" for bookmarking, sharing, cutting and text search. The
 * controller is both the strip's adapter and its click listener, and reads nearly all document and
 * page state from the PdfReaderActivity it fetches at construction. The current spread is held in
 * mCurrRawPageIdx (one or two raw page indices), which is set by show, refreshState and
 * onPdfPageChanged and later read by bookmark, share and thumbnail highlighting. Sharing renders
 * each page of the spread to a JPEG through the tile manager, and a SendPageByMailRequest counts
 * the finished files before it launches a send chooser on the UI thread.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.uilib.HorizontalListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the thumbnail strip's adapter and as the click listener for every overlay button, so
 * onClick tells the sources apart by comparing view references.
 */
public class PdfOverlayController extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {

	public static final String TAG = "PdfOverlayController";
	protected ImageView mBookmarkBtn,mSharePageBtn;
	protected  ImageView mThumbGridBtn;
	protected View mCutOptBtn,mCutOptCloud,mCutRectBtn, mCutFreeShapeBtn;
	protected View mOverlayOuterLayout;
	protected View mSharePageCloud, mSharePageByEmailBtn;
	protected View mBookmarkSetCloud, mBookmarkUnsetCloud,mBookmarkSetBtn,mBookmarkUnsetBtn;
	protected View mOverlayContainer,mSearchCloud;
	protected HorizontalListView mOverlayThumbsList;
	protected EditText mSearchEdit;protected ListView mSearchResultsList;
	protected ImageView mSearchOptBtn;
	protected String mSinglePageFormatStr;
	protected String mDoublePageFormatStr;
	protected String mTitlePageNumberStr;
	/**
	 * Raw page indices of the displayed spread, one entry for a single page or two for a double
	 * spread; stays null until show or refreshState supplies it.
	 */
	protected int[] mCurrRawPageIdx;
	protected PdfRawPage[] mRawPages;
	protected int mSharePageImgWidth, mSharePageImgDoubleWidth, mSharePageImgHeight;
	protected TextView mPdfTitleTextView;
	/**
	 * When false, show and hide do nothing, and cut modes or the back key leave the overlay as it
	 * is.
	 */
	protected boolean mOverlayToggleEnabled=true;
	protected InputMethodManager mInputMethodManager;

	private PdfReaderActivity mPdfActivity;

	/**
	 * Requires PdfReaderActivity.get() to return the live activity. mRawPages is filled before
	 * init, and mOverlayContainer stays null until init returns, so isShown and therefore getCount
	 * report empty while the strip's adapter is attached.
	 */
	public PdfOverlayController() {
		mPdfActivity=PdfReaderActivity.get();
		mOverlayToggleEnabled=mPdfActivity.getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);
		mSinglePageFormatStr=mPdfActivity.getString(R.string.pdf_singlePageFormat);
		mDoublePageFormatStr=mPdfActivity.getString(R.string.pdf_doublePageFormat);
		mTitlePageNumberStr=mPdfActivity.getString(R.string.pdf_firstPage);
		mSharePageImgWidth=mPdfActivity.getResources().getInteger(R.integer.pdfSharePageImgWidthPx);
		mSharePageImgDoubleWidth=mPdfActivity.getResources().getInteger(R.integer.pdfSharePageImgDoubleWidthPx);
		mSharePageImgHeight=mPdfActivity.getResources().getInteger(R.integer.pdfSharePageImgHeightPx);
		mRawPages=mPdfActivity.getAllPdfRawPages();
		mOverlayContainer=init();
	}

	/**
	 * Looks up each overlay view by id and wires only those present in the layout, hiding buttons
	 * whose feature is unavailable. It then pulls the neighbouring clouds and title toward the
	 * right by the width of every hidden button. It returns the container that show, hide and
	 * isShown toggle.
	 */
	protected View init() {
		View v = mPdfActivity.findViewById(R.id.pdfReaderOverlayViewContainer);
		mInputMethodManager = (InputMethodManager)mPdfActivity.getSystemService(mPdfActivity.INPUT_METHOD_SERVICE);

		if(getPdfActivity().isPdfPreviewMode()) {
			View t = mPdfActivity.findViewById(R.id.pdfOverlayToolbarLayout);
			if (t != null)
				t.setVisibility(View.INVISIBLE);
		}
		mOverlayThumbsList = (HorizontalListView)mPdfActivity.findViewById(R.id.pdfOverlayThumbsListView);
		if(mOverlayThumbsList != null){
			mOverlayThumbsList.setAdapter(this);
			mOverlayThumbsList.setOnItemClickListener(this);
		}
		mBookmarkBtn=(ImageView)mPdfActivity.findViewById(R.id.pdfOverlayBookmarkBtn);
		if(mBookmarkBtn!=null) {
			// A null bookmark prefix means bookmarks are unsupported, so the button is removed and
			// never gets a listener.
			if(getPdfActivity().getPdfBookmarksPreffix()==null){
				mBookmarkBtn.setVisibility(View.GONE);
			}else {
				mBookmarkBtn.setOnClickListener(this);
			}
		}
		mThumbGridBtn=(ImageView)mPdfActivity.findViewById(R.id.pdfOverlayThumbGridBtn);
		if(mThumbGridBtn !=null){

			// With no index activity class configured, the grid button would have nothing to
			// launch, so it is removed.
			if(PdfReader.get().getPdfIndexActivityClass()==null){
				mThumbGridBtn.setVisibility(View.GONE);
			} else{

				mThumbGridBtn.setOnClickListener(this);

			}
		}




		mSharePageBtn=(ImageView)mPdfActivity.findViewById(R.id.pdfOverlayShareBtn);


		if(mSharePageBtn!=null) {
			if(mPdfActivity.getPdfSendPageByEmail()){

				mSharePageBtn.setVisibility(View.VISIBLE);
				mSharePageBtn.setOnClickListener(this);
			} else{
				mSharePageBtn.setVisibility(View.INVISIBLE);

			}

		}
		mSharePageCloud=mPdfActivity.findViewById(R.id.pdfShareOptionsCloud);
		mSharePageByEmailBtn=mPdfActivity.findViewById(R.id.pdfSharePageByEmailBtn);
		if(mSharePageByEmailBtn!=null){
			mSharePageByEmailBtn.setOnClickListener(this);

		}
		mCutOptBtn=mPdfActivity.findViewById(R.id.pdfOverlayCutOptionBtn);
		if(mCutOptBtn!=null){
			mCutOptBtn.setOnClickListener(this);
			// The cut cloud and both cut buttons are looked up only when the cut option button
			// exists, and are then used without null checks.
			mCutOptCloud=mPdfActivity.findViewById(R.id.pdfCutOptionsCloud);
			mCutRectBtn=mPdfActivity.findViewById(R.id.pdfRectCutBtn);
			mCutRectBtn.setOnClickListener(this);
			mCutFreeShapeBtn=mPdfActivity.findViewById(R.id.pdfFreeCutBtn);
			mCutFreeShapeBtn.setOnClickListener(this);
		}
		mOverlayOuterLayout=mPdfActivity.findViewById(R.id.pdfOverlayOuterLayout);
		if(mOverlayOuterLayout!=null) {
			mOverlayOuterLayout.setOnClickListener(this);
		}
		mBookmarkSetCloud=mPdfActivity.findViewById(R.id.pdfBookmarkSetCloud);
		mBookmarkUnsetCloud=mPdfActivity.findViewById(R.id.pdfBookmarkUnsetCloud);
		mBookmarkSetBtn=mPdfActivity.findViewById(R.id.pdfSetBookmarkBtn);
		if(mBookmarkSetBtn!=null) {
			mBookmarkSetBtn.setOnClickListener(this);
		}
		mBookmarkUnsetBtn=mPdfActivity.findViewById(R.id.pdfUnsetBookmarkBtn);
		if(mBookmarkUnsetBtn!=null) {
			mBookmarkUnsetBtn.setOnClickListener(this);
		}
		mPdfTitleTextView=(TextView) mPdfActivity.findViewById(R.id.pdfOverlayTopBarTitleTextView);
		if(mPdfTitleTextView!=null&&mPdfActivity.getPdfTitle()!=null){
			mPdfTitleTextView.setText(mPdfActivity.getPdfTitle());
		}
		mSearchOptBtn=(ImageView) mPdfActivity.findViewById(R.id.pdfOverlaySearchOptionBtn);
		if(mSearchOptBtn!=null){
			PdfTextSearchController searchController=mPdfActivity.getTextSearch();
			if(searchController==null){
				mSearchOptBtn.setVisibility(View.GONE);
			}else {

				mSearchOptBtn.setOnClickListener(this);
				mSearchCloud = mPdfActivity.findViewById(R.id.pdfSearchCloud);
				// The search views are looked up inside the search cloud, so that cloud must exist
				// whenever a search controller is present.
				mSearchEdit = (EditText) mSearchCloud.findViewById(R.id.pdfSearchEditText);
				mSearchResultsList = (ListView) mSearchCloud.findViewById(R.id.pdfSearchListView);
				mSearchResultsList.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Touching the results list hides the soft keyboard; returning false lets
						// the list still scroll and handle item taps.
						mInputMethodManager.hideSoftInputFromWindow(mSearchEdit.getApplicationWindowToken(), 0);
						return false;
					}
				});
				searchController.setSearchEdit(mSearchEdit);
				searchController.setResultsListView(mSearchResultsList);
				// If the edit already holds text at this point, clicking the search button reopens
				// the search cloud with that phrase.
				if (mSearchEdit.getText().length() > 0) {
					mSearchOptBtn.performClick();
				}
			}
		}
		// Each hidden button leaves a gap, so the clouds anchored to its right move over by its
		// width. The title and search cloud shrink only when their margin can absorb the full
		// width, so their margins never go negative, while the cut and bookmark clouds are reduced
		// unconditionally.
		if( mSharePageBtn != null &&  mSharePageBtn.getVisibility()== View.GONE) {
			if (mCutOptCloud != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mCutOptCloud.getLayoutParams();
				params.rightMargin -= mSharePageBtn.getWidth();
				mCutOptCloud.setLayoutParams(params);
			}
			if(mBookmarkSetCloud != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mBookmarkSetCloud.getLayoutParams();
				params.rightMargin -= mSharePageBtn.getWidth();
				mBookmarkSetCloud.setLayoutParams(params);
			}
			if(mBookmarkUnsetCloud != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mBookmarkUnsetCloud.getLayoutParams();
				params.rightMargin -= mSharePageBtn.getWidth();
				mBookmarkUnsetCloud.setLayoutParams(params);
			}
			if (mPdfTitleTextView != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mPdfTitleTextView.getLayoutParams();
				if (params.rightMargin >= mSharePageBtn.getWidth()) {
					params.rightMargin -= mSharePageBtn.getWidth();
				}
				mPdfTitleTextView.setLayoutParams(params);
			}
			if (mSearchCloud != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSearchCloud.getLayoutParams();
				if(params.rightMargin >= mSharePageBtn.getWidth()) {
					params.rightMargin -= mSharePageBtn.getWidth();
				}
				mSearchCloud.setLayoutParams(params);
			}
		}
		if(mBookmarkBtn != null && mBookmarkBtn.getVisibility() == View.GONE) {
			if (mCutOptCloud != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mCutOptCloud.getLayoutParams();
				params.rightMargin -= mBookmarkBtn.getWidth();
				mCutOptCloud.setLayoutParams(params);
			}
			if (mPdfTitleTextView != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mPdfTitleTextView.getLayoutParams();
				if (params.rightMargin >= mBookmarkBtn.getWidth()) {
					params.rightMargin -= mBookmarkBtn.getWidth();
				}
				mPdfTitleTextView.setLayoutParams(params);
			}
			if (mSearchCloud != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSearchCloud.getLayoutParams();
				if(params.rightMargin >= mBookmarkBtn.getWidth()) {
					params.rightMargin -= mBookmarkBtn.getWidth();
				}
				mSearchCloud.setLayoutParams(params);
			}
		}
		// A removed search button frees its width for the cut cloud and the title only; the search
		// cloud itself is not moved in this case.
		if(mSearchOptBtn != null && mSearchOptBtn.getVisibility() == View.GONE) {
			if (mCutOptCloud != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mCutOptCloud.getLayoutParams();
				params.rightMargin -= mSearchOptBtn.getWidth();
				mCutOptCloud.setLayoutParams(params);
			}
			if (mPdfTitleTextView != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mPdfTitleTextView.getLayoutParams();
				if (params.rightMargin >= mSearchOptBtn.getWidth()) {
					params.rightMargin -= mSearchOptBtn.getWidth();
				}
				mPdfTitleTextView.setLayoutParams(params);
			}
		}
		return v;
	}
	/**
	 * The bookmark helpers take the raw index array of the current spread and hand it straight to
	 * the activity, which owns bookmark storage.
	 */
	protected void setBookmark(int[] logical2RawPage) {
		getPdfActivity().setBookmark(logical2RawPage);
	}
	protected void unsetBookmark(int[] logical2RawPage) {
		getPdfActivity().unsetBookmark(logical2RawPage);
	}
	protected boolean hasBookmark(int[] logical2RawPage) {
		return getPdfActivity().hasBookmark(logical2RawPage);
	}
	protected boolean hasBookmark(PdfRawPage page) {
		return getPdfActivity().hasBookmark(page);
	}
	@Override
	public int getCount() {
		// Reports zero items while the overlay is hidden, so the strip builds no thumbnails and
		// requests no thumbnail tiles until show calls notifyDataSetChanged.
		return !isShown()?0: mRawPages.length;
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PageThumbItemViewHolder holder=null;
		if(convertView==null){
			convertView= LayoutInflater.from(getPdfActivity()).inflate(R.layout.pdf_page_thumb_item, parent,false);
			convertView.setTag(createPageThumbItemViewHolder(convertView));
		}
		holder=(PageThumbItemViewHolder) convertView.getTag();
		holder.setup(mRawPages[position],position);
		return convertView;
	}
	/**
	 * A single logical page uses the one-argument format and any longer array uses the first two
	 * entries, e.g. {7} fills the single format with 7 and {8,9} fills the double format with 8
	 * and 9.
	 */
	public String formatThumbPageIdxText(int[] logicalPages){
		if(logicalPages.length==1){
			return String.format(mSinglePageFormatStr, logicalPages[0]);
		}else {
			return String.format(mDoublePageFormatStr, logicalPages[0],logicalPages[1]);
		}
	}

	protected PageThumbItemViewHolder createPageThumbItemViewHolder(View view) {
		return new PageThumbItemViewHolder(view);
	}

	/**
	 * Binds one thumbnail row and also listens for the thumbnail tile it requested, so a bitmap
	 * that is still rendering is filled in when it arrives.
	 */
	protected class PageThumbItemViewHolder implements PdfTileListener {
		protected TextView mPageNoText;
		protected ImageView mSinglePageThumbImage;
		protected ImageView mDoublePageThumbImage;
		protected View mBg,mBookmark;
		protected PdfRawPage mPage;

		public PageThumbItemViewHolder(View itemView) {
			mPageNoText=(TextView) itemView.findViewById(R.id.pdfOThumbPageNoTextView);
			mSinglePageThumbImage=(ImageView) itemView.findViewById(R.id.pdfOThumbSinglePageImage);
			mDoublePageThumbImage=(ImageView) itemView.findViewById(R.id.pdfOThumbDoublePageImage);
			mBookmark=itemView.findViewById(R.id.pdfOThumbBookmark);
			mBg=itemView.findViewById(R.id.pdfOThumbCurrMarkLayout);
		}
		/**
		 * Sets the bookmark marker, the current-page highlight and the page label, then shows
		 * exactly one of the single or double image views. A thumbnail already cached is shown at
		 * once; otherwise the image is cleared so a recycled row never shows a stale page.
		 */
		public void setup(PdfRawPage pdfRawPage, int rawPageIdx) {
			this.mPage=pdfRawPage;
			if(hasBookmark(pdfRawPage)){
				mBookmark.setVisibility(View.VISIBLE);
			}else {
				mBookmark.setVisibility(View.INVISIBLE);
			}
			if(isCurrentPage(pdfRawPage)){
				mBg.setBackgroundColor(getPdfActivity().getResources().getColor(R.color.pdf_page_thumb_curr_mark));
			}else{
				mBg.setBackgroundColor(Color.TRANSPARENT);
			}
			mPageNoText.setText(formatThumbPageIdxText(pdfRawPage.getLogicalPageNumber()));

			if(pdfRawPage.isSinglePage()){
				mDoublePageThumbImage.setVisibility(View.GONE);
				mSinglePageThumbImage.setVisibility(View.VISIBLE);
				final PdfTileManager.Tile thumb=getPdfActivity().getTileManager().requestThumbTile(rawPageIdx, this);
				if(thumb!=null&&thumb.getBitmap()!=null){
					mSinglePageThumbImage.setImageBitmap(thumb.getBitmap());
				}else {
					mSinglePageThumbImage.setImageBitmap(null);
				}
			}else {
				mDoublePageThumbImage.setVisibility(View.VISIBLE);
				final PdfTileManager.Tile thumb=getPdfActivity().getTileManager().requestThumbTile(rawPageIdx, this);
				if(thumb!=null&&thumb.getBitmap()!=null){
					mDoublePageThumbImage.setImageBitmap(thumb.getBitmap());
				}else {
					mDoublePageThumbImage.setImageBitmap(null);
				}
				mSinglePageThumbImage.setVisibility(View.INVISIBLE);
			}
		}
		@Override
		public void onTileAvailable(final PdfTileManager.Tile thumb, boolean requestedTilesInvalidated) {
			if(mPage.getIdx()==thumb.getRawPageIdx()&&thumb.getBitmap()!=null){
					if(mPage.isSinglePage()){
						Handler handler = new Handler(Looper.getMainLooper());
					    handler.post(new Runnable() {
							@Override
							public void run() {
								mSinglePageThumbImage.setImageBitmap(thumb.getBitmap());
								mSinglePageThumbImage.postInvalidate();
							}
						});
					}else{
						new Handler(Looper.getMainLooper()).post(new Runnable () {
							@Override
							public void run() {
								mDoublePageThumbImage.setImageBitmap(thumb.getBitmap());
								mDoublePageThumbImage.postInvalidate();
							}
						});
					}
			}
		}

	}
	@Override
	public void onItemClick(AdapterView<?> parent,View view, int position, long id) {

		selectRawPage(position,false);
	}
	/**
	 * Indices outside mRawPages are rejected with false; otherwise the raw page's logical index
	 * array is passed to the activity for navigation.
	 */
	protected boolean selectRawPage(int index,boolean animateScroll){
		if(index>=0&&index<mRawPages.length){

			return PdfReaderActivity.get().selectLogicalPageIdx(mRawPages[index].getLogicalPageIdx(),animateScroll);
		}
		return false;
	}
	/**
	 * Wraps one logical index into the array form that selectLogicalPageIdx expects.
	 */
	protected boolean selectLogicalPage(int index,boolean animateScroll){

		return PdfReaderActivity.get().selectLogicalPageIdx(new int[]{
			index
		},animateScroll);
	}
	/**
	 * Every cloud follows the same pattern: its button makes the outer layout visible as a
	 * backdrop together with the cloud, and an action button or a tap on the backdrop hides both
	 * again.
	 */
	@Override
	public void onClick(View v) {
		if(v == mBookmarkBtn){
			mOverlayOuterLayout.setVisibility(View.VISIBLE);
			// mCurrRawPageIdx must be set by show or refreshState before the bookmark button can
			// be used.
			if(hasBookmark(mCurrRawPageIdx)){
				mBookmarkUnsetCloud.setVisibility(View.VISIBLE);
			}else{
				mBookmarkSetCloud.setVisibility(View.VISIBLE);
			}
		} else if(v==mBookmarkSetBtn){
			mOverlayOuterLayout.setVisibility(View.GONE);
			mBookmarkSetCloud.setVisibility(View.GONE);
			setBookmark(mCurrRawPageIdx);
		} else if(v==mBookmarkUnsetBtn){
			mOverlayOuterLayout.setVisibility(View.GONE);
			mBookmarkUnsetCloud.setVisibility(View.GONE);
			unsetBookmark(mCurrRawPageIdx);
		}else if(v==mThumbGridBtn){

			final PdfReaderActivity pa=getPdfActivity();
			Class pdfIndexActivityClass=PdfReader.get().getPdfIndexActivityClass();
			final Intent intent=new Intent(pa,pdfIndexActivityClass);
			// Request code 8922 is the one handleOnActivityResult matches when the index activity
			// returns a page.
			getPdfActivity().startActivityForResult(intent,8922);
			getPdfActivity().overridePendingTransition(R.anim.slide_in, 0);
		} else if(v== mSharePageBtn){
			mOverlayOuterLayout.setVisibility(View.VISIBLE);
			mSharePageCloud.setVisibility(View.VISIBLE);
		} else if(v==mSharePageByEmailBtn){
			mOverlayOuterLayout.setVisibility(View.GONE);
			mSharePageCloud.setVisibility(View.GONE);
			// Builds one output file per page of the spread in the external cache dir, named from
			// the raw index. For example, spread {4,5} yields two files, a request whose counter
			// starts at 2, and two render jobs.
			final File cacheDir=App.get().getExternalCacheDir();
			int i;
			File[] outputFiles=new File[mCurrRawPageIdx.length];
			for(i=0;i<outputFiles.length;i++){
				String fileName=String.format(mPdfActivity.getString(R.string.pdf_share_document_name), mCurrRawPageIdx[i]);
				outputFiles[i]=new File(cacheDir, fileName);
			}
			final SendPageByMailRequest request=createSendPageByMailRequest(outputFiles,getPdfActivity().getCurrLogicalPageNo());
			// The blocking progress is shown before any render starts and receives the request,
			// which also implements OnCancelListener, so cancelling the dialog can mark the
			// request as cancelled.
			mPdfActivity.showBlockingProgress(R.string.pdf_generating_page_to_share,request);

			for( i=0;i<outputFiles.length;i++){

				final PdfRawPage pageToShare=PdfReaderActivity.get().getPdfLib().getPage(mCurrRawPageIdx[i]);
				// Single pages use the normal width and double spreads the double width, both at
				// the share height, encoded as JPEG at quality 85. Each finished file reports back
				// to the same request.
				mPdfActivity.getTileManager().requestRenderToFile(mCurrRawPageIdx[i], pageToShare.isSinglePage()? mSharePageImgWidth: mSharePageImgDoubleWidth , mSharePageImgHeight, outputFiles[i], Bitmap.CompressFormat.JPEG, 85, request);
			}
		}else if( v== mCutOptBtn){
			mOverlayOuterLayout.setVisibility(View.VISIBLE);
			mCutOptCloud.setVisibility(View.VISIBLE);
		}else if(v== mCutRectBtn){
			mOverlayOuterLayout.setVisibility(View.GONE);
			mCutOptCloud.setVisibility(View.GONE);
			// The overlay hides only when the activity actually entered cut mode and overlay
			// toggling is enabled.
			if(mPdfActivity.initCutRectMode()&&mOverlayToggleEnabled){
				hide();
			}
		} else if(v== mCutFreeShapeBtn){
			mOverlayOuterLayout.setVisibility(View.GONE);
			mCutOptCloud.setVisibility(View.GONE);
			if(mPdfActivity.initCutFreeShapeMode()&&mOverlayToggleEnabled){
				hide();
			}
		} else if(v==mSearchOptBtn){
			if( mOverlayOuterLayout != null) {
				mOverlayOuterLayout.setVisibility(View.VISIBLE);
			}
			mSearchCloud.setVisibility(View.VISIBLE);
			mSearchEdit.requestFocus();
			// The keyboard is shown only when there is no usable query yet, meaning the phrase is
			// shorter than the minimum or the search has no results; otherwise the existing
			// results stay readable.
			if (mSearchEdit.getText().length() < mPdfActivity.getTextSearch().getMinSearchPhraseLen() || mPdfActivity.getTextSearch().getCount()==0) {
				mInputMethodManager.showSoftInput(mSearchEdit, 0);
			}
		} else if(v==mOverlayOuterLayout){
			mOverlayOuterLayout.setVisibility(View.GONE);
			if(mBookmarkSetCloud!=null)
				mBookmarkSetCloud.setVisibility(View.GONE);
			if(mBookmarkUnsetCloud!=null)
				mBookmarkUnsetCloud.setVisibility(View.GONE);
			if(mSharePageCloud!=null)
				mSharePageCloud.setVisibility(View.GONE);
			if(mCutOptCloud!=null)
				mCutOptCloud.setVisibility(View.GONE);
			if(mSearchCloud!=null)
				mSearchCloud.setVisibility(View.GONE);
			if(mSearchEdit!=null){
				mInputMethodManager.hideSoftInputFromWindow(mSearchEdit.getApplicationWindowToken(), 0);
				mPdfActivity.getTextSearch().cancel();
			}
		}
	}
	/**
	 * Collects asynchronous render callbacks and, once every file is ready, sends them together as
	 * a multi-attachment share.
	 */
	public class SendPageByMailRequest implements PdfTileFileListener,Runnable,DialogInterface.OnCancelListener{
		protected File[] mFilesToSend;
		protected int[] mLogicalPagesNumbers;
		/**
		 * Counts down once per successful file; run is posted to the UI thread only when it
		 * reaches zero.
		 */
		protected int mFilesLeftToGen;
		protected boolean mCanceled=false;

		public SendPageByMailRequest(File[] outputFiles,
				int[] logicalPages) {
			this.mFilesToSend=outputFiles;
			this.mFilesLeftToGen=outputFiles.length;
			this.mLogicalPagesNumbers=logicalPages;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Only sets a flag, so renders already queued still finish and are handled in
			// onPdfTileFileReady.
			mCanceled=true;
		}
		@Override
		public void onPdfTileFileReady(File pageFileToSend,
				int rawPageIdx,int profileId) {
			// After cancellation each arriving file is only scheduled for deletion at JVM exit and
			// the counter is not touched, so run is never posted from here.
			if(mCanceled){
				pageFileToSend.deleteOnExit();
			}else {
				mFilesLeftToGen--;
				if(mFilesLeftToGen==0){
					getActivityOf(PdfOverlayController.this).runOnUiThread(this);
				}
			}
		}
		@Override
		public void run() {
			// Hides the progress first in every case. When not cancelled it builds the send
			// intent, and afterwards it schedules all generated files for deletion at exit. Any
			// Throwable is caught and printed so a failure here does not crash the UI thread.
			getActivityOf(PdfOverlayController.this).hideBlockingProgress();
			try {
				if(!mCanceled) {
					final Intent m=new Intent(Intent.ACTION_SEND_MULTIPLE);
					m.setType("text/html");
					m.putExtra(Intent.EXTRA_SUBJECT,getSubject(mLogicalPagesNumbers));
					String body = getBody(mLogicalPagesNumbers);
					if (body != null) {
						// The body is HTML and is converted with Html.fromHtml; it is attached
						// only when getBody returns non-null, which the base class never does.
						m.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
					}
					ArrayList<Uri> uris = new ArrayList<Uri>();
					for (int i = 0; i < mFilesToSend.length; i++) {
						//from API 24 on, file:// URIs cannot be shared, so a FileProvider content:// URI is used
						Uri uri = null;
						if(Build.VERSION.SDK_INT < 24)
							uri = Uri.fromFile(mFilesToSend[i]);
						else
							uri = FileProvider.getUriForFile(PdfOverlayController.this.getPdfActivity().getApplicationContext(), PdfOverlayController.this.getPdfActivity().getPackageName() + ".fileprovider", mFilesToSend[i]);
						uris.add(uri);
					}
					m.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					try {
						getActivityOf(PdfOverlayController.this).startActivity(Intent.createChooser(m, getActivityOf(PdfOverlayController.this).getString(R.string.share_mail_choose_app)));
					} catch (ActivityNotFoundException ex) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(getActivityOf(PdfOverlayController.this));
						builder.setMessage(R.string.NoEmail);
						builder.setPositiveButton(R.string.OK, null);

						// Create the AlertDialog and show it
						final Dialog errorDialog = builder.create();
						if (!getActivityOf(PdfOverlayController.this).isFinishing())
							errorDialog.show();
					}
				}
				for(int i = 0;i< mFilesToSend.length;i++){
					mFilesToSend[i].deleteOnExit();
				}
			}catch (Throwable e){
				e.printStackTrace();
			}
		}

		/**
		 * Fills the subject format with the app name and the comma-joined page numbers from
		 * getFormatPageNoString.
		 */
		protected String getSubject(int[] logicalPagesNumbers) {
			return String.format(getActivityOf(PdfOverlayController.this).getString(R.string.pdf_share_page_email_subject), getActivityOf(PdfOverlayController.this).getString(R.string.app_name),PdfOverlayController.this.getFormatPageNoString(logicalPagesNumbers));
		}

		protected String getBody(int[] logicalPagesNumbers) {
			return null;
		}
	}

	/**
	 * Joins the numbers with ", ", e.g. {3,4} gives "3, 4". The array needs at least one element,
	 * because index 0 is read unconditionally.
	 */
	public String getFormatPageNoString(int[] rawPageNumbers) {
		String logicalPageNo=Integer.toString(rawPageNumbers[0]);
		for (int i=1;i<rawPageNumbers.length;i++){
			logicalPageNo+=", "+rawPageNumbers[i];
		}
		return logicalPageNo;
	}

	/**
	 * Static accessor that lets the inner request reach the outer controller's activity.
	 */
	static PdfReaderActivity getActivityOf(PdfOverlayController o) {
		return o.mPdfActivity;
	}
	/**
	 * Overridable factory, so subclasses can return a request with their own subject or body.
	 */
	protected SendPageByMailRequest createSendPageByMailRequest(File[] outputFiles, int[] logicalPages) {
		return new SendPageByMailRequest(outputFiles,logicalPages);
	}
	/**
	 * Compares array references rather than contents, so a new array from the activity always
	 * replaces the stored one. Whenever an index is known, the change handler runs to refresh the
	 * strip and the bookmark icon.
	 */
	public void refreshState() {
		
		if(mCurrRawPageIdx==null&&getPdfActivity()!=null){
			mCurrRawPageIdx= getPdfActivity().getCurrRawPageIdx();
		} else if(mCurrRawPageIdx!=null&&getPdfActivity()!=null){
			if(mCurrRawPageIdx!= getPdfActivity().getCurrRawPageIdx()){
				mCurrRawPageIdx= getPdfActivity().getCurrRawPageIdx();
			}
		}
		if(mCurrRawPageIdx!=null){

			onPdfPageChanged(mCurrRawPageIdx);
		}
		
	}
	/**
	 * Acts only while the overlay is visible: it stores the spread, rebinds thumbnails so the
	 * highlight moves, scrolls to the first page of the spread and swaps the bookmark icon. Any
	 * Throwable is swallowed.
	 */
	public void onPdfPageChanged(int[] rawPageIdx) {
		try {
			if(isShown()){
				mCurrRawPageIdx=rawPageIdx;
				notifyDataSetChanged();
				if(mOverlayThumbsList!=null){
					mOverlayThumbsList.scrollToItem(mCurrRawPageIdx[0]);
				}
				if(mBookmarkBtn!=null){
					if(hasBookmark(rawPageIdx)){
						mBookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_checked);
					}else {
						mBookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_unchecked);
					}
				}
			}
		}catch (Throwable e){}
	}
	/**
	 * A null index or disabled toggling leaves the overlay untouched. The spread is stored before
	 * the container becomes visible, so onShow and getCount see the new state.
	 */
	public final void show(final int[] rawPageIdx) {


		if(rawPageIdx!=null&&mOverlayToggleEnabled){
			mCurrRawPageIdx=rawPageIdx;
			mOverlayContainer.setVisibility(View.VISIBLE);
			onShow();
		}
	}

	/**
	 * Called with the container already visible, so notifyDataSetChanged now makes getCount report
	 * every page.
	 */
	protected void onShow() {
			notifyDataSetChanged();
			if(mOverlayThumbsList!=null)
				mOverlayThumbsList.scrollToItem(mCurrRawPageIdx[0]);
			if(mBookmarkBtn!=null){
				if(hasBookmark(mCurrRawPageIdx)){
					mBookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_checked);
				}else {
					mBookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_unchecked);
				}
			}
	}

	public void hide() {
		if(mOverlayToggleEnabled){
			mOverlayContainer.setVisibility(View.INVISIBLE);
			onHide();
		}
	}

	/**
	 * Empty hook called after the container is hidden, for subclasses.
	 */
	protected void onHide() {
		
	}
	/**
	 * Before init has returned, or without a container view, the overlay counts as hidden.
	 */
	public boolean isShown() {
		if(mOverlayContainer==null)
			return false;
		else{
			return mOverlayContainer.getVisibility()==View.VISIBLE;
		}
	}
	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
		// the index activity returns the selected raw page index + 1 as result code
		if(requestCode == 8922 && resultCode != Activity.RESULT_CANCELED && resultCode-1 >= 0){
			selectRawPage(resultCode-1, false);
			return true;
		}
		return false;
	}

	public void hideClouds(){
		if(mOverlayOuterLayout != null && mOverlayOuterLayout.getVisibility() == View.VISIBLE){
			mOverlayOuterLayout.performClick();
		}
	}
	/**
	 * With toggling enabled, back first closes any open cloud and only then hides the overlay;
	 * with toggling disabled it does nothing.
	 */
	public void onBack() {
		if(mOverlayToggleEnabled) {
			if (mOverlayOuterLayout != null && mOverlayOuterLayout.getVisibility() == View.VISIBLE) {
				mOverlayOuterLayout.performClick();
			} else {
				hide();
			}
		}
	}
	public PdfReaderActivity getPdfActivity() {
		return mPdfActivity;
	}
	/**
	 * A page is current when its raw index matches either entry of a one- or two-page spread.
	 */
	protected boolean isCurrentPage(PdfRawPage pdfRawPage){
		if(mCurrRawPageIdx==null)
			return false;
		if(mCurrRawPageIdx[0]==pdfRawPage.getIdx())
			return true;
		else if(mCurrRawPageIdx.length>1&&mCurrRawPageIdx[1]==pdfRawPage.getIdx())
			return true;
		return false;
	}
}
