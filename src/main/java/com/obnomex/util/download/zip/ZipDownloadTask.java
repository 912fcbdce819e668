/*
 * Runs one zip directory's download as an Android AsyncTask. startDownload decides whether to run
 * it now, either directly or on the manager's executor when it is first in its queue.
 * doInBackground fetches the zip over HTTP, resuming with Range requests and retrying within
 * limits, then extracts it and any zips it contains into the zip dir; onPostExecute reports the
 * outcome. Progress lives on one 0-1000 scale in mCurrProgress, written by the worker thread and
 * read by the progress callbacks, listeners and getters. The worker blocks on this object's
 * monitor until uiEvent sees the network become suitable and notifies it.
 */
package com.obnomex.util.download.zip;

import android.os.AsyncTask;
import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the zip file of a {@link ZipDir} (resuming a partial download
 * where possible) and unpacks it into the zip dir, including nested zips.
 */
public class ZipDownloadTask extends AsyncTask<Void, Integer, Integer>
    implements ZipDownload, EvReceiver {

  /**
   * Full progress scale, reported to listeners as the maximum.
   */
  private static final int MAX_PROGRESS = 1000;
  /**
   * Download band: 9 * 1000 / 10 = 900 units, so a half-downloaded file reports 450.
   */
  private static final int MAX_PROGRESS_DOWNLOAD_ZIP = 9 * MAX_PROGRESS / 10;
  /**
   * Extraction band: 1000 - 900 = 100 units, split in half between the outer zip and nested zips
   * when nested zips exist.
   */
  private static final int MAX_PROGRESS_UNZIP = MAX_PROGRESS - MAX_PROGRESS_DOWNLOAD_ZIP;

  private ZipDlManager mZipDlManager;
  private ZipDir mZipDir;
  private ZipDownloadListener mListener;
  /**
   * Set by cancel() and cleared by stop(); the download loop aborts without retrying when either
   * cancellation check is true.
   */
  private boolean mCanceledWithPurge = false;
  /**
   * Selects in startDownload between the manager's executor with a queue-position check and a
   * direct execute.
   */
  private boolean mQueued = true;
  private int mCurrProgress;
  /**
   * File length when background work began; together with mFinalFileRange it gives the byte count
   * logged in onPostExecute.
   */
  private long mInitialFileRange;
  private long mFinalFileRange;
  private long mStartDownloadTime;
  /**
   * Set once extraction begins; from then on stop() returns without cancelling.
   */
  private AtomicBoolean mUnzipInProgress = new AtomicBoolean(false);
  /**
   * Written by onPreExecute and uiEvent and read by the worker; while false,
   * blockOnNetworkConditions waits and a running transfer aborts into the retry path.
   */
  private AtomicBoolean mNetworkProperForDownload = new AtomicBoolean(false);
  /**
   * Starts at -1 so the first onProgressUpdate is never skipped as a duplicate.
   */
  protected int mLastReportedProgress = -1;
  /**
   * Keys are held weakly, so a listener no longer referenced elsewhere drops out without being
   * removed.
   */
  private WeakHashMap<ZipDownloadListener, Void> mListeners =
      new WeakHashMap<>();
  /**
   * Also weak-keyed; addDownloadCompletedListener uses the value slot to pin some listeners.
   */
  private WeakHashMap<ZipDownloadCompletedListener, Object>
      mDownloadCompletedListeners = new WeakHashMap<>();

  ZipDownloadTask(ZipDlManager zipMgr, ZipDir zipDir, boolean queued) {
    mZipDlManager = zipMgr;
    mZipDir = zipDir;
    mQueued = queued;

    // Seeds progress in the 0-900 download band, so listeners see earlier progress of a resumed
    // download before any bytes arrive.
    mCurrProgress = mZipDir.getDownloadProgress(MAX_PROGRESS_DOWNLOAD_ZIP);
  }

  @Override
  public synchronized void addListener(ZipDownloadListener listener) {
    synchronized (mListeners) {
      mListeners.put(listener, null);
    }
  }

  @Override
  public void addDownloadCompletedListener(
      ZipDownloadCompletedListener listener) {
    if (listener == null) {
      return;
    }

    synchronized (mDownloadCompletedListeners) {
      // Storing the listener as its own value makes the strongly held value reference its weakly
      // held key, so garbage collection cannot clear the entry until
      // removeDownloadCompletedListener removes it.
      if (listener instanceof PdfPPDService.PPDPartsDownload) {
        // make permanent so we are sure the completed event will get to these
        // listeners
        mDownloadCompletedListeners.put(listener, listener);
      } else {
        mDownloadCompletedListeners.put(listener, null);
      }
    }
  }

  @Override
  public void removeDownloadCompletedListener(
      ZipDownloadCompletedListener listener) {
    if (listener == null) {
      return;
    }

    synchronized (mDownloadCompletedListeners) {
      Set<ZipDownloadCompletedListener> listeners =
          mDownloadCompletedListeners.keySet();
      if (listeners.contains(listener)) {
        mDownloadCompletedListeners.remove(listener);
      }
    }
  }

  @Override
  public void removeListener(ZipDownloadListener listener) {
    synchronized (mListeners) {
      Set<ZipDownloadListener> listeners = mListeners.keySet();
      if (listeners.contains(listener)) {
        mListeners.remove(listener);
      }
    }
  }

  @Override
  public synchronized void setListener(ZipDownloadListener listener) {
    mListener = listener;
  }

  /**
   * Returns false when the task is cancelled, or when the manager is not running or the storage
   * card is missing; otherwise it returns true after starting or queuing the task. An AsyncTask
   * can execute only once, hence the PENDING checks before each execute call.
   */
  @Override
  public synchronized boolean startDownload() {
    if (isCancelled()) {
      EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
      return false;
    }

    // A zip dir already in status 1 counts as started: the event is reposted and nothing is
    // executed again.
    if (mZipDir.getStatus() == 1) {
      EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
      return true;
    }

    if (mZipDlManager.isRunning() && ZipDlManager.isSdCardAvailable()) {
      if (mQueued) {
        if (ZipDlManager.DBG) {
          Log.d("DlManager",
              "Start queued download of " + mZipDir.getUrl());
        }
        // Only the head of the manager's queue runs, on the manager's executor; any other queued
        // task gets status 2 and waits.
        if (mZipDlManager.getQueueIndex(mZipDir) == 0
            && getStatus() == Status.PENDING) {
          mZipDir.setStatus(1);
          executeOnExecutor(ZipDlManager.EXECUTOR, (Void) null);
        } else {
          mZipDir.setStatus(2);
        }
      } else {
        if (ZipDlManager.DBG) {
          Log.d("DlManager",
              "Start direct download of " + mZipDir.getUrl());
        }

        // A direct download becomes the manager's current download and runs on AsyncTask's default
        // executor.
        if (getStatus() == Status.PENDING) {
          mZipDir.setStatus(1);
          mZipDlManager.setCurrDownload(mZipDir);
          execute((Void) null);
        } else if (mZipDir.getStatus() != 1) {
          cancel();
        }
      }

      EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);

      return true;
    }

    return false;
  }

  /**
   * Cancels with the purge flag set; cancel(true) also interrupts the worker thread.
   */
  @Override
  public void cancel() {
    mCanceledWithPurge = true;
    cancel(true);
  }

  /**
   * Ignored once extraction has begun. Otherwise it cancels without the purge flag, resets the zip
   * dir to status 0 and reports to the manager here, because AsyncTask delivers a cancelled task
   * to onCancelled rather than onPostExecute.
   */
  @Override
  public void stop() {
    if (mUnzipInProgress.get()) {
      return;
    }

    mCanceledWithPurge = false;
    cancel(true);
    mZipDir.setStatus(0);
    EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
    mZipDlManager.onDownloadFinished(this);
  }

  @Override
  public ZipDir getZipDir() {
    return mZipDir;
  }

  @Override
  public int getProgressMax() {
    return MAX_PROGRESS;
  }

  @Override
  public int getProgress() {
    return mCurrProgress;
  }

  public boolean isCancelledWithPurge() {
    return mCanceledWithPurge;
  }

  /**
   * Runs on the UI thread before doInBackground. It subscribes to network updates, samples the
   * current network state so blockOnNetworkConditions has a starting value, and sends the seeded
   * progress to listeners.
   */
  @Override
  protected void onPreExecute() {

    EV.register("evNetworkMonitorStatusUpdate", this);
    mNetworkProperForDownload
        .set(NetworkMonitor.get().isNetworkProperForDownload());

    if (mListener != null) {
      mListener.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
    }
    synchronized (mListeners) {
      // Listeners are called from a copy, so a listener that removes itself does not break the
      // iteration; the monitor is reentrant on this thread.
      List<ZipDownloadListener> listeners = new ArrayList<>();
      for (ZipDownloadListener l : mListeners.keySet()) {
        listeners.add(l);
      }
      for (ZipDownloadListener l : listeners) {
        l.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
      }
    }
  }

  @Override
  protected synchronized void onProgressUpdate(Integer... progresses) {
    if (mCurrProgress == mLastReportedProgress) {
      return;
    }
    mLastReportedProgress = mCurrProgress;

    if (mListener != null) {
      mListener.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
    }
    synchronized (mListeners) {
      List<ZipDownloadListener> listeners = new ArrayList<>();
      for (ZipDownloadListener l : mListeners.keySet()) {
        listeners.add(l);
      }
      for (ZipDownloadListener l : listeners) {
        l.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
      }
    }
    EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
  }

  /**
   * Maps bytes to the 0-1000 scale. While dlFile < dlTotal the download band is used: 450 of 1000
   * bytes gives 900 * 450 / 1000 = 405. Otherwise the result is 900 plus the extraction share: 50
   * of 100 extracted bytes gives 900 + 100 * 50 / 100 = 950, or 900 + 50 * 50 / 100 = 925 when
   * nested zips still follow.
   */
  private int calcProgress(long dlFile, long dlTotal, long exFile, long exTotal,
                           boolean dlSubzips) {
    if (dlFile < dlTotal) {
      return (int) (MAX_PROGRESS_DOWNLOAD_ZIP * dlFile / dlTotal);
    }

    return (int) (MAX_PROGRESS_DOWNLOAD_ZIP
        + (dlSubzips ? (MAX_PROGRESS_UNZIP / 2)
        : MAX_PROGRESS_UNZIP) * exFile / exTotal);
  }

  /**
   * Nested-zip extraction fills the last 50 units: 50 of 100 bytes gives 900 + 50 + 50 * 50 / 100
   * = 975.
   */
  private int calcSubZipsProgres(long exFile, long exTotal) {
    return (int) (MAX_PROGRESS_DOWNLOAD_ZIP + MAX_PROGRESS_UNZIP / 2
        + MAX_PROGRESS_UNZIP / 2 * exFile / exTotal);
  }

  /**
   * Returns 3 when the zip was extracted and deleted, 1 when cancelled, -3 when the storage card
   * is unavailable, -2 when the manager stopped, and -1 for other failures. The download is
   * skipped if the existing file already reaches the known size.
   */
  @Override
  protected Integer doInBackground(Void... dummy) {
    boolean retry = false;
    // Counts consecutive failed attempts that added no more than one buffer; once three have been
    // counted, the next such failure ends the download.
    int zeroProgressRetryCount = 0;
    final int zeroProgressRetryLimit = 3;
    long fileRange = 0;
    long startRange = 0;

    // Waits for a suitable network before touching the file or the network.
    blockOnNetworkConditions();

    byte[] buffer = new byte[128 * 1024]; // 128K buffer

    File zipFile = mZipDir.getZipFile();
    // The existing file length is the resume offset used in the Range header.
    fileRange = zipFile.length();
    mInitialFileRange = fileRange;
    mStartDownloadTime = System.currentTimeMillis();

    InputStream is = null;

    long dlTotal = mZipDir.getZipSize();
    long exTotal = 0;
    // With no known size the partial file cannot be checked, so the download restarts from byte 0.
    if (dlTotal == 0) {
      fileRange = 0;
    }
    // Publishes at most once per 0.5% of the size, so 200 MB gives about 1 MB between publishes;
    // with size 0, only the 333 ms time gate throttles.
    long publishWait = dlTotal * 5 / MAX_PROGRESS;
    long lastPublished = 0; // last time when progress was published

    // Preset so that any failing return leaves this text in place; success clears it.
    mZipDir.setLastDownloadError("DOWNLOAD FAILED");

    // A file already as long as the known size goes straight to extraction.
    if (fileRange < dlTotal || dlTotal == 0) {

      // Each url is tried in order until one yields a readable stream.
      String[] urls = mZipDir.getMultipleUrls();
      if (urls == null) {
        urls = new String[]{mZipDir.getUrl()};
      }
      Response response = null;
      boolean akamaiFailed = false;

      String url = mZipDir.getUrl();
      for (int i = 0; i < urls.length; i++) {
        try {
          // selectUrl changes what getUrl returns, so the url is read again for each attempt.
          mZipDir.selectUrl(i);
          url = mZipDir.getUrl();

          mZipDir.prepareDownload();

          if (!zipFile.exists()) {
            zipFile.createNewFile();
          }

          if (mZipDir.isSecureDownload()) {
            // replace http with https
            url = url.replace("http://", "https://");

            // add the UDID, APPID, and SSOID to the download link
            String udid = Settings.get().getUDID();
            String appId = Settings.get().getAppId();
            String ssoId = Settings.get().getP4PSsoId();

            // first check if we appended any attributes, if not we use '?' to
            // append the udid
            if (!url.contains("?")) {
              // The UDID parameter is joined with '?', '&' or nothing, depending on whether a
              // query exists and how the url ends.
              url += "?UDID=" + udid;
            } else if (!url.endsWith("?") && !url.endsWith("&")) {
              url += "&UDID=" + udid;
            } else {
              url += "UDID=" + udid;
            }

            url += "&APPID=" + appId;
            url += "&SSOID=" + (ssoId == null ? "" : ssoId);

            if (akamaiFailed) {
              url += "&AKAMAIFAILED=1";
            }
          }

          // store this url as the real download path
          mZipDir.setFinalDownloadUrl(url);

          // building the new download request
          Request.Builder builder = new Request.Builder().url(url);
          builder.header("User-Agent", C.get.getHttpUserAgent());

          // setting the range if there is more data to download
          if (fileRange > 0) {
            if (ZipDlManager.DBG) {
              Log.d("DlManager",
                  "Starting download with range from " + fileRange + " for:\n"
                      + zipFile.getParentFile().getName());
            }

            builder.header("Range", "bytes=" + fileRange + "-");
          }
          // otherwise no further action required
          else {
            if (ZipDlManager.DBG) {
              Log.d("DlManager", "Starting download for:\n" +
                  zipFile.getParentFile().getName());
            }
          }

          // making the request
          Request request = builder.build();
          C cfg = C.get;

          OkHttpClient authorizedHttpClient =
              HttpHelper.getAuthorizedHttpClient(cfg.HTTP_USERNAME,
                  cfg.HTTP_PASSWORD);
          blockOnNetworkConditions();
          final Call call = authorizedHttpClient.newCall(request);
          response = call.execute();
          int code = response.code();
          if (mZipDir.isSecureDownload() && code == 204) {
            // no content for a secure download: no further urls are tried
            break;
          } else if (code >= 400) {
            // For secure downloads the first error status decrements i, so the same url is tried
            // once more with the extra flag parameter; later errors move on to the next url.
            if (!akamaiFailed && mZipDir.isSecureDownload()) {
              i--;
              akamaiFailed = true;
            }
            // The body is closed before throwing; the catch below only logs, and the loop moves on
            // to the next url.
            response.body().close();
            throw new Exception(
                "Bad HTTP response-" + code + " " + response.message());
          }

          // In OkHttp the response's request is the one after redirects, so reconnects later reuse
          // the redirected url.
          url = response.request().url().toString();

          if (dlTotal == 0) {
            dlTotal = response.body().contentLength();
          }
          if (dlTotal < 0) { // if the dl size is unknown, we just use 10M
            dlTotal = 10 * 1024 * 1024;
          }

          if (ZipDlManager.DBG) {
            Log.d("DlManager", "ResponseStatus:" + response.code()
                + " " + response.message() + " for:\n" +
                zipFile.getParentFile().getName());
          }
          is = response.body().byteStream();
          break;
        } catch (Throwable e) {
          if (ZipDlManager.DBG) {
            Log.e("DlManager", "Error in URL selecting loop(" + i + ")",
                e);
          }
        }
      }
      // No url gave a stream, including after a secure 204: the result is -2 if the manager
      // stopped, else -1.
      if (is == null) {
        if (!mZipDlManager.isRunning()) {
          return -2;
        }
        return -1;
      }

      FileOutputStream fos = null;
      try {
        // Starting progress reflects the resumed offset: 300 of 1000 bytes gives 270.
        mCurrProgress = calcProgress(fileRange, dlTotal, 0, 1, false);
        publishProgress(mCurrProgress);
        lastPublished = System.currentTimeMillis();
        EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);

        if (fileRange > 0 && response.code() != 206) {
          // the range was not honoured: the full content is written again
          fileRange = 0;
        }
        // Appends when resuming, otherwise truncates.
        fos = new FileOutputStream(zipFile, fileRange > 0);
        int bytesRead = 0;
        long diskReadSaver = 0;

        do {
          try {
            if (ZipDlManager.DBG) {
              Log.d("DlManager",
                  "Start dl-loop with startRange:" + startRange +
                      " fileRange: " + fileRange);
            }
            // progress of this attempt is counted from here
            startRange = fileRange;
            // The loop ends when a read returns 0 or -1; later reads go through the fill helper.
            bytesRead = is.read(buffer);
            while (bytesRead > 0) {
              fos.write(buffer, 0, bytesRead);
              fileRange += bytesRead;
              diskReadSaver += bytesRead;
              // A publish needs more than publishWait unpublished bytes (or the final byte) and
              // 333 ms since the last publish; the byte counter resets only when a publish
              // happens.
              if (diskReadSaver > publishWait || fileRange == dlTotal) {
                if (System.currentTimeMillis() - lastPublished > 333) {
                  lastPublished = System.currentTimeMillis();
                  mCurrProgress = calcProgress(fileRange, dlTotal, 0, 1, false);

                  publishProgress(mCurrProgress);
                  diskReadSaver = 0;
                }
              }
              try {
                // Pauses 5 ms after every chunk; an interrupt from cancel(true) is swallowed here
                // and picked up by the check below.
                Thread.sleep(5);
              } catch (Exception e) {
              }

              // Cancellation escapes as an exception that the catch rethrows to the outer handler,
              // which returns 1.
              if (isCancelled() || isCancelledWithPurge()) {
                throw new Exception();
              }

              // uiEvent clears this flag when the network stops being suitable; the IOException
              // then goes through the retry logic like a broken connection.
              if (!mNetworkProperForDownload.get()) {
                throw new IOException("break on network conditions");
              }
              bytesRead =
                  FilesUtil.readStreamToFillBuffer(
                      is, buffer); // read as many bytes as there
              // are space available
            }
            // The stream ended normally, so the do-while stops.
            retry = false;
          } catch (Throwable e) {
            if (isCancelled() || isCancelledWithPurge()) {
              throw new Exception();
            }
            // retry if this attempt downloaded more than one buffer
            retry = fileRange - startRange > buffer.length;
            // zeroProgressRetryCount is a counter of exception occurences in
            // which there is no new data between retries
            if (retry) { // got some bytes, so any zeroProgress exceptions so
              // far are nullified
              zeroProgressRetryCount = 0;
            } else if (zeroProgressRetryCount < zeroProgressRetryLimit) {
              // Example: an attempt that added 300 KB, more than the 128 KB buffer, retries and
              // resets the count. Three attempts in a row that add 10 KB each also retry, but a
              // fourth such attempt rethrows.
              zeroProgressRetryCount++;
              retry = true;
            }
            if (ZipDlManager.DBG) {
              Log.e("DlManager", "Ex in dl-loop; retry=" + retry +
                  " zeroProgressRetryCount=" + zeroProgressRetryCount, e);
            }
            try {
              // The old stream is closed and dropped; a retry opens a new one.
              is.close();
            } catch (Exception e2) {
            }

            is = null;
            if (!retry) {
              // Rethrown to the outer catch, which resets the zip dir's download and picks the
              // return code.
              throw e;
            }
          }
          if (retry) {
            boolean noNetworkCon = true;

            // wait up to two minutes for network connectivity before retrying
            long startTry = System.currentTimeMillis();
            // Polls every 2 s while the network is inactive and stops waiting two minutes after
            // startTry, then proceeds with the retry anyway.
            do {
              noNetworkCon = !NetworkMonitor.get().isNetworkActive();
              if (noNetworkCon
                  && System.currentTimeMillis() - startTry < 1000 * 60 * 2) {
                if (ZipDlManager.DBG) {
                  Log.d("DlManager", "No network..");
                }
                try {
                  Thread.sleep(2000);
                } catch (Throwable th) {
                }
              } else {
                break;
              }
            } while (true);

            try {
              Thread.sleep(2000);
            } catch (Throwable th) {
            }

            // reconnect within the same two minutes, counted from the start
            // of the wait above
            response = null;
            int httpResponseCode = 0;
            do {
              // Each reconnect attempt first waits for a suitable network, and ends with an
              // exception once the task is cancelled.
              blockOnNetworkConditions();
              if (isCancelled()) {
                throw new IOException("cancelled");
              }

              try {
                Request.Builder builder = new Request.Builder().url(url);
                builder.header("User-Agent", C.get.getHttpUserAgent());

                if (ZipDlManager.DBG) {
                  Log.d("DlManager",
                      "Retry download after " + (fileRange - startRange) /
                          buffer.length + " min parts downloaded at last try, "
                          + "range: " + fileRange + " for:\n" +
                          zipFile.getParentFile().getName());
                }
                // A retry always asks for the remaining bytes from the current offset.
                builder.header("Range", "bytes=" + fileRange + "-");

                Request req = builder.build();
                C cfg = C.get;

                OkHttpClient authorizedHttpClient =
                    HttpHelper.getAuthorizedHttpClient(cfg.HTTP_USERNAME,
                        cfg.HTTP_PASSWORD);
                final Call call = authorizedHttpClient.newCall(req);
                response = call.execute();

                httpResponseCode = response.code();
              } catch (Throwable e) {
                if (ZipDlManager.DBG) {
                  Log.e("DlManager", "Error reconnecting; time " +
                      "reconnecting=" + (System.currentTimeMillis() - startTry),
                      e);
                }
                // if got here, we failed to reconnect, so we wait a little
                // before trying again
                try {
                  Thread.sleep(2000);
                } catch (Throwable th) {
                }
              }
              // A failed call leaves the code at 0, and the loop tries again after a 2 s pause
              // until two minutes have passed since startTry.
              if (httpResponseCode >= 100) { // whatever http response came, we
                // took as a sign of a connection being restored
                break;
              }
            } while (System.currentTimeMillis() - startTry < 1000 * 60 * 2);

            // An error status on reconnect ends the download through the outer catch, so no
            // zero-progress retries apply here.
            if (httpResponseCode >= 400) {
              throw new Exception(
                  "Bad HTTP response-" + httpResponseCode + " " + response.message()
              );
            }
            if (ZipDlManager.DBG) {
              Log.d("DlManager", "Retry status:" +
                  httpResponseCode + " " + response.message() +
                  " for:\n" + zipFile.getParentFile().getName());
            }

            is = response.body().byteStream();
            // startRange is reset at the top of the loop, so progress after a restart is measured
            // from byte 0.
            if (httpResponseCode != 206) {
              // the range was not honoured: the full content is written again
              fos.close();
              fos = new FileOutputStream(zipFile, false);
              fileRange = 0;
            }
          }
        } while (retry);

        try {
          fos.close();
        } catch (Exception e) {
        }
        try {
          is.close();
        } catch (Exception e) {
        }

        // The final offset for the size logged in onPostExecute.
        mFinalFileRange = fileRange;
      } catch (Throwable t) {
        if (ZipDlManager.DBG) {
          Log.e("DlManager", "Error downloading zip", t);
        }

        // Return codes are checked in order: cancelled gives 1, no storage card -3, manager
        // stopped -2, otherwise -1.
        mZipDir.resetDownload();
        if (isCancelled()) {
          return 1;
        }

        if (!ZipDlManager.isSdCardAvailable()) {
          return -3;
        }

        if (!mZipDlManager.isRunning()) {
          return -2;
        }

        return -1;
      } finally {
        // Closing again does no harm; failures are ignored, including for a stream that was never
        // opened.
        try {
          fos.close();
        } /* ignore */ catch (Exception ex) {
        }
        try {
          is.close();
        } /* ignore */ catch (Exception ex) {
        }
      }
    }

    mZipDir.setLastDownloadError("OPEN ZIP FILE");
    // From here on stop() has no effect, so extraction ends only through cancellation or failure.
    mUnzipInProgress.set(true);
    // Names of entries ending in .zip; they are extracted as plain files first and unpacked in the
    // second stage.
    Vector<String> subZipsNames = new Vector<>(5);
    long extractedTotal = 0;
    long subzipExtractedTotal = 0;
    long publisedlast = 0;
    try {
      java.util.zip.ZipFile zip =
          new java.util.zip.ZipFile(zipFile);
      Enumeration<? extends ZipEntry> entries = zip.entries();

      mZipDir.setLastDownloadError("UNZIP FILE");

      // calc total unpacked size
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();

        // First pass: creates directories and sums uncompressed sizes into exTotal for progress. A
        // directory that resolves outside the zip dir aborts extraction with a SecurityException,
        // which the catch below treats as a failure.
        if (entry.isDirectory()) {
          File out = new File(mZipDir.getDir(), entry.getName());
          if (!(out.getCanonicalPath() + File.separator)
              .startsWith(mZipDir.getDir().getCanonicalPath() + File.separator)) {
            throw new SecurityException("zt");
          }

          if (!out.isDirectory()) {
            out.mkdirs();
          }
          continue;
        }

        // Nested zips are recorded, but their bytes still count toward exTotal because they are
        // extracted as files first.
        if (entry.getName().endsWith(".zip")) {
          subZipsNames.add(entry.getName());
        }

        exTotal += entry.getSize();
      }

      // A fresh enumeration for the second pass, which writes each file entry.
      entries = zip.entries();

      while (entries.hasMoreElements() && !isCancelled()) {
        ZipEntry entry = entries.nextElement();
        if (entry.isDirectory()) {
          continue;
        }
        File out = new File(mZipDir.getDir(), entry.getName());
        // Each file entry must resolve inside the zip dir; otherwise extraction fails and the
        // catch deletes the zip file's parent directory.
        if (!out.getCanonicalPath()
            .startsWith(mZipDir.getDir().getCanonicalPath() + File.separator)) {
          throw new SecurityException("zt");
        }

        if (!out.getParentFile().isDirectory()) {
          out.getParentFile().mkdirs();
        }
        FileOutputStream fos = new FileOutputStream(out);
        InputStream is2 = zip.getInputStream(entry);
        int bytesRead = 0;

        bytesRead = is2.read(buffer);
        // Cancellation stops in the middle of an entry and leaves a partial file; the outer loop
        // also stops before the next entry.
        while (bytesRead > 0 && !isCancelled()) {
          fos.write(buffer, 0, bytesRead);
          extractedTotal += bytesRead;
          mCurrProgress = calcProgress(1, 1, extractedTotal, exTotal,
              !subZipsNames.isEmpty());
          // During extraction, listeners get at most one publish per 100 ms.
          if (System.currentTimeMillis() - publisedlast > 100) {
            publishProgress(mCurrProgress);
            publisedlast = System.currentTimeMillis();
          }
          bytesRead = is2.read(buffer);
        }
        fos.close();
      }
      zip.close();

      // Without nested zips the downloaded zip is deleted and 3 is returned; a cancelled run keeps
      // the zip and returns 1.
      if (subZipsNames.isEmpty()) {
        if (!isCancelled()) {
          zipFile.delete();
          mZipDir.setLastDownloadError(null);
          return 3;
        }
        return 1;
      }

      // unpack zips in zip
      Vector<ZipFile> subZips = new Vector<>(5);
      // exTotal is recomputed over the nested zips only and feeds calcSubZipsProgres.
      exTotal = 0;
      for (String zipName : subZipsNames) {
        File out = new File(mZipDir.getDir(), zipName);

        // Nested zips are opened from where the second pass wrote them, and each stays open until
        // its own extraction ends.
        ZipFile subZip = new ZipFile(out);
        subZips.add(subZip);

        entries = subZip.entries();

        // calc subZip total unpacked size
        while (entries.hasMoreElements()) {
          ZipEntry entry = entries.nextElement();

          if (entry.isDirectory()) {
            File out2 = new File(mZipDir.getDir(), entry.getName());
            if (!(out2.getCanonicalPath() + File.separator)
                .startsWith(mZipDir.getDir().getCanonicalPath() + File.separator)) {
              throw new SecurityException("zt");
            }

            if (!out2.isDirectory()) {
              out2.mkdirs();
            }
            continue;
          }

          exTotal += entry.getSize();
        }
      }

      for (ZipFile subZip : subZips) {
        entries = subZip.entries();

        // extract the subZip entries
        while (entries.hasMoreElements() && !isCancelled()) {
          ZipEntry entry = entries.nextElement();

          if (entry.isDirectory()) {
            continue;
          }
          // Nested entries are placed relative to the zip dir root, not the nested zip's folder:
          // 'a/b.txt' inside 'x/y.zip' goes to '<dir>/a/b.txt'.
          File out2 = new File(mZipDir.getDir(), entry.getName());
          if (!out2.getCanonicalPath()
              .startsWith(mZipDir.getDir().getCanonicalPath() + File.separator)) {
            throw new SecurityException("zt");
          }

          if (!out2.getParentFile().isDirectory()) {
            out2.getParentFile().mkdirs();
          }
          FileOutputStream fos = new FileOutputStream(out2);
          InputStream is2 = subZip.getInputStream(entry);
          int bytesRead = 0;

          bytesRead = is2.read(buffer);
          while (bytesRead > 0 && !isCancelled()) {
            fos.write(buffer, 0, bytesRead);
            subzipExtractedTotal += bytesRead;
            mCurrProgress =
                calcSubZipsProgres(subzipExtractedTotal, exTotal);
            if (System.currentTimeMillis() - publisedlast > 100) {
              publishProgress(mCurrProgress);
              publisedlast = System.currentTimeMillis();
            }
            bytesRead = is2.read(buffer);
          }
          fos.close();

          // A zip inside a nested zip is unpacked by the helper into a folder under the zip dir
          // root, named from its file name with dots turned into underscores, so 'maps.zip'
          // becomes 'maps_zip'.
          if (out2.getName().endsWith(".zip")) {
            FilesUtil.zipFileUnpack(out2,
                new File(mZipDir.getDir(), out2.getName().replace('.', '_')),
                true);
          }
        }

        subZip.close();
      }
      // Nested zip files are removed after extraction, even after cancellation.
      for (String zipName : subZipsNames) {
        new File(mZipDir.getDir(), zipName).delete();
      }

      if (!isCancelled()) {
        zipFile.delete();
        mZipDir.setLastDownloadError(null);
        return 3;
      }
      return 1;
    } catch (Throwable t) {
      // Cancellation takes precedence over other errors. Unless the storage card is gone, the zip
      // file's parent directory is deleted and -1 is returned.
      if (isCancelled()) {
        return 1;
      }

      if (!ZipDlManager.isSdCardAvailable()) {
        if (ZipDlManager.DBG) {
          Log.e("DlManager", "Error unpacking zip ( SDCARD problem )",
              t);
        }
        return -3;
      }

      if (ZipDlManager.DBG) {
        Log.e("DlManager", "Error unpacking zip", t);
      }

      try {
        ZipDlManager.deleteDir(zipFile.getParentFile());
      } catch (Throwable th) {
      }
      return -1;
    }
  }

  /**
   * Runs on the UI thread, and AsyncTask calls it only for tasks that were not cancelled. Negative
   * results go to the error callbacks and the evZipDirDlError event. Any other result sets the zip
   * dir to status 3, sends final progress and the completion callbacks, and posts evZipDirReady.
   * The manager is notified in both cases.
   */
  @Override
  protected void onPostExecute(Integer result) {
    // Counts only the bytes fetched in this run, not what already existed.
    long dl = mFinalFileRange - mInitialFileRange;
    long dt = (System.currentTimeMillis() - mStartDownloadTime);

    Log.i("DlManager", TextUtils.formatSizeToMB(dl) +
        " downloaded(" + (result < 0 ? "INCOMPLETE" : "COMPLETE") + ") in "
        + dt + "ms");

    if (result < 0) {
      if (mListener != null) {
        mListener.onZipDownloadError(this, result);
      }
      synchronized (mListeners) {
        List<ZipDownloadListener> listeners = new ArrayList<>();
        for (ZipDownloadListener l : mListeners.keySet()) {
          listeners.add(l);
        }
        for (ZipDownloadListener l : listeners) {
          l.onZipDownloadError(this, result);
        }
      }
      EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
      EV.post("evZipDirDlError", mZipDir);
    } else {
      mZipDir.setLastDownloadError(null);
      mZipDir.setStatus(3);

      if (mListener != null) {
        mListener
            .onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
      }
      synchronized (mListeners) {
        List<ZipDownloadListener> listeners = new ArrayList<>();
        for (ZipDownloadListener l : mListeners.keySet()) {
          listeners.add(l);
        }
        for (ZipDownloadListener l : listeners) {
          l.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
        }
      }

      synchronized (mDownloadCompletedListeners) {
        List<ZipDownloadCompletedListener> listeners = new ArrayList<>();
        for (ZipDownloadCompletedListener l : mDownloadCompletedListeners
            .keySet()) {
          listeners.add(l);
        }
        for (ZipDownloadCompletedListener l : listeners) {
          l.onZipDownloadCompleted(this);
        }
      }

      EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
      EV.post("evZipDirReady", mZipDir);
    }

    mZipDlManager.onDownloadFinished(this);
  }

  /**
   * Waits on this object's monitor, which wait releases, so startDownload and uiEvent can still
   * enter. The 5 s timeout re-checks the flag even without a notify, and an interrupt ends the
   * wait.
   */
  protected synchronized void blockOnNetworkConditions() {
    Log.e("DlManager", "blockOnNetworkConditions - enter");
    try {
      while (!mNetworkProperForDownload.get()) {
        wait(5000);
      }
    } catch (Throwable th) {
    }
    Log.e("DlManager", "blockOnNetworkConditions - exit");
  }

  /**
   * Ignores events once the task has finished; returns true only for the network update event,
   * which it handles.
   */
  @Override
  public boolean uiEvent(String event, Object data) {
    if (getStatus() == Status.FINISHED) {
      return false;
    }

    if (event.equals("evNetworkMonitorStatusUpdate")) {
      boolean old = mNetworkProperForDownload.get();

      boolean newState = NetworkMonitor.get().isNetworkProperForDownload();
      mNetworkProperForDownload.set(newState);

      Log.e("DlManager",
          "ZipDownload - new network state proper for download: " + newState);

      // Only a change from unsuitable to suitable wakes a waiter, and notify wakes a single thread
      // waiting in blockOnNetworkConditions.
      if (!old && newState) {
        // was no network proper for download, now there is
        // we let all threads blocked on OS wait / notify contract to continue
        // operations
        synchronized (ZipDownloadTask.this) {
          notify();
        }
      }

      return true;
    }

    return false;
  }
}
