/*
 * Collects a mobile number, checks its length and posts it as JSON to the login endpoint on a
 * background task. A click on the OTP button validates the input, checks connectivity and starts
 * DoLogin, which swaps the form for a spinner. When the reply's meta code is 200, the number is
 * saved in preferences and the host's onLogin is called. Any other code, an unreadable reply or no
 * reply brings the form back.
 */
package fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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

import org.json.JSONException;
import org.json.JSONObject;

import utils.CustomTextViewRegular;
import utils.NetworkUtils;
import utils.PreferenceManager;
import utils.Utilities;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LoginFragment.OnLoginFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Content type of the login request body.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Set from the text field just before DoLogin starts and read by it on its background thread.
     */
    private String mobileNumber;

    /**
     * Both hold the application context: mContext is set in onCreateView and context in
     * onActivityCreated, so code that runs earlier must use mContext.
     */
    private Context context;
    private Context mContext;

    private EditText mobileNumberEditText;
    private Button otpBtn;
    private LinearLayout formContainer;
    private ProgressBar progressBar;
    private CustomTextViewRegular errorMessageTextView;

    private OnLoginFragmentInteractionListener mListener;

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, container, false);

        mContext = getActivity().getApplicationContext();

        mobileNumberEditText = (EditText) root.findViewById(R.id.mobile_number_edit_text);
        otpBtn = (Button) root.findViewById(R.id.get_otp_btn);
        otpBtn.setOnClickListener(this);

        formContainer = (LinearLayout) root.findViewById(R.id.linear_form_container);
        progressBar = (ProgressBar) root.findViewById(com.google.android.gms.R.id.progressBar);

        errorMessageTextView = (CustomTextViewRegular) root.findViewById(R.id.errorMessageTextView);
        errorMessageTextView.setVisibility(View.GONE);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment starts with the form visible and the spinner hidden.
        hideProgressBar();
        context = getActivity().getApplicationContext();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnLoginFragmentInteractionListener) {
            mListener = (OnLoginFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnLoginFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void hideProgressBar() {
        formContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    public void showProgressBar() {
        formContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.get_otp_btn:

                Utilities.hideKeyboard(getActivity());
                mobileNumber = mobileNumberEditText.getText().toString();

                // Only a minimum length is checked: "12345" is rejected as shorter than 10, an
                // entry of 11 characters passes, and the characters are not checked to be digits.
                if(mobileNumber.length() <= 0) {
                    Toast.makeText(mContext, "Please enter the mobile number", Toast.LENGTH_SHORT).show();
                } else if(mobileNumber.length() < 10) {
                    Toast.makeText(mContext, "Mobile Number must be 10 digits long", Toast.LENGTH_SHORT).show();
                } else {
                    if(NetworkUtils.getConnectivityStatus(context) != NetworkUtils.TYPE_NOT_CONNECTED) {
                        // A new task is created for each accepted click; an AsyncTask instance can
                        // run only once.
                        new DoLogin().execute();
                    } else {
                        Toast.makeText(context, "Please check your internet settings", Toast.LENGTH_SHORT).show();
                    }
                }

                break;

            case R.id.errorMessageTextView:
                hideProgressBar();
                errorMessageTextView.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    public class DoLogin extends AsyncTask<Void,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected String doInBackground(Void... params) {
            String response = null;
            JSONObject postData = new JSONObject();
            try {
                // The body is the single object {"phone": number}.
                postData.put("phone", mobileNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            System.out.println(postData.toString());
            RequestBody body = RequestBody.create(JSON, postData.toString());
            Request request = new Request.Builder()
                    .url(context.getString(R.string.login_url))
                    .post(body)
                    .build();

            OkHttpClient okHttpClient = new OkHttpClient();
            try {
                // Any HTTP status is accepted; the body text is returned and judged later by its
                // meta code. Any exception leaves response null.
                Response okhttpResponse = okHttpClient.newCall(request).execute();
                response = okhttpResponse.body().string();
                System.out.println(response);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            if(response == null) {
                Toast.makeText(mContext, "No response received from server", Toast.LENGTH_SHORT).show();
                hideProgressBar();
            } else {
                try {
                    JSONObject responseJsonObject = new JSONObject(response);

                    JSONObject metaObject = responseJsonObject.getJSONObject("meta");

                    if(metaObject.getInt("code") == 200) { // Server returned success response
                        Toast.makeText(mContext, "Success", Toast.LENGTH_SHORT).show();
                        PreferenceManager preferenceManager = new PreferenceManager(mContext);
                        // The number is saved before the host is notified, if the fragment still
                        // has one. The spinner stays visible on this path.
                        preferenceManager.setMobileNumber(mobileNumber);

                        if(mListener != null) mListener.onLogin();

                    } else { // Server returned invalid response
                        // Only the message "Could not find user.", in any letter case, shows a
                        // toast; other failures just bring the form back.
                        if(metaObject.getString("message").compareToIgnoreCase("Could not find user.") == 0) {
                            Toast.makeText(mContext, "Login failed. Please try again", Toast.LENGTH_SHORT).show();
                        }
                        hideProgressBar();
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, or that lacks meta or its code, ends up here.
                    Toast.makeText(mContext, "Login Failed. Please try again", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    hideProgressBar();
                }
            }
        }
    }

    /**
     * Called after the server accepts the number and the number has been saved.
     */
    public interface OnLoginFragmentInteractionListener {
        void onLogin();
    }
}
