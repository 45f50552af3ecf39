// Stand-in for Meituan's channel reader (com.meituan.android.common.channel): the install channel
// comes from the system property "channel" (the APK's channel block does not exist here), the
// system etc channel from /system/etc/<name>.
package com.meituan.android.common.channel;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public final class ChannelReader {
    private ChannelReader() {
    }

    public static String getChannel(Context context) {
        return System.getProperty("channel");
    }

    public static String getSystemEtcChannel(Context context, String name) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/system/etc/" + name))) {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }
}
