package com.sankuai.rigger.library.choice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import com.sankuai.rigger.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiFilterRulesTest {

    @Test
    public void macFieldTakesHexOnlyUpperCasedUpToFourCharacters() {
        EditText mac = AddControlBoxActivityTest.open().findViewById(R.id.mac_edit);
        mac.setText("1g");
        assertEquals("", mac.getText().toString());
        mac.setText("ab");
        mac.getText().append("c-");
        assertEquals("AB", mac.getText().toString());
        mac.getText().append("cdef");
        assertEquals("ABCD", mac.getText().toString());
    }

    @Test
    public void onlyHiLinkHotspotsWhoseSuffixHoldsTheMacAreListed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        AddControlBoxActivity activity = AddControlBoxActivityTest.open();
        shadowOf(wifi).setScanResults(Arrays.asList(
                AddControlBoxActivityTest.hotspot("HI-LINK_00A1B2", "[ESS]"),
                AddControlBoxActivityTest.hotspot("HI-LINK_A1B2", "[ESS]"),
                AddControlBoxActivityTest.hotspot("hi-link_00A1B2", "[ESS]"),
                AddControlBoxActivityTest.hotspot("A1B2_HI-LINK_", "[ESS]"),
                AddControlBoxActivityTest.hotspot(null, "[ESS]"),
                AddControlBoxActivityTest.hotspot("HI-LINK_FFFF", "[ESS]")));
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        EditText mac = activity.findViewById(R.id.mac_edit);
        // Nothing is listed until a MAC is typed.
        assertEquals(0, activity.wifiListFragment.getAdapter2().getItemCount());
        mac.setText("A1B2");
        assertEquals(2, activity.wifiListFragment.getAdapter2().getItemCount());
        mac.setText("00");
        assertEquals(1, activity.wifiListFragment.getAdapter2().getItemCount());
        mac.setText("F");
        assertEquals(1, activity.wifiListFragment.getAdapter2().getItemCount());
        mac.setText("");
        assertEquals(0, activity.wifiListFragment.getAdapter2().getItemCount());
    }
}
