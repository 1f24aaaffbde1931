package com.melredor;

import android.app.Activity;

/**
 * Base of the SDK's own screens.
 */
public class MLBaseActivity extends Activity {
}
