// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (served only as an AAR): a plain
// Service on which the app overrides onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
