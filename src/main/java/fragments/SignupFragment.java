/*
 * Collects a first name, last name, mobile number and email on a form, checks them, and posts them
 * as JSON to the signup URL on a background thread. onAttach requires the host activity to
 * implement the listener, which then receives onSignup after a successful signup or onLoginCalled
 * to switch to login. isInputCorrect fills the four input string fields and DoSignUp reads them,
 * so validation has to run before the task starts. While the request runs, the form is swapped for
 * a progress bar.
 */
package fragments;

import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calnovia.jaguar.R;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import utils.CustomTextViewRegular;
import utils.NetworkUtils;
import utils.PreferenceManager;
import utils.Utilities;

public class SignupFragment extends Fragment implements View.OnClickListener {

    private OnSignupFragmentInteractionListener mListener;
    private EditText fnEditText, lnEditText, mobileNumberEditText, emailIdEditText;
    private Button signupBtn;
    private TextView signinBtn;
    /**
     * Filled by isInputCorrect on each signup tap, even when a check fails; DoSignUp only runs
     * after a passing check, so it sends the values that were validated.
     */
    private String personFirstName, personLastName, mobileNumber, emailId;
    /**
     * Application context taken in onActivityCreated, so it is null before then; used for toasts,
     * string lookup and preferences, including from the task's callbacks.
     */
    private Context context;
    private LinearLayout formContainer;
    private ProgressBar progressBar;
    private CustomTextViewRegular errorMessageTextView;
    /**
     * Content type sent with the signup body.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");
    private final OkHttpClient okHttpClient = new OkHttpClient();

    public SignupFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup, container, false);
        fnEditText = (EditText) view.findViewById(R.id.person_fn_edit_text);
        lnEditText = (EditText) view.findViewById(R.id.person_ln_edit_text);
        mobileNumberEditText = (EditText) view.findViewById(R.id.mobile_number_edit_text);
        emailIdEditText = (EditText) view.findViewById(R.id.email_id_edit_text);
        signupBtn = (Button) view.findViewById(R.id.sign_up_btn);
        signinBtn = (TextView) view.findViewById(R.id.signin_text_view);
        formContainer = (LinearLayout) view.findViewById(R.id.linear_form_container);
        // This id comes from the Play services R class rather than the app's own, so the layout
        // must use it; otherwise findViewById gives null and hideProgressBar fails in
        // onActivityCreated.
        progressBar = (ProgressBar) view.findViewById(com.google.android.gms.R.id.progressBar);
        errorMessageTextView = (CustomTextViewRegular) view.findViewById(R.id.errorMessageTextView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity().getApplicationContext();
        // Starts with the form showing and the progress bar gone.
        hideProgressBar();
        errorMessageTextView.setVisibility(View.GONE);
        errorMessageTextView.setOnClickListener(this);
        signupBtn.setOnClickListener(this);
        // ORs the underline flag into the existing paint flags, so the sign-in text keeps its
        // other flags.
        signinBtn.setPaintFlags(signinBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        signinBtn.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time when the host cannot take callbacks, so mListener is non-null from
        // here until onDetach clears it.
        if (context instanceof OnSignupFragmentInteractionListener) {
            mListener = (OnSignupFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSignupFragmentInteractionListener");
        }
    }

    /**
     * The form and the progress bar are shown one at a time; each of these two methods shows one
     * and hides the other.
     */
    public void hideProgressBar() {
        formContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    public void showProgressBar() {
        formContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Reads all four fields into the shared strings, then checks them in a fixed order and toasts
     * only the first failure. Only length is checked for names, so a single space passes. A mobile
     * number passes with 10 or more characters and is not checked for digits: "12345" fails with
     * the length message, an 11-character entry is accepted. The email must match
     * Patterns.EMAIL_ADDRESS. Returns true only when every check passes.
     */
    public boolean isInputCorrect() {
        boolean proceed = false;
        personFirstName = fnEditText.getText().toString();
        personLastName = lnEditText.getText().toString();
        mobileNumber = mobileNumberEditText.getText().toString();
        emailId = emailIdEditText.getText().toString();
        if (personFirstName.length() <= 0) {
            Toast.makeText(context, "Please Enter your First Name", Toast.LENGTH_SHORT).show();
        } else if (personLastName.length() <= 0) {
            Toast.makeText(context, "Please Enter your Last Name", Toast.LENGTH_SHORT).show();
        } else if (mobileNumber.length() <= 0) {
            Toast.makeText(context, "Please Enter your Mobile Number", Toast.LENGTH_SHORT).show();
        } else if (mobileNumber.length() < 10) {
            Toast.makeText(context, "Mobile Number must be 10 digits long", Toast.LENGTH_SHORT).show();
        } else if (emailId.length() <= 0) {
            Toast.makeText(context, "Please Enter your Email Id", Toast.LENGTH_SHORT).show();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(emailId).matches()) {
            Toast.makeText(context, "Please Enter valid Email Id", Toast.LENGTH_SHORT).show();
        } else {
            proceed = true;
        }
        return proceed;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sign_up_btn:
                // Hides the keyboard before any validation toast or network call.
                Utilities.hideKeyboard(getActivity());
                if (isInputCorrect()) {
                    // Only rules out the not-connected state; an unreachable server is caught
                    // later as a null result in DoSignUp.
                    if (NetworkUtils.getConnectivityStatus(context) != NetworkUtils.TYPE_NOT_CONNECTED) {
                        // onPreExecute hides the form, and with it this button, until the task
                        // ends, so a second tap cannot start another request meanwhile.
                        new DoSignUp().execute();
                    } else {
                        Toast.makeText(context, "Please check your internet settings", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.signin_text_view:
                Utilities.hideKeyboard(getActivity());
                // Relies on onAttach having set mListener; clicks only arrive while the fragment
                // is attached.
                mListener.onLoginCalled();
                break;
            case R.id.errorMessageTextView:
                // Tapping the error text brings the form back and hides the error.
                hideProgressBar();
                errorMessageTextView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Implemented by the host activity: onSignup gets the mobile number once the server accepts
     * the signup, onLoginCalled asks for the login screen.
     */
    public interface OnSignupFragmentInteractionListener {
        void onSignup(String registeredMobileNumber);
        void onLoginCalled();
    }

    /**
     * Inner task that reads the fragment's fields and views directly; onPreExecute and
     * onPostExecute run on the main thread, doInBackground on a worker.
     */
    public class DoSignUp extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject postData = new JSONObject();
            try {
                postData.put("name", personFirstName);
                postData.put("last_name", personLastName);
                postData.put("phone", mobileNumber);
                postData.put("email", emailId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            System.out.println(postData.toString());
            RequestBody body = RequestBody.create(JSON, postData.toString());
            // The target comes from the signup_url string resource.
            Request request = new Request.Builder()
                    .url(context.getString(R.string.signup_url))
                    .post(body)
                    .build();
            String result;
            OkHttpClient client = new OkHttpClient();
            try {
                // Blocks this worker until the server answers or the call fails.
                Response response = client.newCall(request).execute();
                // The body is read whatever the HTTP status; success is judged from meta.code
                // inside the JSON, not from the status line.
                result = response.body().string();
                System.out.println(result);
            } catch (IOException e) {
                // Any failure, network or otherwise, yields null, which onPostExecute reports as
                // no response.
                result = null;
                e.printStackTrace();
            } catch (Exception e) {
                result = null;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String response) {
            // The form comes back so the user can try again.
            if (response == null) {
                Toast.makeText(context, "No response received from server", Toast.LENGTH_SHORT).show();
                hideProgressBar();
                return;
            }
            try {
                JSONObject responseObj = new JSONObject(response);
                // The entered details are stored in preferences before the host is told of the
                // signup.
                if (responseObj.getJSONObject("meta").getInt("code") == 200) {
                    Toast.makeText(context, "Success", Toast.LENGTH_SHORT).show();
                    PreferenceManager preferenceManager = new PreferenceManager(context);
                    preferenceManager.setFirstName(personFirstName);
                    preferenceManager.setLastName(personLastName);
                    preferenceManager.setMobileNumber(mobileNumber);
                    preferenceManager.setEmailAddress(emailId);
                    // A fragment detached while the call ran has no host left to tell.
                    if (mListener != null) mListener.onSignup(mobileNumber);
                } else {
                    JSONObject metaObj = responseObj.getJSONObject("meta");
                    // Only the message "Customer already has an account", compared ignoring case,
                    // is toasted and sends the user to login; any other non-200 code restores the
                    // form with no toast.
                    if (metaObj.getString("message").compareToIgnoreCase("Customer already has an account") == 0) {
                        Toast.makeText(context, metaObj.getString("message") + ". Please login", Toast.LENGTH_SHORT).show();
                        if (mListener != null) mListener.onLoginCalled();
                    }
                    hideProgressBar();
                }
            } catch (JSONException e) {
                // Reached when the body is not JSON or lacks meta, meta.code or, on a non-200
                // code, meta.message.
                Toast.makeText(context, "Signup failed. Please try again", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                hideProgressBar();
            }
        }
    }
}
