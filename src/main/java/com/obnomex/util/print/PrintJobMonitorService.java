package com.obnomex.util.print;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.print.PrintJob;
import android.print.PrintManager;

/**
 * Runs while the app's print jobs are not done, so the process (and the WebView a job prints from) stays alive;
 * stops itself when every job is completed, failed or cancelled.
 */
public class PrintJobMonitorService extends Service{
	private static final long CHECK_INTERVAL_MS = 1000;

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mCheck = new Runnable() {
		@Override
		public void run() {
			if (hasActivePrintJobs()) {
				// Polls every CHECK_INTERVAL_MS for as long as any job is still pending.
				mHandler.postDelayed(this, CHECK_INTERVAL_MS);
			} else {
				stopSelf();
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new start replaces the pending check instead of running a second polling loop.
		mHandler.removeCallbacks(mCheck);
		// the job is created by PrintManager.print() right after the start, so the first check waits
		mHandler.postDelayed(mCheck, CHECK_INTERVAL_MS);
		// The system does not recreate the service if its process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Removes the pending check, so the handler holds no runnable that would call stopSelf on
		// a destroyed service.
		mHandler.removeCallbacks(mCheck);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private boolean hasActivePrintJobs() {
		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		if (printManager == null) {
			// Without the print service there is no job to wait for, so the service stops.
			return false;
		}
		for (PrintJob job : printManager.getPrintJobs()) {
			if (!job.isCompleted() && !job.isFailed() && !job.isCancelled()) {
				return true;
			}
		}
		return false;
	}
}
