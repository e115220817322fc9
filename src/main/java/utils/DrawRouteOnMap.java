/*
 * Frames two map points on screen and then pulses a marker. doInBackground only returns a fixed
 * string, which onPostExecute ignores. All the visible work runs on the main thread in
 * onPostExecute: it fits the camera to bounds covering source and destination, then passes an
 * inflated marker view to Utilities.pulseMarker for 3000 ms.
 */
package utils;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.calnovia.jaguar.R;

public class DrawRouteOnMap extends AsyncTask<Void, Void, String> {

    private static final String TAG = "DrawRouteOnMap";
    LatLng source;
    LatLng destination;
    Context context;
    GoogleMap mMap;
    Marker technicianMarker;

    public DrawRouteOnMap(LatLng source, LatLng destination, Context context, GoogleMap mMap, Marker technicianMarker) {
        this.source = source;
        this.destination = destination;
        this.context = context;
        this.mMap = mMap;
        this.technicianMarker = technicianMarker;
    }

    @Override
    protected String doInBackground(Void... params) {
        return "{}";
    }

    @Override
    protected void onPostExecute(String jsonResults) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(source);
        builder.include(destination);
        LatLngBounds bounds = builder.build();
        // The padding is given as 120 dp and converted to pixels, because newLatLngBounds takes
        // its padding in pixels.
        int padding = Utilities.convertDpToPixel(context, 120);
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mMap.moveCamera(cu);
        mMap.animateCamera(cu);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.blue_truck_marker, null);
        Utilities.pulseMarker(context, mMap, view, technicianMarker, 3000L);
    }
}
