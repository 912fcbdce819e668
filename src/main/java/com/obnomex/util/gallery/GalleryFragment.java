/*
 * Shows a swipeable gallery of pictures, each page with its own number, credit and description
 * text. A caller builds the argument Bundle with ArgBundleBuilder, which keeps four parallel
 * string lists with one entry per picture, and sets it on the fragment. onCreateView reads the
 * lists back and gives them to a ViewPager adapter. The adapter creates one GalleryPageFragment
 * per position and copies that position's four strings into the page's own arguments.
 */
package com.obnomex.util.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment
    extends Fragment
{
    public static final String EV_GALLERY_PAGE_SELECTED = "evGalleryPageSelected";

    public static final String ARG_URI_LIST = "galleryFileUriList";
    public static final String ARG_NUMBER_LIST = "galleryItemNumberList";
    public static final String ARG_CREDIT_LIST = "galleryCreditList";
    public static final String ARG_DESCRIPTION_LIST = "galleryDescriptionList";

    protected ViewPager mPager;
    protected List<String> mFileUris;
    protected List<String> mNumberStrings;
    protected List<String> mCreditStrings;
    protected List<String> mDescriptionStrings;

    public static ArgBundleBuilder newArgBundleBuilder()
    { return new ArgBundleBuilder(); }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // inflate our layout
        View ret = inflater.inflate(R.layout.gallery_fragment, container, false);

        // init arguments
        Bundle args = getArguments();

        // Arguments must be set before the view is created, since getArguments is used without a
        // null check. The four lists must also be equally long, which ArgBundleBuilder ensures by
        // appending to all four at once.
        mFileUris = args.getStringArrayList(ARG_URI_LIST);
        mNumberStrings = args.getStringArrayList(ARG_NUMBER_LIST);
        mCreditStrings = args.getStringArrayList(ARG_CREDIT_LIST);
        mDescriptionStrings = args.getStringArrayList(ARG_DESCRIPTION_LIST);

        // set up ViewPager
        mPager = (ViewPager)ret.findViewById(R.id.galleryViewPager);
        // The adapter reads the list fields, so they are assigned before it is attached.
        mPager.setAdapter(new Adapter());

        // done
        return ret;
    }

    /**
     * Factory for each page. A subclass can override it to supply its own GalleryPageFragment
     * type, and any arguments that type already sets are kept and extended below.
     */
    public GalleryPageFragment createGalleryPageFragment()
    { return new GalleryPageFragment(); }

    public GalleryPageFragment createGalleryPageFragmentWithArguments(String fileUri, String numberStr, String creditStr, String descriptionStr)
    {
        GalleryPageFragment ret = createGalleryPageFragment();
        // Reuses a Bundle the factory may already have set, so its extra keys survive; the four
        // gallery keys are then written over it.
        Bundle args = ret.getArguments();
        if(args == null)
        { args = new Bundle(); }
        args.putString(GalleryPageFragment.ARG_URI, fileUri);
        args.putString(GalleryPageFragment.ARG_NUMBER, numberStr);
        args.putString(GalleryPageFragment.ARG_CREDIT, creditStr);
        args.putString(GalleryPageFragment.ARG_DESCRIPTION, descriptionStr);
        ret.setArguments(args);
        return ret;
    }

    /**
     * adapter for our viewpager
     */
    public class Adapter
        extends FragmentStatePagerAdapter
    {
        // construction

        public Adapter()
        { super(getChildFragmentManager()); }

        // implementation

        @Override public int getCount()
        { return mFileUris.size(); }

        /**
         * Position indexes all four lists alike, but getCount uses only the URI list, so shorter
         * companion lists would fail here.
         */
        @Override public Fragment getItem(int position)
        { return createGalleryPageFragmentWithArguments(mFileUris.get(position), mNumberStrings.get(position), mCreditStrings.get(position), mDescriptionStrings.get(position)); }
    }

    /**
     * Collects pictures in order and packs them into the Bundle that GalleryFragment reads, under
     * the ARG_*_LIST keys.
     */
    public static class ArgBundleBuilder
    {
        // data

        protected ArrayList<String> mFileUris = new ArrayList<String>();
        protected ArrayList<String> mNumberStrings = new ArrayList<String>();
        protected ArrayList<String> mCreditStrings = new ArrayList<String>();
        protected ArrayList<String> mDescriptionStrings = new ArrayList<String>();

        // construction

        protected ArgBundleBuilder() { }

        // implementation

        public ArgBundleBuilder addPicture(String fileUri)
        {
            mFileUris.add(fileUri);
            // Empty strings keep the four lists aligned, so index i always refers to the same
            // picture.
            mNumberStrings.add("");
            mCreditStrings.add("");
            mDescriptionStrings.add("");
            return this;
        }

        public ArgBundleBuilder addPicture(String fileUri, String numberStr, String creditStr, String descriptionStr)
        {
            mFileUris.add(fileUri);
            // Nulls become "" so pages built from this Bundle never get null texts; fileUri itself
            // is stored as given.
            mNumberStrings.add(numberStr == null ? "" : numberStr);
            mCreditStrings.add(creditStr == null ? "" : creditStr);
            mDescriptionStrings.add(descriptionStr == null ? "" : descriptionStr);
            return this;
        }

        public Bundle build()
        {
            Bundle ret = new Bundle();
            ret.putStringArrayList(GalleryFragment.ARG_URI_LIST, mFileUris);
            ret.putStringArrayList(GalleryFragment.ARG_NUMBER_LIST, mNumberStrings);
            ret.putStringArrayList(GalleryFragment.ARG_CREDIT_LIST, mCreditStrings);
            ret.putStringArrayList(GalleryFragment.ARG_DESCRIPTION_LIST, mDescriptionStrings);
            return ret;
        }
    }
}
