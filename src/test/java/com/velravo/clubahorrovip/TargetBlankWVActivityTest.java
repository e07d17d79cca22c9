/*
 * Drives TargetBlankWVActivity through Robolectric by opening it with a URL and then calling the
 * WebView's own hooks directly, as a page would. The hooks are the WebViewClient, the
 * WebChromeClient, the download listener and the "Android" JavaScript interface, all taken from
 * the shadow WebView. The Page subclass gives a fixed title, original URL and focused href, so
 * onPageFinished and onCreateWindow can be fed without loading anything. Results are read back
 * from the shadow WebView, the queue of started activities, the latest toast and dialog, and the
 * shadow DownloadManager. Downloads are waited on with StandIn.await, which idles the main looper
 * between polls.
 */
package com.velravo.clubahorrovip;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velravo.clubahorrovip.javascript.WVJSInterface;
import com.velravo.clubahorrovip.tools.PermissionTool;
import com.velravo.clubahorrovip.tools.PreferenceTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mini browser: loading and its action bar, back and close, links, new windows, the page's
 * toast, and downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class TargetBlankWVActivityTest {
    /**
     * Page.getOriginalUrl returns this value, so the subtitle check after onPageFinished compares
     * against it.
     */
    private static final String PAGE = "https://portal.example/a";
    /**
     * Used both as the download URL and as the URL the test cookie is set for; the cookie header
     * check only holds while the two match.
     */
    private static final String FILE = "https://portal.example/files/bono.pdf";

    @Test
    public void loadsUrlAndActionBarFollowsThePage() {
        // Opened with plain http on purpose: the test expects the first load to keep the http
        // scheme, while links clicked later are upgraded (see linksRouteByScheme).
        ActivityController<TargetBlankWVActivity> controller = open("http://portal.example/a");
        TargetBlankWVActivity activity = controller.get();
        WebView webView = activity.getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View bar = activity.getActionBarView();
        TextView title = bar.findViewById(R.id.title_text);
        ImageView ssl = bar.findViewById(R.id.imgSSL);
        ProgressBar pbar = activity.findViewById(R.id.pbar);
        // Before any page callback the title shows app_loading, and mixed content is set to never
        // be allowed.
        assertEquals("http://portal.example/a", shadowOf(webView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.app_loading), title.getText().toString());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        // An http page start shows the SSL icon with the "checking" drawable; the https start
        // below hides it (INVISIBLE, not GONE).
        client.onPageStarted(webView, "http://portal.example/a", null);
        assertEquals(View.VISIBLE, ssl.getVisibility());
        assertEquals(R.drawable.ssl_checking_icon_img, shadowOf(ssl.getDrawable()).getCreatedFromResId());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, pbar.getProgress());
        // Page supplies "Ofertas" as the title and PAGE as the original URL, which become the
        // action bar title and subtitle; the progress bar is hidden once the page finishes.
        client.onPageFinished(new Page(activity, null), "http://portal.example/a");
        assertEquals("Ofertas", title.getText().toString());
        assertEquals(PAGE, ((TextView) bar.findViewById(R.id.subtitle_text)).getText().toString());
        assertEquals(View.GONE, pbar.getVisibility());

        // A new page start shows the progress bar again, and destroying the activity hides it.
        client.onPageStarted(webView, "https://portal.example/b", null);
        assertEquals(View.INVISIBLE, ssl.getVisibility());
        assertEquals(View.VISIBLE, pbar.getVisibility());
        controller.destroy();
        assertEquals(View.GONE, pbar.getVisibility());
    }

    @Test
    public void backGoesBackInThePageElseClosesAndCloseCloses() {
        // With canGoBack true, each of the three back routes (action bar button, BACK key,
        // navigate-up) calls goBack instead of finishing, hence the count of 3.
        TargetBlankWVActivity activity = open(PAGE).get();
        shadowOf(activity.getWebView()).setCanGoBack(true);
        activity.getActionBarView().findViewById(R.id.imgBackButton).performClick();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onSupportNavigateUp();
        assertEquals(3, shadowOf(activity.getWebView()).getGoBackInvocations());
        shadowOf(activity.getWebView()).setCanGoBack(false);
        // A key other than BACK must leave the activity open; only the close button then finishes
        // it.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(activity.isFinishing());
        activity.getActionBarView().findViewById(R.id.imgCloseButton).performClick();
        assertTrue(activity.isFinishing());

        // Each back route is tried on a fresh activity whose WebView has no history, and each one
        // must finish that activity.
        List<Consumer<TargetBlankWVActivity>> backs = Arrays.asList(
                a -> a.getActionBarView().findViewById(R.id.imgBackButton).performClick(),
                a -> a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)),
                TargetBlankWVActivity::onSupportNavigateUp);
        for (Consumer<TargetBlankWVActivity> back : backs) {
            TargetBlankWVActivity noHistory = open(PAGE).get();
            back.accept(noHistory);
            assertTrue(noHistory.isFinishing());
        }
    }

    @Test
    public void stackedMiniBrowsersEachTitleTheirOwnPage() {
        // Two instances are open at once; finishing a page in the first must not retitle the
        // second, which still shows app_loading.
        TargetBlankWVActivity first = open(PAGE).get();
        TargetBlankWVActivity second = open(PAGE).get();
        shadowOf(first.getWebView()).getWebViewClient().onPageFinished(new Page(first, null), PAGE);
        assertEquals("Ofertas", ((TextView) first.getActionBarView().findViewById(R.id.title_text)).getText().toString());
        assertEquals(second.getString(R.string.app_loading), ((TextView) second.getActionBarView().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void linksRouteByScheme() {
        TargetBlankWVActivity activity = open(PAGE).get();
        WebView webView = activity.getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String link = "intent://x?url=https%3A%2F%2Fshop.example%2Fp";

        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(link), view.getData());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        assertEquals("https://shop.example/p", shadowOf(webView).getLastLoadedUrl());
        // Switched back off so the later ACTION_VIEW checks in this test find their intents in the
        // queue.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // An http link is taken over and loaded as https; an https link returns false, so the
        // WebView loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://portal.example/b"));
        assertEquals("https://portal.example/b", shadowOf(webView).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.example/c"));

        // A page that starts with oeb=1 in its query is passed to ACTION_VIEW and the mini browser
        // finishes.
        client.onPageStarted(webView, "https://portal.example/d?oeb=1", null);
        assertEquals(Uri.parse("https://portal.example/d?oeb=1"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newWindowsOpenByTheirHref() {
        TargetBlankWVActivity activity = open(PAGE).get();
        WebChromeClient chrome = shadowOf(activity.getWebView()).getWebChromeClient();

        // With a focused href, onCreateWindow returns false and opens it in a new
        // TargetBlankWVActivity through the "urlString" extra.
        assertFalse(chrome.onCreateWindow(new Page(activity, "https://shop.example/p"), false, true, null));
        Intent mini = shadowOf(activity).getNextStartedActivity();
        assertEquals(TargetBlankWVActivity.class.getName(), mini.getComponent().getClassName());
        assertEquals("https://shop.example/p", mini.getStringExtra("urlString"));
        // This href is not given to the mini browser: it goes out as ACTION_VIEW with the href as
        // data.
        assertFalse(chrome.onCreateWindow(new Page(activity, "https://maps.google.com/?q=x"), false, true, null));
        assertEquals(Uri.parse("https://maps.google.com/?q=x"), shadowOf(activity).getNextStartedActivity().getData());

        // With no href, the chrome client must hand back a temporary WebView through the transport
        // carried in the message; the URL that view starts becomes the main WebView's next load.
        WebView.WebViewTransport transport = activity.getWebView().new WebViewTransport();
        assertTrue(chrome.onCreateWindow(new Page(activity, null), false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView temporary = transport.getWebView();
        shadowOf(temporary).getWebViewClient().onPageStarted(temporary, "https://shop.example/q", null);
        // Idled because the hand-over to the main WebView is only seen after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://shop.example/q", shadowOf(activity.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void pageShowsToast() {
        // The page's "Android" interface is cast to WVJSInterface, and its showToast text must
        // become the latest toast unchanged.
        TargetBlankWVActivity activity = open(PAGE).get();
        ((WVJSInterface) shadowOf(activity.getWebView()).getJavascriptInterface("Android")).showToast("Cupón guardado");
        assertEquals("Cupón guardado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAsksForStorageThenEnqueuesWithCookiesAndCloses() throws Exception {
        TargetBlankWVActivity activity = open(PAGE).get();
        // The cookie is stored for FILE so the enqueued request can be checked for a matching
        // cookie header.
        CookieManager.getInstance().setCookie(FILE, "sid=abc");
        download(activity);
        // Without storage permission the download first shows a dialog whose message starts with
        // the storage text formatted with the app name.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = activity.getString(R.string.permissions_storage_required_text, activity.getString(R.string.app_name));
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(text));

        // The positive button leads to the system permission request, seen after idling; request
        // code 97 is then fed back by hand with both results granted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(97, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(97, asked.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});

        // The enqueue and the finish are awaited rather than asserted at once. The test then
        // expects exactly one request for FILE, carrying the stored cookie, and the "Downloading
        // File" toast.
        assertTrue(StandIn.await(activity::isFinishing));
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        DownloadManager.Request request = manager.getRequest(0);
        assertEquals(Uri.parse(FILE), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("cookie", "sid=abc")));
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageRefusalRulesTheNextDownloads() throws Exception {
        TargetBlankWVActivity activity = open(PAGE).get();
        // The permission names come from the keys of PermissionTool.PERMISSION_STORAGE, so they
        // match what the activity checks.
        String[] storage = PermissionTool.PERMISSION_STORAGE.keySet().toArray(new String[0]);
        // A denial while a rationale is still offered does not set the "denied, don't ask again"
        // flag; a denial with no rationale sets it.
        for (boolean rationale : new boolean[]{true, false}) {
            for (String p : storage) shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(p, rationale);
            activity.onRequestPermissionsResult(97, storage, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
            assertEquals(!rationale, PreferenceTool.isPermissionStorageDeniedNotAskAgain(activity));
        }
        // With that flag set, a download shows no dialog at all.
        download(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Once the permissions are granted, a download is enqueued directly without a dialog,
        // awaited until the request count reaches 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        download(activity);
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertTrue(StandIn.await(() -> manager.getRequestCount() == 1));
    }

    /**
     * setup() runs the activity through create, start, resume and visible, so the views and
     * WebView clients exist when open() returns.
     */
    private static ActivityController<TargetBlankWVActivity> open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TargetBlankWVActivity.class).putExtra("urlString", url);
        return Robolectric.buildActivity(TargetBlankWVActivity.class, intent).setup();
    }

    private static void download(TargetBlankWVActivity activity) {
        shadowOf(activity.getWebView()).getDownloadListener().onDownloadStart(FILE, "ua", "attachment; filename=bono.pdf", "application/pdf", 10);
    }

    /** Plays the page: its title and original URL, and the href under the pointer for onCreateWindow. */
    private static class Page extends WebView {
        /**
         * Null means no link is under the pointer, which onCreateWindow treats as the case that
         * needs a temporary WebView.
         */
        private final String href;

        Page(Context context, String href) {
            super(context);
            this.href = href;
        }

        @Override public String getTitle() { return "Ofertas"; }
        @Override public String getOriginalUrl() { return PAGE; }
        /**
         * A detached view's getHandler returns null, so this one returns a main-looper Handler for
         * messages built from it.
         */
        @Override public Handler getHandler() { return new Handler(Looper.getMainLooper()); }

        @Override
        public void requestFocusNodeHref(Message message) {
            // Fills the message with the href under the "url" key, the way WebView answers
            // requestFocusNodeHref; when href is null the message is left empty.
            if (href != null) message.getData().putString("url", href);
        }
    }
}
