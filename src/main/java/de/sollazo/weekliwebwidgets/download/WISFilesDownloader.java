/*
 * Downloads a list of files from URLs into local directories while a non-cancelable progress
 * dialog is shown. download() drops invalid URLs, numbers the remaining files from 1, queues their
 * positions and shows the dialog. When the dialog reports onStart, the download is styled and
 * either one or five background DownloadImg tasks are started. Each task reports progress on the
 * main thread, and its listener updates the bar and starts the next queued file; after the last
 * file it dismisses the dialog and calls OnDownload.onFinish. Cancel, pause and error all go
 * through actionsOnCancel, which cancels the tracked tasks and deletes the root directory of an
 * unfinished download.
 */
package de.sollazo.weekliwebwidgets.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import de.sollazo.weekliwebwidgets.R;

import java.util.Objects;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WISFilesDownloader {

    private final static String LOG = "WISDownloader";
    private final static int HTTP_TIMEOUT_MS = 5000;

    /**
     * Callbacks to the caller; onError receives DOWNLOAD_ERROR, STORAGE_ERROR or
     * FILE_NOT_FOUND_ERROR, the only values DownloadImg assigns.
     */
    public interface OnDownload {
        void onFinish();
        void onCancel();
        void onError(int errorCode);
        void onPause();
    }

    public static final int DOWNLOAD_ERROR = 1;
    public static final int STORAGE_ERROR = 2;
    public static final int FILE_NOT_FOUND_ERROR = 3;
    private FragmentManager fm;
    private WISProgressDialogFragment pbDialog;
    private Context context;

    private WISDocumentBrowserConf documentConf;
    private DownloadImg downloadImg;
    /**
     * Set by onDownloadFinish; while false, a cancel or error deletes rootPath.
     */
    private boolean downloadFinished = false;
    /**
     * Set just before the code dismisses the dialog itself (finish, error, cancel), so the onPause
     * that dismissal triggers is ignored once instead of being handled as an interruption.
     */
    private boolean cancelOnPause = false;
    /**
     * Started tasks keyed by file position, so all of them can be cancelled together; a position
     * is dropped when its task reports progress.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, DownloadImg> downloadInstances = new HashMap<>();
    /**
     * Positions still to start, filled in URL order by getFilesMap and taken from the front by
     * executeDownloadTask.
     */
    private ArrayList<Integer> imgIds = new ArrayList<>();
    /**
     * Free bytes measured once in download() and passed unchanged to every task for its own check.
     */
    private long freeSpace;
    /**
     * Number of valid files; 1 makes tasks report byte-based progress, more makes each task report
     * once per finished file.
     */
    private int size;
    //Root directory of the downloaded files, deleted when an unfinished download is cancelled
    private String rootPath;
    private OnDownload onDownload;

    public WISFilesDownloader(@NonNull FragmentManager fm, @NonNull Context context) {
        this.fm = fm;
        this.context = context;
    }

    /**
     * Acts only while the most recently started task exists and is not cancelled, so a repeated
     * call after cancelling does nothing. It cancels every tracked task, dismisses the dialog and
     * removes rootPath unless every file finished.
     */
    private void actionsOnCancel() {
        if (downloadImg != null && !downloadImg.isCancelled()) {
            cancelDownloadInstances();
            pbDialog.dismiss();
            if(!downloadFinished && rootPath != null){
                deleteDirectory(rootPath);
            }
        }
    }

    /**
     * Interrupts each tracked task; the loop stops at the first position whose stored value is
     * null.
     */
    private void cancelDownloadInstances(){
        for (Map.Entry<Integer, DownloadImg> entry : downloadInstances.entrySet()) {
            DownloadImg instance = downloadInstances.get(entry.getKey());
            if(instance == null){
                break;
            }
            instance.cancel(true);
        }
    }

    /**
     * This method if for deleting a directory and all of his content
     * @param path to the root directory
     */
    public static void deleteDirectory(String path){
        // Children are removed depth first because File.delete fails on a non-empty directory; a
        // path that is missing or not a directory is ignored.
        File dir = new File(path);
        if(dir.isDirectory() && dir.exists()){
            // listFiles returns null on an I/O error, in which case requireNonNull throws a
            // NullPointerException.
            for(File file: Objects.requireNonNull(dir.listFiles())){
                if(file.exists()) {
                    if (file.isDirectory()) {
                        deleteDirectory(file.getAbsolutePath());
                    } else {
                        if (file.delete()) {
                            Log.i(LOG, "The file: \"" + file.getAbsolutePath() + "\" has been successfully deleted");
                        } else {
                            Log.e(LOG, "There was an error deleting the file: " + file.getAbsolutePath());
                        }
                    }
                }
            }
            if(dir.delete()) {
                Log.i(LOG, "The directory: \"" + path + "\" has been successfully deleted");
            }else{
                Log.e(LOG, "There was an error deleting the directory: " + path);
            }
        }
    }

    /**
     * Scale of the dialog's bar; tasks publish percentages, so 100 means complete.
     */
    private int getMaxForDialog() {
        return 100;
    }

    /**
     * Starts the task for the position at the head of imgIds, and its listener starts the next
     * queued position each time a file completes. Returns at once when the queue is empty, which
     * ends a chain once every file has started.
     */
    private void executeDownloadTask(HashMap<Integer, WISFile> files) {
        if (imgIds.size() < 1) {
            return;
        }
        //Execute async tasks depends on the files number
        WISFile file = files.get(imgIds.get(0));
        // Removed before the task starts, so the next call takes the following position.
        imgIds.remove(0);
        if (file != null) {
            // Runs on the shared thread pool so several tasks can overlap; doInBackground reads
            // the three arguments back by position.
            downloadImg = (DownloadImg) new DownloadImg().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, file, size, freeSpace);
            ProgressBar progressBar = pbDialog.getProgressBar();
            downloadImg.setListener(new DownloadImg.OnDownload() {

                @Override
                public void onError(int errorCode) {
                    // Marks the dismissal below as self-caused, so the dialog's following onPause
                    // is ignored.
                    cancelOnPause = true;
                    actionsOnCancel();
                    if(onDownload != null){
                        onDownload.onError(errorCode);
                    }
                }

                @Override
                public void onProgressUpdate(int progress) {
                    // Only increasing values are shown, because with several tasks a later file
                    // can report before an earlier one; e.g. with size 4, a 75 from position 3
                    // followed by a 50 from position 2 leaves the bar at 75.
                    if (!pbDialog.isCancelable() && pbDialog.isVisible() && !pbDialog.isRemoving()){
                        if(progress > progressBar.getProgress()){
                            pbDialog.setProgressText(progress);
                            pbDialog.setProgress(progress);
                        }
                    }
                    // Any report stops tracking this position for cancellation.
                    downloadInstances.remove(file.getPosition());
                    // For one file, progress is counted in bytes and the download finishes only at
                    // 100; e.g. a 2048-byte file reports 50 after its first 1024-byte chunk and
                    // 100 after the second.
                    if (size < 2) {
                        if (progress == getMaxForDialog()) {
                            onDownloadFinish();
                            if(onDownload != null){
                                onDownload.onFinish();
                            }
                        }
                    } else {
                        // With several files each task reports once, at its end. The file then
                        // leaves the map and the freed slot starts the next queued position, and
                        // the report that empties the map ends the download.
                        int position = file.getPosition();
                        files.remove(position);
                        if (!files.isEmpty()) {
                            executeDownloadTask(files);
                        } else {
                            onDownloadFinish();
                            if(onDownload != null){
                                onDownload.onFinish();
                            }
                        }
                    }
                }
            });
            //Keep track of the AsyncTask instances in case we have to cancel them
            downloadInstances.put(file.getPosition(), downloadImg);
        }
    }

    /**
     * This method if for extracting the file name from an url. E.g:
     * "https://picsum.photos/id/52/200/300" will return "300" as file name
     *
     * @param url url to be analyzed
     * @return the extracted file name from the url
     */
    private String getFileNameUrl(String url) {
        if (url == null || url.length() == 0) return "";
        int dot = url.lastIndexOf('?');
        if (dot > 0)
            url = url.substring(0, dot);
        int slash = url.lastIndexOf(File.separatorChar);
        if (slash >= 0)
            url = url.substring(slash + 1);
        return url;
    }

    /**
     * This method if for integrating what files the library must to download and need the list of
     * urls to get the file name from them
     *
     * @param urls array with the urls of the files to be downloaded
     * @return a map whit all the files to be downloaded and anothers needed fields.
     * */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, WISFile> getFilesMap(@NonNull ArrayList<WISDownloaderConf> urls) {
        HashMap<Integer, WISFile> map = new HashMap<>();
        // Positions start at 1 and grow only for valid URLs, so they run 1..n without gaps and
        // match the ids queued in imgIds.
        int position = 1;
        for (WISDownloaderConf downloaderConf : urls) {
            if(!isValidUrl(downloaderConf.getUrl())){
                continue;
            }
            imgIds.add(position);
            WISFile file = new WISFile();
            file.setName(getFileNameUrl(downloaderConf.getUrl()));
            file.setUrl(downloaderConf.getUrl());
            // The task later appends the name to this location by plain string concatenation, so
            // the location needs its own trailing separator.
            file.setDirLocation(downloaderConf.getStorageLocation());
            file.setPosition(position);
            map.put(position, file);
            position++;
        }
        return map;
    }

    /**
     * This method it's for getting the free space available on the internal memory
     *
     * @return the free space on the internal memory
     * */
    private long getFreeSpaceInternalStorage() {
        // Free bytes on the partition that holds the app's internal files directory.
        return new File(context.getFilesDir().getAbsoluteFile().toString()).getFreeSpace();
    }

    /**
     * This method it's for validating if the url it's a valid url
     *
     * @param url to validate
     * @return boolean value depending if the url is valid or not
     * */
    private boolean isValidUrl(String url){
        if (!URLUtil.isValidUrl(url)) {
            Log.w(LOG, url + " - is not a valid URL");
            return false;
        }
        return true;
    }

    /**
     * Both flags are set before dismissing, so the following onPause is ignored and the files are
     * kept. The dismissal is skipped when the dialog was never created or the FragmentManager is
     * already destroyed.
     */
    private void onDownloadFinish(){
        downloadFinished = true;
        this.cancelOnPause = true;
        if(pbDialog == null || fm.isDestroyed()){
            return;
        }
        pbDialog.dismiss();
    }

    /**
     * This method it's for starting the download of the files, it's the only mandatory method to call.
     * It will call the main methods to prepare the download that will work in its own thread.
     *
     * @param urlsImgs configurations of the files to download
     * */
    public void download(@NonNull ArrayList<WISDownloaderConf> urlsImgs) {
        HashMap<Integer, WISFile> filesMap = getFilesMap(urlsImgs);
        // With no valid URL, no dialog is shown and no OnDownload callback fires.
        if (filesMap.isEmpty()) {
            return;
        }

        //create AsyncTask instances depends on the files' number
        size = filesMap.size();
        // Files run in parallel only when there are more than five; e.g. 3 files run one after
        // another, while 8 files start 5 tasks and the other 3 follow as slots free up.
        int numTasks = 1;
        if (size > 5) {
            numTasks = 5;
        }
        int tasksToStart = numTasks;
        int maxForDialog = getMaxForDialog();
        freeSpace = getFreeSpaceInternalStorage();
        pbDialog = WISProgressDialogFragment.newInstance();
        // Not cancelable, so back presses do not close it; onProgressUpdate also requires
        // isCancelable() to be false before it updates the bar.
        pbDialog.setCancelable(false);
        Objects.requireNonNull(pbDialog).show(fm, pbDialog.PB_DIALOG_TAG);
        // Tasks start in onStart, after the dialog's views exist, so progress updates can reach
        // the bar and text.
        pbDialog.setOnFragmentListeners(new WISProgressDialogFragment.OnProgressDialogListeners() {
            @Override
            public void onStart() {
                pbDialog.setMax(maxForDialog);
                pbDialog.setProgressText(0);
                View view = null;
                // Styling applies only after progressStyle was called. Each colour string goes
                // through Color.parseColor, which throws on a value it cannot parse, and a size of
                // 0 keeps the layout's size.
                if(documentConf != null && (view = pbDialog.getView()) != null) {
                    LinearLayout container = view.findViewById(R.id.lyDownloadContainer);
                    TextView tvDownloadTitle = view.findViewById(R.id.tvDownloadTitle);
                    TextView tvDownloadProgress = view.findViewById(R.id.tvDownloadProgress);
                    TextView tvDownloadCancel = view.findViewById(R.id.tvDownloadCancel);
                    if(documentConf.getDownloadBarBackground() != null){
                        container.setBackgroundColor(Color.parseColor(documentConf.getDownloadBarBackground()));
                    }
                    if(documentConf.getDownloadBarTitle() != null){
                        tvDownloadTitle.setText(documentConf.getDownloadBarTitle());
                    }
                    if(documentConf.getDownloadBarTitleColor() != null){
                        tvDownloadTitle.setTextColor(Color.parseColor(documentConf.getDownloadBarTitleColor()));
                    }
                    if(documentConf.getDownloadBarTitleSize() != 0){
                        tvDownloadTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, documentConf.getDownloadBarTitleSize());
                    }
                    if(documentConf.getDownloadBarProgressColor() != null){
                        tvDownloadProgress.setTextColor(Color.parseColor(documentConf.getDownloadBarProgressColor()));
                    }
                    if(documentConf.getDownloadBarProgressSize() != 0){
                        tvDownloadProgress.setTextSize(TypedValue.COMPLEX_UNIT_SP,documentConf.getDownloadBarProgressSize());
                    }
                    if(documentConf.getDownloadBarCancel() != null){
                        tvDownloadCancel.setText(documentConf.getDownloadBarCancel());
                    }
                    if(documentConf.getDownloadBarCancelColor() != null){
                        tvDownloadCancel.setTextColor(Color.parseColor(documentConf.getDownloadBarCancelColor()));
                    }
                    if(documentConf.getDownloadBarCancelSize() != 0){
                        tvDownloadCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, documentConf.getDownloadBarCancelSize());
                    }
                    if(documentConf.getDownloadBarLineColor() != null){
                        ProgressBar progressBar = view.findViewById(R.id.pbImgDownload);
                        // BlendModeColorFilter exists from API 29 (Q); older versions use the
                        // PorterDuff overload with the same SRC_IN tint.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                            PlaceholderHelper.noOp();
                            progressBar.getProgressDrawable().setColorFilter(
                                    BlendColorFilters.createColorFilter(
                                            Color.parseColor(documentConf.getDownloadBarLineColor()), BlendMode.SRC_IN));
                        }else{
                            progressBar.getProgressDrawable().setColorFilter(Color.parseColor(
                                    documentConf.getDownloadBarLineColor()), PorterDuff.Mode.SRC_IN);
                        }
                    }
                }
                // Each call takes one queued position; tasksToStart is 1 or 5.
                for (int i = 0; i < tasksToStart; i++) {
                    executeDownloadTask(filesMap);
                }
            }

            @Override
            public void onPause() {
                // A pause right after a self-caused dismissal is consumed once and the flag is
                // reset. Any other pause, such as the host going to the background, aborts the
                // download like a cancel.
                if (cancelOnPause) {
                    cancelOnPause = false;
                    return;
                }
                actionsOnCancel();
                if(onDownload != null){
                    onDownload.onPause();
                }
            }

            @Override
            public void onCancel() {
                // Cancel label tapped; the flag is set first so the pause from the dismissal does
                // not also report onPause.
                cancelOnPause = true;
                actionsOnCancel();
                if(onDownload != null){
                    onDownload.onCancel();
                }
            }
        });
    }
    public void setRootDirectory(@NonNull String rootPath){
        this.rootPath = rootPath;
    }

    public void progressStyle(WISDocumentBrowserConf documentConf){
        this.documentConf = documentConf;
    }

    public void setOnDownloadListener(OnDownload onDownload){
        this.onDownload = onDownload;
    }

    /**
     * Task that downloads a single file.
     * */
    private static class DownloadImg extends AsyncTask {

        public interface OnDownload {
            void onProgressUpdate(int progress);

            void onError(int errorCode);
        }

        private OnDownload listener;
        /**
         * Code reported on failure; it starts as DOWNLOAD_ERROR, and a plain IOException leaves it
         * unchanged.
         */
        private int errorCode = DOWNLOAD_ERROR;

        @Override
        protected Boolean doInBackground(Object... args) {
            // A task cancelled before it runs returns true; AsyncTask then calls onCancelled
            // instead of onPostExecute.
            if (isCancelled()) return true;
            WISFile file = (WISFile) args[0];
            String url = file.getUrl();
            String fileDirectory = file.getDirLocation();
            int size = (int) args[1];
            long freeSpace = (long) args[2];
            try {
                URL imageUrl = new URL(url);
                URLConnection connection = imageUrl.openConnection();
                connection.setConnectTimeout(HTTP_TIMEOUT_MS);
                connection.setReadTimeout(HTTP_TIMEOUT_MS);
                connection.connect();
                // The length is -1 when the server does not send it; that value passes the space
                // check and skips byte-based progress.
                int fileLength = connection.getContentLength();
                InputStream input = new BufferedInputStream(connection.getInputStream());
                OutputStream output = new FileOutputStream(fileDirectory + file.getName());

                // Compares against the free space measured before any file started, not what
                // remains after other files.
                if (freeSpace < fileLength) {
                    errorCode = STORAGE_ERROR;
                    return false;
                }
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // Byte-based progress applies only to a single file with a known length; e.g.
                    // 512 of 2048 bytes gives 25.
                    if (size == 1 && fileLength > 0) {
                        total += count;
                        // publishing the progress....
                        publishProgress(new Integer[]{(int) (total * 100 / fileLength)});
                    }
                    output.write(data, 0, count);
                }

                // Unknown length: the single file jumps straight to 100 once copied.
                if (size == 1 && fileLength <= 0) {
                    publishProgress(new Integer[]{100});
                }
                if (size > 1) {
                    // Several files: one report per file, position over count; e.g. position 2 of
                    // 5 gives 40.
                    publishProgress(new Integer[]{file.getPosition() * 100 / size});
                }
                output.flush();
                output.close();
                input.close();
            } catch (MalformedURLException e) {
                errorCode = DOWNLOAD_ERROR;
                e.printStackTrace();
                return false;
            } catch (InterruptedIOException f) {
                errorCode = DOWNLOAD_ERROR;
                return false;
            } catch (FileNotFoundException g) {
                errorCode = FILE_NOT_FOUND_ERROR;
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;

        }


        /**
         * Only false results report an error; success is signalled through progress, not here.
         */
        protected void handleResult(Boolean result) {
            super.onPostExecute(result);
            if (!result && listener != null) {
                listener.onError(errorCode);
            }
        }

        /**
         * Runs on the main thread and forwards only the first value.
         */
        protected void handleProgress(Integer... values) {
            super.onProgressUpdate(values);
            int progress = values[0];
            if (listener != null) {
                listener.onProgressUpdate(progress);
            }
        }

        public void setListener(OnDownload listener) {
            this.listener = listener;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((Boolean) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // The raw AsyncTask receives the Integer[] passed to publishProgress, so the cast
            // holds.
            handleProgress((Integer[]) values);
        }
    }
}
