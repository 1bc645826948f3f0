/*
 * Activity that calls finish() inside onCreate, so starting it closes right away without showing
 * any content.
 */
package com.evsafen.sdk.activity;

import android.app.Activity;
import android.os.Bundle;

public class ClearAllActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

}
