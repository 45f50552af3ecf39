/*
 * Produces a device identifier. It uses the telephony device id when the system returns a
 * non-empty one. Otherwise it derives a 15-character uppercase hex string from an MD5 hash of
 * build properties, the Android ID and the Wi-Fi MAC address. Any Throwable is caught, and the
 * method returns the value built so far, which starts as "DeviceId0".
 */
package com.sankuai.rigger.library.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Host device id utils
 */
public final class DeviceIdUtils {

  @SuppressLint({"MissingPermission", "HardwareIds"})
  public static String getDeviceId(final Context context) {
    String strDeviceID = "DeviceId0";
    String deviceId;
    try {
      TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      deviceId = tm != null ? tm.getDeviceId() : null;
      if (!TextUtils.isEmpty(deviceId)) {
        strDeviceID = deviceId.trim();
      } else {
        // Each Build field adds the last digit of its length; for example, a 7-character BOARD
        // adds "7" and a 12-character one adds "2". The result is the fixed prefix followed by 13
        // digits.
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)
            + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);
        String m_szAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String m_szWifiMAC = null;
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
          try {
            // If reading the MAC fails, it stays null and is then appended as the text "null".
            m_szWifiMAC = wifi.getConnectionInfo().getMacAddress();
          } catch (Exception e1) {
            e1.printStackTrace();
          }
        }
        StringBuilder m_szLongID = new StringBuilder();
        // Both ends are appended as the text "null"
        m_szLongID.append((String) null);
        m_szLongID.append(m_szDevIDShort);
        m_szLongID.append(m_szAndroidID);
        m_szLongID.append(m_szWifiMAC);
        m_szLongID.append((String) null);
        MessageDigest m = null;
        try {
          m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
        }
        String id = m_szLongID.toString();
        m.update(id.getBytes(), 0, id.length());
        byte[] p_md5Data = m.digest();
        StringBuilder m_szUniqueID = new StringBuilder();
        for (byte aP_md5Data : p_md5Data) {
          // Masking turns the signed byte into a value from 0 to 255. Values up to 0xF get a
          // leading zero so that every byte gives two hex digits; for example, 0x0A becomes "0a",
          // not "a".
          int b = aP_md5Data & 0xFF;
          if (b <= 0xF) {
            m_szUniqueID.append("0");
          }
          m_szUniqueID.append(Integer.toHexString(b));
        }
        strDeviceID = m_szUniqueID.toString();
        strDeviceID = strDeviceID.toUpperCase();
        // The 16-byte digest gives 32 hex characters, and only the first 15 are kept.
        if (strDeviceID.length() > 15) {
          strDeviceID = strDeviceID.substring(0, 15);
        }
        strDeviceID = strDeviceID.trim();
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return strDeviceID;
  }
}
