/*
 * Stand-in for Google Maps (play-services-maps), which needs Google Play services and a map
 * renderer that this host does not have. Only the members the app calls, doing their plain work;
 * see README.md.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move that frames bounds with padding pixels to spare. */
public final class CameraUpdate {
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }
}
