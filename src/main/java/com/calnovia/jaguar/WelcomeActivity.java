/*
 * Decides where the app starts, using two stored flags. A registered user is sent to MapsActivity.
 * Otherwise, if the intro has been seen before, the signup form opens at once. Only on the first
 * launch is the layout inflated, with the intro page and two buttons. Every exit path finishes
 * this activity, so it never stays in the back stack.
 */
package com.calnovia.jaguar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import fragments.InfoFragment;

import utils.CustomTextViewThin;
import utils.PreferenceManager;

/**
 * The launcher. A registered user goes straight to MapsActivity, and a returning one to the
 * signup form. On the first launch it shows the intro page with buttons to sign up or log in.
 */
public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Values of the showScreen extra that HandleSignupLoginActivity receives; MapsActivity also
     * passes 1 when it sends the user to login.
     */
    private static final int SIGNUP_SCREEN = 0;
    private static final int LOGIN_SCREEN = 1;

    private PreferenceManager preferenceManager;
    private Toolbar toolbar;
    private CustomTextViewThin toolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getApplicationContext());

        // The registration check comes first, so a registered user never touches the first-launch
        // flag. The return skips setContentView, so this activity finishes without ever getting a
        // layout.
        if (preferenceManager.getIsRegistered()) {
            startActivity(new Intent(WelcomeActivity.this, MapsActivity.class));
            finish();
            return;
        }
        // A user who is not registered but has seen the intro lands on signup, not login.
        if (!preferenceManager.isFirstTimeLaunch()) {
            openSignupLogin(SIGNUP_SCREEN);
            return;
        }

        setContentView(R.layout.activity_welcome);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (CustomTextViewThin) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        setTitle("");
        toolbarTitle.setText(R.string.app_name);

        // Both buttons share this activity's onClick, which tells them apart by view id.
        findViewById(R.id.sign_up_btn).setOnClickListener(this);
        findViewById(R.id.log_in_btn).setOnClickListener(this);

        InfoFragment infoFragment = InfoFragment.newInstance(R.drawable.info_image,
                R.string.welcome_heading, R.string.welcome_detail);
        getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, infoFragment, "Intro").commit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sign_up_btn:
                openSignupLogin(SIGNUP_SCREEN);
                break;
            case R.id.log_in_btn:
                openSignupLogin(LOGIN_SCREEN);
                break;
        }
    }

    /**
     * The intro counts as seen once the user leaves it, so later launches skip it.
     */
    private void openSignupLogin(int showScreen) {
        preferenceManager.setFirstTimeLaunch(false);
        Intent intent = new Intent(WelcomeActivity.this, HandleSignupLoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("showScreen", showScreen);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }
}
