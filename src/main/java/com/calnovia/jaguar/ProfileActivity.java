/*
 * Hosts ProfileFragment in the frame layout under a toolbar with an up arrow. The arrow runs the
 * normal back handling. The fragment's onAddCard callback opens PaymentActivity on top of this
 * screen, so Back returns here.
 */
package com.calnovia.jaguar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import fragments.ProfileFragment;

import utils.CustomTextViewThin;

/**
 * Hosts the profile screen. Its add-card link opens PaymentActivity.
 */
public class ProfileActivity extends AppCompatActivity implements
        ProfileFragment.OnProfileFragmentInteractionListener {

    private Toolbar toolbar;
    private CustomTextViewThin toolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (CustomTextViewThin) toolbar.findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        setTitle("");
        toolbarTitle.setText(R.string.profile_activity_info);

        // Both calls are needed for the up arrow to show; its click is routed below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Up behaves exactly like Back, returning to whichever screen started this one
                // rather than to a fixed parent.
                onBackPressed();
            }
        });

        ProfileFragment profileFragment = new ProfileFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, profileFragment, "Profile Fragment").commit();
    }

    @Override
    public void onAddCard() {
        startActivity(new Intent(ProfileActivity.this, PaymentActivity.class));
    }
}
