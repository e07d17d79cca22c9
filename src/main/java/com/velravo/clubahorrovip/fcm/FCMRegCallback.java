/*
 * Posts the stored Firebase token, the app's package name and the fixed platform string android to
 * the Notification API's device/register operation; pre_task only logs when LOG_ENABLE is set, and
 * post_task does nothing.
 */
package com.velravo.clubahorrovip.fcm;

import android.content.Context;
import android.util.Log;

import com.velravo.clubahorrovip.AppConfig;
import com.velravo.clubahorrovip.fcm.receiver.OnFCMCallback;
import com.velravo.clubahorrovip.tools.PushNotificationModule;

import java.util.Map;

/**
 * Registers this device's Firebase registration token with the Notification API.
 */
public class FCMRegCallback extends OnFCMCallback {

    public FCMRegCallback(Context context) {
        super(context);
    }

    @Override
    protected void pre_task() {
        if (AppConfig.LOG_ENABLE) Log.i("NotificationModule", "Registering the device token.");
    }

    @Override
    protected void task() {
        Map<String, String> data = PushNotificationModule.tokenData(getFirebaseRegistrationToken());
        data.put("app", AppConfig.getApplicationName(getContext()));
        data.put("platform", AppConfig.getApplicationPlatform());
        // task() returns once the worker thread is started; no callback is passed, so the API's
        // answer is never awaited here.
        PushNotificationModule.post(getContext(), "device/register", data, "register device");
    }

    @Override
    protected void post_task() {
    }
}
