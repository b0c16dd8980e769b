/*
 * Plays out the round trip a merchant's app goes through: it fills a request map and a matching
 * URL-encoded body, starts PaymentActivity with both, then prints the link and body the activity
 * posted. It then acts as the gateway by starting the return page on the WebViewClient and handing
 * the JavaScript callback a JSON form, and prints the result code and response extra that come
 * back.
 */
package com.test.pg.secure.pgsdkv4;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

// What a merchant's app does: starts PaymentActivity with a request, then gets the gateway's
// response back once the return page loads. Run with: mvn -q test -Dtest=PaymentExample
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostUrlWebView.class)
public class PaymentExample {

    @Test
    public void pay() {
        HashMap<String, String> request = new HashMap<>();
        request.put("hostname", "https://gateway.test");
        request.put("api_key", "merchant-key");
        // In the body the space is encoded as "+", while the posted link encodes this value with
        // %20.
        request.put("order_id", "ORD 1001");
        request.put("amount", "250.00");
        request.put("currency", "INR");
        request.put("return_url", PGConstants.CLIENT_RETURN_URL);
        String body = "api_key=merchant-key&order_id=ORD+1001&amount=250.00&currency=INR&return_url="
                + URLEncoder.encode(PGConstants.CLIENT_RETURN_URL, StandardCharsets.UTF_8);

        Intent intent = new Intent()
                .putExtra(PGConstants.POST_PARAMS, body)
                .putExtra(PGConstants.HASH_MAP, request);
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        ShadowPostUrlWebView page = Shadow.extract(activity.webview);
        System.out.println("posted to: " + page.postedUrl);
        System.out.println("body:      " + new String(page.postedData));

        // The gateway's response page posts its form to the return_url.
        page.getWebViewClient().onPageStarted(activity.webview, PGConstants.CLIENT_RETURN_URL, null);
        // The callback exists only because the return link was started just before; on a page that
        // is not a return page it would be null and this call would throw.
        page.getLastEvaluatedJavascriptCallback()
                .onReceiveValue("{\"order_id\":\"ORD 1001\",\"response_code\":\"0\",\"response_message\":\"Transaction successful\"}");
        ShadowActivity result = shadowOf(activity);
        System.out.println("result:    " + (result.getResultCode() == PaymentActivity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED"));
        System.out.println("response:  " + result.getResultIntent().getStringExtra(PGConstants.PAYMENT_RESPONSE));
    }
}
