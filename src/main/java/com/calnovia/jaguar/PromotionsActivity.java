/*
 * Shows the promotions screen with a toolbar title and an up button. The up button goes through
 * onBackPressed, which keeps the default behaviour of finishing the activity.
 */
package com.calnovia.jaguar;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import utils.CustomTextViewThin;

public class PromotionsActivity extends AppCompatActivity {

    private Context context;
    private CustomTextViewThin toolbarTitle;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotions);

        context = getApplicationContext();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (CustomTextViewThin) toolbar.findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        toolbarTitle.setText(R.string.promotions_activity_info);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The up arrow acts like the system back button instead of navigating to a declared
        // parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }
}
