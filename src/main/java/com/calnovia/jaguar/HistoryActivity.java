/*
 * Shows the service history list and, on top of it, the receipt of a tapped entry. The receipt
 * fragment is added over the list with a back stack entry. showingReceipt and the toolbar title
 * track which one is on top, so back from the receipt or its done button pops back to the list and
 * restores the title. The flag is saved with the instance state so a re-created activity keeps the
 * receipt title.
 */
package com.calnovia.jaguar;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import fragments.HistoryFragment;
import fragments.ReceiptFragment;

import utils.CustomTextViewThin;

public class HistoryActivity extends AppCompatActivity implements
        HistoryFragment.OnHistoryFragmentInteractionListener,
        ReceiptFragment.OnReceiptFragmentInteractionListener {

    private Context context;
    private Toolbar toolbar;
    private CustomTextViewThin toolbarTitle;
    /**
     * True while a receipt is on the back stack; decides the toolbar title on back.
     */
    private boolean showingReceipt = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        context = getApplicationContext();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (CustomTextViewThin) toolbar.findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        toolbarTitle.setText(R.string.history_activity_info);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        // The first fragment is not on the back stack, so back from the list closes the activity.
        // A re-created activity gets its fragments back from the saved state, and the receipt
        // flag and title with them.
        if (savedInstanceState == null) {
            HistoryFragment historyFragment = new HistoryFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, historyFragment, "History Fragment").commit();
        } else if (savedInstanceState.getBoolean("showingReceipt")) {
            toolbarTitle.setText("Receipt");
            showingReceipt = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("showingReceipt", showingReceipt);
    }


    @Override
    public void onHistoryItemClicked(int id) {
        ReceiptFragment receiptFragment = ReceiptFragment.newInstance(Integer.toString(id));
        // add rather than replace keeps the list fragment beneath, so popping the receipt shows
        // the list again without re-creating it.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frameLayout, receiptFragment, "Receipt Fragment")
                .addToBackStack("History Fragment").commit();
        toolbarTitle.setText("Receipt");
        showingReceipt = true;
    }

    @Override
    public void onDoneClicked() {
        // Goes through onBackPressed so the title and flag reset the same way as a hardware back.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if(showingReceipt) {
            toolbarTitle.setText("History");
            showingReceipt = false;
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
