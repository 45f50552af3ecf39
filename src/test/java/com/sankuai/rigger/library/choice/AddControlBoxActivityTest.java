/*
 * Drives AddControlBoxActivity under Robolectric with a simulated phone. Helpers put scan results
 * into the shadow WifiManager and send the scan broadcast, send Wi-Fi network-state broadcasts,
 * and lay out the hotspot list so that a row can be tapped with real touch events. After each
 * broadcast or tap the main looper is idled so the receivers and list updates have run before
 * assertions. The tests cover the MAC field's input rules and which HI-LINK hotspots it lists.
 * They also cover the tap-to-connect flow, barcode filling, error texts, marking a failed join and
 * the scan receiver count.
 */
package com.sankuai.rigger.library.choice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.wizard.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AddControlBoxActivityTest {
    /**
     * The application's WifiManager; phone() enables it before every test, and one test switches
     * it off again.
     */
    private WifiManager wifi;

    @Before
    public void phone() {
        // Location access is granted by default; the denial case revokes it explicitly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
    }

    static ScanResult hotspot(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        return result;
    }

    /** Plays the system's scan: results in the WifiManager, then the broadcast. */
    static void scanFinds(Activity activity, ScanResult... results) {
        // Uses the application's WifiManager, the same instance as the wifi field, so results set
        // here are the ones the activity reads.
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Arrays.asList(results));
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void networkState(Activity activity, NetworkInfo.State state, String extra) {
        // The detailed state is derived from the state's own name. The extra info carries the SSID
        // in quotes, as Android reports it.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        info.setExtraInfo(extra);
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out on a 480x800 screen and returns its first row. */
    static View firstRow(AddControlBoxActivity activity) {
        // A RecyclerView creates no child rows until it has been measured and laid out, so without
        // this getChildAt(0) would return null.
        RecyclerView list = activity.wifiListFragment.getRecyclerView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(0);
    }

    static void tap(View view) {
        RecyclerView list = (RecyclerView) view.getParent();
        // Aims at the row's centre; getLeft and getTop are relative to the list, which is where
        // the events are sent.
        float x = view.getLeft() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN then UP 50 ms later at the same point, dispatched to the list so its item touch
        // handling sees a complete tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AddControlBoxActivity open() {
        // Opened through a deep link rather than by class name, as the app would start it.
        return Robolectric.buildActivity(AddControlBoxActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("icbox://app.example/add_control_box"))).setup().get();
    }

    @Test
    public void typedMacListsMatchingHotspotsAndTapConnects() {
        AddControlBoxActivity activity = open();
        scanFinds(activity, hotspot("HI-LINK_00A1B2", "[WPA2-PSK-CCMP][ESS]"), hotspot("HI-LINK_00C3D4", "[ESS]"),
                hotspot("Office", "[WPA2-PSK-CCMP][ESS]"));
        EditText mac = activity.findViewById(R.id.mac_edit);
        // The lower-case input is upper-cased to "A1", and idle lets the list filter run on the
        // main looper.
        mac.setText("a1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("A1", mac.getText().toString());
        // Only HI-LINK_00A1B2 holds "A1": the other HI-LINK hotspot has a different suffix, and
        // Office lacks the prefix.
        assertEquals(1, activity.wifiListFragment.getDataAdapter().getItemCount());
        View row = firstRow(activity);
        assertEquals("HI-LINK_00A1B2", ((TextView) row.findViewById(R.id.wifi_name)).getText().toString());

        tap(row);
        // CONNECTING then CONNECTED for the tapped SSID completes the join and opens
        // /network_config with that ssid.
        networkState(activity, NetworkInfo.State.CONNECTING, "\"HI-LINK_00A1B2\"");
        networkState(activity, NetworkInfo.State.CONNECTED, "\"HI-LINK_00A1B2\"");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("/network_config", next.getData().getPath());
        assertEquals("HI-LINK_00A1B2", next.getData().getQueryParameter("ssid"));
    }

    @Test
    public void scannedBarcodeFillsTheLastFourMacCharacters() {
        AddControlBoxActivity activity = open();
        activity.findViewById(R.id.barcode_icon).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanBarcodeActivity.class.getName(), scan.getComponent().getClassName());
        ScanBarcodeActivity scanner = Robolectric.buildActivity(ScanBarcodeActivity.class, scan).setup().get();
        View torch = scanner.findViewById(R.id.flashlight_switch);
        torch.performClick();
        // Each click on the flashlight switch toggles its activated state.
        assertTrue(torch.isActivated());
        torch.performClick();
        assertFalse(torch.isActivated());
        // Delivers the scanner's result back to the activity; from "00AABBCC1A2B" only the last
        // four characters, "1A2B", go into the MAC field.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, "00AABBCC1A2B").putExtra(Intents.Scan.RESULT_FORMAT, "CODE_128"));
        assertEquals("1A2B", ((EditText) activity.findViewById(R.id.mac_edit)).getText().toString());
    }

    static String errorText(AddControlBoxActivity activity) {
        return ((TextView) activity.wifiListFragment.getErrorView()).getText().toString();
    }

    @Test
    public void wifiOffAndDeniedLocationExplainWhyNothingIsListed() {
        // Wi-Fi is switched off before the activity opens, so it sees Wi-Fi disabled from the
        // start.
        wifi.setWifiEnabled(false);
        AddControlBoxActivity activity = open();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.cbox_phone_wifi_list_error_wifi_not_enabled), errorText(activity));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        wifi.setWifiEnabled(true);
        activity = open();
        ((android.app.Fragment) activity.getFragmentManager().findFragmentByTag("RxPermissions"))
                .onRequestPermissionsResult(42, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                        new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.cbox_phone_wifi_list_permission_denied), errorText(activity));
    }

    @Test
    public void joiningAnotherNetworkMarksTheRowFailed() {
        AddControlBoxActivity activity = open();
        scanFinds(activity, hotspot("HI-LINK_00A1B2", "[WPA2-PSK-CCMP][ESS]"));
        ((EditText) activity.findViewById(R.id.mac_edit)).setText("A1B2");
        tap(firstRow(activity));
        // The phone joins Office instead of the tapped hotspot: the row is expected to show its
        // failure icon and a snackbar, and no activity is started.
        networkState(activity, NetworkInfo.State.CONNECTING, "\"Office\"");
        networkState(activity, NetworkInfo.State.CONNECTED, "\"Office\"");
        assertEquals(View.VISIBLE, firstRow(activity).findViewById(R.id.wifi_icon_failed).getVisibility());
        assertTrue(Screen.snackbarShows(activity, R.string.cbox_control_box_connection_permission_denied));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void macFieldTakesHexOnlyUpperCasedUpToFourCharacters() {
        EditText mac = open().findViewById(R.id.mac_edit);
        // Input holding any non-hex character is dropped as a whole: "1g" leaves the field empty
        // and appending "c-" adds nothing. Valid input is cut at four, so "cdef" adds only "CD".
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
        AddControlBoxActivity activity = open();
        // With "A1B2": HI-LINK_00A1B2 and HI-LINK_A1B2 are listed (2). The lower-case prefix, the
        // prefix not at the start, and the null SSID are not. "00" matches only HI-LINK_00A1B2,
        // "F" only HI-LINK_FFFF, and "" matches nothing.
        scanFinds(activity, hotspot("HI-LINK_00A1B2", "[ESS]"), hotspot("HI-LINK_A1B2", "[ESS]"),
                hotspot("hi-link_00A1B2", "[ESS]"), hotspot("A1B2_HI-LINK_", "[ESS]"), hotspot(null, "[ESS]"),
                hotspot("HI-LINK_FFFF", "[ESS]"));
        EditText mac = activity.findViewById(R.id.mac_edit);
        // Nothing is listed until a MAC is typed.
        assertEquals(0, activity.wifiListFragment.getDataAdapter().getItemCount());
        mac.setText("A1B2");
        assertEquals(2, activity.wifiListFragment.getDataAdapter().getItemCount());
        mac.setText("00");
        assertEquals(1, activity.wifiListFragment.getDataAdapter().getItemCount());
        mac.setText("F");
        assertEquals(1, activity.wifiListFragment.getDataAdapter().getItemCount());
        mac.setText("");
        assertEquals(0, activity.wifiListFragment.getDataAdapter().getItemCount());
    }

    @Test
    public void scanWithNoResultListShowsNothingForTheTypedMac() {
        AddControlBoxActivity activity = open();
        ((EditText) activity.findViewById(R.id.mac_edit)).setText("A1");
        // A null result list from the WifiManager must leave the list empty rather than fail.
        shadowOf(wifi).setScanResults(null);
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.wifiListFragment.getDataAdapter().getItemCount());
    }

    @Test
    public void pullToRefreshStartsOneScan() {
        AddControlBoxActivity activity = open();
        scanFinds(activity, hotspot("HI-LINK_00A1B2", "[ESS]"));
        activity.wifiListFragment.onRefresh();
        int listening = 0;
        // Counts scan-result receivers across the whole application; after a refresh there must
        // still be exactly one, not a second registration.
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            listening += wrapper.getIntentFilter().hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) ? 1 : 0;
        }
        assertEquals(1, listening);
    }
}
