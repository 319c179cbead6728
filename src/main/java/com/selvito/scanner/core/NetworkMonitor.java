/*
 * Watches connectivity broadcasts and tells one listener when the active network type changes,
 * including changes to or from -1 for no network. The type is read once at construction so only
 * real changes are reported, and the receiver is registered on the application context for
 * CONNECTIVITY_ACTION.
 */
package com.selvito.scanner.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * NetworkMonitor
 */
public class NetworkMonitor {
    public interface NetworkChangeListener {
        void onNetworkTypeChanged(int type);
    }

    private Context context;
    private BroadcastReceiver receiver;
    private NetworkChangeListener listener;
    private int networkType;

    public NetworkMonitor(Context context, NetworkChangeListener listener) {
        if (context == null || listener == null) {
            // Both arguments are required; a null fails here rather than later inside a broadcast.
            throw new NullPointerException();
        }

        this.context = context.getApplicationContext();
        this.listener = listener;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int networkType = getNetworkType();

                // Broadcasts that leave the type unchanged are dropped, so the listener sees each
                // transition once.
                if (networkType != NetworkMonitor.this.networkType) {
                    NetworkMonitor.this.networkType = networkType;
                    NetworkMonitor.this.listener.onNetworkTypeChanged(networkType);
                }
            }
        };

        // Read before registering, because the sticky CONNECTIVITY_ACTION broadcast arrives right
        // after registration and would otherwise report the current type as a change.
        networkType = getNetworkType();

        this.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    public int getNetworkType() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                // Returns a ConnectivityManager TYPE_ constant; with no active network
                // getActiveNetworkInfo returns null, the resulting exception lands in the catch,
                // and -1 comes back.
                return connectivityManager.getActiveNetworkInfo().getType();
            }
        } catch (Exception ignored) { }

        return -1;
    }
}
