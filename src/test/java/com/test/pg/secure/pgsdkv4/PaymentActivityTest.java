/*
 * Drives PaymentActivity under Robolectric, with ShadowPostUrlWebView in place of the WebView's
 * page engine so each test can read the link and body the activity posts. Each test builds a fresh
 * activity through start, then calls the WebViewClient or key handler directly and checks the
 * activity's result, progress bar, toasts or posted request. The shadow's recorded fields and last
 * JavaScript callback are read through webShadow, so they only hold values once the activity has
 * been started.
 */
package com.test.pg.secure.pgsdkv4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostUrlWebView.class)
public class PaymentActivityTest {

    /**
     * The body is expected to be posted byte for byte as given, so its content matters only for
     * that comparison.
     */
    static final String BODY = "amount=10.00&return_url=" + PGConstants.CLIENT_RETURN_URL;

    static HashMap<String, String> request() {
        HashMap<String, String> map = new HashMap<>();
        map.put("hostname", "https://gateway.test");
        map.put("api_key", "key-1");
        // The space and ampersand check that query values are percent-encoded: " " becomes %20 and
        // "&" becomes %26, giving A%207%268 in the expected link.
        map.put("order_id", "A 7&8");
        return map;
    }

    /**
     * Either extra is left out when its argument is null, which reportsBadRequestInToast uses for
     * an intent with no payload; setup() runs the lifecycle through to a resumed, visible
     * activity, so the page post has already happened when this returns.
     */
    static PaymentActivity start(String body, HashMap<String, String> map) {
        Intent intent = new Intent();
        if (body != null) intent.putExtra(PGConstants.POST_PARAMS, body);
        if (map != null) intent.putExtra(PGConstants.HASH_MAP, map);
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    static ShadowPostUrlWebView webShadow(PaymentActivity activity) {
        return Shadow.extract(activity.webview);
    }

    @Test
    public void opensPaymentPage() {
        PaymentActivity activity = start(BODY, request());

        assertSame(activity.webview, activity.findViewById(R.id.webview));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertTrue(activity.webview.getSettings().getJavaScriptEnabled());
        // The link is hostname plus "/v2/paymentrequest" with api_key and order_id as query
        // parameters, in that order.
        assertEquals("https://gateway.test/v2/paymentrequest?api_key=key-1&order_id=A%207%268",
                webShadow(activity).postedUrl);
        assertArrayEquals(BODY.getBytes(), webShadow(activity).postedData);
    }

    @Test
    public void handsResponseBackFromReturnPages() {
        String[] urls = {PGConstants.CLIENT_RETURN_URL,
                "https://gateway.test/v2/paymentseamlessresponse?order_id=7",
                "https://gateway.test/v2/paymentcancel"};
        String json = "{\"order_id\":\"7\",\"status\":\"success\"}";
        // Each of these three pages counts as a return page: the activity evaluates JavaScript on
        // it and waits for the value.
        for (String url : urls) {
            PaymentActivity activity = start(BODY, request());
            ShadowActivity shadowActivity = shadowOf(activity);
            webShadow(activity).getWebViewClient().onPageStarted(activity.webview, url, null);
            ValueCallback<String> callback = webShadow(activity).getLastEvaluatedJavascriptCallback();

            // A JavaScript value of "null" means no form was read, so the activity must keep
            // waiting and set no result.
            callback.onReceiveValue("null");
            assertFalse(url, activity.isFinishing());
            assertNull(url, shadowActivity.getResultIntent());

            // Any other value goes back unchanged as the PAYMENT_RESPONSE extra with RESULT_OK,
            // and the activity finishes.
            callback.onReceiveValue(json);
            assertTrue(url, activity.isFinishing());
            assertEquals(url, Activity.RESULT_OK, shadowActivity.getResultCode());
            assertEquals(url, json, shadowActivity.getResultIntent().getStringExtra(PGConstants.PAYMENT_RESPONSE));
        }

        PaymentActivity activity = start(BODY, request());
        // A gateway page that is neither the return link nor a response or cancel page must not
        // start any JavaScript evaluation.
        webShadow(activity).getWebViewClient().onPageStarted(activity.webview, "https://gateway.test/v2/pay", null);
        assertNull(webShadow(activity).getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void showsProgressWhileLoading() {
        PaymentActivity activity = start(BODY, request());
        WebViewClient client = webShadow(activity).getWebViewClient();
        View progressBar = activity.findViewById(R.id.progressBar);

        // The bar is visible right after setup, so finish is checked first to hide it and a new
        // start then shows it again.
        client.onPageFinished(activity.webview, "https://gateway.test/v2/pay");
        assertEquals(View.GONE, progressBar.getVisibility());
        client.onPageStarted(activity.webview, "https://gateway.test/v2/pay", null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
    }

    @Test
    public void reportsBadRequestInToast() {
        int toasts = 0;
        // The null key covers an intent with no extras at all; each other key drops one required
        // entry from the map.
        for (String key : new String[]{null, "hostname", "api_key", "order_id"}) {
            HashMap<String, String> map = request();
            map.remove(key);
            PaymentActivity activity = key == null ? start(null, null) : start(BODY, map);

            // Each bad request shows exactly one new toast with the NullPointerException text,
            // while the activity stays open with no result and nothing posted.
            assertEquals(++toasts, ShadowToast.shownToastCount());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.lang.NullPointerException"));
            assertFalse(activity.isFinishing());
            assertNull(shadowOf(activity).getResultIntent());
            assertNull(webShadow(activity).postedUrl);
        }
    }

    @Test
    public void backStepsThroughHistoryThenCloses() {
        PaymentActivity activity = start(BODY, request());
        // Two history entries let goBack succeed once; after that there is no earlier entry to
        // step back into.
        webShadow(activity).pushEntryToHistory("https://gateway.test/v2/paymentrequest");
        webShadow(activity).pushEntryToHistory("https://gateway.test/v2/pay");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, webShadow(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no history left, back closes the activity as cancelled with no result intent.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
