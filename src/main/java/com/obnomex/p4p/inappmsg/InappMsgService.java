package com.obnomex.p4p.inappmsg;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.life.P4PLife;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

/**
 * The inapp messages of the P4P life API (main JSON inAppMsg): fetched by each app init, kept in an
 * encrypted cache, shown by the activity until confirmed.
 */
public class InappMsgService implements InappMsgListener {

    private static final String CACHE_NAME = "inappmsg";
    private static final String CONTENT_DIR_NAME = "inappmsg";

    private static InappMsgService smSingleton = null;
    private static OkHttpClient smHttpClient = null;

    private InappMessageManager mManager;
    private String mFetchUrl;

    /**
     * Created lazily under the class lock, so all callers share one instance.
     */
    public static synchronized InappMsgService get() {
        if (smSingleton == null)
            smSingleton = new InappMsgService();
        return smSingleton;
    }

    /**
     * @return the http client of the inapp message requests (keeps the cookies of the P4P life API)
     */
    public static synchronized OkHttpClient getHttpContext() {
        // One client is shared by all requests, so cookies set by the fetch are sent with the
        // confirmations.
        if (smHttpClient == null)
            smHttpClient = App.get().p4pHttp().addBasicCookieJarToHttpClient(App.get().p4pHttp().getBaseHttpClient());
        return smHttpClient;
    }

    protected InappMsgService() {
    }

    /**
     * The manager for the current P4P life API url, with the messages of the cache.
     */
    private synchronized InappMessageManager manager() {
        String fetchUrl = P4PLife.get().getInAppMessagesUrl();
        // The manager is rebuilt when the API url changes. The new one reads the same device
        // specific cache file. getInAppMessagesUrl must not return null.
        if (mManager == null || !fetchUrl.equals(mFetchUrl)) {
            File cacheFile = new File(App.get().getBaseStorageDir(), Settings.genDeviceSpecificFileName("", CACHE_NAME));
            mManager = new InappMessageManager(cacheFile.getAbsolutePath(),
                    C.get.ARCHIVE_STORE_SK(CACHE_NAME + Settings.getDeviceIdentifier()),
                    fetchUrl, P4PLife.get().getInAppMessagesConfirmUrl(), true, C.INAPP_MESSAGE_MAX_HISTORY_SIZE);
            mFetchUrl = fetchUrl;
        }
        return mManager;
    }

    private static String getApplicationId() {
        AppState state = App.get().getState();
        // The app id from the main JSON wins over the built-in one.
        if (state != null && state.getMainJSON() != null && state.getMainJSON().getAppId() != null)
            return state.getMainJSON().getAppId();
        return C.get.getApplicationId();
    }

    /**
     * @return the messages not confirmed yet, newest first
     */
    @SuppressWarnings("unchecked")
    public List<InappMessage> getPendingMessages() {
        // This is a copy, so callers may change the list without touching the manager's archive.
        return new ArrayList<InappMessage>(manager().getArchivedMessages());
    }

    /**
     * Called by the init in the background once its state is applied: sends the confirmations that did not reach the server
     * and fetches the new messages, so that fireAppInit finds them pending (and redeems a COUPON message's code).
     */
    public void fetchOnInit(AppState state) {
        // Messages are fetched only if the state asks for new messages, the main JSON flag is set
        // and settings exist.
        if (state.shouldShowNewInAppMessages() && state.getMainJSON() != null && state.getMainJSON().getInAppMsgFlag()
                && Settings.get() != null) {
            // Confirmations that did not reach the server are sent before fetching.
            resendConfirmations();
            manager().fetchMessages(null, getApplicationId(), Settings.get().getUDID(), true);
        }
    }

    /**
     * Marks the message as read and tells the server, which sends it again later if the message asks for it.
     */
    public void confirmMessage(InappMsgListener listener, InappMessage message) {
        // Settings.get() must not be null here. message.resend() tells the manager whether the
        // server should send the message again.
        manager().confirmMessage(listener, getApplicationId(), Settings.get().getUDID(), message, message.resend());
    }

    /**
     * Sends the confirmations that did not reach the server.
     */
    private void resendConfirmations() {
        manager().resendAll(this, getApplicationId(), Settings.get().getUDID());
    }

    /**
     * @return the directory of the downloaded HTML messages
     */
    public File getDownloadedMsgContentDir() {
        File dir = new File(App.get().getBaseStorageDir(), CONTENT_DIR_NAME);
        // The directory is created on first use.
        if (!dir.isDirectory())
            dir.mkdirs();
        return dir;
    }

    @Override
    public void onInappMsgRecived(List<InappMessage> messages, boolean success) {
        // the init's fireAppInit shows the messages fetched
    }

    @Override
    public void onInappMsgConfirmed(InappMessage message, boolean error) {
    }
}
