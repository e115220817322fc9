/*
 * Stand-in for Google Maps (play-services-maps), which needs Google Play services and a map
 * renderer that this host does not have. Only the members the app calls, doing their plain work;
 * see README.md.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private BitmapDescriptor icon;
    private float alpha = 1f;

    public Marker(MarkerOptions options) {
        // Only the position is kept, while Google Maps markers also carry the options' title.
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getAlpha() {
        return alpha;
    }
}
