/*
 * Hosts the signup, login and verification fragments in one frame and moves between them through
 * the fragments' listener callbacks. The first screen comes from the showScreen extra (0 signup, 1
 * login). Later forms replace it on the back stack, and the showingLogin and showingVerification
 * flags track whether back should pop a fragment or ask to exit. The flags are saved and restored
 * with the instance state so they stay in step with the restored back stack. A confirmed
 * verification opens MapsActivity and finishes this activity.
 */
package com.calnovia.jaguar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import fragments.LoginFragment;
import fragments.SignupFragment;
import fragments.VerificationFragment;

import utils.PreferenceManager;

public class HandleSignupLoginActivity extends AppCompatActivity implements
        SignupFragment.OnSignupFragmentInteractionListener,
        LoginFragment.OnLoginFragmentInteractionListener,
        VerificationFragment.OnVerificationFragmentInteractionListener{

    private Context context;
    private PreferenceManager preferenceManager;

    /**
     * True while the login form added by onLoginCalled is on the back stack.
     */
    private boolean showingLogin = false;
    /**
     * True while a verification form is on the back stack; it is checked before showingLogin when
     * going back.
     */
    private boolean showingVerification = false;

    /**
     * Defaults to SIGNUP_SCREEN when the extra is missing; any value other than 0 or 1 adds no
     * fragment on a first start.
     */
    private int showScreen = 0;
    private static final int SIGNUP_SCREEN = 0;
    private static final int LOGIN_SCREEN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_handle_signup_login);

        context = getApplicationContext();
        preferenceManager = new PreferenceManager(context);

        Bundle bundle = getIntent().getExtras();

        if(bundle != null && bundle.containsKey("showScreen"))
            showScreen = bundle.getInt("showScreen");

        // A re-created activity gets its fragments and back stack back from the saved state, and
        // the flags with them.
        if(savedInstanceState != null) {
            showingLogin = savedInstanceState.getBoolean("showingLogin");
            showingVerification = savedInstanceState.getBoolean("showingVerification");
        }
        else if(showScreen == SIGNUP_SCREEN) {
            SignupFragment signupFragment = new SignupFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, signupFragment).commit();
        }
        else if(showScreen == LOGIN_SCREEN) {
            LoginFragment loginFragment = new LoginFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, loginFragment).commit();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("showingLogin", showingLogin);
        outState.putBoolean("showingVerification", showingVerification);
    }

    @Override
    public void onLoginCalled() {
        LoginFragment loginFragment = new LoginFragment();
        // Added to the back stack so back returns to the signup form.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, loginFragment)
                .addToBackStack(null).commit();

        showingLogin = true;
    }

    @Override
    public void onSignup(String mobileNumber) {
        Toast.makeText(context, "Signing up", Toast.LENGTH_SHORT).show();
        // The argument tells the verification form whether it follows signup or login;
        // mobileNumber is not passed on.
        VerificationFragment verificationFragment = VerificationFragment.newInstance("signup");
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, verificationFragment)
                .addToBackStack(null).commit();

        showingVerification = true;
    }

    @Override
    public void onLogin() {
        Toast.makeText(context, "Logging In", Toast.LENGTH_SHORT).show();
        VerificationFragment verificationFragment = VerificationFragment.newInstance("login");
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, verificationFragment)
                .addToBackStack(null).commit();
        showingVerification = true;
    }

    @Override
    public void onVerificationConfirmed() {
        Toast.makeText(context, "Account confirmed", Toast.LENGTH_SHORT).show();
        Intent mapsIntent = new Intent(HandleSignupLoginActivity.this, MapsActivity.class);
        // Finishing here keeps back on the map from returning to the auth forms.
        startActivity(mapsIntent);
        finish();
    }

    @Override
    public void onGoToLogin() {
        LoginFragment loginFragment = new LoginFragment();
        // The back stack is emptied and login replaces the form without an entry, so back from
        // this login form asks to exit instead of returning to verification. Both flags are
        // cleared to match.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, loginFragment)
                .commit();
        showingLogin = false;
        showingVerification = false;
    }

    @Override
    public void onBackPressed() {
        // Example: signup, then login through onLoginCalled, then verification through onLogin.
        // The first back pops verification and clears its flag, the second pops login, and the
        // third shows the exit dialog.
        if (showingLogin || showingVerification) {
            if(showingVerification)
                showingVerification = false;
            else if(showingLogin)
                showingLogin = false;
            super.onBackPressed();
        } else {
            showAlertDialog();
        }
    }

    public void showAlertDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage("Are you sure you want to exit?");
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(getString(R.string.dialog_yes_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Exit through the default back handling
                HandleSignupLoginActivity.super.onBackPressed();
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.dialog_no_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

}
