// Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging), not served here:
// a plain Service with the two callbacks the app overrides; nothing connects to FCM, so a test (or a
// caller standing in for FCM) hands messages and tokens to them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
