/*
 * Computes the lowercase hexadecimal MD5 digest of a byte array. It returns null when the input is
 * null or when the MD5 algorithm is unavailable.
 */
package com.dianping.nvnetwork.cache;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {
  public static String toMd5Hex(byte[] byteArray) {
    String hex = null;
    if (byteArray != null) {
      StringBuffer strBuffer = new StringBuffer("");
      MessageDigest md;
      try {
        md = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException ex) {
        ex.printStackTrace();
        return null;
      }
      md.update(byteArray);
      byte[] bs = md.digest();
      for (int i = 0; i < bs.length; i++) {
        int bit = bs[i];
        // Java bytes are signed, so a negative byte is shifted into 0..255. Values below 16 get a
        // leading zero so each byte yields exactly two hex digits, e.g. 10 becomes "0a".
        if (bit < 0) bit += 256;
        if (bit < 16) {
          strBuffer.append("0");
        }
        strBuffer.append(Integer.toHexString(bit));
      }
      hex = strBuffer.toString();
    }
    return hex;
  }
}
