/*
 * Collects a four-digit code typed one digit per box, posts it with the stored phone number to a
 * login or sign-up verification endpoint, and on success stores the returned credentials and then
 * loads the customer profile into preferences. Text watchers on the four boxes keep a shared
 * StringBuilder holding the digits entered so far and move focus forward. The confirm button only
 * starts a request when the builder holds exactly four digits. DoVerification runs first and, when
 * the body's meta code is 200, starts FetchCustomer, which reads the token and customer id that
 * DoVerification just saved. Both tasks swap the form for a progress bar while running and report
 * results through toasts, an error text view or the host's listener callbacks.
 */
package fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calnovia.jaguar.R;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CustomTextViewRegular;
import utils.NetworkUtils;
import utils.PreferenceManager;
import utils.Utilities;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link VerificationFragment.OnVerificationFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link VerificationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VerificationFragment extends Fragment implements View.OnClickListener{
    /**
     * Bundle key under which newInstance stores the caller's origin; onCreate reads it back into
     * mComingFrom.
     */
    private static final String ARG_FROM = "comingFrom";
    /**
     * The four single-digit input boxes, filled left to right; their watchers keep stringBuilder
     * in step with them.
     */
    private EditText code_box_1,code_box_2,code_box_3,code_box_4;
    private Button confirmAccountBtn;
    /**
     * Digits accepted so far, one per box in order, so its length is the number of boxes filled (0
     * to 4). It is the value sent as the token, and onClick only proceeds when the length is 4.
     */
    private StringBuilder stringBuilder;
    /**
     * Origin passed to newInstance; a case-insensitive match of "login" picks the login URL and
     * failure text, and any other value picks sign-up.
     */
    private String mComingFrom;
    private PreferenceManager preferenceManager;
    private final OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * Content type for the verification POST body built in DoVerification.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    private LinearLayout formContainer;
    /**
     * Host activity set in onAttach and cleared in onDetach, so the tasks check it for null before
     * calling it.
     */
    private OnVerificationFragmentInteractionListener mListener;
    private CustomTextViewRegular errorMessageTextView;
    /**
     * Application context taken in onActivityCreated; used for toasts, string resources and
     * connectivity checks, including from the tasks after a request returns.
     */
    private Context context;
    private ProgressBar progressBar;

    public VerificationFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param comingFrom from which fragment
     * @return A new instance of fragment VerificationFragment.
     */
    public static VerificationFragment newInstance(String comingFrom) {
        VerificationFragment fragment = new VerificationFragment();
        Bundle args = new Bundle();
        // Stored as an argument rather than a field so the value survives the framework recreating
        // the fragment.
        args.putString(ARG_FROM, comingFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the bare constructor, leaving
        // mComingFrom null.
        if (getArguments() != null) {
            mComingFrom = getArguments().getString(ARG_FROM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_verification, container, false);
        // Views are only looked up here; listeners and initial visibility are set in
        // onActivityCreated once the host activity exists.
        code_box_1 = (EditText) view.findViewById(R.id.verification_edit_text_1);
        code_box_2 = (EditText) view.findViewById(R.id.verification_edit_text_2);
        code_box_3 = (EditText) view.findViewById(R.id.verification_edit_text_3);
        code_box_4 = (EditText) view.findViewById(R.id.verification_edit_text_4);
        confirmAccountBtn = (Button) view.findViewById(R.id.confirm_account_btn);
        formContainer = (LinearLayout)view.findViewById(R.id.linear_form_container);
        progressBar = (ProgressBar)view.findViewById(com.google.android.gms.R.id.progressBar);
        errorMessageTextView = (CustomTextViewRegular)view.findViewById(R.id.errorMessageTextView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Context and preferences must be ready before any listener can fire, since onClick and
        // the tasks use both.
        context = getActivity().getApplicationContext();
        preferenceManager = new PreferenceManager(context);
        // Start with the form shown and the error text hidden; tapping the error text later
        // restores this same state.
        hideProgressBar();
        errorMessageTextView.setVisibility(View.GONE);
        errorMessageTextView.setOnClickListener(this);
        // Created before the watchers are attached, because each watcher reads and edits it on the
        // first keystroke.
        stringBuilder = new StringBuilder();
        setUpTextChangeListener();
        confirmAccountBtn.setOnClickListener(this);
        code_box_1.requestFocus();
        code_box_1.setCursorVisible(true);
    }

    /**
     * Each box n (1 to 4) accepts a digit only when exactly n-1 digits are stored, so boxes fill
     * strictly left to right. Before box n changes, its digit is removed if it is the last one
     * stored; when its new text is one character it is appended and focus moves on. Example:
     * typing 5 in box 1 stores "5" and focuses box 2. Clearing box 1 later while box 2 is filled
     * changes nothing in the builder, since no check matches length 2.
     */
    private void setUpTextChangeListener(){
        code_box_1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only the most recently filled box may drop its digit; when box 1 is that box,
                // its stored digit is removed before the new text is checked.
                if(stringBuilder.length() == 1)
                    stringBuilder.deleteCharAt(0);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A single character in the empty first slot is stored and focus jumps to box 2.
                if(stringBuilder.length() == 0 && charSequence.length() == 1){
                    stringBuilder.append(charSequence);
                    code_box_1.clearFocus();
                    code_box_2.requestFocus();
                    code_box_2.setCursorVisible(true);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // If the first slot is empty, for example after deleting its digit, focus stays
                // here so the next digit lands in the right slot.
                if(stringBuilder.length() == 0)
                    code_box_1.requestFocus();
            }
        });
        code_box_2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same rule for the second slot: replacing box 2's digit removes it first, so the
                // builder ends at length 2 rather than 3.
                if(stringBuilder.length() == 2)
                    stringBuilder.deleteCharAt(1);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(stringBuilder.length() == 1 && charSequence.length() == 1){
                    stringBuilder.append(charSequence);
                    code_box_2.clearFocus();
                    code_box_3.requestFocus();
                    code_box_3.setCursorVisible(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Length 1 means box 2 is the next to fill, so focus stays on it.
                if(stringBuilder.length() == 1)
                    code_box_2.requestFocus();
            }
        });
        code_box_3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if(stringBuilder.length() == 3)
                    stringBuilder.deleteCharAt(2);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The third digit is accepted only after two are stored; focus then moves to the
                // last box.
                if(stringBuilder.length() == 2 && charSequence.length() == 1){
                    stringBuilder.append(charSequence);
                    code_box_3.clearFocus();
                    code_box_4.requestFocus();
                    code_box_4.setCursorVisible(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(stringBuilder.length() == 2)
                    code_box_3.requestFocus();
            }
        });
        code_box_4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Deleting box 4's digit: this sees length 4 and removes index 3, onTextChanged
                // sees empty text and appends nothing, and afterTextChanged sees 3 and keeps focus
                // on box 4.
                if(stringBuilder.length() == 4)
                    stringBuilder.deleteCharAt(3);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The fourth digit completes the code; with no next box, the keyboard is hidden
                // instead of moving focus, leaving the confirm button to submit.
                if(stringBuilder.length() == 3 && charSequence.length() == 1){
                    stringBuilder.append(charSequence);
                    Utilities.hideKeyboard(getActivity());
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Length 3 means the last slot is empty again, so focus returns here.
                if(stringBuilder.length() == 3)
                    code_box_4.requestFocus();
            }
        });
    }

    /**
     * Shows the form and confirm button and hides the spinner; used at start, after failures and
     * when the error text is tapped.
     */
    public void hideProgressBar(){
        formContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        confirmAccountBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the form and button while a request runs, so the confirm button cannot be tapped again
     * mid-request.
     */
    public void showProgressBar(){
        formContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        confirmAccountBtn.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.confirm_account_btn:

                // Exactly four stored digits are required; fewer gives the "Enter a valid code"
                // toast. Connectivity is checked before any task is started.
                if(stringBuilder.length() == 4){
                    if(NetworkUtils.getConnectivityStatus(context)!= NetworkUtils.TYPE_NOT_CONNECTED){
                        new DoVerification().execute();
                    }
                    else{
                        Toast.makeText(context,"Please check your internet settings",Toast.LENGTH_SHORT).show();

                    }
                }
                else{
                    Toast.makeText(context,"Enter a valid code",Toast.LENGTH_SHORT).show();

                }

                break;
            // The error text doubles as a retry control: tapping it restores the form so the code
            // can be edited and confirmed again.
            case R.id.errorMessageTextView:
                hideProgressBar();
                errorMessageTextView.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Stores the credentials from a verification result. Keys are read in order, so a missing key
     * throws at that point: earlier values stay saved and later ones, including the registered
     * flag, are skipped.
     */
    public void saveDataToPreferences(JSONObject result){

        try {
            preferenceManager.setCustomerId(result.getString("user_id"));
            preferenceManager.setToken(result.getString("token"));
            preferenceManager.setFirebaseToken(result.getString("firebase_token"));
            preferenceManager.setExpiresIn(result.getLong("expires"));
            preferenceManager.setStripeToken(result.getString("stripe_token"));
            preferenceManager.setIsRegistered(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the code and phone number off the main thread and hands the raw body to onPostExecute;
     * success is judged from the body's meta.code, not the HTTP status.
     */
    public class DoVerification extends AsyncTask<Void,Void,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request starts, so the form is hidden first.
            showProgressBar();
        }

        @Override
        protected String doInBackground(Void... voids) {
            PreferenceManager preferenceManager = new PreferenceManager(context);
            //token=<pin> & phone=<phone number>
            JSONObject postData = new JSONObject();
            try {
                // The phone number comes from preferences; the token is the four digits in entry
                // order, so boxes holding 4, 0, 7, 1 send "4071".
                postData.put("phone",preferenceManager.getMobileNumber());
                postData.put("token",stringBuilder.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String url = null;
            // Case-insensitive, so "Login" or "LOGIN" also select the login URL; every other value
            // selects sign-up.
            if(mComingFrom.compareToIgnoreCase("login") == 0 )
                url = context.getString(R.string.login_verification_url);
            else
                url = context.getString(R.string.signup_verification_url);


            RequestBody body = RequestBody.create(JSON, postData.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            OkHttpClient client = new OkHttpClient();
            Response response;
            String responseString = null;
            try {
                // Non-2xx responses still return their body here. Any exception, including a
                // missing body, leaves the result null, which onPostExecute reports as no
                // response.
                response = client.newCall(request).execute();
                responseString = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String response) {
            if(response != null){
                try {
                    JSONObject responseObj = new JSONObject(response);
                    int responseCode = responseObj.getJSONObject("meta").getInt("code");
                    // Only meta code 200 counts as verified. Saving must come before FetchCustomer
                    // starts, because that task reads the stored token and customer id.
                    if(responseCode == 200){
                        saveDataToPreferences(responseObj.getJSONObject("result"));
                        if(NetworkUtils.getConnectivityStatus(context)!= NetworkUtils.TYPE_NOT_CONNECTED){
                            new FetchCustomer().execute();
                        }
                        else{
                            Toast.makeText(context,"Please check your internet settings",Toast.LENGTH_SHORT).show();
                        }
                    }
                    else{
                        JSONObject metaObj = responseObj.getJSONObject("meta");
                        Toast.makeText(context,metaObj.getString("message"),Toast.LENGTH_SHORT).show();
                        String errorMessage = "";
                        if(metaObj.has("details") && !metaObj.isNull("details")){
                            JSONArray details = metaObj.getJSONArray("details");
                            // Detail strings are joined with no separator, so ["a","b"] gives
                            // "ab". An empty or absent array falls back to the meta message.
                            for(int i=0; i<details.length(); i++){
                                errorMessage = errorMessage + details.getString(i);
                            }
                        }
                        // Only the spinner is hidden; the form stays hidden so the error text
                        // stands alone until tapped, and onClick then restores the form.
                        progressBar.setVisibility(View.GONE);
                        if(errorMessage.length() != 0)
                            errorMessageTextView.setText(errorMessage + "\nPlease tap here to try again");
                        else
                            errorMessageTextView.setText(metaObj.getString("message") + "\nPlease tap here to try again");
                        errorMessageTextView.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                   // A body that is not JSON, lacks meta.code, or on success lacks a result object
                   // ends here with the form restored.
                   Toast.makeText(context,"Could not verify. Please try again",Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    hideProgressBar();
                }
            }
            else {
                Toast.makeText(context,"No response received from server",Toast.LENGTH_SHORT).show();
                hideProgressBar();
            }
        }
    }

    /**
     * Loads the customer profile with the saved token and caches name, contact details, first
     * address and card summary in preferences.
     */
    public class FetchCustomer extends AsyncTask<Void,Void,String>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected String doInBackground(Void... voids) {
            OkHttpClient client = new OkHttpClient();
            // Uses the token and customer id just saved by saveDataToPreferences. history=true
            // goes as a query parameter on the customer URL.
            String authToken = "Bearer " + preferenceManager.getToken();
            Request request = new Request.Builder()
                    .header("Authorization",authToken)
                    .url(context.getString(R.string.customers_url) + preferenceManager.getCustomerId() + "?history=true")
                    .build();
            Response response;
            String responseString = null;
            try {
                response = client.newCall(request).execute();
                responseString = response.body().string();
                // The raw body is also printed to standard output.
                System.out.println(responseString);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
            return responseString;
        }
        @Override
        protected void onPostExecute(String response) {
            if(response != null){
                try {
                    JSONObject responseObj = new JSONObject(response);
                    int responseCode = responseObj.getJSONObject("meta").getInt("code");
                    // A rejected or expired token sends the host to login and returns early,
                    // skipping the hideProgressBar calls below.
                    if(responseCode == 401){ //Unauthorized/Expired token
                        if(mListener != null) mListener.onGoToLogin();
                        return;
                    }
                    if(responseCode == 200){
                        JSONObject resultObj = responseObj.getJSONObject("result");
                        // All four fields are read before any is saved, so one missing key throws
                        // before preferences change and ends in the failure toast.
                        String customerFirstName = resultObj.getString("name");
                        String customerLastName = resultObj.getString("last_name");
                        String number = resultObj.getString("phone");
                        String email = resultObj.getString("email");
                        preferenceManager.setFirstName(customerFirstName);
                        preferenceManager.setLastName(customerLastName);
                        preferenceManager.setMobileNumber(number);
                        preferenceManager.setEmailAddress(email);
                        if(resultObj.has("addresses") && !resultObj.isNull("addresses")){//user has added address before
                            JSONArray addressArray = resultObj.getJSONArray("addresses");
                            if(addressArray.length() > 0){
                                // Only the first address is used: its street, city, state and zip
                                // are joined with single spaces for display, and the full object
                                // is also stored as its JSON string.
                                JSONObject addressObj = addressArray.getJSONObject(0); //select the first one
                                String formattedAddress = addressObj.getString("street") + " " + addressObj.getString("city") + " " + addressObj.getString("state") + " " + addressObj.getString("zip");
                                preferenceManager.setAddress(formattedAddress);
                                preferenceManager.setLastUsedAddress(addressObj.toString());
                            }
                        }
                        //check if user has already completed payment method
                        if(resultObj.has("payment") && !resultObj.isNull("payment")){
                            // A present payment object must hold last4 and brand; an absent or
                            // null one marks no card as added.
                            preferenceManager.setCardLast4(resultObj.getJSONObject("payment").getString("last4"));
                            preferenceManager.setCardType(resultObj.getJSONObject("payment").getString("brand"));
                            preferenceManager.setIsCardAdded(true);
                        }
                        else{
                            preferenceManager.setIsCardAdded(false);
                        }
                        Toast.makeText(context,"Success", Toast.LENGTH_SHORT).show();
                        // The host, if the fragment still has one, is notified before the
                        // progress bar is hidden.
                        if(mListener != null) mListener.onVerificationConfirmed();
                        hideProgressBar();
                    }
                    else{
                        JSONObject metaObj = responseObj.getJSONObject("meta");
                        Toast.makeText(context,metaObj.getString("message"),Toast.LENGTH_SHORT).show();
                        // Unlike DoVerification, the error text is only shown when a details key
                        // is present; otherwise just the toast appears.
                        if(metaObj.has("details") && !metaObj.isNull("details")){
                            JSONArray details = metaObj.getJSONArray("details");
                            String errorMessage = "";
                            for(int i=0; i<details.length(); i++){
                                errorMessage = errorMessage + details.getString(i);
                            }
                            if(errorMessage.length() != 0)
                                errorMessageTextView.setText(errorMessage + "\nPlease tap here to try again");
                            else
                                errorMessageTextView.setText(metaObj.getString("message") + "\nPlease tap here to try again");
                            progressBar.setVisibility(View.GONE);
                            errorMessageTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    // Runs after both the success and non-200 branches, so the form and button are
                    // shown again even while the error text is visible.
                    hideProgressBar();

                } catch (JSONException e) {
                    // Failure wording follows the origin passed to newInstance.
                    if(mComingFrom.compareToIgnoreCase("login") == 0 )
                        Toast.makeText(context,"Sorry Login failed. Please try again",Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(context,"Sorry Sign Up failed. Please try again",Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    hideProgressBar();
                }
            }
            else {
                Toast.makeText(context,"Something Went wrong",Toast.LENGTH_SHORT).show();
                hideProgressBar();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; attaching to any other context throws at once.
        if (context instanceof OnVerificationFragmentInteractionListener) {
            mListener = (OnVerificationFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnVerificationFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that tasks finishing after detach skip the callbacks.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnVerificationFragmentInteractionListener {
        /**
         * Called after a successful profile load.
         */
        void onVerificationConfirmed();
        /**
         * Called when the profile request answers with meta code 401.
         */
        void onGoToLogin();
    }
}
