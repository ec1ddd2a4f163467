// Stand-in for Glide's ConnectivityMonitor.ConnectivityListener (library not served): a marker.
package com.bumptech.glide.manager;

public interface ConnectivityListener {
}
