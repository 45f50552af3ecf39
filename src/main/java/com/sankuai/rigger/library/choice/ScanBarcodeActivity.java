/*
 * Runs a camera barcode scanner with a flashlight toggle. A CaptureManager, set up from the
 * launching intent, starts decoding and receives every lifecycle, saved-state and permission
 * callback. Key presses go to the scanner view first.
 */
package com.sankuai.rigger.library.choice;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.common.activity.ToolbarActivity;

public class ScanBarcodeActivity extends ToolbarActivity {
    private DecoratedBarcodeView barcodeView;
    private ImageView flashlightButton;
    private CaptureManager captureManager;
    @Override
    protected final int getContentLayoutId() {
        return R.layout.cbox_scan_barcode_activity;
    }
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
        flashlightButton = (ImageView) barcodeView.findViewById(R.id.flashlight_switch);
        flashlightButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The button's activated state is the only record of whether the torch is on; each
                // tap flips it and switches the torch to match.
                boolean newActivated = !flashlightButton.isActivated();
                flashlightButton.setActivated(newActivated);
                if (newActivated) {
                    barcodeView.setTorchOn();
                }
                else {
                    barcodeView.setTorchOff();
                }
            }
        });
        captureManager = new CaptureManager(this, barcodeView);
        // The manager reads the scan options set by the caller's intent and restores its state
        // from the saved bundle before decoding starts.
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
    }
    @Override protected void onResume() {
        super.onResume();
        // The manager must see resume, pause and destroy to open and release the camera with the
        // activity; each call comes after the matching super call.
        captureManager.onResume();
    }
    @Override protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }
    @Override protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }
    /**
     * Returns true to report that back navigation was handled after onBackPressed runs.
     */
    public final boolean handleBackNavigation() {
        onBackPressed();
        return true;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first, and only keys it doesn't consume reach the default
        // handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // The camera permission result goes only to the capture manager, and super is not called.
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
