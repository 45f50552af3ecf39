package com.sankuai.rigger.library.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.meituan.hotelplus.forms.section.Section;
import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.common.retrofit.RetrofitProvider;
import com.sankuai.rigger.library.common.widgets.forms.IconEditTextLine;
import com.sankuai.rigger.library.config.view.forms.EncryptionTypeLine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
