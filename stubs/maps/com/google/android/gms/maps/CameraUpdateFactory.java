/*
 * Stand-in for Google Maps (play-services-maps), which needs Google Play services and a map
 * renderer that this host does not have. Only the members the app calls, doing their plain work;
 * see README.md.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * The padding is ignored here, unlike Google Maps, which keeps it clear around the bounds.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds);
    }
}
