/*
 * Forwards each broadcast it receives to one listener as either a connected or a disconnected
 * call. The choice comes from AndroidUtils.isNetworkConnected at delivery time, not from the
 * intent's contents.
 */
package com.raldenex.randomchatvideo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.raldenex.randomchatvideo.utils.AndroidUtils;

/**
 * Connectivity receiver: on each broadcast it tells the listener whether a network is connected.
 */
public class NetworkReceiver extends BroadcastReceiver {

    /**
     * Holds a single listener: setting another replaces it, and setting null silences the
     * receiver.
     */
    private NetworkListener listener;

    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive with no listener are dropped without checking connectivity.
        if (listener == null) {
            return;
        }
        if (AndroidUtils.isNetworkConnected(context)) {
            listener.onNetworkConnected();
        } else {
            listener.onNetworkDisconnected();
        }
    }

    public interface NetworkListener {
        void onNetworkConnected();

        void onNetworkDisconnected();
    }
}
