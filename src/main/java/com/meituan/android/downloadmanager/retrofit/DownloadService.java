/*
 * One GET with the full URL supplied per call; DownloadManager passes a Range header only when
 * resuming a partial file.
 */
package com.meituan.android.downloadmanager.retrofit;

import com.sankuai.meituan.retrofit2.Call;
import com.sankuai.meituan.retrofit2.ResponseBody;
import com.sankuai.meituan.retrofit2.http.GET;
import com.sankuai.meituan.retrofit2.http.Header;
import com.sankuai.meituan.retrofit2.http.Url;

public interface DownloadService {
    /**
     * The body is streamed, not buffered; range is "bytes=N-" to resume, or null.
     */
    @GET
    Call<ResponseBody> download(@Url String url, @Header("Range") String range);
}
