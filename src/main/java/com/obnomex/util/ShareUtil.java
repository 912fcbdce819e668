/*
 * Starts Android share flows for images and text. A bitmap share runs through ShareImageTask: a
 * progress dialog shows, the bitmap is compressed into the app's external cache on a background
 * thread, and back on the main thread its URI goes to shareImage(Activity, Uri, ...), which opens
 * a chooser. A remote image is fetched by Glide as bytes, ShareImageBytesTask writes them to a
 * fixed cache file, and shareTextViaMailWithImage attaches that file. The text helpers build send
 * intents, convert the body from HTML, and show a chooser titled with share_mail_choose_app. From
 * API 24, files are exposed through a FileProvider whose authority is the package name plus
 * ".fileprovider".
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ShareUtil {

    /**
     * Quality passed to Bitmap.compress; JPEG uses it, PNG is lossless and ignores it.
     */
    public static final int IMG_COMPRESSION_LVL = 85;

    public static final String SHARE_IMG_MIME_JPEG = "image/jpeg";
    public static final String SHARE_IMG_MIME_PNG = "image/png";

    public static final String TAG = "ShareUtil";

    /**
     * Returns at once; the chooser appears later, after the background save completes.
     */
    public static void shareImage(Activity context, Bitmap bitmap, String mime, int subjectStringID) {
        new ShareImageTask(context,
                bitmap,
                mime,
                context.getString(subjectStringID)).execute((Void) null);
    }

    public static void shareImage(Activity context, Bitmap bitmap, String mime, String shareText) {
        new ShareImageTask(context,
                bitmap,
                mime,
                shareText).execute((Void) null);
    }

    /**
     * Builds a chooser for ACTION_SEND of the image and adds, as initial intents, an
     * ACTION_ATTACH_DATA intent aimed at each activity that handles ACTION_SENDTO for this type
     * and stream. If any step throws, for example startActivity, the failure is logged and false
     * is returned.
     */
    public static boolean shareImage(Activity context, Uri imageUri, String mime, String subject) {

        try {
            android.content.pm.PackageManager pm = context.getPackageManager();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            Intent sentVia = new Intent(Intent.ACTION_SENDTO);

            shareIntent.setType(mime);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

            sentVia.setType(mime);
            sentVia.putExtra(Intent.EXTRA_STREAM, imageUri);


            Intent sendIntent = Intent.createChooser(shareIntent, subject);

            // The SENDTO intent is used only for this lookup and is never started.
            List<ResolveInfo> resInfo = pm.queryIntentActivities(sentVia, 0);
            Intent[] extraIntents = new Intent[resInfo.size()];

            for (int i = 0; i < resInfo.size(); i++) {
                // Offer each matching activity an ATTACH_DATA intent for the image
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_ATTACH_DATA);
                intent.setType(mime);
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                // Each array slot gets its own copy of the configured intent.
                extraIntents[i] = new Intent(intent);
            }
            sendIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

            context.startActivity(sendIntent);
            return true;
        } catch (Throwable ex) {
            Log.e(TAG, "FAILED shareImage( " + mime + ": " + imageUri + " )", ex);
            return false;
        }
    }


    // ----------------------------------------------------------------------

    private static class ShareImageTask extends AsyncTask<Void, Void, Uri> {
        protected Bitmap bitmap;
        protected String mimeType;
        protected String title;
        protected Activity activity;

        /**
         * Created in onPreExecute on the main thread and dismissed in onImageSaved.
         */
        protected ProgressDialog progressDialog;

        public ShareImageTask(Activity activity,
                              Bitmap bitmap, String mimeType, String title) {
            this.bitmap = bitmap;
            this.mimeType = mimeType;
            this.activity = activity;
            this.title = title;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(R.string.pdf_generating_page_to_share);

            progressDialog.show();
        }

        /**
         * Runs on the main thread through onPostExecute; a null URI means the save failed, so the
         * dialog closes but no chooser opens.
         */
        protected void onImageSaved(final Uri imageUri) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (imageUri != null) {
                ShareUtil.shareImage(activity, imageUri, mimeType, title);
            }
        }

        @Override
        protected Uri doInBackground(Void... params) {
            return saveBitmap(params);
        }

        /**
         * The file is named from pdf_share_document_cut_name, a dash and the current time in whole
         * seconds, plus .jpg or .png by mime type; at 12345678 ms the stem ends in "-12345". Two
         * saves in the same second get the same name, and the later one overwrites the earlier.
         */
        protected Uri saveBitmap(Void[] params) {
            FileOutputStream out = null;
            Uri path = null;
            try {
                File imagesDir = App.get().getExternalCacheDir();

                // The cache directory is created if needed before the file is opened.
                if (!imagesDir.exists())
                    imagesDir.mkdirs();

                String fname = activity.getString(R.string.pdf_share_document_cut_name) +
                        "-" + System.currentTimeMillis() / 1000;
                Bitmap.CompressFormat format = null;

                if (mimeType.equalsIgnoreCase(ShareUtil.SHARE_IMG_MIME_JPEG)) {
                    format = Bitmap.CompressFormat.JPEG;
                    fname += ".jpg";
                } else if (mimeType.equalsIgnoreCase(ShareUtil.SHARE_IMG_MIME_PNG)) {
                    format = Bitmap.CompressFormat.PNG;
                    fname += ".png";
                }

                File image = new File(imagesDir, fname);
                out = new FileOutputStream(image);
                bitmap.compress(format, IMG_COMPRESSION_LVL, out);

                if (android.os.Build.VERSION.SDK_INT >= 24) {
                    path = FileProvider.getUriForFile(activity,
                            activity.getApplicationContext().getPackageName() + ".fileprovider", image);
                } else {
                    path = Uri.fromFile(image);
                }

            } catch (Throwable ex) {
                // Any failure is logged and gives a null path, which onImageSaved treats as
                // nothing to share.
                Log.e(TAG, "FAILED ImgShareTask( " + mimeType + ": " + path + " )", ex);
                path = null;
            } finally {
                // Close errors are ignored so they cannot replace the result.
                try {
                    out.close();
                } catch (Throwable ex) {
                }
            }

            return path;
        }

        @Override
        protected void onPostExecute(Uri path) {
            onImageSaved(path);
        }
    }

    // -----------------------------------------------------------------------

    public static void sharePlainText(Context context, String subject, String body) {
        // The body is treated as HTML and flattened to plain text before sending; the subject is
        // added only when non-null.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (subject != null) {
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }
        body = Html.fromHtml(body).toString();
        intent.putExtra(android.content.Intent.EXTRA_TEXT, body);

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_mail_choose_app)));
    }

    public static void sharePlainTextViaMail(Context context, String subject, String body, String htmlBody) {
        try {
            // Failures while building or starting the intent, such as no activity to handle it,
            // are printed and swallowed.
            Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
            intent.setType("message/rfc822");
            intent.setData(Uri.parse("mailto:"));
            if (subject != null) {
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            }
            body = Html.fromHtml(body).toString();
            intent.putExtra(android.content.Intent.EXTRA_TEXT, body);

            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_mail_choose_app)));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public static void shareText(Context context, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (subject != null) {
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }
        // Unlike sharePlainText, the extra is the styled result of Html.fromHtml, so apps that
        // read it as a CharSequence keep the formatting.
        intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_mail_choose_app)));
    }

    public static void shareTextViaMail(Context context, String subject, String body, String htmlBody) {
        //Send intent to share via email or via other sharing supporting apps

        Intent intent = new Intent(android.content.Intent.ACTION_SEND, Uri.parse("mailto:"));
        intent.setType("text/plain");
        if (subject != null) {
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
        // When given, the HTML version goes in EXTRA_HTML_TEXT next to the styled plain text, for
        // apps that read it.
        if (htmlBody != null) {
            intent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, htmlBody);
        }

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_mail_choose_app)));
    }

    public static void shareTextViaMailWithImage(Context context, String subject, String body, String htmlBody, String imagePath) {
        //Send intent to share via email or via other sharing supporting apps

        Intent intent = new Intent(android.content.Intent.ACTION_SEND, Uri.parse("mailto:"));
        intent.setType("text/plain");
        if (subject != null) {
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
        if (htmlBody != null) {
            intent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, htmlBody);
        }
        if (Build.VERSION.SDK_INT >= 24) {
            File image = new File(imagePath);
            intent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", image));
        } else {
            intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + imagePath));
        }

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_mail_choose_app)));
    }

    public static void shareTextViaMailWithImageUrl(final Context context, final String subject, final String body, final String htmlBody, final String imageUrl) {
        // Glide loads the URL as encoded bytes with disk and memory caching off, so each call
        // fetches again; only onResourceReady starts a share, so nothing here reacts to a failed
        // load.
        Glide.with(context)
                .as(byte[].class).load(imageUrl)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true).into(new CustomTarget<byte[]>() {
            @Override
            public void onResourceReady(byte[] resource, Transition<? super byte[]> transition) {
                saveImageBytes(resource, transition);
            }

            void saveImageBytes(byte[] resource, Transition<? super byte[]> transition) {
                // The bytes are written on a background thread before the share starts on the main
                // thread.
                new ShareImageBytesTask(context, subject, body, htmlBody).execute(resource);
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }

    static class ShareImageBytesTask extends AsyncTask<byte[], Void, File> {
        Context context;
        private String htmlText;
        private String text;
        private String subject;

        public ShareImageBytesTask(Context context, String subject, String body, String htmlBody) {
            this.context = context;
            this.subject = subject;
            this.text = body;
            this.htmlText = htmlBody;
        }

        /**
         * Only the first byte array is used, and it is always written to the same file name, so
         * each share overwrites the last cached image.
         */
        protected File writeImageToCache(byte[]... bytes) {

            byte[] byteArray = bytes[0];
            try {
                File outputFile = new File(context.getExternalCacheDir() + "/shared_image_cache.jpg");

                FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                fileOutputStream.write(byteArray);
                fileOutputStream.close();

                return outputFile;
            } catch (IOException e) {
                return null;
            }

        }

        @Override
        protected File doInBackground(byte[]... bytes) {
            return writeImageToCache(bytes);
        }

        /**
         * Runs on the main thread after the write; a null file, returned after an IOException,
         * means nothing is shared.
         */
        protected void onImageWritten(File imageFile) {
            if (imageFile != null) {
                shareTextViaMailWithImage(context, subject, text, htmlText, imageFile.getAbsolutePath());
            }
        }

        @Override
        protected void onPostExecute(File file) {
            onImageWritten(file);
        }
    }


}
