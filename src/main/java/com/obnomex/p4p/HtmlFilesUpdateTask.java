/*
 * Runs as a background thread that refreshes HTML text assets. It waits for the network, then goes
 * through each HTML file listed in the main JSON. For each one it asks the text asset manager
 * whether an update is needed for the file's modified value, downloads the file if so, and stores
 * it with that value. Errors for one file are ignored, so the remaining files are still processed.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.model.MainJSON;
import com.obnomex.util.HttpHelper;

import java.util.Iterator;
import java.util.List;

public class HtmlFilesUpdateTask extends Thread{

	public static final String TAG = "HtmlFilesUpdateTask";
	
	public HtmlFilesUpdateTask(){
		
	}
	
	@Override
	public void run(){			

		int maxWaits = C.WAIT_FOR_CONNECTION_SECONDS;			
		// Polls once per second; for example, 10 allows at most about ten seconds of waiting. The
		// task ends quietly if the network is still missing after that.
		while(maxWaits > 0 && !Settings.hasNetwork()){
			--maxWaits;
			try {
				Thread.sleep(1000);
			} catch (Throwable e) { }
		}				
		if(!Settings.hasNetwork()){
			return;
		}
		
		// Returns without doing any work when no state or no main JSON is loaded.
		if(null == App.get().getState() || null == App.get().getState().getMainJSON())
			return;
		
		List<MainJSON.FileHTML> files = App.get().getState().getMainJSON().getFilesHTML();		
		Iterator<MainJSON.FileHTML> iter = files.iterator();
		
		while(iter.hasNext()){
			MainJSON.FileHTML file = iter.next();
			try{
				if(App.get().getTextAssetManager().needsUpdate(file.name, file.modified)){
					HttpHelper.Response<String> resp = HttpHelper.RequestGetHtml(file.url);
					if(resp.commStatusOk()){
						App.get().getTextAssetManager().update(file.name, resp.getContent(), file.modified);
					}
				}
			}catch(Throwable t){}
		}
		
	}
	
}
