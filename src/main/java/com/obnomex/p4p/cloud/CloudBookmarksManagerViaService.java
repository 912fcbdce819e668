/*
 * Implements the bookmark manager by forwarding each call to a bound service interface held in
 * mService. The connection that the factory passes to bindService sets mService on connect, fires
 * a bookmarks-updated event, and clears it on disconnect. While no service is bound, queries
 * return false or 0 and updates do nothing. A RemoteException is logged and gives the same
 * defaults. Calls that change bookmarks fire the updated event only after the remote call returns.
 */
package com.obnomex.p4p.cloud;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.obnomex.p4p.App;

import java.util.Date;

public class CloudBookmarksManagerViaService extends CloudBookmarksManager {

	/**
	 * Stays null until the connection callback runs, and becomes null again on disconnect or
	 * shutdown.
	 */
	ICloudBookmarksServiceInterface mService;
	
	ServiceConnection mServiceConn = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			// The updated event fires after this assignment, so listeners that re-query reach the
			// service.
			mService = ICloudBookmarksServiceInterface.Stub.asInterface(service);
			
			// Notify listeners once the service is available
			CloudBookmarksManagerViaService.this.fireBookmarksUpdatedEvent();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};
	
	public CloudBookmarksManagerViaService() {
	}

	@Override
	public boolean addBookmark(CloudBookmark bookmark) {
		// The method reads mService once into a local, so the null check and the call use the same
		// reference even if the connection callback clears the field in between.
		ICloudBookmarksServiceInterface service = mService;
		if (service == null)
			return false;
			
		try {
			// The service receives the bookmark as a JSON string and returns a path, where the
			// bookmark then saves its own data.
			return bookmark.saveDataToPath(service.addCustomBookmark(bookmark.toJSONObject().toString()));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public int getLastReadRawPageIdx(int pdfDocumentId) {
		ICloudBookmarksServiceInterface service = mService;
		if (service == null)
			return 0;
			
		try {
			return service.getLastReadRawPageIdx(pdfDocumentId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return 0;
	}

	@Override
	public boolean hasAvBookmark(int pdfGroupId, int pdfTypeId, String avId) {
		ICloudBookmarksServiceInterface service = mService;
		if (service == null)
			return false;
			
		try {
			return service.hasAvBookmark(pdfGroupId, pdfTypeId, avId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public boolean hasBookmark(int pdfGroupId, int pdfId) {
		ICloudBookmarksServiceInterface service = mService;
		if (service == null)
			return false;
			
		try {
			return service.hasBookmark(pdfGroupId, pdfId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public void setAvBookmark(int pdfGroupId, int pdfTypeId, String avId) {
		ICloudBookmarksServiceInterface service = mService;
		if (service == null)
			return;
			
		try {
			service.setAvBookmark(pdfGroupId, pdfTypeId, avId);
			fireBookmarksUpdatedEvent();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setBookmark(int pdfGroupId, int pdfId, Date pdfDate, int pageNo) {
		ICloudBookmarksServiceInterface service = mService;
		if (service == null)
			return;
			
		// pdfDate must be non-null, because only RemoteException is caught here.
		try {
			service.setBookmark(pdfGroupId, pdfId, 
					pdfDate.getTime(), pageNo);
			fireBookmarksUpdatedEvent();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the bookmark setters, this fires no updated event.
	 */
	@Override
	public void setLastReadPage(int pdfId, int pageNo) {
		ICloudBookmarksServiceInterface service = mService;
		if (service == null)
			return;
			
		try {
			service.setLastReadPage(pdfId, pageNo);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the service to synchronize before unbinding. Any failure is logged, and mService is
	 * cleared in every case.
	 */
	@Override
	public void shutdown() {
		try {
			mService.synchronize();
			App.get().unbindService(mServiceConn);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		mService = null;
	}

	@Override
	public void synchronize() {
		ICloudBookmarksServiceInterface service = mService;
		if (service == null)
			return;
		
		try {
			service.synchronize();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void unsetAvBookmark(int pdfGroupId, int pdfTypeId, String avId) {
		ICloudBookmarksServiceInterface service = mService;
		if (service == null)
			return;
			
		try {
			service.unsetAvBookmark(pdfGroupId, pdfTypeId, avId);
			fireBookmarksUpdatedEvent();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void unsetBookmark(int pdfGroupId, int pdfId) {
		ICloudBookmarksServiceInterface service = mService;
		if (service == null)
			return;
			
		try {
			service.unsetBookmark(pdfGroupId, pdfId);
			fireBookmarksUpdatedEvent();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
