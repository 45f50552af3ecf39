/*
 * Small byte helpers: gunzip inflates a gzip byte array fully into memory, isEmpty treats null and
 * zero-length arrays alike, and compare orders two longs as -1, 0 or 1.
 */
package com.dianping.logreportswitcher.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public final class GzipUtils {
  /**
   * Gzip解压缩
   */
  public static byte[] gunzip(byte[] gzip) throws IOException {
    // Null or empty input returns null rather than an empty array, so callers must check the
    // result with isEmpty.
    if (!isEmpty(gzip)) {
      ByteArrayInputStream bin = new ByteArrayInputStream(gzip);
      GZIPInputStream gin = new GZIPInputStream(bin);
      ByteArrayOutputStream bos = new ByteArrayOutputStream(1024 * 16);
      byte[] buf = new byte[1024 * 4];
      int size = 0;

      while ((size = gin.read(buf)) > 0) {
        bos.write(buf, 0, size);
      }

      gin.close();
      bos.close();

      return bos.toByteArray();
    } else {
      return null;
    }
  }

  public static int compare(long lhs, long rhs) {
    return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
  }

  public static boolean isEmpty(byte[] bytes) {
    return bytes == null || bytes.length == 0;
  }
}
