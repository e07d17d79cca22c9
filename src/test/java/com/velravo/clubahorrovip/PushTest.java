/*
 * Checks the push-notification paths through Robolectric. Starting PrincipalActivity stores a
 * registration token, registers it and listens for opened-notification broadcasts.
 * FirebaseCustomTokenReceiverService handles token refreshes, and broadcasts and notifyExternalIds
 * send requests that the server from StandIn.server() records. NotificationDialogTool posts the
 * system notifications, and RootUtil decides whether the blocking rooted-device dialog appears.
 * Requests are sent off the test thread, so each check polls with StandIn.await before reading.
 * request() then picks the recorded request of one kind whose token matches.
 */
package com.velravo.clubahorrovip;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.velravo.clubahorrovip.config.ConstantsConfig;
import com.velravo.clubahorrovip.fcm.receiver.FirebaseCustomTokenReceiverService;
import com.velravo.clubahorrovip.fcm.receiver.NotificationOpenedReceiver;
import com.velravo.clubahorrovip.tools.NotificationDialogTool;
import com.velravo.clubahorrovip.tools.PreferenceTool;
import com.velravo.clubahorrovip.tools.PushNotificationModule;
import com.velravo.clubahorrovip.tools.security.RootUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.util.Map;

import standin.VendorStandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push notifications: the device token at start and on refresh, opened notifications and external
 * ids reported to the Notification API (the stand-in), the system notifications, the rooted dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private VendorStandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets the server from StandIn.server() and reads only the requests it recorded.
        server = StandIn.server();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startStoresTheTokenItRegistersAndListensForOpenedNotifications() throws Exception {
        // The token is obtained and stored off the main thread, so the test polls before reading
        // it.
        Robolectric.buildActivity(PrincipalActivity.class).setup();
        assertTrue(StandIn.await(() -> PreferenceTool.getFirebaseRegistrationToken(app) != null));
        String token = PreferenceTool.getFirebaseRegistrationToken(app);

        assertTrue(StandIn.await(() -> request("device/register", token) != null));
        // The registration for that token carries platform "android".
        assertEquals("android", request("device/register", token).get("platform"));
        // After start, a NotificationOpenedReceiver is registered for NEW_NOTIFICATION_ACTION; the
        // opened-notification test relies on it.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(PushNotificationModule.NEW_NOTIFICATION_ACTION))
                .stream().anyMatch(r -> r instanceof NotificationOpenedReceiver));
    }

    @Test
    public void newTokenIsStoredAndRegisteredButAnEmptyOneIsIgnored() throws Exception {
        FirebaseCustomTokenReceiverService service = Robolectric.setupService(FirebaseCustomTokenReceiverService.class);
        // An old token is seeded so the test can show that an empty refresh does not replace it.
        PreferenceTool.setFirebaseRegistrationToken(app, "push-old-token");

        // An empty token is ignored: the stored value stays the old one.
        service.onNewToken("");
        assertEquals("push-old-token", PreferenceTool.getFirebaseRegistrationToken(app));
        service.onNewToken("push-new-token");
        assertEquals("push-new-token", PreferenceTool.getFirebaseRegistrationToken(app));

        assertTrue(StandIn.await(() -> request("device/register", "push-new-token") != null));
        // Only the new token is registered; nothing is sent for the old one.
        assertNull(request("device/register", "push-old-token"));
    }

    @Test
    public void openedNotificationBroadcastIsReportedWithTokenAndId() throws Exception {
        Robolectric.buildActivity(PrincipalActivity.class).setup();
        assertTrue(StandIn.await(() -> PreferenceTool.getFirebaseRegistrationToken(app) != null));
        String token = PreferenceTool.getFirebaseRegistrationToken(app);

        // The receiver registered at start turns this broadcast into a notification/opened request
        // carrying the stored token and the extra's id.
        app.sendBroadcast(new Intent(PushNotificationModule.NEW_NOTIFICATION_ACTION).putExtra("notificationId", "n-42"));

        assertTrue(StandIn.await(() -> request("notification/opened", token) != null));
        assertEquals("n-42", request("notification/opened", token).get("notificationId"));
    }

    @Test
    public void externalIdsReachTheApiWithTheToken() throws Exception {
        // The token is set directly, with no activity started; notifyExternalIds sends it together
        // with externalId and externalGroupId.
        PreferenceTool.setFirebaseRegistrationToken(app, "push-ext-token");

        PushNotificationModule.notifyExternalIds(app, "77", "g-5");

        assertTrue(StandIn.await(() -> request("device/externalids", "push-ext-token") != null));
        Map<String, String> sent = request("device/externalids", "push-ext-token");
        assertEquals("77", sent.get("externalId"));
        assertEquals("g-5", sent.get("externalGroupId"));
    }

    @Test
    public void simpleNotificationIsPostedAndOpensPrincipalActivityWithItsExtras() {
        Bundle extras = new Bundle();
        extras.putString("notificationId", "n-9");

        // Posted under INTERNAL_NOTIFICATION_ID. The title becomes app_name plus a space plus
        // "Oferta", the text becomes the big text, and the notification's channel exists.
        NotificationDialogTool.generateSimpleNotification(app, null, "Oferta", "Hoy 2x1", null, extras);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(manager).getNotification(ConstantsConfig.INTERNAL_NOTIFICATION_ID);
        assertNotNull(posted);
        assertEquals(app.getString(R.string.app_name) + " Oferta", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hoy 2x1", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
        // The content intent opens PrincipalActivity with the given extras plus NOTIFICATION_FLAG
        // set to 1.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(PrincipalActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("n-9", opens.getStringExtra("notificationId"));
        assertEquals(1, opens.getIntExtra(NotificationDialogTool.NOTIFICATION_FLAG, 0));
    }

    @Test
    public void progressNotificationShowsProgressThenTheFinishText() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The builder hands back the same Notification each time, so read it between the steps.
        int[] midway = new int[2];
        // doTask posts 50% progress, reads the notification at that moment, then finishes with
        // null.
        NotificationDialogTool.NotificationProgressBarRunnable task = new NotificationDialogTool.NotificationProgressBarRunnable() {
            @Override
            protected void doTask() {
                notify(50);
                Notification shown = shadowOf(manager).getNotification(7);
                midway[0] = shown.extras.getInt(Notification.EXTRA_PROGRESS);
                // While the progress is shown, the ongoing flag is set, so the notification cannot
                // be swiped away.
                midway[1] = shown.flags & Notification.FLAG_ONGOING_EVENT;
                notifyFinish(null);
            }
        };
        // initialize must come before run. It supplies the manager, the builder and id 7, under
        // which the test reads the posted notification.
        task.initialize(manager, new NotificationCompat.Builder(app).setSmallIcon(R.mipmap.ic_launcher), 7, false, null);

        task.run();

        assertEquals(50, midway[0]);
        assertTrue(midway[1] != 0);
        Notification finished = shadowOf(manager).getNotification(7);
        // notifyFinish(null) shows "Done", sets the progress max to 0 so the bar is removed, and
        // clears the ongoing flag.
        assertEquals("Done", finished.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, finished.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(0, finished.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void rootedDialogWarnsAtStartAndOkFinishesTheActivity() {
        // A release-keys build shows no dialog at start.
        ShadowBuild.setTags("release-keys");
        Robolectric.buildActivity(PrincipalActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A test-keys build shows the rooted dialog at start. It cannot be cancelled, and OK,
        // after the main looper is idled, finishes the activity.
        ShadowBuild.setTags("test-keys");
        PrincipalActivity activity = Robolectric.buildActivity(PrincipalActivity.class).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.device_rooted_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.device_rooted_message), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rootCheckSeesTestKeysBuilds() {
        // test-keys alone makes the check report rooted.
        ShadowBuild.setTags("test-keys");
        assertTrue(RootUtil.isDeviceRooted());
        // No su binary is in the listed paths on this machine.
        ShadowBuild.setTags("release-keys");
        assertFalse(RootUtil.isDeviceRooted());
    }

    /** The request of the kind that the stand-in recorded with the token, or null. */
    private Map<String, String> request(String kind, String token) {
        // Returns the first request of that kind whose token field equals the given one, or null
        // when none matches.
        return server.received(kind).stream().filter(r -> token.equals(r.get("token"))).findFirst().orElse(null);
    }
}
