/*
 * Shows the rating form for one request. onCreate reads the request id from the launching intent
 * and hands it to a FeedbackFragment placed in the frame layout. When the fragment calls
 * onFeedbackSent, the activity starts MapsActivity as the root of a new task and finishes.
 */
package com.calnovia.jaguar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import fragments.FeedbackFragment;

import utils.CustomTextViewThin;

/**
 * Rating screen for a finished request, opened with the request id in EXTRA_REQUEST_ID. Once the
 * feedback is sent it leads home.
 */
public class FeedbackActivity extends AppCompatActivity implements
        FeedbackFragment.OnFeedbackFragmentInteractionListener {

    public static final String EXTRA_REQUEST_ID = "requestId";

    private Toolbar toolbar;
    private CustomTextViewThin toolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (CustomTextViewThin) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        setTitle("");
        toolbarTitle.setText(R.string.feedback_activity_info);

        // An intent without the extra gives id 0, which is passed to the fragment unchanged.
        int requestId = getIntent().getIntExtra(EXTRA_REQUEST_ID, 0);
        FeedbackFragment feedbackFragment = FeedbackFragment.newInstance(requestId);
        getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, feedbackFragment, "Feedback Fragment").commit();
    }

    @Override
    public void onFeedbackSent() {
        Intent intent = new Intent(FeedbackActivity.this, MapsActivity.class);
        // CLEAR_TASK together with NEW_TASK drops every activity in the task, so Back from the map
        // cannot return to this form.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
