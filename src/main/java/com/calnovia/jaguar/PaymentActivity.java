/*
 * Manages the payment screens in one frame. A first start shows the saved card list when
 * PreferenceManager reports a card, and otherwise the add-card prompt. The prompt's callback puts
 * the card form on the back stack and sets showingAddCardDetails, which back uses to pop the form
 * and restore the title. With no form open, back asks before exiting. Submitting a card opens
 * MapsActivity and finishes, while onContinue opens MapsActivity but leaves this activity in the
 * stack.
 */
package com.calnovia.jaguar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import fragments.AddCardDetailsFragment;
import fragments.AddCardPromptFragment;
import fragments.PaymentListFragment;

import utils.CustomTextViewThin;
import utils.PreferenceManager;

public class PaymentActivity extends AppCompatActivity implements
        AddCardPromptFragment.OnAddCardPromptFragmentInteractionListener,
        AddCardDetailsFragment.OnAddCardDetailsFragmentInteractionListener,
        PaymentListFragment.OnPaymentListFragmentInteractionListener {

    private Context mContext;
    private Toolbar toolbar;
    private CustomTextViewThin toolbarTitle;
    /**
     * True while the card form is on the back stack; it is saved with the instance state.
     */
    private boolean showingAddCardDetails = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (CustomTextViewThin) toolbar.findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarTitle.setText(R.string.payment_activity_info);

        mContext = getApplicationContext();

        // A re-created activity gets its fragments back from the saved state, and the card form's
        // flag and title with them.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("showingAddCardDetails")) {
                toolbarTitle.setText(R.string.add_card);
                showingAddCardDetails = true;
            }
        } else if (new PreferenceManager(mContext).getIsCardAdded()) {
            // With a card saved, the saved cards are listed instead of the prompt.
            PaymentListFragment paymentListFragment = new PaymentListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, paymentListFragment, "PAYMENT_LIST").commit();
        } else {
            AddCardPromptFragment addCardPromptFragment = new AddCardPromptFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.frame_layout, addCardPromptFragment, "ADD_CARD_PROMPT").commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("showingAddCardDetails", showingAddCardDetails);
    }

    @Override
    public void onAddCardFromPrompt() {
        AddCardDetailsFragment addCardDetailsFragment = new AddCardDetailsFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_layout, addCardDetailsFragment, "ADD_CARD_DETAILS")
                .addToBackStack(null).commit();

        toolbarTitle.setText(R.string.add_card);

        showingAddCardDetails = true;
    }

    @Override
    public void onCardDetailSubmit() {
        Toast.makeText(mContext, "Card added", Toast.LENGTH_SHORT).show();
        Intent homeIntent = new Intent(PaymentActivity.this, MapsActivity.class);
        startActivity(homeIntent);
        // Finishing keeps back on the map from returning to the card form.
        finish();
    }

    @Override
    public void onBackPressed() {
        if(showingAddCardDetails) {
            toolbarTitle.setText(R.string.payment_activity_info);
            super.onBackPressed();
            // Cleared after the pop, so a second back shows the exit dialog.
            showingAddCardDetails = false;
        } else {
            showAlertDialog();
        }
    }

    @Override
    public void onContinue() {
        Intent homeIntent = new Intent(PaymentActivity.this, MapsActivity.class);
        // The activity is not finished, so back from the map returns to this screen.
        startActivity(homeIntent);
    }

    public void showAlertDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage("Are you sure you want to exit?");
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(getString(R.string.dialog_yes_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Exit through the default back handling
                PaymentActivity.super.onBackPressed();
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
