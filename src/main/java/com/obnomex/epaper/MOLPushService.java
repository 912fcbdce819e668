package com.obnomex.epaper;

import android.content.Context;

import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.pushlib.PushService;

import java.util.Map;

/**
 * Der Messaging-Service der App (Manifest, MESSAGING_EVENT): zeigt Pushes als Benachrichtigung, die die MainActivity
 * mit dem Deeplink des Pushes oeffnet; Download-Pushes gehen an den Auto-Download (PushService.processPushAction).
 */
public class MOLPushService extends PushService {

    @Override
    public boolean isApplicationActive() {
        // shouldReloadContent is passed this same state and follows it.
        return GlobalAppMonitor.isAppActive();
    }

    /**
     * The push is shown in the notification area; the app reads its content at the next init.
     */
    @Override
    public void notifyApplicationAboutPush(String pushMsg, Map<String, String> data) {
    }

    /**
     * The manifest names no icon: the app has the system's default icon.
     */
    @Override
    public int getApplicationIcon() {
        // The same system default icon serves as the app icon and the notification icon.
        return android.R.drawable.sym_def_app_icon;
    }

    @Override
    public Class<?> getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    public boolean shouldReloadContent(boolean isAppActive) {
        // Content is reloaded only while the app is active; otherwise it waits for the next init,
        // as notifyApplicationAboutPush does nothing.
        return isAppActive;
    }

    @Override
    public int getPushNotificationIcon() {
        return android.R.drawable.sym_def_app_icon;
    }

    @Override
    public String getApplicationName(Context context) {
        return context.getString(R.string.app_name);
    }
}
