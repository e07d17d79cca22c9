package com.velravo.clubahorrovip;

import android.content.Intent;
import android.net.Uri;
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
    private static final String PAGE = "https://portal.example/oferta?odv=1";

    @Test
    public void opensTheUrlAndThePageClosesIt() {
        DetailsWVActivity activity = open();
        WebView webView = activity.getWebView();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertNull(activity.getActionBar());

        ((DetailsWVAppJSInterface) shadowOf(webView).getJavascriptInterface("Android")).androidCloseDetailView();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksRouteByScheme() {
        DetailsWVActivity activity = open();
        WebView webView = activity.getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://portal.example/b"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://portal.example/c"));

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+34910000000"));
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+34910000000"), dial.getData());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:club@portal.example?subject=Hola%20club"));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"club@portal.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hola club", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://x#Intent;end"));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("intent://x#Intent;end"), view.getData());
    }

    private static DetailsWVActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsWVActivity.class)
                .putExtra("urlString", PAGE).putExtra("customActionBar", false);
        return Robolectric.buildActivity(DetailsWVActivity.class, intent).setup().get();
    }
}
