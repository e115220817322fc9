/*
 * Lets the customer cancel the current service request. onCreate reads the free-cancellation
 * timeout, the stored request start time and the token from PreferenceManager, then runs a
 * once-a-second countdown of how long cancelling stays free of penalty. The yes button starts
 * CancelRequest: onPreExecute hides the prompt, doInBackground posts the stored request id with
 * the token off the main thread, and onPostExecute handles the result. On success it clears the
 * stored request and shows the done state; a 401 code sends the user to login; anything else
 * restores the prompt with an error toast. The requestCancelled flag set on success makes back and
 * done open MapsActivity in a fresh task.
 */
package com.calnovia.jaguar;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CustomTextViewRegular;
import utils.CustomTextViewThin;
import utils.NetworkUtils;
import utils.PreferenceManager;
import utils.Utilities;

public class CancelActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Minutes the customer may cancel without penalty, read once in onCreate and used both in the
     * info text and in the countdown length.
     */
    private int maxCustomerTimeOut;
    /**
     * Sent by CancelRequest as a bearer token in the Authorization header.
     */
    private String authToken;

    private PreferenceManager preferenceManager;
    /**
     * Set only when the server returns code 200; after that, back goes to MapsActivity instead of
     * the previous screen.
     */
    private boolean requestCancelled = false;

    private Context context;
    private ProgressBar progress;
    private CustomTextViewRegular errorMessageTextView;
    private Toolbar toolbar;
    private CustomTextViewThin toolbarTitle;
    private CustomTextViewThin timerTextView;
    private CustomTextViewThin titleTextView;
    private CustomTextViewThin contentTextView;
    private CustomTextViewThin reqCancelledTextView;
    private CustomTextViewThin infoDetailTextView;
    private Button noBtn;
    private Button yesBtn;
    private Button doneBtn;
    private LinearLayout linearButtonContainer;
    private RelativeLayout relativeImageContainer;
    private CountDownTimer countDownTimer;

    /**
     * Content type of the JSON body that CancelRequest posts.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel);

        context = getApplicationContext();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (CustomTextViewThin) toolbar.findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        setTitle("");
        toolbarTitle.setText(R.string.service_location_prompt);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        preferenceManager = new PreferenceManager(context);

        maxCustomerTimeOut = preferenceManager.getMaxCustomerTimeOut();
        authToken = preferenceManager.getToken();

        errorMessageTextView = (CustomTextViewRegular)findViewById(R.id.errorMessageTextView);
        errorMessageTextView.setVisibility(View.GONE);

        progress = (ProgressBar)findViewById(R.id.progress);
        progress.setVisibility(View.GONE);

        titleTextView = (CustomTextViewThin)findViewById(R.id.info_heading_text_view);
        contentTextView = (CustomTextViewThin)findViewById(R.id.info_detail_text_view);
        timerTextView = (CustomTextViewThin)findViewById(R.id.timer_text_view);
        reqCancelledTextView = (CustomTextViewThin)findViewById(R.id.req_cancelled_text_view);
        infoDetailTextView = (CustomTextViewThin)findViewById(R.id.info_detail_text_view);

        // The timeout appears twice in the sentence, between the three string resources, each part
        // joined with single spaces.
        infoDetailTextView.setText(
                getString(R.string.cancel_request_content_1)
                + " " + maxCustomerTimeOut + " " +
                getString(R.string.cancel_request_content_2)
                + " " + maxCustomerTimeOut
                + " " + getString(R.string.cancel_request_content_3));

        yesBtn = (Button)findViewById(R.id.yes_btn);
        yesBtn.setOnClickListener(this);

        noBtn = (Button)findViewById(R.id.no_btn);
        noBtn.setOnClickListener(this);

        doneBtn = (Button)findViewById(R.id.done_btn);
        doneBtn.setOnClickListener(this);

        linearButtonContainer = (LinearLayout)findViewById(R.id.linear_button_container);
        relativeImageContainer = (RelativeLayout)findViewById(R.id.relative_image_container);

        long currentTime = Calendar.getInstance().getTimeInMillis();

        Log.e("currentTime", Long.toString(currentTime));

        // Stored when the request was made; the success path of CancelRequest resets it to 0.
        long requestStartTime = preferenceManager.getRequestStartTime();

        Log.e("requestStartTime", Long.toString(requestStartTime));

        // Time left in the free cancellation window, in milliseconds
        long timeDiff = (maxCustomerTimeOut * 60 * 1000) - (currentTime - requestStartTime);

        // Example: a timeout of 5 minutes with a request made 2 minutes ago gives 300000 - 120000
        // = 180000 ms, so the timer shows about three minutes and counts down from there.
        Log.e("timeDiff", Long.toString(timeDiff));

        // If the window has already passed, timeDiff is zero or negative and the timer goes
        // straight to onFinish. Otherwise it ticks once a second until onDestroy cancels it.
        countDownTimer = new CountDownTimer(timeDiff, 1000) {

            // Reused across ticks; it holds only the text last shown.
            String timeLeft = "";

            public void onTick(long millisUntilFinished) {
                // millisUntilFinished is cast to int before formatting.
                timeLeft = Utilities.formatMillis((int) millisUntilFinished);
                timerTextView.setText("Time remaining to cancel without penalty : " + timeLeft);
            }

            public void onFinish() {
                timerTextView.setText("You will have to pay penalty if you cancel now");
            }

        }.start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks from writing to timerTextView after the activity is gone.
        countDownTimer.cancel();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.yes_btn:
                // Without a connection no request is sent and the prompt stays as it is.
                if (NetworkUtils.getConnectivityStatus(context) != NetworkUtils.TYPE_NOT_CONNECTED) {
                    new CancelRequest().execute();
                } else {
                    Toast.makeText(context, "Please check your internet settings", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.no_btn:
                onBackPressed();
                break;

            case R.id.done_btn:
                // CLEAR_TASK with NEW_TASK drops every activity in the task, so back from the map
                // cannot return to this screen. The done button only becomes visible after a
                // successful cancel.
                Intent intent = new Intent(CancelActivity.this, MapsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                break;

            default:
                break;

        }

    }

    @Override
    public void onBackPressed() {

        // Once the request is cancelled the previous screens describe a request that no longer
        // exists, so the task is cleared the same way as for the done button.
        if(requestCancelled) {

            Intent intent = new Intent(CancelActivity.this, MapsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
        else
            super.onBackPressed();

    }

    /**
     * Shows the prompt and its buttons again in place of the progress bar, undoing onPreExecute.
     */
    private void showPrompt() {
        titleTextView.setVisibility(View.VISIBLE);
        contentTextView.setVisibility(View.VISIBLE);
        timerTextView.setVisibility(View.VISIBLE);
        linearButtonContainer.setVisibility(View.VISIBLE);
        relativeImageContainer.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    /**
     * Runs the cancel call; the views are touched only in onPreExecute and onPostExecute, which
     * run on the main thread.
     */
    public class CancelRequest extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The prompt and buttons stay hidden while the call runs. Every outcome of
            // onPostExecute but success makes them visible again through showPrompt.
            progress.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.GONE);
            contentTextView.setVisibility(View.GONE);
            timerTextView.setVisibility(View.GONE);
            linearButtonContainer.setVisibility(View.GONE);
            relativeImageContainer.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Stays null if any exception is thrown below; onPostExecute reports null as no
            // response.
            String responseString = null;

            JSONObject postData = new JSONObject();

            try {
                // A JSONException here is only printed, and the request is still sent with
                // whatever postData holds.
                postData.put("request_id", preferenceManager.getRequestId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            System.out.println(postData.toString());

            RequestBody body = RequestBody.create(JSON, postData.toString());
            String url = getString(R.string.request_cancel_url);

            System.out.println(url);

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "bearer " + authToken)
                    .post(body)
                    .build();

            OkHttpClient client = new OkHttpClient();

            try {
                Response response = client.newCall(request).execute();
                // The whole body is read as text whatever the HTTP status; the outcome is decided
                // later from the JSON meta.code, not from the status line.
                responseString = response.body().string();

                System.out.println(responseString);

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return responseString;

        }

        @Override
        protected void onPostExecute(String response) {

            if (response == null) {
                Toast.makeText(context, "No response received from server", Toast.LENGTH_SHORT).show();
                showPrompt();
            } else {

                try {
                    JSONObject responseObj = new JSONObject(response);
                    JSONObject metaObj;
                    int responseCode;

                    // The result comes from meta.code inside the body. A missing meta or code
                    // throws JSONException and ends in the Malformed JSON branch.
                    responseCode = responseObj.getJSONObject("meta").getInt("code");
                    if(responseCode == 401) {
                        // showScreen 1 is LOGIN_SCREEN in HandleSignupLoginActivity, so the login
                        // form opens first; this activity is finished.
                        Intent intent = new Intent(CancelActivity.this, HandleSignupLoginActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("showScreen", 1);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    }
                    else if(responseCode == 200) {

                        // Clears the same stored request fields as
                        // MessageActivity.cleanPreferences, with start time 0 and customer timeout
                        // -1.
                        preferenceManager.setRequestId(null);
                        preferenceManager.setTechnicianId(null);
                        preferenceManager.setRequestStatus(null);
                        preferenceManager.setServingAddress(null);
                        preferenceManager.setServingLatlng(null);
                        preferenceManager.setRequestStartTime(0);
                        preferenceManager.setCustomerTimeOut(-1);

                        requestCancelled = true;
                        // The prompt views stay hidden from onPreExecute; only the cancelled
                        // message, the done button and the image are shown.
                        reqCancelledTextView.setVisibility(View.VISIBLE);
                        doneBtn.setVisibility(View.VISIBLE);
                        relativeImageContainer.setVisibility(View.VISIBLE);

                        progress.setVisibility(View.GONE);
                    }
                    else {

                        // Any code other than 200 and 401 ends here. A missing message throws and
                        // falls to the Malformed JSON branch.
                        metaObj = responseObj.getJSONObject("meta");
                        String message = metaObj.getString("message");
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                        showPrompt();

                        if (metaObj.has("details") && !metaObj.isNull("details")) {

                            JSONArray details = metaObj.getJSONArray("details");
                            String errorMessage = "";

                            // Entries are joined with no separator, so ["a", "b"] becomes "ab". If
                            // every entry is empty, the meta message is shown a second time.
                            for(int i=0; i<details.length(); i++)
                                errorMessage += details.getString(i);

                            progress.setVisibility(View.GONE);
                            if (errorMessage.length() != 0) {
                                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, metaObj.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(context, "Malformed JSON", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();

                    showPrompt();
                }

            }

        }	//postExecute

    }
    
}
