/*
 * Rewrites request URLs by prefix, but only while the device channel is "undefined", using rules
 * stored in shared preferences under forward_rules. Each stored string is split on "=>" into a
 * prefix and its replacement. The constructor loads the rules once and registers for preference
 * changes. The change callback builds a whole new list and swaps it in, so intercept works on a
 * complete list, either the old one or the new one.
 */
package com.meituan.controlbox.common.retrofit.interceptor;

import android.content.SharedPreferences;

import com.sankuai.rigger.library.common.DeviceInfo;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * channel为undefined时，按forward_rules中"前缀=>替换"的规则对请求地址进行转换
 */
public final class ForwardRuleInterceptor implements SharedPreferences.OnSharedPreferenceChangeListener, Interceptor {
    /**
     * Each entry is {prefix, replacement}. After construction the list is replaced whole through
     * this volatile reference and is not edited in place.
     */
    private volatile List<String[]> forwardRules = new ArrayList<String[]>();

    public ForwardRuleInterceptor(SharedPreferences prefs) {
        Set<String> rules = prefs.getStringSet("forward_rules", Collections.<String>emptySet());
        for (String rule : rules) {
            String[] parts = rule.split("=>");
            if (parts.length == 2) {
                forwardRules.add(parts);
            }
        }
        // From here on, edits to forward_rules reach onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
        Request original = chain.request();

        String channel = DeviceInfo.channel;
        if ("undefined".equals(channel)) {
            String originalUrl = original.httpUrl().toString();
            String newUrl = null;
            // The rules come from a Set, so their order is the set's iteration order, and the
            // first matching prefix wins.
            for (String[] rule : forwardRules) {
                if (originalUrl.startsWith(rule[0])) {
                    newUrl = rule[1] + originalUrl.substring(rule[0].length());
                    break;
                }
            }
            if (newUrl != null) {
                return chain.proceed(original.newBuilder().url(newUrl).build());
            }
        }
        return chain.proceed(original);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("forward_rules".equals(key)) {
            List<String[]> newRules = new ArrayList<String[]>();
            Set<String> rules = sharedPreferences.getStringSet("forward_rules", Collections
                    .<String>emptySet());
            for (String rule : rules) {
                String[] parts = rule.split("=>");
                if (parts.length == 2) {
                    newRules.add(parts);
                }
            }
            // A single write publishes the new list, so requests already looping keep using the
            // old one.
            forwardRules = newRules;
        }
    }
}
