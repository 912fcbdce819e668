// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, served by no registry here): there is no
// Google Play services here; getToken() answers a token made once per install and kept in the app's files, as the real
// one keeps its token until the app is reinstalled (no push reaches it: tests hand messages to the app's service themselves).
package com.google.firebase.messaging;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class FirebaseMessaging {

    private static final String TOKEN_FILE = "firebase-messaging-token";

    private static FirebaseMessaging smInstance;

    public static synchronized FirebaseMessaging getInstance() {
        if (smInstance == null)
            smInstance = new FirebaseMessaging();
        return smInstance;
    }

    private FirebaseMessaging() {
    }

    public Task<String> getToken() {
        try {
            // the application, as FirebaseApp has it from its init provider
            Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            File file = new File(context.getFilesDir(), TOKEN_FILE);
            synchronized (FirebaseMessaging.class) {
                if (!file.isFile())
                    Files.write(file.toPath(), ("stub-" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
            }
            return new Task<String>(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), null);
        } catch (Exception e) {
            return new Task<String>(null, e);
        }
    }
}
