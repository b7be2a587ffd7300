/*
 * Stand-in for Firebase's FirebaseMessagingService: a plain Service whose onMessageReceived the
 * app overrides. Nothing delivers messages here; a test hands a RemoteMessage to it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
