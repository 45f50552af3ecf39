package com.sankuai.rigger.library.common.utils;

import android.net.Uri;

/**
 * Uri Utils for Cbox
 */
public final class CboxUriUtils {
  /**
   * Scheme and authority are fixed. The given path replaces the URI path as a whole.
   */
  public static Uri buildCboxUri(final String path) {
    Uri.Builder builder = new Uri.Builder();
    builder.scheme("icbox");
    builder.authority("app.example");
    builder.path(path);
    return builder.build();
  }
}
