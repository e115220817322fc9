/*
 * Stand-in for Google Maps (play-services-maps), which needs Google Play services and a map
 * renderer that this host does not have. Only the members the app calls, doing their plain work;
 * see README.md.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move that frames bounds (the padding only matters to a renderer). */
public final class CameraUpdate {
    final LatLngBounds bounds;

    CameraUpdate(LatLngBounds bounds) {
        this.bounds = bounds;
    }
}
