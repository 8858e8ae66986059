/*
 * Stack activity that hosts the signature editor and locks its orientation to landscape, letting
 * the sensor choose either landscape direction.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;

public class SignatureActivity extends MXStackActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
}
