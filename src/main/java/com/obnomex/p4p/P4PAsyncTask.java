/*
 * Adds shortcuts that start the task on one of three shared executors: App's general executor,
 * App's reporting executor, or ZipDlManager's executor. The no-argument overloads pass a null
 * parameter array, so doInBackground receives null rather than an empty array.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

import com.obnomex.util.download.zip.ZipDlManager;

public abstract class P4PAsyncTask<_PARAMS, _PROGRESS, _RESULT> extends AsyncTask<_PARAMS, _PROGRESS, _RESULT> { 

  public void executeOnP4PExecutor(_PARAMS... args) {
    executeOnExecutor(App.getP4PTaskExecutor(), args);
  }

  public void executeOnP4PReportingExecutor(_PARAMS... args) {
    executeOnExecutor(App.getP4PReportingTaskExecutor(), args);
  }
  
  public void executeOnZipDownloadExecutor(_PARAMS... args) {
    executeOnExecutor(ZipDlManager.getTaskExecutor(), args);
  }
  
  
  public void executeOnP4PExecutor() {
    executeOnExecutor(App.getP4PTaskExecutor(), (_PARAMS[]) null);
  }

  public void executeOnP4PReportingExecutor() {
    executeOnExecutor(App.getP4PReportingTaskExecutor(), (_PARAMS[]) null);
  }
  
  public void executeOnZipDownloadExecutor() {
    executeOnExecutor(ZipDlManager.getTaskExecutor(), (_PARAMS[]) null);
  }
  
  
}
