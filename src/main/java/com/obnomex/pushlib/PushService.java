/*
 * Receives Firebase Cloud Messaging pushes. Each push is forwarded to any service class registered
 * for its sender, and it is shown as a system notification when the app isn't active and the
 * download policy hasn't handled it. The data map supplies the text ("message", else a subclass
 * default, else an "alert" inside "apps"), a "sound" flag that picks the default or silent
 * channel, an optional "media-url" image loaded through Glide, and an optional "acction" JSON
 * whose "deeplink" becomes the tap target. Subclasses supply activity state, icons, name, main
 * activity and the push callback. The notification manager and both channels are static and
 * shared, and channels are created only once onCreate has stored the manager.
 */
package com.obnomex.pushlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.push.BaseFirebaseMessagingService;
import com.obnomex.util.FLog;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONObject;

public abstract class PushService extends BaseFirebaseMessagingService {

    /**
     * When true, every received push is logged even in live builds; otherwise only non-live builds
     * log it.
     */
    private static final boolean DBG = false;

    public static final String TAG = "PushService";
    public static final String ACTION_DEEPLINK = "deeplink";
    /**
     * Fixed id for plain pushes, so each new plain push replaces the previous notification instead
     * of stacking.
     */
    public static int NOTIFICATION_ID = 124;
    /**
     * Used instead when the push carries a parsable action JSON, so an action push and a plain
     * push can be visible at once, each replacing its own kind.
     */
    public static int ACTION_PUSH_NOTIFICATION_ID = 123;
    /**
     * Used as the channel id on API 26 and later, and returned as-is when no manager exists yet to
     * create the channel.
     */
    public static final String CHANNEL_ID_DEFAULT = "my_channel_01";
    public static final String CHANNEL_ID_SILENT = "my_channel_02";


    /**
     * Set in onCreate and static so the static channel helpers can reach it; null until a service
     * instance has been created.
     */
    protected static NotificationManager mNotificationManager;
    protected static NotificationChannel mChannel;
    protected static NotificationChannel mSilentChannel;

    /**
     * Maps a sender id, as returned by RemoteMessage.getFrom, to a service class that also
     * receives that sender's pushes; Hashtable throws NullPointerException on a null key or value.
     */
    private static Hashtable<String, Class<?>> mAdditionalGcmListenerServices = new Hashtable<String, Class<?>>();
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_IS_PUSH_ORIGINATED_INTENT = "extraIsPushOriginatedIntent";
    public static final String EXTRA_NOTIFICATION_DISPLAYED_TITLE = "extraNotificationDisplayedTitle";
    public static final String EXTRA_NOTIFICATION_DISPLAYED_MESSAGE = "extraNotificationDisplayedMessage";

    /**
     * Cancels only the notification posted under NOTIFICATION_ID; one posted under
     * ACTION_PUSH_NOTIFICATION_ID is not touched.
     */
    public static void cancelAllNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Removes the three push markers so the intent no longer reads as push-originated; a null
     * intent is ignored.
     */
    public static void clearPushOriginatedDateFromIntent(Intent intent){
        if( intent == null ) return;
        intent.removeExtra(EXTRA_IS_PUSH_ORIGINATED_INTENT);
        intent.removeExtra(EXTRA_NOTIFICATION_DISPLAYED_TITLE);
        intent.removeExtra(EXTRA_NOTIFICATION_DISPLAYED_MESSAGE);
    }

    public static void addGcmListenerService( String serviceId, Class<?> listener ){
        // Registering the same serviceId again replaces the earlier class.
        mAdditionalGcmListenerServices.put(serviceId, listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored in the static field so displayNotification and both channel helpers can use it
        // from this point on.
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        if(DBG || !C.IS_LIVE_BUILD) FLog.log(TAG,"PushService.onMessageReceivedwith: from=" + remoteMessage.getFrom() + "\nwith data="+remoteMessage.getData().toString());
        try{
            Class<?> gcmListenerServiceClass = null;

            // A sender with no registration leaves the class null and skips forwarding.
            gcmListenerServiceClass = mAdditionalGcmListenerServices.get(remoteMessage.getFrom());
            if (gcmListenerServiceClass != null){

                //Build an intent addressed to the service registered for this sender
                Bundle bundle = new Bundle();
                // Copies every data pair into the extras and adds the sender under "from"; the
                // explicit component below means only the registered class receives this intent.
                for(Iterator<Entry<String,String>> it = remoteMessage.getData().entrySet().iterator();it.hasNext();)
                {
                    Entry<String,String> entry = it.next();
                    bundle.putString(entry.getKey(), entry.getValue());
                }
                bundle.putString("from", remoteMessage.getFrom());

                Intent intentToBaseClass = new Intent();
                intentToBaseClass.putExtras(bundle);
                intentToBaseClass.setAction("com.google.android.c2dm.intent.RECEIVE");
                intentToBaseClass.setComponent(new ComponentName(App.get(), gcmListenerServiceClass));
                App.get().startService(intentToBaseClass);
            }
        } catch (Throwable e) {
            // Any failure while forwarding is printed and swallowed so the notification path below
            // still runs.
            e.printStackTrace();
        }

        String msg = remoteMessage.getData().get(EXTRA_MESSAGE);
        // A missing or non-numeric "sound" makes parseInt throw, which keeps 1; only a value
        // parsing to 0 selects silence. Example: "0" gives the silent channel, while "1", "abc" or
        // an absent key give the default one.
        int sound = 1;
        try{
            sound = Integer.parseInt(remoteMessage.getData().get("sound"));
        } catch (Throwable t) {}

        String mediaUrl = null;
        try {
            mediaUrl = remoteMessage.getData().get("media-url");
        } catch (Throwable t) {}

        // An empty or missing message falls back to the subclass default, which this class returns
        // as null.
        if( msg == null || msg.length()==0 ){
            msg = this.getDefaultPushMsg();
        }

        if( msg == null ){
            //Try to find out if apple message
            String an = remoteMessage.getData().get("apps");
            try{
                // A missing "apps" value or invalid JSON throws and is swallowed, leaving msg
                // null; optString yields an empty string when "alert" is absent.
                JSONObject jo = new JSONObject(an);
                msg = jo.optString("alert");
            }
            catch(Throwable t)
            {
            }
        }

        // A non-null result here only switches the notification id.
        JSONObject actionJson = getActionJSONObject(remoteMessage.getData());

        // Runs for every push, even when the app is active; true suppresses the notification but
        // not the callback at the end.
        boolean processedByDownloadPolicy = processPushAction(remoteMessage.getData());

        //if app not active -> display push message in notification area
        if (!isApplicationActive() && !processedByDownloadPolicy) {
            // A null msg here means no text was found anywhere, so nothing is shown.
            if( msg != null ){
                try {
                    String applicationName = getApplicationName(App.get());
                    String nMessage;
                    // Example: name "Reader" and msg "New issue" give the ticker "Reader: New
                    // issue"; a null name leaves the bare message.
                    if( applicationName != null ){
                        nMessage = applicationName + ": " + msg;
                    }
                    else
                        nMessage = msg;

                    Intent acIntent = getStartupActivityIntent(App.get(), remoteMessage.getData());

                    // Every data pair becomes an extra so the activity can read the payload; the
                    // marker extras put after them overwrite any data keys with the same names.
                    for(Iterator<Entry<String,String>> it = remoteMessage.getData().entrySet().iterator();it.hasNext();)
                    {
                        Entry<String,String> entry = it.next();
                        acIntent.putExtra(entry.getKey(), entry.getValue());
                    }
                    acIntent.putExtra(EXTRA_IS_PUSH_ORIGINATED_INTENT, true);
                    acIntent.putExtra(EXTRA_NOTIFICATION_DISPLAYED_TITLE, applicationName);
                    acIntent.putExtra(EXTRA_NOTIFICATION_DISPLAYED_MESSAGE, msg);

                    int notifId = NOTIFICATION_ID;
                    // FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
                    PendingIntent contentIntent = PendingIntent.getActivity(
                            App.get(), -1, acIntent, PendingIntent.FLAG_IMMUTABLE);
                    // Resolving the id here also creates the channel on first use when the manager
                    // is set.
                    String channelId = sound == 0 ? getSilentAppNotificationChannelId() : getDefaultAppNotificationChannelId();

                    if( actionJson != null ) notifId = ACTION_PUSH_NOTIFICATION_ID;

                    final NotificationCompat.Builder pushNotification = new NotificationCompat.Builder(App.get(), channelId);
                    pushNotification.setWhen(System.currentTimeMillis());

                    pushNotification.setAutoCancel(true);
                    // On API 26 and later the channel's own settings govern sound and vibration;
                    // these defaults matter on older versions.
                    if (sound == 0) {
                        pushNotification.setDefaults(Notification.DEFAULT_LIGHTS);
                        pushNotification.setSound(null);
                    } else {
                        pushNotification.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
                    }
                    pushNotification.setTicker(nMessage);
                    pushNotification.setContentTitle(applicationName);
                    pushNotification.setContentText(msg);
                    // Lets long messages expand; replaced by BigPictureStyle if the image loads.
                    pushNotification.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
                    pushNotification.setContentIntent(contentIntent);
                    pushNotification.setSmallIcon(getPushNotificationIcon());
                    // The image is fetched asynchronously, so posting happens in Glide's callbacks
                    // rather than here, and the builder is not touched again on this path.
                    if (mediaUrl != null && mediaUrl.length() > 0) {
                        // Copied into an effectively final local so the anonymous target can
                        // capture it.
                        final int currentNotifId = notifId;
                        Glide.with(App.get().getApplicationContext())
                                .asBitmap()
                                .load(mediaUrl)
                                .signature(new ObjectKey(mediaUrl))
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {
                                        // Posts the text-only notification when the target is
                                        // cleared.
                                        postNotification(PushService.this, pushNotification.build(), currentNotifId);
                                    }

                                    @Override
                                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                        // A failed download still shows the push, just without the
                                        // picture.
                                        postNotification(PushService.this, pushNotification.build(), currentNotifId);
                                    }

                                    @Override
                                    public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                                        // bigLargeIcon(null) hides the large icon while the
                                        // notification is expanded so the picture isn't shown
                                        // twice; collapsed, the large icon shows the same bitmap.
                                        pushNotification.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon((Bitmap) null));
                                        pushNotification.setLargeIcon(bitmap);
                                        postNotification(PushService.this, pushNotification.build(), currentNotifId);
                                    }
                                });
                    } else {
                        // Without an image the notification is posted right away.
                        displayNotification(pushNotification.build(), notifId);
                    }

                } catch (Exception e) {
                    // Any exception while building the notification is logged and dropped; the app
                    // callback below still runs.
                    Log.e(TAG, "Error showing push notification!", e);
                }
            }
        }
        // Called for every push, whether or not a notification was shown, and msg may still be
        // null here.
        notifyApplicationAboutPush(msg, remoteMessage.getData());
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // PushManager.get() may return null, in which case server registration is skipped but App
        // still receives the token.
        super.onNewToken(token);
        //register token on our server
        if( PushManager.get() != null )
            PushManager.get().registerForPushes( token );
        App.get().onPushTokenReceived(token);
    }

    protected String getDefaultPushMsg() {
        return null;
    }

    public abstract boolean isApplicationActive();

    public abstract void notifyApplicationAboutPush(String pushMsg, Map<String, String> data);

    public abstract int getApplicationIcon();

    /**
     * Requests the current token asynchronously; an unsuccessful task just returns without
     * retrying, and success follows the same path as onNewToken. Synchronous failures are caught
     * and logged.
     */
    public static void startService(Context context){
        try{
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    return;
                }
                String newToken = task.getResult();
                if( PushManager.get() != null )
                    PushManager.get().registerForPushes( newToken );
                App.get().onPushTokenReceived(newToken);
            });
        }
        catch(Throwable t )
        {
            Log.e(TAG, "startServiceFailed!", t);
        }
    }

    public static void stopService(Context context){
    }

    private Bitmap mApplicationIcon;

    /**
     * Lazily decodes the subclass icon once per service instance; if decoding returns null, the
     * next call tries again.
     */
    protected Bitmap getApplicationIconBitmap(){
        if( mApplicationIcon == null ){
            Bitmap bitmap = BitmapFactory.decodeResource(App.get().getResources(), getApplicationIcon());
            mApplicationIcon = bitmap;
        }
        return mApplicationIcon;
    }

    public abstract Class<?> getMainActivityClass();

    public abstract boolean shouldReloadContent(boolean isAppActive);

    public boolean processPushAction(Map<String, String> data){
        // Returns the download policy's verdict unchanged; subclasses can override this to add
        // their own handling.
        if (App.get().getDownloadPolicy().processPush(data)) return true;

        return false;
    }

    public static String getDefaultAppNotificationChannelId(){
        return getDefaultAppNotificationChannelId( null );
    }

    /**
     * The parameter shadows the static field, and passing null falls back to it. With no manager
     * at all, the constant id is returned without creating a channel, so a later call tries
     * creation again; once created, the channel is cached statically.
     */
    public static String getDefaultAppNotificationChannelId(NotificationManager mNotificationManager){
        if (Build.VERSION.SDK_INT >= 26) {
            // Create a NotificationChannel
            if (mNotificationManager == null) {
                mNotificationManager = PushService.mNotificationManager;
            }
            if( mChannel != null )
                return mChannel.getId();
            else {
                if( mNotificationManager == null )
                    return CHANNEL_ID_DEFAULT;
            CharSequence name = "General messages";
            String description = "Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application";
            int importance = NotificationManager.IMPORTANCE_HIGH;
                // IMPORTANCE_HIGH lets these notifications make sound and appear as heads-up.
                mChannel = new NotificationChannel(CHANNEL_ID_DEFAULT, name, importance);
                mChannel.setDescription(description);
                mChannel.enableLights(true);
                mChannel.enableVibration(true);
                mNotificationManager.createNotificationChannel(mChannel);
                return mChannel.getId();

            }

        } else {
            // Channels don't exist below API 26, and the compat builder ignores the id there.
            return "miscellaneous";
        }
    }

    /**
     * Works like the default variant but consults only the static manager. It builds a channel
     * with no sound, vibration or badge at IMPORTANCE_DEFAULT.
     */
    public static String getSilentAppNotificationChannelId(){
        if (Build.VERSION.SDK_INT >= 26) {
            if(mSilentChannel != null){
                return mSilentChannel.getId();
            }else {
                if( mNotificationManager == null )
                    return CHANNEL_ID_SILENT;
                CharSequence name = "Silent messages";
                String description = "Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                mSilentChannel = new NotificationChannel(CHANNEL_ID_SILENT, name, importance);
                mSilentChannel.setDescription(description);
                mSilentChannel.enableLights(true);
                mSilentChannel.setSound(null,null);
                mSilentChannel.setShowBadge(false);
                mSilentChannel.enableVibration(false);
                mNotificationManager.createNotificationChannel(mSilentChannel);
                return mSilentChannel.getId();
            }
        } else {
            return "miscellaneous";
        }
    }

    public abstract int getPushNotificationIcon();

    private void displayNotification(Notification notification, int notifId){
        // Relies on the static manager set in onCreate.
        mNotificationManager.notify(notifId, notification);
    }

    /**
     * Entry point the Glide callbacks use to post through the given service instance.
     */
    static void postNotification(PushService pushService, Notification notification, int notifId) {
        pushService.displayNotification(notification, notifId);
    }

    public abstract String getApplicationName(Context context);

    public static boolean isPushOriginatedIntent(Intent intent){
        // Returns false for a null intent or when the marker extra is absent.
        if( intent == null ) return false;
        return intent.getBooleanExtra(PushService.EXTRA_IS_PUSH_ORIGINATED_INTENT,false);
    }

    /**
     * Always targets the subclass's main activity. A "deeplink" string in the action JSON is
     * parsed with Uri.parse and set as the data with ACTION_VIEW, while the explicit class still
     * decides which activity opens.
     */
    public Intent getStartupActivityIntent(Context context, Map<String, String> data) {
        Intent intent = new Intent(context,getMainActivityClass());
        //Check if push has action and if remote action to do
        JSONObject actionJson = getActionJSONObject(data);
        if( actionJson != null ) {
            //Deeplink
            String deepLinkString = actionJson.optString(ACTION_DEEPLINK, null);
            if (deepLinkString != null) {
                intent.setAction(Intent.ACTION_VIEW);
                Uri data1 = Uri.parse(deepLinkString);
                intent.setData(data1);
            }
        }
        return intent;
    }

    /**
     * Reads the "acction" entry. An absent value, a null map or text that isn't a JSON object
     * makes this throw, which is swallowed and yields null.
     */
    public static JSONObject getActionJSONObject(Map<String, String> data){
        try {
            String acction = data.get("acction");
            JSONObject jo = new JSONObject(acction);
            return jo;
        }
        catch(Throwable t)
        {

        }
        return null;
    }
}
