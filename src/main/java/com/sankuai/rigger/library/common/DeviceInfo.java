/*
 * Gathers device identifiers and the distribution channel into static fields that any code can
 * read once init has run. The channel lookup runs on its own background thread, while the device
 * id, SIM serial, subscriber id, MAC address and OS version are filled in on the calling thread
 * before init returns. Callers reading channel right after init may therefore still see the
 * initial "undefined" value.
 */
package com.sankuai.rigger.library.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.meituan.android.common.channel.ChannelReader;
import com.sankuai.rigger.library.common.utils.DeviceIdUtils;

public final class DeviceInfo {
    public static String channel = "undefined";
    public static String subscriberId;
    public static String deviceId;
    public static String simSerial;
    public static String macAddress;
    public static String osVersion;

    private DeviceInfo() {

    }

    public static void init(final Context context) {
        new Thread() {
            public final void run() {
                String sdkChannel = ChannelReader.getChannel(context);
                String etcChannel;

                // The system etc channel is only read when a channel was found
                if (TextUtils.isEmpty(sdkChannel)
                        || TextUtils.isEmpty(etcChannel = ChannelReader.getSystemEtcChannel(context, "channel"))) {
                    // Trace: when the first lookup gives "a" and the etc lookup is empty,
                    // etcChannel becomes "a"; when the first lookup is empty, etcChannel stays
                    // empty and the meta-data branch below decides.
                    etcChannel = sdkChannel;
                }

                if (!TextUtils.isEmpty(etcChannel)) {
                    DeviceInfo.channel = etcChannel;
                } else {
                    // Only used when neither lookup produced a channel. The channel is null when
                    // the key is absent or the application has no meta-data.
                    try {
                        Bundle metaData = context.getPackageManager().getApplicationInfo(
                                context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                        DeviceInfo.channel = metaData == null ? null : metaData.getString("channel");
                    } catch (PackageManager.NameNotFoundException e) {
                        // A missing package gives a fixed marker value instead of null, so callers
                        // can tell this failure apart from an absent meta-data key.
                        DeviceInfo.channel = "exception_channel";
                    }
                }

            }
        }.start();

        DeviceInfo.deviceId = DeviceIdUtils.getDeviceId(context);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context
                .TELEPHONY_SERVICE);

        // Without READ_PHONE_STATE both SIM fields keep their earlier values, which are null on a
        // first call.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission
                .READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            DeviceInfo.simSerial = telephonyManager.getSimSerialNumber();
            DeviceInfo.subscriberId = telephonyManager.getSubscriberId();
        }
        DeviceInfo.macAddress = readMacAddress(context);
        DeviceInfo.osVersion = Build.VERSION.RELEASE;

    }

    @SuppressLint("HardwareIds")
    private static String readMacAddress(Context context) {
        String macAddress;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            macAddress = wifiManager.getConnectionInfo().getMacAddress();
            if (macAddress != null) {
                // Removes colons and upper-cases, so "ab:cd:ef:01:02:03" becomes "ABCDEF010203"; a
                // null address is returned as null.
                macAddress = macAddress.replaceAll(":", "").toUpperCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing Wi-Fi service, yields an empty string rather than
            // null.
            macAddress = "";
        }
        return macAddress;
    }

}
