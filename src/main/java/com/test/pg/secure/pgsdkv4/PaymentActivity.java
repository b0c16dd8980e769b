/*
 * Runs a payment flow inside a WebView. It posts the request body from the launching Intent to a
 * URL built by native code. It then watches each page start for the client return URL, a
 * seamless-response page or a cancel page. On those pages it runs a script that gathers the fields
 * of a form whose action equals the client return URL into a JSON object, and returns that JSON
 * text to the caller as the activity result before finishing. The back key walks WebView history
 * and closes the activity once there is none left.
 */
package com.test.pg.secure.pgsdkv4;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

public class PaymentActivity extends AppCompatActivity {


    static {
        // Loads the library behind the four native methods when the class is initialized, so it is
        // loaded before onCreate calls them.
        System.loadLibrary("native-lib");
    }

    /**
     * Set in onCreate and read again in onKeyDown, so key handling relies on onCreate having run.
     */
    WebView webview;

    /**
     * Shown when each page starts and hidden when it finishes; it is made visible before the first
     * post so loading shows at once.
     */
    ProgressBar pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        webview = findViewById(R.id.webview);

        pb = findViewById(R.id.progressBar);

        pb.setVisibility(View.VISIBLE);
        // Raw POST body sent to the gateway; if the extra is absent, getBytes below throws inside
        // the try and the error ends up in the toast.
        String postPaymentRequestParams = getIntent().getStringExtra(PGConstants.POST_PARAMS);

        // The map's values are looked up with keys returned by the native getters, not with fixed
        // strings.
        HashMap<String, String> hashParamsMap = (HashMap<String, String>) getIntent().getSerializableExtra(PGConstants.HASH_MAP);

        try {

            // The client is installed before postUrl so that callbacks for the very first page
            // reach it.
            webview.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    pb.setVisibility(View.GONE);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                    pb.setVisibility(View.VISIBLE);

                    // This branch needs an exact URL match, while the two branches below match on
                    // a substring of the URL.
                    if (url.equals(PGConstants.CLIENT_RETURN_URL)) {
                        // The script prefers the form with id paynowform and falls back to the
                        // first postPaymentForm only when paynowform is absent. Fields are
                        // collected only if the form's action equals the return URL, so a form
                        // with status=success and txnid=42 yields
                        // {"status":"success","txnid":"42"}. The stringify/parse round trip
                        // returns a plain object.
                        String javascriptCode = "(function() {\n" +
                                "        var paymentForm = window.document.getElementById(\"paynowform\");\n" +
                                "        if(paymentForm){\n" +
                                "            var form_action = paymentForm.action;\n" +
                                "            var responseJson = null;\n" +
                                "            if(form_action==\""+PGConstants.CLIENT_RETURN_URL+"\"){\n" +
                                "                var responseKeyValuePairArray = {};\n" +
                                "                var i;\n" +
                                "                for (i = 0; i < paymentForm.length; i++) {\n" +
                                "                    responseKeyValuePairArray[paymentForm.elements[i].name] = paymentForm.elements[i].value;\n" +
                                "                }\n" +
                                "                responseJson = JSON.parse(JSON.stringify(responseKeyValuePairArray));\n" +
                                "            }\n" +
                                "        }\n" +
                                "        var responseForm = window.document.getElementsByName(\"postPaymentForm\")[0];\n" +
                                "        if(!paymentForm&&responseForm){\n" +
                                "            var form_action = responseForm.action;\n" +
                                "            var responseJson = null;\n" +
                                "            if(form_action==\""+PGConstants.CLIENT_RETURN_URL+"\"){\n" +
                                "                var responseKeyValuePairArray = {};\n" +
                                "                var i;\n" +
                                "                for (i = 0; i < responseForm.length; i++) {\n" +
                                "                    responseKeyValuePairArray[responseForm.elements[i].name] = responseForm.elements[i].value;\n" +
                                "                }\n" +
                                "                responseJson = JSON.parse(JSON.stringify(responseKeyValuePairArray));\n" +
                                "            }\n" +
                                "        }\n" +
                                "        return responseJson;\n" +
                                "    })();";

                        // evaluateJavascript runs asynchronously and hands back the script's value
                        // serialized as JSON, so a JavaScript null arrives as the four-character
                        // string "null".
                        view.evaluateJavascript(javascriptCode, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String jsonResponse) {
                                // Only a real object ends the activity; "null" means no matching
                                // form was found, and the WebView stays open for the next page.
                                if(!jsonResponse.equals("null")) {
                                    if (jsonResponse != null && !jsonResponse.isEmpty()) {
                                        Intent data = new Intent();
                                        data.putExtra(PGConstants.PAYMENT_RESPONSE, jsonResponse);
                                        setResult(RESULT_OK, data);
                                        // setResult must come before finish so the caller receives
                                        // the response extra.
                                        finish();
                                    }
                                }
                            }
                        });
                    } else if (url.contains("v2/paymentseamlessresponse")) {
                        // On the seamless-response page only the paynowform form is inspected;
                        // there is no postPaymentForm fallback.
                        String javascriptCode = "(function() {\n" +
                                "        var paymentForm = window.document.getElementById(\"paynowform\");\n" +
                                "        if(paymentForm){\n" +
                                "            var form_action = paymentForm.action;\n" +
                                "            var responseJson = null;\n" +
                                "            if(form_action==\""+PGConstants.CLIENT_RETURN_URL+"\"){\n" +
                                "\n" +
                                "\n" +
                                "                var responseKeyValuePairArray = {};\n" +
                                "                var i;\n" +
                                "                for (i = 0; i < paymentForm.length; i++) {\n" +
                                "                    responseKeyValuePairArray[paymentForm.elements[i].name] = paymentForm.elements[i].value;\n" +
                                "                }\n" +
                                "                responseJson = JSON.parse(JSON.stringify(responseKeyValuePairArray));\n" +
                                "            }\n" +
                                "        }\n" +
                                "        return responseJson;\n" +
                                "\n" +
                                "    })();";
                        view.evaluateJavascript(javascriptCode, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String jsonResponse) {
                                // Same test as the return-URL branch, so "null" leaves the page in
                                // place.
                                if (!jsonResponse.equals("null")) {
                                    if (jsonResponse != null && !jsonResponse.isEmpty()) {
                                        Intent data = new Intent();
                                        data.putExtra(PGConstants.PAYMENT_RESPONSE, jsonResponse);
                                        setResult(RESULT_OK, data);
                                        finish();
                                    }
                                }
                            }
                        });
                    } else if (url.contains("v2/paymentcancel")) {
                        // On the cancel page only postPaymentForm is read, so a cancellation also
                        // reaches the caller as RESULT_OK carrying that form's fields.
                        String javascriptCode = "(function() {\n" +
                                "        var responseForm = window.document.getElementsByName(\"postPaymentForm\")[0];\n" +
                                "        if(responseForm){\n" +
                                "            var form_action = responseForm.action;\n" +
                                "            var responseJson = null;\n" +
                                "            if(form_action==\""+PGConstants.CLIENT_RETURN_URL+"\"){\n" +
                                "\n" +
                                "\n" +
                                "                var responseKeyValuePairArray = {};\n" +
                                "                var i;\n" +
                                "                for (i = 0; i < responseForm.length; i++) {\n" +
                                "                    responseKeyValuePairArray[responseForm.elements[i].name] = responseForm.elements[i].value;\n" +
                                "                }\n" +
                                "                responseJson = JSON.parse(JSON.stringify(responseKeyValuePairArray));\n" +
                                "            }\n" +
                                "        }\n" +
                                "        return responseJson;" +
                                "    })();";
                        view.evaluateJavascript(javascriptCode, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String jsonResponse) {
                                if (!jsonResponse.equals("null")) {
                                    if (!jsonResponse.isEmpty()) {
                                        Intent data = new Intent();
                                        data.putExtra(PGConstants.PAYMENT_RESPONSE, jsonResponse);
                                        setResult(RESULT_OK, data);
                                        finish();
                                    }
                                }
                            }
                        });
                    }

                }
            });

            WebSettings webSettings = webview.getSettings();
            // JavaScript must be on for the evaluateJavascript scripts above to return values.
            webSettings.setJavaScriptEnabled(true);
            // Lets gateway pages open windows from script without a user gesture.
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Turns on DOM storage for the gateway pages.
            webSettings.setDomStorageEnabled(true);
            // Three map values, chosen by the native key names, are passed to the native getLink,
            // and its result is the URL the body is POSTed to. The ordering getParamA, getParamB,
            // getParamC matches getLink's parameter order.
            webview.postUrl(this.getLink(hashParamsMap.get(getParamA()), hashParamsMap.get(getParamB()), hashParamsMap.get(getParamC())), postPaymentRequestParams.getBytes());


        } catch (Exception e) {
            // The full stack trace is shown in a short toast. The activity is not finished, so it
            // remains open showing the progress bar.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            Toast.makeText(getBaseContext(), sw.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Acts only on the down event, so the back key is handled once per press.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Pages visited inside the gateway are unwound one per press before the
                    // activity closes.
                    if (webview.canGoBack()) {
                        webview.goBack();
                    } else {
                        // Finishing without setResult leaves the result as RESULT_CANCELED with no
                        // data, so the caller can tell this apart from a returned form.
                        finish();
                    }
                    // Consuming the event stops the default back handling from also closing the
                    // activity.
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the key used to read the first value from the Intent's hash map.
     */
    public native String getParamA();

    /**
     * Returns the key for the second value from the hash map.
     */
    public native String getParamB();

    /**
     * Returns the key for the third value from the hash map.
     */
    public native String getParamC();

    /**
     * Takes the three looked-up map values and returns the URL that onCreate posts the payment
     * request to.
     */
    public native String getLink(String paramA,String paramB,String paramC);
}
