/*
 * Launches PrincipalActivity once under Robolectric, with a launcher intent or, when the deepLink
 * property is set, a VIEW intent for that URI. It then waits on the server from StandIn, prints
 * the loaded URL, latest dialog, latest toast and each request received, and only then asserts.
 */
package com.velravo.clubahorrovip;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.velravo.clubahorrovip.tools.PreferenceTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.VendorStandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start job, and the README's start command: the launcher starts PrincipalActivity (with a deep
 * link when -DdeepLink=URL is given) and this prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartLoadsHomeAndChecksVersion() throws Exception {
        VendorStandInServer server = StandIn.server();
        String deepLink = System.getProperty("deepLink", "");
        Intent launch = deepLink.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        // setClass makes the intent explicit, so the chosen action changes only what the activity
        // reads, not which activity starts.
        launch.setClass(RuntimeEnvironment.getApplication(), PrincipalActivity.class);

        // setup() drives the activity through create, start and resume, so work launched from
        // those callbacks has begun before the wait.
        ActivityController<PrincipalActivity> controller = Robolectric.buildActivity(PrincipalActivity.class, launch).setup();
        PrincipalActivity activity = controller.get();
        // The checks below run only after the server has seen a device/register call, which is the
        // call FCMRegCallback posts.
        StandIn.await(() -> server.received("device/register").size() > 0);
        WebView webView = activity.getWebView();
        String loaded = shadowOf(webView).getLastLoadedUrl();

        System.out.println("START: main WebView loaded " + loaded);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("START: dialog shown: " + (dialog != null ? shadowOf(dialog).getMessage() : "none"));
        System.out.println("START: toast shown: " + (ShadowToast.shownToastCount() > 0 ? ShadowToast.getTextOfLatestToast() : "none"));
        server.received().forEach(r -> System.out.println("START: stand-in received " + r));

        assertEquals(1, server.received("version-check").size());
        assertEquals("com.velravo.clubahorrovip", server.received("version-check").get(0).get("app"));
        assertTrue(PreferenceTool.getFirebaseRegistrationToken(activity) != null);
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" (AndroidApp) androidwebview"));
        // With a deep link, the loaded URL depends on the link, so it is printed but not asserted.
        if (deepLink.isEmpty()) assertEquals("https://portal.example/", loaded);
    }
}
