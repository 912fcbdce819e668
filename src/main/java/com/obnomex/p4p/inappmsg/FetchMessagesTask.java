/*
 * Downloads the pending in-app messages for an application and device, merges them into the shared
 * message cache and hands them to a listener. It runs either as an AsyncTask, where doInBackground
 * does the network and disk work and onPostExecute notifies on the main thread, or through fetch,
 * which does both on the calling thread. The cache changes only when the server answers with
 * status ok. HTML messages then have their content downloaded on that same thread before the
 * result is delivered.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.util.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FetchMessagesTask extends AsyncTask{

    private InappMessageCache store;  
    private InappMsgListener listener;
    private String endpoint;
    
    FetchMessagesTask(InappMessageCache store, InappMsgListener listener, String endpoint) {
        this.store = store;
        this.listener = listener;
        this.endpoint = endpoint;
    }

    /**
     * Takes the application id and device id in that order. A failed or non-ok reply returns
     * without touching the cache, and getMessages stays null.
     */
    protected FetchResult fetchInBackground(String... data) {
        FetchResult result = new FetchResult();
        try {            
            HashMap<String,String> p=new HashMap<String,String>();
            p.put("applicationId", data[0]);
            p.put("udid", data[1]);
            HttpHelper.Response<String> resp = HttpHelper.RequestPost(InappMsgService.getHttpContext(), endpoint, p);
            
            if (!resp.httpOK()) {            	
            	result.setSuccess(false); 
            	result.setError("NETWORK_PROBLEM");
                return result;
            } 
            
            JSONObject jsonObj=new JSONArray(resp.getContent()).getJSONObject(0);           
            if (jsonObj.getString("status").equalsIgnoreCase("ok")) {            
	            List messages = new ArrayList();
	            JSONArray msgs=jsonObj.getJSONArray("messages");
	            
	            // Each entry needs id, msg, format and type. A missing key throws JSONException
	            // and fails the whole fetch before any message is stored.
	            for (int i = 0; i < msgs.length(); i++) {
	                JSONObject msg = msgs.getJSONObject(i);
	                int id = msg.getInt("id");
	                String message = msg.getString("msg");                                
	                String format=msg.getString("format");
	                String type=msg.getString("type");
	                InappMessage res=new InappMessage(id, message, format, type, msg);
	                messages.add(res);
	            }	         
	                        
	            // Success is set before the cache is updated. If adding or saving throws, the
	            // catch turns the result back into a failure while the parsed list stays attached.
	            result.setMessages(messages);
	            result.setSuccess(true);
	                        
	            for (Object obj : messages) {
	                InappMessage msg = (InappMessage)obj;
	                // InappMessage equality compares only ids, so a message already cached under
	                // the same id is requeued instead of added twice.
	                if (store.contains(msg)) {
	                    store.requeue(msg);
	                } else {
	                    store.add(msg);
	                }
	            }
	            
	            store.save();
	            
	            for (Object obj : messages) {	            	
	                InappMessage msg = (InappMessage)obj;
	                if (msg.getType().equals(InappMessage.TYPE_HTML)) {
						// false runs the download on this thread, so HTML content is fetched
						// before the listener is told. Download errors are swallowed inside the
						// thread and do not change the result.
						new HtmlDownloadThread(msg).startDownload(false);
	                }
	            }
            } else {
            	result.setError(jsonObj.getString("error"));  	            	
            	result.setSuccess(false);
            }            
        } catch (JSONException e) {        	
            result.setSuccess(false);
            result.setError("GENERAL_ERROR");
        } catch (Exception e) {
            result.setSuccess(false);
            result.setError("GENERAL_ERROR");
        }        
        
        return result;
    }

	void fetch(String p1, String p2)
    {
        deliverResult(fetchInBackground(p1, p2));
    }

    protected void deliverResult(FetchResult res)
    {
        if (listener != null) {
            listener.onInappMsgRecived(res.getMessages(), res.getSuccess());
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {

        return fetchInBackground((String[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((FetchResult)result);
    }


    class FetchResult {

        private List messages;
        private String error;
        private boolean success;

        List getMessages() {
            return messages;
        }

        boolean getSuccess() {
            return success;
        }
        
        void setError(String error) {
        	this.error = error;
        }
        
        void setSuccess(boolean success) {
        	this.success = success;
        }

        void setMessages(List list) {
            messages = list;
        }

    }
}
