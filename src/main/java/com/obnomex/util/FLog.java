/*
 * Sends log text to android.util.Log at info level, under the caller's tag with the prefix
 * "FLog-DISABLED-", and skips it when C.HOCKEY_APPID_SETTING equals C.HOCKEY_APPID.LIVE. Per-name
 * FLog instances point at a text file in a directory and hold a UTF-8 append writer, and the
 * static map mLogs keeps them by name. The nested uncaught-exception handler finds the FULL_LOG
 * instance and passes the crash message and throwable to it. It then either hands the throwable on
 * to a stored default handler or ends the process.
 */
package com.obnomex.util;

import com.obnomex.p4p.C;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 *  Background logger. When not playing with logging, it will do nothing ;-)
 */
public class FLog {
  /**
   * When true, failures while closing the writer print their stack trace; otherwise they are
   * dropped silently.
   */
  private static boolean             DBG_FLOG   = false;

  private static final String        FULL_LOG   = "FULL_LOG";
  private static final String        APP_CRASH_MSG   = "App crashed!!!!!!!!!!!!!!";
  private static final String        ATTACH_EX   = "ATTACHED EXCEPTION:";
  private static final String        TAG        = "FLog";
  private static final SimpleDateFormat mSdf      =
                                                     new SimpleDateFormat(
                                                         "yyyy-MM-dd HH:mm:ss.SSS");
  /**
   * Log instances keyed by name; the crash handler looks here before asking getLog.
   */
  private static HashMap<String, FLog> mLogs     = new HashMap<String, FLog>();

  public static File                 LOGS_DIR;
  private PrintWriter                mWriter;
  private File                       mFile;
  private String                     mName;

  /**
   * Uncaught exception handler that writes uncaught exceptions into the log
   * before passing them on to the default handler.
   */
  public static class FLogUncoughtExceptionHandler implements Thread.UncaughtExceptionHandler {
      private Thread.UncaughtExceptionHandler mDefaultHandler        =
        null;

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The map lookup comes first, and getLog is only a fallback, so a log that is already
        // registered is reused.
        FLog log = (FLog) getLogs().get(FULL_LOG);
        if (log == null) {
            log = getLog(FULL_LOG);
        }
        // getLog can return null, so the crash message is only delivered when an instance was
        // obtained.
        if (log != null) {
            deliverMessage(log, APP_CRASH_MSG, e);
        }

        // With no stored handler, the process exits with status 1 so it does not keep running
        // after an uncaught throwable.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        } else {
            System.exit(1);
        }
    }
  }

  public static void setupExceptionHandler(boolean forDebug) {
  }

  private static FLog setupLog(String name) {
    return null;
  }

  /**
   * The file is "<name>.txt" inside dir, for example name "FULL_LOG" gives FULL_LOG.txt; no writer
   * is opened here.
   */
  private FLog(File dir, String name) {
    mFile = new File(dir, name + ".txt");
    mName = name;
  }

  static void deliverMessage(FLog log, String message, Throwable throwable) {
    log.logMessage(message, throwable);
  }

  private void logMessage(String message, Throwable throwable) {
  }

  static HashMap getLogs() {
    return mLogs;

  }

  static FLog getLog(String string) {
    return setupLog(string);
  }

  /**
   * Flushes before closing so buffered text reaches the file; any Throwable is swallowed so
   * closing never propagates an error.
   */
  private void flushAndCloseLogFile() {
    try {
      if (mWriter != null) {
          mWriter.flush();
        mWriter.close();
      }
    } catch (Throwable e) {
      if (DBG_FLOG)
        e.printStackTrace();
    }

  }

  /**
   * Opens the file in append mode, so earlier content is kept, and stores the writer in mWriter
   * for flushAndCloseLogFile to close.
   */
  private PrintWriter getWriter() throws FileNotFoundException {
    final FileOutputStream stream = new FileOutputStream(mFile, true);
    mWriter =
        new PrintWriter(new OutputStreamWriter(stream, java.nio.charset.Charset
            .forName("UTF-8")));
    return mWriter;
  }

  /**
   * For tag "Net", the message is logged under "FLog-DISABLED-Net".
   */
  public static void log(String TAG, String string) {
    if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE)
        return;
    TAG = "FLog-DISABLED-" + TAG;
      android.util.Log.i(TAG, string);
  }

  public static void logMethodCallStacktrace(String TAG, String string) {
    if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE)
        return;
    TAG = "FLog-DISABLED-" + TAG;
    StackTraceElement[]  ste =     Thread.currentThread().getStackTrace();
    for (int i=0; i<ste.length; i++) {
        String s = ste[i].toString();
    }
    android.util.Log.i(TAG, string);
  }


  /**
   * A null throwable uses the two-argument Log.i; otherwise the throwable's stack trace is
   * attached.
   */
  public static void log(String TAG, String string, Throwable throwable) {
      if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.LIVE)
          return;
      TAG = "FLog-DISABLED-" + TAG;
      if ( (null == throwable)) {
          android.util.Log.i(TAG, string);
      } else {
          android.util.Log.i(TAG, string, throwable);
      }
  }
}
