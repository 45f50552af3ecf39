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
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.design.widget.TabLayout;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meituan.hotelplus.forms.line.EditTextLine;
import com.meituan.hotelplus.forms.section.Section;
import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.common.retrofit.RetrofitProvider;
import com.sankuai.rigger.library.common.widgets.forms.IconEditTextLine;
import com.sankuai.rigger.library.common.widgets.forms.IconTextViewLine;
import com.sankuai.rigger.library.config.view.forms.EncryptionTypeLine;
import com.sankuai.rigger.library.wizard.SnackbarShown;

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
        System.setProperty(RetrofitProvider.BASE_URL_PROPERTY, ControlBoxWebServer.baseUrl());
        box = new ControlBoxWebServer("<USERNAME>", "<PASSWORD>")
                .addNetwork("Office", "6", "WPA2PSK/AES", "80", "aa:bb:cc:dd:ee:01")
                .addNetwork("HI-LINK_1A2B", "1", "NONE", "90", "aa:bb:cc:dd:ee:02")
                .addNetwork("Guest", "11", "WPA1PSKWPA2PSK/TKIPAES", "40", "aa:bb:cc:dd:ee:03");
    }

    @After
    public void stopBox() {
        box.close();
    }

    static NetworkConfigActivity open() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("icbox://app.example/network_config?ssid=HI-LINK_1A2B"));
        return Robolectric.buildActivity(NetworkConfigActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (the HTTP calls run on Rx's io threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void wifiFormListsTheBoxNetworksAndSendsBothForms() throws Exception {
        final NetworkConfigActivity activity = open();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        final Section items = activity.findViewById(R.id.wifi_items_section);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return items.getChildCount() == 2;
            }
        });
        assertEquals("Office", ((TextView) items.getChildAt(0).findViewById(R.id.forms_label)).getText().toString());
        assertEquals("Guest", ((TextView) items.getChildAt(1).findViewById(R.id.forms_label)).getText().toString());

        IconEditTextLine name = activity.findViewById(R.id.wifi_name_line);
        name.getIconView().performClick();
        assertEquals(View.VISIBLE, items.getVisibility());
        items.getChildAt(1).performClick();
        assertEquals("Guest", name.getFieldView().getText().toString());
        assertEquals("WPA/WPA2 TKIP", ((EncryptionTypeLine) activity.findViewById(R.id.encryption_type_line)).getFieldView().getText().toString());

        View commit = activity.findViewById(R.id.forms_commit_container);
        assertFalse(commit.isEnabled());
        EditText password = ((IconEditTextLine) activity.findViewById(R.id.wifi_password_line)).getFieldView();
        password.setText("guest-pass");
        assertTrue(commit.isEnabled());
        commit.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        assertEquals("/check_status", shadowOf(activity).getNextStartedActivity().getData().getPath());
        Map<String, String> serial = box.posts.get(ControlBoxWebServer.FORM_SERIAL);
        assertEquals("HI-LINK_1A2B,wpa2_aes,12345678", serial.get("wifi_conf"));
        assertEquals("8234", serial.get("C2_port"));
        Map<String, String> router = box.posts.get(ControlBoxWebServer.FORM_ROUTER);
        assertEquals("Guest,wpawpa2_tkip,guest-pass", router.get("wifi_conf"));
        assertEquals("2", router.get("netmode"));
        assertEquals("8080", router.get("ser2netRemoteport"));
    }

    /** Waits for the next screen the activity opens. */
    static Intent nextScreen(final NetworkConfigActivity activity) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    static void type(NetworkConfigActivity activity, int lineId, String text) {
        ((EditTextLine) activity.findViewById(lineId)).getFieldView().setText(text);
    }

    /** Fills the Wi-Fi form by hand and commits it; returns the screen opened at the end. */
    static Uri commitWifiForm(NetworkConfigActivity activity) throws Exception {
        type(activity, R.id.wifi_name_line, "Office");
        type(activity, R.id.wifi_password_line, "secret");
        activity.findViewById(R.id.forms_commit_container).performClick();
        return nextScreen(activity).getData();
    }

    @Test
    public void wiredTabSendsHostAndPortInClientMode() throws Exception {
        NetworkConfigActivity activity = open();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        View wired = activity.findViewById(R.id.wired_form);
        View wifi = activity.findViewById(R.id.wifi_form);
        assertTrue(wired.isShown());
        assertFalse(wifi.isShown());

        View commit = ((View) wired.getParent()).findViewById(R.id.forms_commit_container);
        EditTextLine host = ((View) wired.getParent()).findViewById(R.id.host_line);
        EditTextLine port = ((View) wired.getParent()).findViewById(R.id.port_line);
        host.getFieldView().setText("10.1.2.3 x");
        assertEquals("", host.getFieldView().getText().toString());
        host.getFieldView().setText("10.1.2.3");
        port.getFieldView().setText("9000");
        commit.performClick();
        assertEquals("/check_status", nextScreen(activity).getData().getPath());
        Map<String, String> serial = box.posts.get(ControlBoxWebServer.FORM_SERIAL);
        assertEquals("192.168.11.100", serial.get("C2_remoteip"));
        assertEquals("HI-LINK_1A2B,wpa2_aes,12345678", serial.get("wifi_conf"));
        Map<String, String> router = box.posts.get(ControlBoxWebServer.FORM_ROUTER);
        assertEquals("1", router.get("netmode"));
        assertEquals("10.1.2.3", router.get("ser2netRemoteip"));
        assertEquals("9000", router.get("ser2netRemoteport"));
    }

    @Test
    public void droppedBoxNetworkIsJoinedAgain() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ScanResult boxHotspot = new ScanResult();
        boxHotspot.SSID = "HI-LINK_1A2B";
        boxHotspot.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifi).setScanResults(Collections.singletonList(boxHotspot));
        NetworkConfigActivity activity = open();
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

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
        assertEquals("/check_status", commitWifiForm(open()).getPath());
        box.statusCodes.put(ControlBoxWebServer.FORM_ROUTER, ControlBoxWebServer.DROP);
        assertEquals("/check_status", commitWifiForm(open()).getPath());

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
    public void commitNeedsNameAndPasswordAndListErrorsShowASnackbar() throws Exception {
        box.close();
        box = new ControlBoxWebServer("admin", "wrong");
        NetworkConfigActivity activity = open();
        final NetworkConfigActivity screen = activity;
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SnackbarShown.text(screen, R.string.cbox_control_box_wifi_list_error);
            }
        });
        View commit = activity.findViewById(R.id.forms_commit_container);
        type(activity, R.id.wifi_name_line, "Office");
        assertFalse(commit.isEnabled());
        type(activity, R.id.wifi_password_line, "secret");
        assertTrue(commit.isEnabled());
        type(activity, R.id.wifi_name_line, "");
        assertFalse(commit.isEnabled());
    }

    @Test
    public void wifiFormTogglesEncryptionListPasswordAndAdvancedLines() throws Exception {
        NetworkConfigActivity activity = open();
        EncryptionTypeLine encryption = activity.findViewById(R.id.encryption_type_line);
        View host = activity.findViewById(R.id.host_line);
        assertEquals("WPA2 AES", encryption.getFieldView().getText().toString());
        assertEquals(View.GONE, host.getVisibility());
        ((IconTextViewLine) activity.findViewById(R.id.advanced_settings_line)).getIconView().performClick();
        assertEquals(View.VISIBLE, host.getVisibility());
        assertEquals(View.VISIBLE, encryption.getVisibility());

        Section types = activity.findViewById(R.id.encryption_type_items_section);
        encryption.getIconView().performClick();
        assertEquals(View.VISIBLE, types.getVisibility());
        assertEquals(8, types.getChildCount());
        types.getChildAt(0).performClick();
        assertEquals("OPEN", encryption.getFieldView().getText().toString());
        assertEquals(View.GONE, types.getVisibility());

        IconEditTextLine password = activity.findViewById(R.id.wifi_password_line);
        password.getIconView().performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                password.getFieldView().getInputType() & InputType.TYPE_MASK_VARIATION);
        password.getIconView().performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getFieldView().getInputType() & InputType.TYPE_MASK_VARIATION);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return box.wifiListRequests == 1;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // Asked once when the form opens, not again after each answer.
        assertEquals(1, box.wifiListRequests);
    }
}
