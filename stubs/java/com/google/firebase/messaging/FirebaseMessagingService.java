// Stand-in for Firebase's FirebaseMessagingService (firebase-messaging, served by no registry here): a plain Service whose
// callbacks do nothing; tests call onNewToken / onMessageReceived themselves.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public abstract class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(@NonNull String token) {
    }

    public void onMessageReceived(@NonNull RemoteMessage message) {
    }
}
