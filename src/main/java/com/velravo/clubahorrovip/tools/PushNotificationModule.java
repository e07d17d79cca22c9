package com.velravo.clubahorrovip.tools;

import android.content.Context;
import android.util.Log;

import com.velravo.clubahorrovip.AppConfig;
import com.velravo.clubahorrovip.fcm.FCMRegCallback;
import com.velravo.clubahorrovip.tools.notapiclient.thread.NotApiPostWorker;
import com.velravo.clubahorrovip.tools.notapiclient.thread.NotApiWorker;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's side of push notifications: the registration token and the Notification API calls.
 */
public class PushNotificationModule {
    // Broadcast when a notification of the app's is opened.
    public static final String NEW_NOTIFICATION_ACTION = "com.velravo.clubahorrovip.NEW_NOTIFICATION";

    /**
     * Gets the registration token, stores it and registers it as onNewToken does.
     */
    public static void firebaseRegistrationToken(final Context context) {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String token) {
                if (token != null && token.length() > 0) {
                    PreferenceTool.setFirebaseRegistrationToken(context, token);
                    new Thread(new FCMRegCallback(context)).start();
                }
            }
        });
    }

    /**
     * Tells the Notification API which user and group this device belongs to.
     */
    public static void notifyExternalIds(Context context, String idUser, String idVipgroup) {
        Map<String, String> data = tokenData(PreferenceTool.getFirebaseRegistrationToken(context));
        data.put("externalId", idUser);
        data.put("externalGroupId", idVipgroup);
        post(context, "device/externalids", data, "external ids");
        if (AppConfig.LOG_ENABLE) Log.i("NotificationModule", "External ids sent.");
    }

    public static Map<String, String> tokenData(String token) {
        Map<String, String> data = new HashMap<>();
        data.put("token", token);
        return data;
    }

    /**
     * Starts a worker that posts the data to the Notification API operation.
     */
    public static void post(Context context, String operation, Map<String, String> data, String opname) {
        new NotApiPostWorker(context, AppConfig.NOT_API_TOKEN, data, NotApiWorker.NOT_API_WORKER_POST_DATA_TYPE.JSON,
                AppConfig.NOT_API_BASE_URL + operation, opname, AppConfig.NOT_API_IGNORE_SSL_ERRORS, null).start();
    }
}
