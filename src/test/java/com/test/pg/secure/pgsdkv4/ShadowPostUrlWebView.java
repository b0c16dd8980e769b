// Stands in for the WebView's page engine in the tests: records the link and body that postUrl is
// given, which Robolectric's ShadowWebView does not.
package com.test.pg.secure.pgsdkv4;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowPostUrlWebView extends ShadowWebView {

    String postedUrl;

    byte[] postedData;

    /**
     * Replaces postUrl so nothing loads; only the last call's link and body are kept.
     */
    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = postData;
    }
}
