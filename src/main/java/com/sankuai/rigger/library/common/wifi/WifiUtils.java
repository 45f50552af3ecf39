/*
 * Runs Wi-Fi scans and connections behind a location permission check. Both public entry points
 * get WifiManager from the application context, request ACCESS_COARSE_LOCATION through
 * requestPermissions, and continue in a PermissionCallback. scanWifi registers a one-shot receiver
 * and starts a scan. connectToNetwork builds a WifiConfiguration from the cached scan results,
 * replaces any saved one, and hands a WifiConnectReceiver the quoted SSID to watch.
 * connectToNetwork reports every failure to the receiver as onUnintendedConnection, and denied
 * permission as onDisconnected.
 */
package com.sankuai.rigger.library.common.wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;

public final class WifiUtils {
    private WifiUtils() {
    }

    /**
     * Pushes one item through RxPermissions.ensure, which emits a single Boolean that is true only
     * when all listed permissions are granted. A denial and a stream error both map to
     * onPermissionDenied, and a null callback is tolerated.
     */
    private static void requestPermissions(Activity activity, final PermissionCallback callback, String... permissions) {
        Observable.just(null)
                .compose(new RxPermissions(activity).ensure(permissions))
                .subscribe(new Action1<Boolean>() {
                       @Override
                       public final void call(Boolean granted) {
                           if (granted) {
                               if (callback != null) {
                                   callback.onPermissionGranted();
                               }

                           } else if (callback != null) {
                               callback.onPermissionDenied();
                           }
                       }
                   }
                        , new Action1<Throwable>() {
                           @Override
                           public final void call(Throwable throwable) {
                               if (callback != null) {
                                   callback.onPermissionDenied();
                               }
                           }
                       });
    }

    /**
     * Results arrive asynchronously through the callback once the scan broadcast comes in. A
     * denied location permission ends in onFailure.
     */
    public static void scanWifi(final Activity activity, final ScanCallback callback) {
        final WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            requestPermissions(activity, new PermissionCallback() {
                public void onPermissionGranted() {
                    if (wifiManager.isWifiEnabled()) {
                        // One-shot receiver: it unregisters before delivering, so later scan
                        // broadcasts cannot call back again. Any exception from unregistering is
                        // ignored so that the results are still delivered.
                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            public void onReceive(Context context, Intent intent) {
                                try {
                                    activity.unregisterReceiver(this);
                                } catch (Exception ignored) {
                                }
                                if (callback != null) {
                                    callback.onScanResults(wifiManager.getScanResults());
                                }
                            }
                        };
                        // Registered before startScan so that the broadcast from a quickly
                        // finished scan is not missed.
                        activity.registerReceiver(broadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                        wifiManager.startScan();
                    } else {
                        callback.onError(new WifiException("Wifi is not enabled."));
                    }
                }

                public void onPermissionDenied() {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION});
        } else {
            callback.onError(new WifiException("Failed to get WifiManager."));
        }
    }

    /**
     * Reports the outcome only through the receiver's callbacks; with a null receiver nothing is
     * reported. ssid is the plain, unquoted name and must be non-null because ssid.equals is
     * called on it.
     */
    public static void connectToNetwork(final Activity activity, final String ssid, final String password, final WifiConnectReceiver receiver) {
        final WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            requestPermissions(activity, new PermissionCallback() {
                public void onPermissionGranted() {
                    // Uses the results of the last scan without starting a new one, so the SSID
                    // must already appear there.
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    for (ScanResult result : scanResults) {
                        // ScanResult.SSID holds the unquoted name, so the plain ssid is compared.
                        // The first matching result decides the security type.
                        if (ssid.equals(result.SSID)) {
                            // Build a configuration matching the security type advertised by the access point
                            WifiConfiguration wifiConfiguration = new WifiConfiguration();
                            wifiConfiguration.SSID = '\"' + ssid + '\"';
                            String capabilities = result.capabilities;
                            // These are substring tests on capabilities. For example,
                            // "[WPA2-PSK-CCMP][ESS]" takes the PSK branch, "[WEP][ESS]" takes the
                            // WEP branch, and "[ESS]" falls through to open.
                            if (capabilities.contains("WPA2")) {
                                wifiConfiguration.preSharedKey = '\"' + password + '\"';
                            } else if (capabilities.contains("WPA")) {
                                wifiConfiguration.preSharedKey = '\"' + password + '\"';
                            } else if (capabilities.contains("WEP")) {
                                // The WEP key goes into slot 0, and wepTxKeyIndex then selects
                                // that slot.
                                wifiConfiguration.wepKeys[0] = '\"' + password + '\"';
                                wifiConfiguration.wepTxKeyIndex = 0;
                                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                            } else {
                                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                            }

                            // Replace any stored network with the same SSID, then connect to the new one
                            // Only the first stored config with this SSID is removed.
                            WifiConfiguration savedConfig = WifiUtils.findConfiguredNetwork(wifiManager, wifiConfiguration.SSID);
                            if (savedConfig != null) {
                                wifiManager.removeNetwork(savedConfig.networkId);
                                wifiManager.saveConfiguration();
                            }

                            // The id returned by addNetwork is not used. Instead, the network is
                            // looked up again by quoted SSID to read its networkId.
                            wifiManager.addNetwork(wifiConfiguration);
                            savedConfig = WifiUtils.findConfiguredNetwork(wifiManager, wifiConfiguration.SSID);
                            if (savedConfig != null) {
                                wifiManager.disconnect();
                                // Passing true disables the other configured networks, so the
                                // device attaches to this one.
                                wifiManager.enableNetwork(savedConfig.networkId, true);
                                if (receiver != null) {
                                    // Registered before reconnect so that the CONNECTING and
                                    // CONNECTED broadcasts that follow are observed and matched
                                    // against the quoted SSID.
                                    receiver.ssid = wifiConfiguration.SSID;
                                    activity.registerReceiver(receiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                                }

                                // If reconnect returns false, the watch is cancelled and the
                                // failure is reported as onUnintendedConnection.
                                if (!wifiManager.reconnect()) {
                                    if (receiver != null) {
                                        try {
                                            activity.unregisterReceiver(receiver);
                                        } catch (Exception ignored) {
                                        }

                                        new WifiException(String.format("WifiManager reconnect to \'%s\' failed.", wifiConfiguration.SSID));
                                        receiver.onUnintendedConnection();
                                    }
                                }
                            } else if (receiver != null) {
                                new WifiException(String.format("WifiConfiguration for ssid \'%s\' not found.", wifiConfiguration.SSID));
                                receiver.onUnintendedConnection();
                            }

                            // Only the first matching scan result is processed. Leaving the loop
                            // without returning means the SSID was not among the results.
                            return;
                        }
                    }

                    if (receiver != null) {
                        new WifiException(String.format("ssid \'%s\' is not in the scan results", ssid));
                        receiver.onUnintendedConnection();
                    }

                }

                // Permission denial is the only path that calls onDisconnected.
                public void onPermissionDenied() {
                    if (receiver != null) {
                        receiver.onDisconnected();
                    }
                }
            }, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION});
        } else if (receiver != null) {
            new WifiException("Failed to get WifiManager.");
            receiver.onUnintendedConnection();
        }
    }

    /**
     * Compares against WifiConfiguration.SSID, which holds the quoted form, so callers pass the
     * quoted SSID. Returns the first match, or null when nothing matches or an argument is null.
     */
    private static WifiConfiguration findConfiguredNetwork(WifiManager wifiManager, String ssid) {
        if (wifiManager != null && ssid != null) {
            List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
            Iterator<WifiConfiguration> iterator = wifiConfigurations.iterator();

            while (iterator.hasNext()) {
                WifiConfiguration config = iterator.next();
                if (config.SSID != null && config.SSID.equals(ssid)) {
                    return config;
                }
            }
        }

        return null;
    }

    /**
     * Swallows the exception thrown when the receiver is not registered, for example after it
     * unregistered itself on firing. Callers can therefore call this unconditionally.
     */
    public static void unregisterConnectReceiver(Activity activity, WifiConnectReceiver receiver) {
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Listens for NETWORK_STATE_CHANGED_ACTION, the same broadcast that connectToNetwork registers
     * the connect receiver for.
     */
    public static void registerSsidReceiver(Activity activity, WifiStateReceiver ssidReceiver) {
        activity.registerReceiver(ssidReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    public static void unregisterSsidReceiver(Activity activity, WifiStateReceiver ssidReceiver) {
        try {
            activity.unregisterReceiver(ssidReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * Carries the permission result from requestPermissions back into the caller's continuation.
     */
    private interface PermissionCallback {
        void onPermissionGranted();

        void onPermissionDenied();
    }
}
