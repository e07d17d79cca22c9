/*
 * Checks the jobs that send requests to the vendor's servers, using the local server from
 * StandIn.server(). The version check runs when PrincipalActivity starts, and the event and
 * proximity logs are sent through LogServer. Each test first publishes a version or stores a
 * WebInfo in preferences, then waits with StandIn.await until the server has received the request.
 * Only after that does it read the dialog that resulted, or the fields the server recorded. The
 * server lives on between tests, so the @After method resets the published version for the next
 * test.
 */
package com.velravo.clubahorrovip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.velravo.clubahorrovip.javascript.bean.WebInfo;
import com.velravo.clubahorrovip.task.CheckForLastVersionOperationTask;
import com.velravo.clubahorrovip.tools.PreferenceTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import standin.VendorStandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs that talk to the vendor's servers: the version check at start and the event logs.
 */
@RunWith(RobolectricTestRunner.class)
public class VendorServerJobsTest {
    /**
     * The package name the app reports; the version URLs, the log "app" field and the store link
     * all use it.
     */
    private static final String APP = "com.velravo.clubahorrovip";
    /**
     * Cleared in setUp through StandIn.server(), so received() only holds requests from the
     * current test.
     */
    private VendorStandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.server();
    }

    @After
    public void restorePublishedVersion() {
        // Puts back version 1 with 0 in the last field, the state
        // sameVersionOrFailedCheckShowsNothing relies on for its first check. A last field of 1
        // makes the update forced, as updateAnswerNoDismissesUnlessForced shows.
        server.publish(APP, "android", 1, 0);
    }

    private PrincipalActivity start() throws Exception {
        PrincipalActivity activity = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        // Waits for the version check to reach the server; the result of await is ignored, so
        // start() still returns after 10 s even if no request came.
        StandIn.await(() -> server.received("version-check").size() > 0);
        return activity;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void newerVersionOffersTheStoreUpdate() throws Exception {
        // Publishes version 2 with 0 in the last field. The test expects an update dialog that
        // cannot be cancelled, and its positive button to open the store listing by market URL and
        // finish the activity.
        server.publish(APP, "android", 2, 0);
        PrincipalActivity activity = start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.update_dialog), message(dialog));
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + APP, store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateAnswerNoDismissesUnlessForced() throws Exception {
        // With 0 in the last field the update is optional: the negative button only dismisses the
        // dialog.
        server.publish(APP, "android", 2, 0);
        PrincipalActivity optional = start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(optional.isFinishing());

        // With 1 in the last field the dialog shows update_dialog_forced, and the negative button
        // finishes the activity.
        server.publish(APP, "android", 2, 1);
        PrincipalActivity forced = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(forced.getString(R.string.update_dialog_forced), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(forced.isFinishing());
    }

    @Test
    public void sameVersionOrFailedCheckShowsNothing() throws Exception {
        // The default published version 1 gives no dialog.
        PrincipalActivity activity = start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        server.clear();
        // No test publishes other.app, so this check has no version to compare against; the await
        // makes sure the request really went out before the test asserts that no dialog appeared.
        new CheckForLastVersionOperationTask(activity,
                "https://mappgapi.vendor.example/v1/app/other.app/android/version/check/VERSION_CHECK_KEY", 1).execute();
        assertTrue(StandIn.await(() -> server.received("version-check").size() > 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static Context storeWebInfo(String uat, String idUser) {
        Context context = RuntimeEnvironment.getApplication();
        WebInfo webInfo = new WebInfo();
        webInfo.setUat(uat);
        webInfo.setIdUser(idUser);
        // Stored through PreferenceTool, which is where LogServer reads the token and user id
        // from.
        PreferenceTool.setWebInfo(context, webInfo);
        return context;
    }

    @Test
    public void eventLogReachesServerWithUserId() throws Exception {
        Context context = storeWebInfo("user token", "42");
        // The GF_TAPPED event is sent with true and the DR_SHOW one with false; the test expects
        // the user id "(42)" to be appended only to the GF_TAPPED label.
        LogServer.notifyToServerEvent(context, LogServer.LogType.GF_TAPPED, "Notification tapped", true);
        LogServer.notifyToServerEvent(context, LogServer.LogType.DR_SHOW, "Dialog shown", false);
        assertTrue(StandIn.await(() -> server.received("log").size() == 2));

        for (Map<String, String> log : server.received("log")) {
            assertEquals(APP, log.get("app"));
            assertEquals("android", log.get("platform"));
            assertEquals("user token", log.get("token"));
            // Every log carries app, platform, the stored token as "token" and version "1".
            assertEquals("1", log.get("version"));
            String expected = log.get("type").equals("GF_TAPPED") ? "Notification tapped (42)" : "Dialog shown";
            assertEquals(expected, log.get("label"));
        }
    }

    @Test
    public void proximityLogNeedsUserToken() throws Exception {
        Context context = storeWebInfo(null, "42");
        // With no user token, nothing may reach proximity-log. This check runs right after the
        // call, without await.
        LogServer.notifyToServerLocAlert(context, 3, 40.4168, -3.7038);
        assertTrue(server.received("proximity-log").isEmpty());

        storeWebInfo("user token", "42");
        LogServer.notifyToServerLocAlert(context, 3, 40.4168, -3.7038);
        // With a token, one log arrives carrying the coordinates as decimal strings, type GF_IN
        // and the count 3 that was passed in.
        assertTrue(StandIn.await(() -> server.received("proximity-log").size() == 1));
        Map<String, String> log = server.received("proximity-log").get(0);
        assertEquals("user token", log.get("token"));
        assertEquals("40.4168", log.get("lat"));
        assertEquals("-3.7038", log.get("lng"));
        assertEquals("GF_IN", log.get("type"));
        assertEquals("3", log.get("count"));
    }
}
