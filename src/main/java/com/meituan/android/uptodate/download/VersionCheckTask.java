/*
 * doInBackground builds the request URL from the constructor values and opens an HttpURLConnection
 * with 15-second timeouts. It parses the UTF-8 body of a 200 reply into VersionInfo with Gson, and
 * every other outcome yields null. onPostExecute only calls super, so nothing is done with the
 * result unless a subclass overrides it.
 */
package com.meituan.android.uptodate.download;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.meituan.android.uptodate.model.VersionInfo;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the update server for the newest version: GET checkUrl?version=&channel=&force=, answered
 * with VersionInfo as JSON. Gives null on any failure.
 */
public class VersionCheckTask extends AsyncTask<Object, Object, VersionInfo> {

    protected final Context context;
    protected final int versionCode;
    protected final String checkUrl;
    protected final String channel;
    protected final boolean forceUpdate;

    public VersionCheckTask(Context context, int versionCode, String checkUrl, String channel, boolean forceUpdate) {
        // Keeps the application context, so a task outliving its Activity does not hold that
        // Activity.
        this.context = context.getApplicationContext();
        this.versionCode = versionCode;
        this.checkUrl = checkUrl;
        this.channel = channel;
        this.forceUpdate = forceUpdate;
    }

    @Override
    protected VersionInfo doInBackground(Object... params) {
        // A null or empty URL returns at once, with no network work.
        if (TextUtils.isEmpty(checkUrl)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            // Example: a base ending in check?app=1 with versionCode 120, channel "web" and force
            // false becomes check?app=1&version=120&channel=web&force=false; existing parameters
            // are kept and a null channel is sent empty.
            String url = Uri.parse(checkUrl).buildUpon()
                    .appendQueryParameter("version", String.valueOf(versionCode))
                    .appendQueryParameter("channel", channel == null ? "" : channel)
                    .appendQueryParameter("force", String.valueOf(forceUpdate))
                    .build().toString();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getResponseCode connects and reads the status; anything but 200 gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                return new Gson().fromJson(reader, VersionInfo.class);
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // Malformed JSON, I/O errors and bad URLs all end here as null.
            return null;
        } finally {
            // Runs on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(VersionInfo versionInfo) {
        super.onPostExecute(versionInfo);
    }
}
