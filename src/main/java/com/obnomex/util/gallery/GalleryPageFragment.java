/*
 * Displays one gallery page. It reads a picture URI and three texts from its arguments, loads the
 * picture into a PictureView and fills three text views. The number and credit are shown with HTML
 * tags removed, while the description is rendered as HTML with its formatting kept.
 */
package com.obnomex.util.gallery;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.p4plib.R;
import com.obnomex.util.TextUtils;
import com.obnomex.util.gui.PictureView;

public class GalleryPageFragment
    extends Fragment
{
    public static final String ARG_URI = "galleryFileUri";
    public static final String ARG_NUMBER = "galleryItemNumber";
    public static final String ARG_CREDIT = "galleryCredit";
    public static final String ARG_DESCRIPTION = "galleryDescription";

    protected PictureView mPictureView;
    protected TextView mNumberTextView;
    protected TextView mCreditTextView;
    protected TextView mDescriptionTextView;
    protected String mFileUri;
    protected String mNumberStr;
    protected String mCredit;
    protected String mDescription;

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // inflate
        View ret = inflater.inflate(R.layout.gallery_page_fragment, container, false);

        // init arguments
        Bundle args = getArguments();
        // Without arguments the bare layout is returned and no view is filled.
        if(args == null)
        { return ret; }

        mFileUri = args.getString(ARG_URI);
        mNumberStr = args.getString(ARG_NUMBER);
        mCredit = args.getString(ARG_CREDIT);
        mDescription = args.getString(ARG_DESCRIPTION);

        // load image
        mPictureView = (PictureView)ret.findViewById(R.id.galleryPagePictureView);
        mPictureView.loadPicture(mFileUri);

        mNumberTextView = (TextView)ret.findViewById(R.id.galleryInfoNumber);
        // GalleryFragment turns missing texts into "", but a page given arguments some other way
        // may receive null here.
        mNumberTextView.setText(TextUtils.removeHtmlTags(mNumberStr));
        mCreditTextView = (TextView)ret.findViewById(R.id.galleryInfoCredit);
        mCreditTextView.setText(TextUtils.removeHtmlTags(mCredit));
        mDescriptionTextView = (TextView)ret.findViewById(R.id.galleryInfoDescription);
        // Only the description keeps its HTML formatting, stored as spannable text.
        mDescriptionTextView.setText(Html.fromHtml(mDescription), TextView.BufferType.SPANNABLE);

        // done
        return ret;
    }
}
