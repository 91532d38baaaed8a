/*
 * Splash screen that sets up the base class's loader with the app logo and default loader colours,
 * then sets the loading layout's background colour.
 */
package com.rennovan.phonecleaner;

import android.os.Bundle;
import android.view.View;

import com.enlightment.common.SplashActivity;

public class MySplashActivity extends SplashActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLoader(R.mipmap.phone_cleaner_logo, R.color.loader_default_color, R.color.loader_default_color);
        View parentLayout = findViewById(R.id.loading_parent);
        parentLayout.setBackgroundColor(0x000B0D3D);
    }
}
