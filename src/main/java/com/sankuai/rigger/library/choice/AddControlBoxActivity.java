/*
 * Collects the last four hex characters of a control box MAC address while a Wi-Fi list fragment
 * is shown below. Every edit to the field is forwarded to the fragment's presenter through
 * OnMacChangedListener. The field can be typed or filled by scanning a linear barcode with
 * ScanBarcodeActivity. The scan result arrives in onActivityResult and is cut to its last four
 * characters.
 */
package com.sankuai.rigger.library.choice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.choice.fragment.PhoneWifiListFragment;
import com.sankuai.rigger.library.common.activity.ToolbarActivity;

import java.util.regex.Pattern;

public class AddControlBoxActivity extends ToolbarActivity {
    /**
     * 当输入的Mac地址发生变化时的回调接口
     */
    public interface OnMacChangedListener {
        /**
         * Receives the full current text of the field after each edit, from empty up to four
         * uppercase hex characters.
         */
        public void onMacChanged(String newMacStr);
    }
    /**
     * Set in onCreate; the text watcher checks it for null so edits made before the fragment
     * exists are ignored.
     */
    PhoneWifiListFragment wifiListFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 以下为添加添加Fragment的代码
        wifiListFragment = PhoneWifiListFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace swaps out any fragment already in the container rather than stacking a second
        // one.
        transaction.replace(R.id.fragment_container, wifiListFragment);
        transaction.commit();
    }
    @Override protected final int getContentLayoutId() {
        return R.layout.cbox_add_control_box_activity;
    }
    private EditText macEdit;
    private ImageView barcodeIcon;
    @Override protected final void initToolbar() {
        super.initToolbar();
        macEdit = (EditText) findViewById(R.id.mac_edit);
        // A whole inserted chunk is dropped if any character in it is not hex: returning ""
        // removes it and null keeps it. For example, pasting "1G" inserts nothing, while "1f" is
        // accepted.
        InputFilter hexFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                if (source.length() > 0 && !Pattern.matches("[A-Fa-f0-9]+", source)) {
                    return "";
                }
                return null;
            }
        };
        // The filters run in order: "1f" passes the hex check, AllCaps turns it into "1F", and
        // LengthFilter then cuts anything past four characters.
        macEdit.setFilters(new InputFilter[]{ hexFilter, new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(4) });
        macEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (wifiListFragment != null) {
                    ((OnMacChangedListener) wifiListFragment.getPresenter()).onMacChanged(
                            s.toString());
                }
            }
        });
        barcodeIcon = (ImageView) findViewById(R.id.barcode_icon);
        barcodeIcon.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                IntentIntegrator integrator = new IntentIntegrator(AddControlBoxActivity.this);
                // Only one-dimensional barcode formats are decoded.
                integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
                integrator.setPrompt(getString(R.string.cbox_scan_barcode_prompt));
                // The scan opens the app's own capture screen instead of the library's default
                // one.
                integrator.setCaptureActivity(ScanBarcodeActivity.class);
                integrator.initiateScan();
            }
        });
    }
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that don't come from the scan, and those
        // are passed to super.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            // A cancelled scan has null contents, which leaves the field unchanged.
            if (result.getContents() != null) {
                String barcodeContent = result.getContents();
                if (barcodeContent != null) {
                    int contentLength = barcodeContent.length();
                    if (contentLength >= 4) {
                        // For a code of "AB12CD34" (length 8), substring(4, 8) gives "CD34".
                        // setText goes through the same filters and fires the watcher, so a tail
                        // with a non-hex character empties the field, and the presenter is
                        // notified either way.
                        macEdit.setText(barcodeContent.substring(contentLength - 4, contentLength));
                    }
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
