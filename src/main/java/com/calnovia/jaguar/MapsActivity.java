/*
 * Runs the home screen. onCreate builds the toolbar, the navigation drawer and the cancel button,
 * and adds a map fragment whose onMapReady callback draws the stored request. When a network is
 * connected, it also starts FetchConfig. All shared state lives in PreferenceManager: onResume
 * re-reads the request id to show or hide the cancel button, and onMapReady reads the technician
 * and service positions. FetchConfig writes the cancel window and share text on success, or sends
 * the user to login on a 401.
 */
package com.calnovia.jaguar;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;

import objects.CustomDrawerAdapter;
import objects.DrawerItem;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CustomTextViewThin;
import utils.DrawRouteOnMap;
import utils.NetworkUtils;
import utils.PreferenceManager;

/**
 * Home screen: the map, with the stored request's technician and service location on it, and a
 * drawer leading to profile, cards, history and promotions. It also fetches the config that the
 * cancel and receipt screens read from preferences.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    private Context context;
    private Toolbar toolbar;
    private CustomTextViewThin toolbarTitle;
    private DrawerLayout drawerLayout;
    private RecyclerView drawerList;
    private CustomDrawerAdapter drawerAdapter;
    private Button cancelRequestBtn;
    private PreferenceManager preferenceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // Held as the application context, not the activity; PreferenceManager and the toasts in
        // FetchConfig use it.
        context = getApplicationContext();
        preferenceManager = new PreferenceManager(context);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (CustomTextViewThin) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        setTitle("");
        toolbarTitle.setText(R.string.app_name);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle puts the drawer icon in the toolbar. syncState must follow addDrawerListener
        // so the icon matches the drawer's current open state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        // The order of these items fixes the positions that the click switch below expects, so
        // adding or moving an item means renumbering those cases.
        ArrayList<DrawerItem> drawerItems = new ArrayList<>();
        drawerItems.add(new DrawerItem(1, getString(R.string.profile_activity_info), R.drawable.ic_profile));
        drawerItems.add(new DrawerItem(1, getString(R.string.payment_activity_info), R.drawable.ic_card));
        // An item of type 2 is drawn by CustomDrawerAdapter as its footer line.
        drawerItems.add(new DrawerItem(2, "", 0));
        drawerItems.add(new DrawerItem(1, getString(R.string.history_activity_info), R.drawable.ic_history));
        drawerItems.add(new DrawerItem(1, getString(R.string.promotions_activity_info), R.drawable.ic_promotions));

        drawerList = (RecyclerView) findViewById(R.id.drawer_list);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        drawerAdapter = new CustomDrawerAdapter(this, drawerItems);
        drawerList.setAdapter(drawerAdapter);
        drawerAdapter.SetOnItemClickListener(new CustomDrawerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Class<?> screen = null;
                // Positions run one past the drawerItems indexes, with 0 taken by the header:
                // profile 1, payment 2, footer 3, history 4, promotions 5. The header and footer
                // match no case, leave screen null and do nothing.
                switch (position) {
                    case 1:
                        screen = ProfileActivity.class;
                        break;
                    case 2:
                        screen = PaymentActivity.class;
                        break;
                    case 4:
                        screen = HistoryActivity.class;
                        break;
                    case 5:
                        screen = PromotionsActivity.class;
                        break;
                }
                if (screen != null) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    startActivity(new Intent(MapsActivity.this, screen));
                }
            }
        });

        cancelRequestBtn = (Button) findViewById(R.id.cancel_request_btn);
        cancelRequestBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MapsActivity.this, CancelActivity.class));
            }
        });

        // The map fragment is created in code and added to R.id.map. getMapAsync calls onMapReady
        // on this activity once the map can be drawn.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.map, mapFragment, "Map").commit();
        mapFragment.getMapAsync(this);

        // Without a connection the config is not fetched at all, so preferences keep whatever the
        // last successful fetch stored.
        if (NetworkUtils.getConnectivityStatus(context) != NetworkUtils.TYPE_NOT_CONNECTED) {
            new FetchConfig().execute();
        } else {
            Toast.makeText(context, "Please check your internet settings", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The header shows the stored first name, which the profile screen may have changed.
        drawerAdapter.dataSetChanged();
        // A stored request id is the only sign of an active request; without one the button is
        // removed from the layout. This is checked on every resume so it reflects any change made
        // while another screen was on top.
        cancelRequestBtn.setVisibility(preferenceManager.getRequestId() != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Puts the stored request on the map: the technician and the service location, framed
     * together, with the technician marker pulsing.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng technicianLatLng = preferenceManager.getTechnicianLatlng();
        LatLng servingLatLng = preferenceManager.getServingLatlng();
        // Nothing is drawn unless a request id and both positions are stored; if any one is
        // missing, the map stays empty.
        if (preferenceManager.getRequestId() == null || technicianLatLng == null || servingLatLng == null) {
            return;
        }
        Marker technicianMarker = googleMap.addMarker(new MarkerOptions().position(technicianLatLng)
                .title(getString(R.string.technician)));
        Address servingAddress = preferenceManager.getServingAddress();
        // The service marker is titled with the first line of the stored address, or with the
        // location prompt string when no address is stored.
        googleMap.addMarker(new MarkerOptions().position(servingLatLng)
                .title(servingAddress != null ? servingAddress.getAddressLine(0) : getString(R.string.service_location_prompt)));
        // The technician marker is handed over with both positions; this activity keeps no
        // reference to it.
        new DrawRouteOnMap(technicianLatLng, servingLatLng, this, googleMap, technicianMarker).execute();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only when the drawer is shut does it leave the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * GETs the config with the stored token and keeps the customer's free-cancel window and the
     * share text in preferences.
     */
    public class FetchConfig extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            // Runs off the main thread. The token is read from preferences at call time, and the
            // config URL comes from the string resources.
            Request request = new Request.Builder()
                    .url(getString(R.string.diagnostic_fee_url))
                    .header("Authorization", "Bearer " + preferenceManager.getToken())
                    .build();
            OkHttpClient client = new OkHttpClient();
            String responseString = null;
            try {
                // Any HTTP status is read as a body. Only a network or read failure leaves
                // responseString null; the server's own code is checked later in the JSON meta
                // object.
                Response response = client.newCall(request).execute();
                responseString = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String response) {
            // Runs on the main thread, so toasts and starting activities are allowed here.
            if (response == null) {
                Toast.makeText(context, "No response received from server", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                JSONObject responseObj = new JSONObject(response);
                JSONObject metaObj = responseObj.getJSONObject("meta");
                int responseCode = metaObj.getInt("code");
                // A 401 in meta opens the login form (showScreen 1, the same value as
                // WelcomeActivity's LOGIN_SCREEN) and finishes the map screen.
                if (responseCode == 401) {
                    Intent intent = new Intent(MapsActivity.this, HandleSignupLoginActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("showScreen", 1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                } else if (responseCode == 200) {
                    JSONObject resultObj = responseObj.getJSONObject("result");
                    // If share_text is missing, the timeout has already been saved by the time the
                    // JSONException is thrown.
                    preferenceManager.setMaxCustomerTimeOut(resultObj.getInt("max_customer_timeout"));
                    preferenceManager.setShareText(resultObj.getString("share_text"));
                } else {
                    // Any other code shows the server's meta message as it is.
                    Toast.makeText(context, metaObj.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(context, "Malformed JSON", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }
}
