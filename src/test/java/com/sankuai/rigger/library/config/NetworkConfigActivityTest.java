/*
 * Tests the network configuration screen against a local ControlBoxWebServer. Each test points
 * RetrofitProvider at that server through a system property. The box serves a list of four Wi-Fi
 * networks and records every posted form by name in posts, so tests can check both what the screen
 * shows and what it sent. open() starts the activity for the box's hotspot SSID. waitFor() spins
 * the main looper while Rx io threads make the HTTP calls, and nextScreen() returns the URI of the
 * next screen started. Tests cover the Wi-Fi and wired tabs, the serial-then-router post chain and
 * its outcomes, rejoining a dropped hotspot, and input checks.
 */
package com.sankuai.rigger.library.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.meituan.hotelplus.forms.line.EditTextLine;
import com.meituan.hotelplus.forms.section.Section;
import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.common.retrofit.RetrofitProvider;
import com.sankuai.rigger.library.common.widgets.forms.IconEditTextLine;
import com.sankuai.rigger.library.common.widgets.forms.IconTextViewLine;
import com.sankuai.rigger.library.config.view.forms.EncryptionTypeLine;
import com.sankuai.rigger.library.wizard.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkConfigActivityTest {
    private ControlBoxWebServer box;

    @Before
    public void startBox() throws Exception {
        // Set in @Before, ahead of any open(), so the screen's HTTP calls go to the local server.
        System.setProperty(RetrofitProvider.BASE_URL_PROPERTY, ControlBoxWebServer.baseUrl());
        // Four networks: one has an empty SSID and one has the same name as the box's own hotspot.
        // The list test expects only two rows, Office and Guest, so the screen leaves those two
        // out.
        box = new ControlBoxWebServer("<USERNAME>", "<PASSWORD>")
                .addNetwork("Office", "6", "WPA2PSK/AES", "80", "aa:bb:cc:dd:ee:01")
                .addNetwork("HI-LINK_1A2B", "1", "NONE", "90", "aa:bb:cc:dd:ee:02")
                .addNetwork("", "3", "WPA2PSK/AES", "70", "aa:bb:cc:dd:ee:04")
                .addNetwork("Guest", "11", "WPA1PSKWPA2PSK/TKIPAES", "40", "aa:bb:cc:dd:ee:03");
    }

    @After
    public void stopBox() {
        box.close();
    }

    /**
     * Passes the box hotspot SSID as the ssid query parameter. setup() runs the activity through
     * create, start and resume.
     */
    static NetworkConfigActivity open() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("icbox://app.example/network_config?ssid=HI-LINK_1A2B"));
        return Robolectric.buildActivity(NetworkConfigActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (the HTTP calls run on Rx's io threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Idles before every check and sleeps 20 ms between tries. Unlike the update test's
        // helper, it fails the test with an AssertionError after 10 s.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Waits for a started activity, then consumes it with getNextStartedActivity, so each later
     * call waits for a new one.
     */
    static Uri nextScreen(NetworkConfigActivity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getData();
    }

    /**
     * Sets the text directly on the line's field view. The tests then check state that follows the
     * text, such as whether the commit button is enabled.
     */
    static void type(View form, int lineId, String text) {
        ((EditTextLine) form.findViewById(lineId)).getFieldView().setText(text);
    }

    /**
     * Fills in a valid name and password, commits, and returns the URI of the screen the post
     * chain leads to. Callers pass a freshly opened activity each time.
     */
    static Uri commitWifiForm(NetworkConfigActivity activity) throws Exception {
        View form = activity.findViewById(R.id.wifi_form);
        type(form, R.id.wifi_name_line, "Office");
        type(form, R.id.wifi_password_line, "secret");
        activity.findViewById(R.id.forms_commit_container).performClick();
        return nextScreen(activity);
    }

    @Test
    public void wifiFormListsTheBoxNetworksAndSendsBothForms() throws Exception {
        NetworkConfigActivity activity = open();
        // Advances the looper clock by one second so work delayed at start-up runs before the list
        // is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Section items = activity.findViewById(R.id.wifi_items_section);
        waitFor(() -> items.getChildCount() == 2);
        assertEquals("Office", ((TextView) items.getChildAt(0).findViewById(R.id.forms_label)).getText().toString());

        IconEditTextLine name = activity.findViewById(R.id.wifi_name_line);
        // The name line's icon shows the network list. Picking the second row fills in Guest and
        // sets the encryption line from that network's security label, WPA1PSKWPA2PSK/TKIPAES,
        // shown as WPA/WPA2 TKIP.
        name.getIconView().performClick();
        assertEquals(View.VISIBLE, items.getVisibility());
        items.getChildAt(1).performClick();
        assertEquals("Guest", name.getFieldView().getText().toString());
        assertEquals("WPA/WPA2 TKIP", ((EncryptionTypeLine) activity.findViewById(R.id.encryption_type_line)).getFieldView().getText().toString());

        View commit = activity.findViewById(R.id.forms_commit_container);
        // Commit stays disabled until a password is typed.
        assertFalse(commit.isEnabled());
        type(activity.findViewById(R.id.wifi_form), R.id.wifi_password_line, "guest-pass");
        assertTrue(commit.isEnabled());
        commit.performClick();
        assertEquals("/check_status", nextScreen(activity).getPath());
        // The serial form carries the hotspot SSID from the intent with wpa2_aes and a password
        // the screen supplies, plus C2_port. The router form carries the chosen network, its mode
        // and the typed password. netmode is 2 here, while the wired test expects 1.
        Map<String, String> serial = box.posts.get(ControlBoxWebServer.FORM_SERIAL);
        assertEquals("HI-LINK_1A2B,wpa2_aes,12345678", serial.get("wifi_conf"));
        assertEquals("8234", serial.get("C2_port"));
        Map<String, String> router = box.posts.get(ControlBoxWebServer.FORM_ROUTER);
        assertEquals("Guest,wpawpa2_tkip,guest-pass", router.get("wifi_conf"));
        assertEquals("2", router.get("netmode"));
        // Asked once when the form opens, not again after the answer; again on a pull.
        assertEquals(1, box.wifiListRequests);
        Screen.pullDown(activity.findViewById(R.id.cbox_ripper_swipe_refresh));
        waitFor(() -> box.wifiListRequests == 2);
    }

    @Test
    public void wifiFormTogglesEncryptionListPasswordAndAdvancedLines() {
        NetworkConfigActivity activity = open();
        // Defaults: WPA2 AES encryption, and the host line stays hidden until the advanced
        // settings icon is clicked.
        EncryptionTypeLine encryption = activity.findViewById(R.id.encryption_type_line);
        View host = activity.findViewById(R.id.host_line);
        assertEquals("WPA2 AES", encryption.getFieldView().getText().toString());
        assertEquals(View.GONE, host.getVisibility());
        ((IconTextViewLine) activity.findViewById(R.id.advanced_settings_line)).getIconView().performClick();
        assertEquals(View.VISIBLE, host.getVisibility());

        Section types = activity.findViewById(R.id.encryption_type_items_section);
        // The encryption list holds eight types, the first being OPEN. Choosing one fills in the
        // field and hides the list again.
        encryption.getIconView().performClick();
        assertEquals(8, types.getChildCount());
        types.getChildAt(0).performClick();
        assertEquals("OPEN", encryption.getFieldView().getText().toString());
        assertEquals(View.GONE, types.getVisibility());

        IconEditTextLine password = activity.findViewById(R.id.wifi_password_line);
        // The icon toggles only the variation bits of the input type, so the checks mask with
        // TYPE_MASK_VARIATION. The password is visible after one click and hidden again after the
        // second.
        password.getIconView().performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getFieldView().getInputType() & InputType.TYPE_MASK_VARIATION);
        password.getIconView().performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getFieldView().getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    @Test
    public void wiredTabSendsHostAndPortInClientMode() throws Exception {
        NetworkConfigActivity activity = open();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The wired form's parent is used as the root for lookups, so the wired commit container
        // is found there rather than the Wi-Fi one.
        View wired = (View) activity.findViewById(R.id.wired_form).getParent();
        assertTrue(wired.isShown());
        assertFalse(activity.findViewById(R.id.wifi_form).isShown());

        // Text with a space and a letter leaves the host field empty rather than trimmed. Only the
        // plain value typed next is kept.
        type(wired, R.id.host_line, "10.1.2.3 x");
        assertEquals("", ((EditTextLine) wired.findViewById(R.id.host_line)).getFieldView().getText().toString());
        type(wired, R.id.host_line, "10.1.2.3");
        type(wired, R.id.port_line, "9000");
        wired.findViewById(R.id.forms_commit_container).performClick();
        assertEquals("/check_status", nextScreen(activity).getPath());
        // The serial form's C2_remoteip is a fixed value, not the typed host. The router form
        // carries netmode 1 with the typed host and port.
        assertEquals("192.168.11.100", box.posts.get(ControlBoxWebServer.FORM_SERIAL).get("C2_remoteip"));
        Map<String, String> router = box.posts.get(ControlBoxWebServer.FORM_ROUTER);
        assertEquals("1", router.get("netmode"));
        assertEquals("10.1.2.3", router.get("ser2netRemoteip"));
        assertEquals("9000", router.get("ser2netRemoteport"));
    }

    @Test
    public void droppedBoxNetworkIsJoinedAgain() {
        // The location permission and a scan result for the box hotspot are in place before the
        // screen opens, and no network is configured at first.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ScanResult hotspot = new ScanResult();
        hotspot.SSID = "HI-LINK_1A2B";
        hotspot.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifi).setScanResults(Collections.singletonList(hotspot));
        NetworkConfigActivity activity = open();
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        // A DISCONNECTED Wi-Fi broadcast whose extra info is the quoted hotspot SSID must make the
        // screen add a configuration for it. The SSID is stored in quotes, as Android Wi-Fi
        // configurations keep it.
        NetworkInfo dropped = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        dropped.setExtraInfo("\"HI-LINK_1A2B\"");
        activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, dropped));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\"HI-LINK_1A2B\"", wifi.getConfiguredNetworks().get(0).SSID);
    }

    @Test
    public void syncChainOutcomes() throws Exception {
        // The router form may answer 302, or the box may drop the connection while it restarts.
        box.statusCodes.put(ControlBoxWebServer.FORM_ROUTER, 302);
        // Each outcome uses a new activity. A 302 and a dropped connection on the router form both
        // lead to the status check.
        assertEquals("/check_status", commitWifiForm(open()).getPath());
        box.statusCodes.put(ControlBoxWebServer.FORM_ROUTER, ControlBoxWebServer.DROP);
        assertEquals("/check_status", commitWifiForm(open()).getPath());

        // A 500 on the router form sends the user back to the chooser with configFailed=true, the
        // parameter the chooser test reads to show its error.
        box.statusCodes.put(ControlBoxWebServer.FORM_ROUTER, 500);
        Uri failed = commitWifiForm(open());
        assertEquals("/choose_control_box", failed.getPath());
        assertEquals("true", failed.getQueryParameter("configFailed"));

        // A refused serial form stops the chain before the router form.
        box.posts.clear();
        box.statusCodes.put(ControlBoxWebServer.FORM_SERIAL, 302);
        assertEquals("/choose_control_box", commitWifiForm(open()).getPath());
        assertFalse(box.posts.containsKey(ControlBoxWebServer.FORM_ROUTER));
    }

    @Test
    public void refusedListShowsSnackbarAndEmptiedNameDisablesCommit() throws Exception {
        // The first server is closed before it is replaced. The new box uses other credentials and
        // the list request is refused, so the error snackbar must show. stopBox closes the
        // replacement.
        box.close();
        box = new ControlBoxWebServer("admin", "other");
        NetworkConfigActivity activity = open();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        waitFor(() -> Screen.snackbarShows(activity, R.string.cbox_control_box_wifi_list_error));
        View form = activity.findViewById(R.id.wifi_form);
        type(form, R.id.wifi_name_line, "Office");
        type(form, R.id.wifi_password_line, "secret");
        assertTrue(activity.findViewById(R.id.forms_commit_container).isEnabled());
        // Emptying the name must disable commit again, even after both fields had made it enabled.
        type(form, R.id.wifi_name_line, "");
        assertFalse(activity.findViewById(R.id.forms_commit_container).isEnabled());
    }

    @Test
    public void portTooLargeSendsNothingAndTheFormStaysUsable() throws Exception {
        NetworkConfigActivity activity = open();
        View form = activity.findViewById(R.id.wifi_form);
        // Eleven digits exceed the int range. Commit then posts nothing and stays enabled, so the
        // user can correct the port to 9000 and send successfully.
        type(form, R.id.port_line, "99999999999");
        View commit = activity.findViewById(R.id.forms_commit_container);
        type(form, R.id.wifi_name_line, "Office");
        type(form, R.id.wifi_password_line, "secret");
        commit.performClick();
        assertTrue(commit.isEnabled());
        assertTrue(box.posts.isEmpty());
        type(form, R.id.port_line, "9000");
        commit.performClick();
        assertEquals("/check_status", nextScreen(activity).getPath());
        assertEquals("9000", box.posts.get(ControlBoxWebServer.FORM_ROUTER).get("ser2netRemoteport"));
    }
}
