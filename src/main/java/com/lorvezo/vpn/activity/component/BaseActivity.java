/*
 * Activity base for the app's screens that adds nothing to Activity.
 */
package com.lorvezo.vpn.activity.component;

import android.app.Activity;

public class BaseActivity extends Activity {
}
