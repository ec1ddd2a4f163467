// Stand-in for Glide's network callback inside its connectivity monitor (library not served): keeps the monitor.
package com.bumptech.glide.manager;

import android.net.ConnectivityManager;

import diskcache.Editor;

public class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
    public final Editor monitor;

    public ConnectivityCallback(Editor monitor) {
        this.monitor = monitor;
    }
}
