/*
 * Receives one key's config text, either the kept copy or a fetch result.
 */
package com.meituan.android.common.horn;

public interface HornCallback {
    /**
     * success false means the fetch failed and content is null.
     */
    void onChanged(boolean success, String content);
}
