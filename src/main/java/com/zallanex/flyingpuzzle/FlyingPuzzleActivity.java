/*
 * Game activity that runs on the shared SDL-based base activity and turns its ad support on; every
 * other override only forwards its call to the base class unchanged.
 */
package com.zallanex.flyingpuzzle;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.zallanex.smgl.SmglSdlActivity;

public class FlyingPuzzleActivity extends SmglSdlActivity {
    private static final String TAG = "FlyingPuzzleActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so the flag already holds while the base class's
        // creation code executes.
        mUseAdMob = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected String[] getLibraries() {
        return super.getLibraries();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
