package com.obnomex.p4p.cloud;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.obnomex.util.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Loads the text of a text based CloudBookmark from its data file (off the UI thread), caches it in
 * the bookmark and shows it in the TextView, unless the view has been reused for another bookmark.
 */
class TextLoadTask implements Runnable {

	private final CloudBookmark mBookmark;
	private final File mFile;
	private final WeakReference<TextView> mTextViewRef;

	TextLoadTask(CloudBookmark bookmark, File file, TextView tv) {
		mBookmark = bookmark;
		mFile = file;
		mTextViewRef = new WeakReference<TextView>(tv);
	}

	@Override
	public void run() {
		if (mFile == null)
			return;

		final String text = TextUtils.loadTextFile(mFile);
		if (text == null)
			return;

		// The text is held only weakly, so the bookmark's cached copy can be dropped under memory
		// pressure and is then loaded again from the file.
		mBookmark.mTextRef = new WeakReference<String>(text);

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				TextView tv = mTextViewRef.get();
				// The tag is compared by identity, so a recycled view that now shows another
				// bookmark keeps its own text.
				if (tv != null && tv.getTag() == mBookmark)
					tv.setText(text);
			}
		});
	}
}
