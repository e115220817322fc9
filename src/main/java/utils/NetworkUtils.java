/*
 * A single static check of the active network, returning its ConnectivityManager type or the
 * not-connected marker.
 */
package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a data connection.
 */
public class NetworkUtils {

    /**
     * Kept apart from ConnectivityManager's TYPE_* values, which start at 0 (TYPE_MOBILE).
     */
    public static final int TYPE_NOT_CONNECTED = -1;

    /**
     * Returns the ConnectivityManager type of the active network, or TYPE_NOT_CONNECTED when no
     * network is connected.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that exists but is still connecting, or has dropped, counts as not connected.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            // MapsActivity only compares the result against TYPE_NOT_CONNECTED, so any connected
            // type, mobile or wifi, lets it fetch.
            return activeNetwork.getType();
        }
        return TYPE_NOT_CONNECTED;
    }
}
