/*
 * Shows the technician-unavailable fragment. Leaving it by back clears the stored request, the
 * same fields CancelActivity clears on success, and opens MapsActivity in a fresh task.
 */
package com.calnovia.jaguar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import fragments.TechUnavailableFragment;

import utils.CustomTextViewThin;
import utils.PreferenceManager;

public class MessageActivity extends AppCompatActivity {
    private Context mContext;
    private Toolbar toolbar;
    private CustomTextViewThin toolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        this.mContext = getApplicationContext();
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.toolbarTitle = (CustomTextViewThin) this.toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(this.toolbar);
        setTitle("");
        this.toolbarTitle.setText(R.string.service_location_prompt);
        // A re-created activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            TechUnavailableFragment techUnavailableFragment = new TechUnavailableFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, techUnavailableFragment, "Tech Unavailable").commit();
        }
    }

    /**
     * Clears the stored request id, technician, status, serving address and position, timeout and
     * start time, then opens MapsActivity with CLEAR_TASK and NEW_TASK so no earlier screen of the
     * request stays reachable.
     */
    public void cleanPreferences() {
        PreferenceManager preferenceManager = new PreferenceManager(this);
        preferenceManager.setRequestId(null);
        preferenceManager.setTechnicianId(null);
        preferenceManager.setRequestStatus(null);
        preferenceManager.setServingAddress(null);
        preferenceManager.setServingLatlng(null);
        preferenceManager.setCustomerTimeOut(-1);
        preferenceManager.setRequestStartTime(0);
        Intent intent = new Intent(this, MapsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back never returns to the previous screen here; it always ends the request state through
        // cleanPreferences.
        cleanPreferences();
    }
}
