/*
 * Holds fixed string resource IDs. DownloadCallbackListener passes update_download_failed and
 * update_download_timeout to Toast.makeText when a visible download fails or times out and no
 * listener is set.
 */
package com.meituan.android.uptodate;

public final class UpdateResources {

  public static final class StringResources {
    public static final int status_bar_notification_info_overflow = 0x7f0e007d;
    public static final int app_name = 0x7f0e0020;
    public static final int update_success = 0x7f0e008d;
    public static final int update_download_failed = 0x7f0e0088;
    public static final int update_download_timeout = 0x7f0e0089;
    public static final int update_install_failed = 0x7f0e008a;
    public static final int update_no_install_file = 0x7f0e008b;
    public static final int update_no_sdcard = 0x7f0e008c;
  }
}
