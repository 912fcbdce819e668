// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, served by no registry here): there is no
// Google Play services here, so no push token can be had and getToken() completes unsuccessfully.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

public class FirebaseMessaging {

    private static FirebaseMessaging smInstance;

    public static synchronized FirebaseMessaging getInstance() {
        if (smInstance == null)
            smInstance = new FirebaseMessaging();
        return smInstance;
    }

    private FirebaseMessaging() {
    }

    public Task<String> getToken() {
        return new Task<String>(null, new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
