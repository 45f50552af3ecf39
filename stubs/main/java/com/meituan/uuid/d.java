/*
 * Stand-in for the Meituan UUID SDK (com.meituan.uuid, not served by any registry): d.a() is its
 * singleton and b(context) gives the device id. This one makes a random id once and keeps it in
 * the app's preferences.
 */
package com.meituan.uuid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class d {
    private static final d INSTANCE = new d();

    public static d a() {
        return INSTANCE;
    }

    public synchronized String b(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("uuid_stub", Context.MODE_PRIVATE);
        String id = prefs.getString("uuid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("uuid", id).commit();
        }
        return id;
    }
}
