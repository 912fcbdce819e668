/*
 * Reports the confirmation of one in-app message to the server off the main thread and records the
 * outcome in the shared message cache. execute receives the application id and device id.
 * doInBackground posts them with the message id and an optional resend flag, updates the message's
 * confirmed and sync flags, adds the message to the cache if it is absent and saves the cache.
 * onPostExecute then hands the message and a failure flag to the listener on the main thread.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.util.HttpHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConfirmMessageTask extends AsyncTask {

    private InappMessageCache store;
    private InappMsgListener listener;
    private InappMessage message;
    private String endpoint;
	private boolean resend;

    ConfirmMessageTask(InappMessageCache store,InappMsgListener listener, InappMessage message, String endpoint, boolean resend) {
        this.store = store;
        this.listener = listener;
        this.endpoint = endpoint;
        this.message = message;
		this.resend = resend;
    }

    /**
     * data must hold the application id at index 0 and the device id at index 1. Any exception,
     * including a short array or a malformed reply, yields a failed result with GENERAL_ERROR and
     * skips the cache save.
     */
    protected ConfirmResult confirmInBackground(String... data){
        ConfirmResult result = new ConfirmResult();
        try {
            HashMap<String,String> p=new HashMap<String,String>();
            p.put("applicationId",data[0]);
            p.put("udid",data[1]);
            p.put("msgId", message.getId()+"");
			if (resend){
				p.put("resend","1");
			}
            p= (HashMap<String,String>) App.get().p4pInstanceParams().setupP4PHttpStdParams(p);
            HttpHelper.Response<String> resp=HttpHelper.RequestPost(InappMsgService.getHttpContext(),endpoint,p);
            // On an HTTP failure the message is still marked confirmed locally but not synced, so
            // the saved cache records that the server has not acknowledged it.
            if (!resp.httpOK()) { 
            	result.setSuccess(false); 
            	result.setError("NETWORK_PROBLEM");
            	message.setConfirmed(true);
            	message.setSync(false);
            } else {
                // The reply is a JSON array whose first object carries status and, when status is
                // not ok, an error text.
                JSONObject jsonObj=new JSONArray(resp.getContent()).getJSONObject(0);

                message.setConfirmed(true);
                message.setSync(true);

                if (jsonObj.getString("status").equalsIgnoreCase("ok")) {                	            
                	result.setSuccess(true);
                } else {
                	result.setError(jsonObj.getString("error"));  	            	
                	result.setSuccess(false);
                }                
            }            
            
            if (!store.contains(message)){
            	store.add(message);
            }
            
            store.save();
        } catch (JSONException e) {
            result.setSuccess(false);
            result.setError("GENERAL_ERROR");
        } catch (Exception e) {
            result.setSuccess(false);
            result.setError("GENERAL_ERROR");
        }
        return result;
    }

    protected void notifyListener(ConfirmResult cres) {
    	 if (listener != null) {
             // The second argument is true when the confirmation failed, the reverse of
             // getSuccess.
             listener.onInappMsgConfirmed(message, !cres.getSuccess());
         }
	}

	@Override
	protected Object doInBackground(Object... params) {
		return confirmInBackground((String[])params);
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyListener((ConfirmResult)result);
	}
	
	class ConfirmResult {
		private String error;
		private boolean success;
		
		boolean getSuccess() {
			return success;
		}
		void setError(String error) {
			this.error = error;
		}
		void setSuccess(boolean success) {
			this.success = success;
		}	
    }
    
    
}
