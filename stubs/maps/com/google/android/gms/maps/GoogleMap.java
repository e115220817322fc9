/*
 * Stand-in for Google Maps (play-services-maps), which needs Google Play services and a map
 * renderer that this host does not have. Only the members the app calls, doing their plain work;
 * see README.md.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps the markers added and the bounds the camera was last moved to, for a run to read back. */
public final class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private LatLngBounds cameraBounds;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraBounds = update.bounds;
    }

    /**
     * This jumps at once, unlike Google Maps, which animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        cameraBounds = update.bounds;
    }

    /**
     * Google Maps has no such getter.
     */
    public List<Marker> getMarkers() {
        return markers;
    }

    public LatLngBounds getCameraBounds() {
        return cameraBounds;
    }
}
