// Stands in for the support library's AppCompatActivity, which can't be had here whole:
// PaymentActivity uses nothing of it beyond android.app.Activity.
package android.support.v7.app;

import android.app.Activity;

/**
 * Empty here; the library class adds methods such as getSupportActionBar.
 */
public class AppCompatActivity extends Activity {
}
