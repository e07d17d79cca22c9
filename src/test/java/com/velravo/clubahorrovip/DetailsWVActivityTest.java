/*
 * Drives DetailsWVActivity under Robolectric and checks its behaviour through shadows: the URL it
 * loads, the object it exposes to page script, the WebViewClient's link routing and the
 * WebChromeClient's new-window handling. Every test builds a fresh activity through open(), so no
 * state passes from one test to the next. Started intents are queued by the activity's shadow, and
 * each test drains that queue in order with getNextStartedActivity.
 */
package com.velravo.clubahorrovip;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velravo.clubahorrovip.javascript.DetailsWVAppJSInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The details view the main screen opens for odv=1 links: it loads the URL, routes links by
 * scheme, and the page closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsWVActivityTest {
    /**
     * Passed as the urlString extra and expected back as the WebView's last loaded URL, so the
     * activity must load the extra exactly as given.
     */
    private static final String PAGE = "https://portal.example/oferta?odv=1";

    @Test
    public void opensTheUrlAndThePageClosesIt() {
        DetailsWVActivity activity = open();
        WebView webView = activity.getWebView();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // The intent carries customActionBar false, and the activity then has no action bar at
        // all.
        assertNull(activity.getActionBar());

        ((DetailsWVAppJSInterface) shadowOf(webView).getJavascriptInterface("Android")).androidCloseDetailView();
        // The bridge was fetched under the name "Android" and called directly, as page script
        // would call it; that call alone must leave the activity finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksRouteByScheme() {
        DetailsWVActivity activity = open();
        WebView webView = activity.getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        // Returning false for both http and https means the WebView loads these links itself
        // instead of handing them out.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://portal.example/b"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.example/c"));
        client.onPageStarted(webView, "https://portal.example/c", null);

        // A tel: link is consumed (true) and sent out as ACTION_DIAL with the URI unchanged, so
        // the number is only placed in the dialer, never called.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+34910000000"));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+34910000000"), dial.getData());
        // After a page start and a routed tel: link, the loading icon has to be hidden rather than
        // left over the page.
        assertEquals(View.GONE, activity.findViewById(R.id.loadingicon).getVisibility());

        // The mailto query is decoded: "Hola%20club" becomes the subject "Hola club", and the
        // single address becomes a one-element EXTRA_EMAIL array.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:club@portal.example?subject=Hola%20club"));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"club@portal.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hola club", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // An intent: URI is not parsed into an Intent; it is opened as a plain ACTION_VIEW whose
        // data is the whole string.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://x#Intent;end"));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("intent://x#Intent;end"), view.getData());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "club://cupon/7"));
        assertNull(shadow.getNextStartedActivity());
        // Restores the default so unresolved intents are recorded again instead of throwing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    }

    @Test
    public void newWindowLinkOpensInChromeElseInAnyBrowser() {
        DetailsWVActivity activity = open();
        String link = "https://partner.example/deal";
        // A made-up browser is registered with a VIEW, DEFAULT, https filter, so the https intent
        // can resolve while checkActivities is on.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, https);
        // Robolectric's WebView has no UI handler and never fills in the focused link, so this
        // subclass supplies a main-looper Handler and writes the link under the "url" key.
        WebView window = new WebView(activity) {
            @Override public Handler getHandler() { return new Handler(Looper.getMainLooper()); }
            @Override public void requestFocusNodeHref(Message message) { message.getData().putString("url", link); }
        };

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // False means no popup WebView is handed back; the link leaves the app instead.
        assertFalse(shadowOf(activity.getWebView()).getWebChromeClient().onCreateWindow(window, false, true, null));
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(link), tab.getData());
        // No package is pinned on the intent, because no browser package is preferred here, so any
        // browser that resolves https may take the link.
        assertNull(tab.getPackage());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    }

    /**
     * Builds the launch intent with urlString set to PAGE and customActionBar false, then setup()
     * takes the activity through create, start and resume before it is returned.
     */
    private static DetailsWVActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsWVActivity.class)
                .putExtra("urlString", PAGE).putExtra("customActionBar", false);
        return Robolectric.buildActivity(DetailsWVActivity.class, intent).setup().get();
    }
}
