/*
 * Handles Firebase registration token refreshes. A non-empty new token is saved to preferences,
 * then FCMRegCallback is run on a new background thread with the application context.
 */
package com.velravo.clubahorrovip.fcm.receiver;

import android.util.Log;

import com.velravo.clubahorrovip.AppConfig;
import com.velravo.clubahorrovip.fcm.FCMRegCallback;
import com.velravo.clubahorrovip.tools.PreferenceTool;
import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseCustomTokenReceiverService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        Log.e("NEW_TOKEN", "Token refreshed");
        // Null or empty tokens are ignored, so neither the stored token nor the callback thread is
        // affected.
        if(refreshedToken != null && refreshedToken.length() > 0)
            firebaseTokenOperations(refreshedToken);
    }

    /**
     * Método que implementa los pasos a seguir para una notificación desde Firebase (token).
     * @param token Nuevo token refrescado.
     */
    private void firebaseTokenOperations(String token) {
        // The token is stored before the thread starts, so anything the callback reads from
        // preferences already holds the new value.
        PreferenceTool.setFirebaseRegistrationToken(getApplicationContext(), token);
        Thread ack = new Thread(new FCMRegCallback(getApplicationContext()));
        ack.start();
        if(AppConfig.LOG_ENABLE) Log.i("NotificationModule", "ACK (token refreshed) executed.");
    }
}
