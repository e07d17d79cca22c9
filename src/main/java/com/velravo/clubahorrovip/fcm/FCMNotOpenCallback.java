package com.velravo.clubahorrovip.fcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.velravo.clubahorrovip.AppConfig;
import com.velravo.clubahorrovip.fcm.receiver.OnFCMCallback;
import com.velravo.clubahorrovip.tools.PushNotificationModule;

import java.util.Map;

/**
 * Reports to the Notification API that a notification was opened: the device token and the
 * notification's id from its extras. task() only starts the API worker, so the UI thread may call it.
 */
public class FCMNotOpenCallback extends OnFCMCallback {
    public static final String EXTRA_NOTIFICATION_ID = "notificationId";

    public FCMNotOpenCallback(Context context) {
        super(context);
    }

    @Override
    protected void pre_task() {
        if (AppConfig.LOG_ENABLE) Log.i("NotificationModule", "Reporting an opened notification.");
    }

    @Override
    public void task() {
        Bundle extras = getExtras();
        Map<String, String> data = PushNotificationModule.tokenData(getFirebaseRegistrationToken());
        data.put("notificationId", extras != null ? extras.getString(EXTRA_NOTIFICATION_ID) : null);
        PushNotificationModule.post(getContext(), "notification/opened", data, "notification opened");
    }

    @Override
    protected void post_task() {
    }
}
