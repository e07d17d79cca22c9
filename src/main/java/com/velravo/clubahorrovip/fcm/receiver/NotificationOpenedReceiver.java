/*
 * Reacts to broadcasts whose action is PushNotificationModule.NEW_NOTIFICATION_ACTION by starting
 * an FCMNotOpenCallback on a new thread with the intent's extras. Broadcasts with other actions
 * are ignored.
 */
package com.velravo.clubahorrovip.fcm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velravo.clubahorrovip.AppConfig;
import com.velravo.clubahorrovip.fcm.FCMNotOpenCallback;
import com.velravo.clubahorrovip.tools.PushNotificationModule;

public class NotificationOpenedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(PushNotificationModule.NEW_NOTIFICATION_ACTION)) {
            if(AppConfig.LOG_ENABLE)
                Log.i("NotificationModule", "NotificationOpenedReceiver. A received notification has been opened.");

            FCMNotOpenCallback ack = new FCMNotOpenCallback(context);
            if(!ack.isAlive()) {
                // The extras are set before the thread starts, so the callback's task can read the
                // notification data.
                ack.setNotificationBundle(intent.getExtras());
                // The callback is wrapped in a new Thread, so its run() executes off the
                // receiver's thread.
                Thread thread = new Thread(ack);
                thread.start();

                if(AppConfig.LOG_ENABLE)
                    Log.i("NotificationModule", "ACK (open) executed.");
            }
        }
    }
}
