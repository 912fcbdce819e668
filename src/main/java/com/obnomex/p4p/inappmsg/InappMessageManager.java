/*
 * Owns the message cache and creates one task per fetch or confirmation, passing each the cache
 * and the configured server URLs. The cache is built from a file, a key and a queue length, and is
 * loaded at construction only when restore is set.
 */
package com.obnomex.p4p.inappmsg;

import java.util.List;

class InappMessageManager {

	private InappMessageCache store;

	private String fetchUrl;
	private String confirmUrl;
		
	InappMessageManager(String inappCacheFile, byte[] cryptKey, String fetchUrl, String confirmUrl,boolean restore, int queueLen) {
        store = new InappMessageCache(inappCacheFile, cryptKey, queueLen);
        if (restore) {
            store.load();
        }
        this.fetchUrl = fetchUrl;
        this.confirmUrl = confirmUrl;
	}
	
	void fetchMessages(InappMsgListener listener, String applicationId, String udid, boolean sync) {		
        FetchMessagesTask fetchTask = new FetchMessagesTask(store, listener, fetchUrl);
        
		// With sync, the fetch and the listener call run on the calling thread; otherwise they run
		// as an AsyncTask.
		if (sync) {
			fetchTask.fetch(applicationId, udid);			
		} else {
			fetchTask.execute(new String[]{applicationId, udid});
		}
	}
	
	void confirmMessage(InappMsgListener listener, String applicationId, String udid, InappMessage message, boolean resend) {
		// The resend flag is put into the message's JSON first, so it is serialized with the
		// message and reused by resendAll.
		message.setResend(resend);
		ConfirmMessageTask confirmMsg = new ConfirmMessageTask(store, listener, message, confirmUrl,resend);
		confirmMsg.execute(new String[]{applicationId, udid});
	}
		
	List getPendingMessages() {
		return store.getMessages();
	}
	
	List getArchivedMessages() {
		return store.getUnconfirmed();
	}
	
	void resendAll(InappMsgListener listener, String applicationId, String udid){
		List<InappMessage> msgs=store.getConfirmedUnsynced();
		for (InappMessage m : msgs){
			ConfirmMessageTask confirmMsg = new ConfirmMessageTask(store, listener, m, confirmUrl,m.resend());
			confirmMsg.execute(new String[]{applicationId, udid});
		}
	}
}
