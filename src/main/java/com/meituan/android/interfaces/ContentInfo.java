/*
 * Mutable holder of title, description, image URL and link strings.
 */
package com.meituan.android.interfaces;

public final class ContentInfo {
    public String title;
    public String description;
    public String imageUrl;
    public String url;
}
