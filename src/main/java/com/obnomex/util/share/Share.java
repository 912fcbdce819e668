/*
 * Collects share parameters through a fluent Builder and shows a ShareDialog listing the apps that
 * can receive them. Builder.show stores the activity, runs the empty init hook, then showChooser
 * packs type, subject, the composed message, optional HTML text, the package list, file URIs and
 * the print flag into the dialog's argument Bundle. The package list is either the chosen packages
 * that are installed or every package resolving a send intent for the MIME type minus exclusions,
 * with an optional print pseudo-package first.
 */
package com.obnomex.util.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;

public class Share {

    private static final String TAG = Share.class.getSimpleName();

    /**
     * Event key posted by the dialog when the print entry is tapped and event-only printing was
     * requested.
     */
    public static final String EV_SHARE_PRINT = "ev_share_print";

    public static final String MIME_TYPE_PLAIN = "text/plain";
    public static final String MIME_TYPE_HTML = "text/html";
    public static final String MIME_TYPE_JPEG = "image/jpeg";
    public static final String MIME_TYPE_PNG = "image/png";

    /**
     * Placeholder package name that the dialog renders as a print entry instead of an installed
     * app.
     */
    public static final String PRINT_OPTION_FAKE_PACKAGE = "print.option.fake.package";

    protected Activity mActivity;
    protected String type = MIME_TYPE_PLAIN;
    protected String subject;
    protected String subtitle;
    protected String message;
    protected String messageHtml;
    protected String header;
    protected String footer;
    /**
     * -1 means no string resource; a header or footer string set directly takes precedence over
     * the id.
     */
    protected int headerResId=-1;
    protected int footerResId=-1;
    protected List<String> chosenPackages;
    protected List<String> excludedPackages;
    protected List<Uri> uris;
    protected boolean printOptionAvailable = false;
    /**
     * When true, the dialog posts EV_SHARE_PRINT instead of printing the message itself.
     */
    protected boolean printEventHandler = false;
    /**
     * When false, getMessage blanks subject and subtitle so they are left out of the formatted
     * text.
     */
    protected boolean addTitlesToMessage = true;


    protected Share() {}

    static void initialize(Share share) {
        share.init();
    }

    public static boolean appInstalled(Context ctx, String pckg) {
        PackageManager pm = ctx.getPackageManager();
        try {
            // Only existence matters; the lookup throws NameNotFoundException for a package that
            // is not installed.
            pm.getPackageInfo(pckg, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Check Application package name for capability of handle html stylized content
     * @param context Android application context
     * @param packageName package name to check for
     * @return true if application can proceed stylized text
     */
    public static boolean canApplicationHandleHTMLcontent (Context context, String packageName) {
        boolean result = false;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType(Share.MIME_TYPE_HTML);
        PackageManager packageManager = context.getPackageManager();
        // Matches only activities declaring an ACTION_SEND filter for text/html; the package name
        // must match one exactly.
        List<ResolveInfo> resInfo = packageManager.queryIntentActivities(sendIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                if (packageName.equals(info.activityInfo.packageName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private List<String> getAvailablePackages(){
        List<String> packages = new ArrayList<String>();
        // The print pseudo-package is added first, so it heads the list in the dialog.
        if (printOptionAvailable) {
            packages.add(PRINT_OPTION_FAKE_PACKAGE);
        }
        // A chosen list bypasses intent resolution and the exclusion list; only installed entries
        // survive, in the order given, and duplicates are kept.
        if (chosenPackages != null) {
            for (String pckg : chosenPackages) {
                if (appInstalled(mActivity, pckg)) {
                    packages.add(pckg);
                }
            }
        } else {
            Intent intent = new Intent();
            // Any file list switches the query to multi-send, even with one URI, matching the
            // intent the dialog later builds.
            intent.setAction(uris==null?Intent.ACTION_SEND:Intent.ACTION_SEND_MULTIPLE);
            intent.setType(type);
            PackageManager pm = mActivity.getPackageManager();
            List<ResolveInfo> lri = pm.queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY);
            for(ResolveInfo ri : lri) {
                // An app exposing several send activities yields one entry, keyed by package.
                if (!packages.contains(ri.activityInfo.packageName)) {    //excluding packages that added twice
                    if ((excludedPackages != null) && excludedPackages.contains(ri.activityInfo.packageName)) {
                        continue;
                    }
                    packages.add(ri.activityInfo.packageName);
                }
            }
        }

        return packages;
    }

    /**
     * Normalises null parts to empty strings and writes them back to the fields, so the two calls
     * in showChooser give the same result; a header or footer string wins over its resource id.
     */
    private String getMessage(){
        if(header==null){
            if(headerResId==-1){
                header="";
            }else{
                header=mActivity.getString(headerResId);
            }
        }
        if(footer==null){
            if(footerResId==-1){
                footer="";
            }else{
                footer=mActivity.getString(footerResId);
            }
        }
        if (subject == null || !addTitlesToMessage) {
            subject = "";
        }
        if (subtitle == null || !addTitlesToMessage) {
            subtitle = "";
        }
        if (message == null) {
            message = "";
        }

       // The five parts fill the positional arguments of the shareSimpleHtmlFormat resource in the
       // order header, subject, subtitle, message, footer.
       return mActivity.getString(R.string.shareSimpleHtmlFormat, header, subject, subtitle, message, footer);
    }

    private String getMessageHtml () {
        return this.messageHtml;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        protected Share mShare;

        protected Builder() {
            mShare = new Share();
        }

        public Builder setFilesList(List<Uri> filesList) {
            mShare.uris = filesList;
            return this;
        }

        public Builder setType(String type) {
            mShare.type = type;
            return this;
        }

        public Builder setSubject(String subject) {
            mShare.subject = subject;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            mShare.subtitle= subtitle;
            return this;
        }

        public Builder setMessage(String message) {
            mShare.message = message;
            return this;
        }

        /**
         * Specifies stylized (HTML) text message
         * @param messageHtml HTML encoded text
         * @return Builder
         */
        public Builder setMessageHtml (String messageHtml) {
            mShare.messageHtml = messageHtml;
            return this;
        }

        public Builder setMailHeader(String header) {
            mShare.header = header;
            return this;
        }

        public Builder setMailHeader(int headerResId) {
            mShare.headerResId= headerResId;
            return this;
        }

        public Builder setMailFooter(String footer) {
            mShare.footer = footer;
            return this;
        }

        public Builder setMailFooter(int footerResId) {
            mShare.footerResId= footerResId;
            return this;
        }

        /**
         * Only shows the print entry; the event-only printing flag is left unchanged.
         */
        public Builder addPrintOption(boolean printEventHandler) {
            mShare.printOptionAvailable = printEventHandler;
            return this;
        }
        /**
         * The first flag shows the print entry, the second makes tapping it post EV_SHARE_PRINT
         * instead of printing the message.
         */
        public Builder addPrintOption(boolean printEventHandler, boolean printEventOnly) {
            mShare.printOptionAvailable = printEventHandler;
            mShare.printEventHandler = printEventOnly;
            return this;
        }
        public Builder addTitlesToMessage(boolean addTitlesToMessage) {
            mShare.addTitlesToMessage = addTitlesToMessage;
            return this;
        }

        /**
         * Each call appends; once any package is chosen, the MIME query and exclusions are no
         * longer used.
         */
        public Builder chosenPackage(String chosenPackage) {
            if (mShare.chosenPackages == null) {
                mShare.chosenPackages = new ArrayList<String>();
            }
            mShare.chosenPackages.add(chosenPackage);
            return this;
        }

        public Builder chosenPackages(String[] chosenPackages) {
            if (mShare.chosenPackages == null) {
                mShare.chosenPackages = new ArrayList<String>();
            }
            for (String chosenPackage: chosenPackages) {
                mShare.chosenPackages.add(chosenPackage);
            }
            return this;
        }

        /**
         * Exclusions apply only when no packages were chosen.
         */
        public Builder excludePackage(String excludedPackage) {
            if (mShare.excludedPackages == null) {
                mShare.excludedPackages = new ArrayList<String>();
            }
            mShare.excludedPackages.add(excludedPackage);
            return this;
        }

        public Builder excludePackages(String[] excludedPackages) {
            if (mShare.excludedPackages == null) {
                mShare.excludedPackages = new ArrayList<String>();
            }
            for (String excludedPackages1 : excludedPackages) {
                mShare.excludedPackages.add(excludedPackages1);
            }
            return this;
        }

        /**
         * The activity must be set before init and showChooser, since message formatting, package
         * checks and the fragment manager all come from it.
         */
        public void show(Activity activity) {
            mShare.mActivity = activity;
            Share.initialize(mShare);
            mShare.showChooser();
        }

    }

    protected void showChooser()  {
        Bundle bundle = new Bundle();
        if (type != null) {
            bundle.putString(ShareDialog.MIME_TYPE_BUNDLE_NAME, type);
        }
        if (subject != null) {
            bundle.putString(ShareDialog.SUBJECT_BUNDLE_NAME, subject);
        }
        // getMessage returns a formatted string, not null, so the message key is written.
        if (getMessage() != null) {
            bundle.putString(ShareDialog.MESSAGE_TYPE_BUNDLE_NAME, getMessage());
        }
        if (getMessageHtml() != null) {
            bundle.putString(ShareDialog.MESSAGE_HTML_TYPE_BUNDLE_NAME, getMessageHtml());
        }
        // The cast holds because getAvailablePackages builds an ArrayList.
        bundle.putStringArrayList(ShareDialog.PACKAGES_LIST_BUNDLE_NAME, (ArrayList<String>) getAvailablePackages());
        if (uris != null) {
            // Copied into an ArrayList because Bundle takes parcelable lists only as ArrayList.
            bundle.putParcelableArrayList(ShareDialog.URIS_LIST_BUNDLE_NAME, new ArrayList<Uri>(uris));
        }
        bundle.putBoolean(ShareDialog.PRINT_EVENT_BUNDLE_NAME, printEventHandler);

        ShareDialog fragment = new ShareDialog();
        fragment.setArguments(bundle);
        // Shown through the platform fragment manager with an empty tag.
        fragment.show(mActivity.getFragmentManager(), "");
    }

    private void init() {  }

}
