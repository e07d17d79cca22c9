/*
 * Drives PrincipalActivity through Robolectric controllers and then calls the callbacks Android
 * would call: newIntent, onKeyDown, the WebViewClient and WebChromeClient methods,
 * onRequestPermissionsResult and onActivityResult. Results are read from shadows (loaded URLs,
 * started intents, toasts, dialogs, permission requests), from PreferenceTool and from the
 * requests the server recorded. backLastPressed is a static field shared by every activity
 * instance, so setUp zeroes it through reflection before each test. windowOpener and openWindow
 * build a WebView that provides what onCreateWindow needs, while chooseFiles and
 * assertChooserStarted open the file chooser and check the intent it starts.
 */
package com.velravo.clubahorrovip;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velravo.clubahorrovip.javascript.bean.WebInfo;
import com.velravo.clubahorrovip.tools.PreferenceTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import standin.VendorStandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PrincipalActivity's jobs after start, driven through the callbacks Android calls. */
@RunWith(RobolectricTestRunner.class)
public class PrincipalActivityTest {
    /**
     * The page loaded when no deep link or notification picks another.
     */
    private static final String HOME = "https://portal.example/";
    private static final String GESTION = "https://employees.portal.example/service-redirect-input.action?id=67";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Zero makes the first back press in each test count as a first press, whatever time an
        // earlier test left in the static field.
        setLastBack(0L);
    }

    private static void setLastBack(long time) throws Exception {
        // The field is static, so setLong is given a null target.
        Field back = PrincipalActivity.class.getDeclaredField("backLastPressed");
        back.setAccessible(true);
        back.setLong(null, time);
    }

    private ActivityController<PrincipalActivity> start(Intent intent) {
        // setClass keeps the intent's action, data and extras and only sets the component; setup()
        // then runs the activity up to resumed.
        return Robolectric.buildActivity(PrincipalActivity.class, intent.setClass(app, PrincipalActivity.class)).setup();
    }

    private static String lastUrl(PrincipalActivity activity) {
        return shadowOf(activity.getWebView()).getLastLoadedUrl();
    }

    @Test
    public void viewDeepLinksLoadParam1OrDynamicLinkElseHome() {
        // A param1 with a javascript: scheme is refused and HOME loads instead.
        ActivityController<PrincipalActivity> controller =
                start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/go?param1=javascript:alert(1)")));
        assertEquals(HOME, lastUrl(controller.get()));

        String offers = "https://portal.example/offers?cat=2";
        // newIntent redelivers to the same activity. An encoded portal https URL in param1 is
        // decoded and loaded.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/go?param1=" + Uri.encode(offers))));
        assertEquals(offers, lastUrl(controller.get()));
        // A param1 on another host is ignored, and the last loaded URL stays at the offers page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/go?param1=" + Uri.encode("https://partner.example/deal"))));
        assertEquals(offers, lastUrl(controller.get()));

        // A link= parameter only loads after the main looper is idled, so it is resolved in a
        // later message rather than during newIntent.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/?link=https://portal.example/promo")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://portal.example/promo", lastUrl(controller.get()));
    }

    @Test
    public void notificationTapsLoadTheirPageAndReportToServer() throws Exception {
        // On the first start no WebInfo is stored, so the tap report carries "(null)" in place of
        // a user id.
        VendorStandInServer server = StandIn.server();
        start(new Intent().putExtra("OPEN_SMARTCOUPONING", 1));
        assertTrue(StandIn.await(() -> server.received("log").size() > 0));
        assertEquals("Notification geofencing tapped (null)", server.received("log").get(0).get("label"));
        // Cleared so that the lookups after the second start see only its requests.
        server.clear();
        // With entry point ".../club/" and user id "12", the tap loads entry point +
        // "offers.action?t_source=GF_PUSH", and the log label ends in "(12)".
        WebInfo webInfo = new WebInfo();
        webInfo.setEntryPoint("https://portal.example/club/");
        webInfo.setIdUser("12");
        PreferenceTool.setWebInfo(app, webInfo);

        ActivityController<PrincipalActivity> controller = start(new Intent().putExtra("OPEN_SMARTCOUPONING", 1));
        PrincipalActivity activity = controller.get();
        assertEquals("https://portal.example/club/offers.action?t_source=GF_PUSH", lastUrl(activity));
        assertTrue(StandIn.await(() -> server.received("log").size() > 0));
        assertEquals("GF_TAPPED", server.received("log").get(0).get("type"));
        assertEquals("Notification geofencing tapped (12)", server.received("log").get(0).get("label"));

        // The opened report carries the registration token, so the test waits until the activity
        // has stored one.
        assertTrue(StandIn.await(() -> PreferenceTool.getFirebaseRegistrationToken(activity) != null));
        // param1 together with notificationId both loads the page and reports notification/opened
        // with the stored token and the id.
        controller.newIntent(new Intent().putExtra("param1", "https://portal.example/news/7").putExtra("notificationId", "n7"));
        assertEquals("https://portal.example/news/7", lastUrl(activity));
        assertTrue(StandIn.await(() -> server.received("notification/opened").size() > 0));
        Map<String, String> opened = server.received("notification/opened").get(0);
        assertEquals(PreferenceTool.getFirebaseRegistrationToken(activity), opened.get("token"));
        assertEquals("n7", opened.get("notificationId"));
    }

    @Test
    public void backGoesBackAwayFromHomeAndExitsOnSecondBackWithinTwoSecondsAtHome() throws Exception {
        PrincipalActivity activity = start(new Intent()).get();
        WebView webView = activity.getWebView();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        webView.loadUrl("https://portal.example/offers");
        // Away from HOME with history, back is consumed (true) and calls goBack exactly once.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // At HOME, back does not go back; the first press only shows the exit_confirmation toast.
        webView.loadUrl(HOME);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(activity.getString(R.string.exit_confirmation), ShadowToast.getTextOfLatestToast());
        // A press 2001 ms earlier falls outside the 2000 ms window, so this press counts as a
        // first press again: a second toast, and no finish.
        setLastBack(System.currentTimeMillis() - 2001); // the app reads the wall clock: a press 2 s ago
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // This press comes within 2 s of the previous one, so the activity finishes, and goBack is
        // never called again at HOME.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void backOnADeepLinkedPageWithoutHistoryAsksToExit() {
        // A deep-linked page with no history, since canGoBack defaults to false, is handled like
        // HOME: toast first, finish on the second press.
        PrincipalActivity activity = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://portal.example/go?param1=" + Uri.encode("https://portal.example/offers")))).get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(activity.getString(R.string.exit_confirmation), ShadowToast.getTextOfLatestToast());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageLinksStayInWebViewBehindOverlayAndKeepUid() {
        PrincipalActivity activity = start(new Intent()).get();
        WebView webView = activity.getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View loading = activity.findViewById(R.id.loadingicon);

        // A uid query value is saved to preferences even when uid is not the first parameter or
        // follows a valueless one ("print"), and the link still loads in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.example/club?uid=u42&x=1"));
        assertEquals("u42", PreferenceTool.getUID(activity));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.example/club?print&uid=u43"));
        assertEquals("u43", PreferenceTool.getUID(activity));
        // GESTION's text inside a next= query does not trigger routing out; the link stays in the
        // WebView and the loading overlay is visible.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.example/login?next=" + GESTION.substring(8)));
        assertEquals(View.VISIBLE, loading.getVisibility());
        // Once a page starts, the overlay is hidden again.
        client.onPageStarted(webView, "https://portal.example/club?uid=u42&x=1", null);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void linksLeavingThePageOpenTheirHandler() {
        PrincipalActivity activity = start(new Intent()).get();
        WebView webView = activity.getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);

        // A link with odv=1 opens DetailsWVActivity with the URL as urlString and customActionBar
        // false.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://portal.example/offer/3?odv=1"));
        Intent details = shadow.getNextStartedActivity();
        assertEquals(DetailsWVActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("https://portal.example/offer/3?odv=1", details.getStringExtra("urlString"));
        assertFalse(details.getBooleanExtra("customActionBar", true));

        // GESTION and the maps link open as ACTION_VIEW outside the app, and tel: opens the
        // dialer.
        assertTrue(client.shouldOverrideUrlLoading(webView, GESTION));
        assertView(Intent.ACTION_VIEW, GESTION, shadow.getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://maps.google.com/?q=Madrid"));
        assertView(Intent.ACTION_VIEW, "https://maps.google.com/?q=Madrid", shadow.getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+34900100200"));
        assertView(Intent.ACTION_DIAL, "tel:+34900100200", shadow.getNextStartedActivity());

        // cc, bcc, subject and body are each decoded into their own extra, as assertMail checks.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:a@b.c?cc=d@e.f&bcc=g@h.i&subject=Hola%20club&body=Ven%20hoy"));
        assertMail(shadow.getNextStartedActivity());
        // A bare "mailto:" with no address is still consumed, but nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:"));
        assertNull(shadow.getNextStartedActivity());
    }

    private static void assertView(String action, String url, Intent intent) {
        assertEquals(action, intent.getAction());
        // getDataString is compared, so the URL must pass through unchanged and not be re-encoded.
        assertEquals(url, intent.getDataString());
    }

    private static void assertMail(Intent mail) {
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"a@b.c"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"d@e.f"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertArrayEquals(new String[]{"g@h.i"}, mail.getStringArrayExtra(Intent.EXTRA_BCC));
        assertEquals("Hola club", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Ven hoy", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Plays what Robolectric's WebView lacks: the UI handler, and the page's focused link (if any). */
    private static WebView windowOpener(Activity activity, String href) {
        return new WebView(activity) {
            @Override
            public Handler getHandler() {
                return new Handler(Looper.getMainLooper());
            }

            @Override
            public void requestFocusNodeHref(Message hrefMsg) {
                // The url key is added only when href is non-null; a null href leaves the message
                // without a link, the case that opens a popup WebView.
                super.requestFocusNodeHref(hrefMsg);
                if (href != null) hrefMsg.getData().putString("url", href);
            }
        };
    }

    /**
     * isDialog is false and isUserGesture is true, as for a user tapping a target=_blank link.
     */
    private static boolean openWindow(PrincipalActivity activity, String href, Message resultMsg) {
        WebChromeClient chrome = shadowOf(activity.getWebView()).getWebChromeClient();
        return chrome.onCreateWindow(windowOpener(activity, href), false, true, resultMsg);
    }

    @Test
    public void newWindowOnLinkWithHrefOpensTargetBlankBrowser() {
        PrincipalActivity activity = start(new Intent()).get();
        // False means no popup WebView is created; the link opens in TargetBlankWVActivity with
        // the href as urlString.
        assertFalse(openWindow(activity, "https://portal.example/terms", null));
        Intent blank = shadowOf(activity).getNextStartedActivity();
        assertEquals(TargetBlankWVActivity.class.getName(), blank.getComponent().getClassName());
        assertEquals("https://portal.example/terms", blank.getStringExtra("urlString"));
    }

    @Test
    public void newWindowOnSpecialLinksGoesWhereLinkRoutingSendsThem() {
        PrincipalActivity activity = start(new Intent()).get();
        ShadowActivity shadow = shadowOf(activity);
        openWindow(activity, "https://maps.google.com/?q=Madrid", null);
        assertView(Intent.ACTION_VIEW, "https://maps.google.com/?q=Madrid", shadow.getNextStartedActivity());
        openWindow(activity, "tel:+34900100200", null);
        assertView(Intent.ACTION_DIAL, "tel:+34900100200", shadow.getNextStartedActivity());
        openWindow(activity, GESTION, null);
        assertView(Intent.ACTION_VIEW, GESTION, shadow.getNextStartedActivity());
        openWindow(activity, "mailto:a@b.c?bcc=g@h.i&cc=d@e.f&subject=Hola%20club&body=Ven%20hoy", null);
        assertMail(shadow.getNextStartedActivity());
    }

    @Test
    public void newWindowWithoutHrefOpensMiniBrowserOnItsFirstPage() {
        PrincipalActivity activity = start(new Intent()).get();
        WebView webView = activity.getWebView();
        Message[] sent = new Message[1];
        // The handler copies the message with Message.obtain, because the original is recycled
        // after dispatch, and returns true to mark it handled.
        Handler windows = new Handler(Looper.getMainLooper(), m -> (sent[0] = Message.obtain(m)) != null);
        // The WebViewTransport in resultMsg is where the activity places the popup WebView before
        // sending it.
        Message resultMsg = windows.obtainMessage(1, webView.new WebViewTransport());

        // True means a popup WebView is supplied through the transport; idling delivers the
        // message so the test can read it.
        assertTrue(openWindow(activity, null, resultMsg));
        shadowOf(Looper.getMainLooper()).idle();
        WebView window = ((WebView.WebViewTransport) sent[0].obj).getWebView();
        // The popup's first page start makes the activity destroy the popup and, after another
        // idle, open that URL in TargetBlankWVActivity.
        shadowOf(window).getWebViewClient().onPageStarted(window, "https://partner.example/deal", null);
        assertTrue(shadowOf(window).wasDestroyCalled());
        shadowOf(Looper.getMainLooper()).idle();
        Intent blank = shadowOf(activity).getNextStartedActivity();
        assertEquals(TargetBlankWVActivity.class.getName(), blank.getComponent().getClassName());
        assertEquals("https://partner.example/deal", blank.getStringExtra("urlString"));
    }

    @Test
    public void jsAlertShowsPageMessageAndConfirms() {
        WebView webView = start(new Intent()).get().getWebView();
        boolean[] confirmed = new boolean[1];
        // The receiver records the result's value when the JsResult is confirmed or cancelled.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, HOME, "Cupon guardado", result));
        assertEquals("Cupon guardado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // confirmed is already true without any button click, so the result is confirmed when the
        // alert is shown, not when it is dismissed.
        assertTrue(confirmed[0]);
    }

    private static Uri[][] chooseFiles(PrincipalActivity activity) {
        Uri[][] chosen = new Uri[1][];
        WebView webView = activity.getWebView();
        // onShowFileChooser must return true, taking ownership of the callback; the chosen URIs
        // arrive later through onActivityResult.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris, null));
        return chosen;
    }

    private static void assertChooserStarted(PrincipalActivity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        Intent chooser = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    }

    @Test
    public void fileUploadAsksForCameraThenOpensChooserAndHandsBackTheUri() {
        PrincipalActivity activity = start(new Intent()).get();
        Uri[][] chosen = chooseFiles(activity);
        // Without CAMERA, the first step is a permission request with code 99 for CAMERA alone.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(99, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Robolectric records the permission request as a started-for-result activity, so it is
        // drained first; after it, no chooser has been started yet.
        shadowOf(activity).getNextStartedActivityForResult(); // the permission request itself
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Only the grant result for code 99 starts the chooser.
        activity.onRequestPermissionsResult(99, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertChooserStarted(activity);

        Uri photo = Uri.parse("content://media/images/5");
        // A single result URI in getData reaches the callback as a one-element array.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen[0]);
    }

    @Test
    public void fileUploadWithCameraGrantedOpensChooserAtOnceAndHandsBackEachChosen() {
        // With CAMERA already granted, no request is made and the chooser starts at once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PrincipalActivity activity = start(new Intent()).get();
        Uri[][] chosen = chooseFiles(activity);
        assertChooserStarted(activity);

        Uri first = Uri.parse("content://media/images/5");
        Uri second = Uri.parse("content://media/images/6");
        // Two ClipData items reach the callback as both URIs, in clip order.
        ClipData clip = ClipData.newRawUri("images", first);
        clip.addItem(new ClipData.Item(second));
        Intent data = new Intent();
        data.setClipData(clip);
        activity.onActivityResult(1, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{first, second}, chosen[0]);

        boolean[] cancelled = new boolean[1];
        WebView webView = activity.getWebView();
        // A second chooser is opened. Cancelling with no data hands null to its callback instead
        // of an empty array.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> cancelled[0] = uris == null, null);
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void fileUploadWithStorageGrantedOpensChooserOnceCameraIsGranted() {
        // Storage permissions alone do not skip the camera request; the chooser waits for the
        // CAMERA grant.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PrincipalActivity activity = start(new Intent()).get();
        chooseFiles(activity);
        shadowOf(activity).getNextStartedActivityForResult(); // the permission request itself
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(99, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertChooserStarted(activity);
    }
}
