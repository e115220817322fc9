/*
 * Fetches a config with a bearer token from the diagnostic-fee URL while a progress bar replaces
 * the info views, and keeps the contact_phone it returns for a call button. On the button, Android
 * M and later check CALL_PHONE and request it when missing; onRequestPermissionsResult then places
 * the call if granted. The call button, the permission callback and GetConfigDetails share
 * jaguarPhoneNumber, which stays null until a config response with code 200 arrives. A 401 code
 * sends the user to HandleSignupLoginActivity and finishes the current activity.
 */
package fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calnovia.jaguar.HandleSignupLoginActivity;
import com.calnovia.jaguar.R;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CustomTextViewThin;
import utils.PreferenceManager;

public class TechUnavailableFragment extends Fragment implements View.OnClickListener {

    private Button callJaguarBtn;
    private OnFragmentInteractionListener mListener;
    private Context context;
    private ProgressBar progress;
    private CustomTextViewThin headingTextView, detailsTextView;
    private ImageView imageView;
    /**
     * Links requestPermissions to onRequestPermissionsResult; results with any other request code
     * are ignored there.
     */
    private final int PERMISSIONS_REQUEST_CODE_PHONE = 1729;
    private String[] permissionList = new String[]{Manifest.permission.CALL_PHONE};
    /**
     * Number the call button dials; stays null until GetConfigDetails sees code 200.
     */
    private String jaguarPhoneNumber;
    private PreferenceManager preferenceManager;

    public TechUnavailableFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tech_unavailable, container, false);
        callJaguarBtn = (Button) view.findViewById(R.id.call_jaguar_btn);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        headingTextView = (CustomTextViewThin) view.findViewById(R.id.info_heading_text_view);
        detailsTextView = (CustomTextViewThin) view.findViewById(R.id.info_detail_text_view);
        imageView = (ImageView) view.findViewById(R.id.info_image_view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Application context for toasts and string lookup, set before the task below reads it on
        // its worker thread.
        context = getActivity().getApplicationContext();
        callJaguarBtn.setOnClickListener(this);
        progress.setVisibility(View.GONE);
        // Created before the task starts, because doInBackground reads the token from it.
        preferenceManager = new PreferenceManager(getActivity());
        // The fetch runs each time the activity is created, including after the activity is
        // re-created.
        new GetConfigDetails().execute();
    }

    /**
     * The progress bar and the three info views are shown one at a time; the call button is left
     * as it is.
     */
    public void showProgressBar() {
        progress.setVisibility(View.VISIBLE);
        headingTextView.setVisibility(View.GONE);
        detailsTextView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);
    }

    public void hideProgressBar() {
        progress.setVisibility(View.GONE);
        headingTextView.setVisibility(View.VISIBLE);
        detailsTextView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * ACTION_CALL dials at once and needs CALL_PHONE. jaguarPhoneNumber is set only by a 200
     * response in GetConfigDetails; until then a tap fetches the config again instead of dialling.
     */
    public void dispatchPhoneCallIntent() {
        if (jaguarPhoneNumber == null) {
            new GetConfigDetails().execute();
            return;
        }
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + jaguarPhoneNumber));
        startActivity(callIntent);
    }

    public boolean checkPermissionsStatus() {
        // True only when CALL_PHONE is granted to the app at the moment of the check.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE_PHONE:
                // An empty grantResults, as when the request is interrupted, is handled like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dispatchPhoneCallIntent();
                } else {
                    Toast.makeText(context, "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.call_jaguar_btn:
                /**** Check for permissions ****/
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Check if permission is already granted
                    if (checkPermissionsStatus()) {
                        // Already granted, so the call goes out at once.
                        dispatchPhoneCallIntent();
                    } else {
                        // Ask for the call permission; the call is placed once it is granted
                        requestPermissions(permissionList, PERMISSIONS_REQUEST_CODE_PHONE);
                    }
                } else {
                    // Below M, permissions are granted at install, so no runtime check is made.
                    dispatchPhoneCallIntent();
                }
                break;
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Inner task that reads the fragment's context, preferences and views directly; its callbacks
     * run on the main thread.
     */
    public class GetConfigDetails extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected String doInBackground(Void... params) {
            String url = context.getString(R.string.diagnostic_fee_url);
            // A builder with no method set makes a GET; the token from preferences is sent after
            // "bearer ".
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "bearer " + preferenceManager.getToken())
                    .build();
            String result;
            OkHttpClient client = new OkHttpClient();
            try {
                Response response = client.newCall(request).execute();
                // Read whatever the HTTP status; the branch is picked later from meta.code in the
                // JSON.
                result = response.body().string();
                System.out.println(result);
            } catch (IOException e) {
                // Any failure yields null, which onPostExecute reports as no response.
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
            if (response == null) {
                Toast.makeText(context, "No response received from server", Toast.LENGTH_SHORT).show();
                hideProgressBar();
                return;
            } else {
                try {
                    JSONObject responseObj = new JSONObject(response);
                    // meta.code from the body, not the HTTP status, picks one of three branches:
                    // 401, 200 or anything else.
                    int responseCode = responseObj.getJSONObject("meta").getInt("code");
                    if (responseCode == 401) {
                        // Token rejected: send the user back to the login screen, if this
                        // fragment is still on one
                        if (getActivity() == null) return;
                        Intent intent = new Intent(getActivity(), HandleSignupLoginActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("showScreen", 1);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                        // Finishing the current activity removes this screen from the back stack.
                        getActivity().finish();
                    } else if (responseCode == 200) {
                        JSONObject resultObj = responseObj.getJSONObject("result");
                        // A 200 body without result or contact_phone throws here and falls to the
                        // catch, leaving the number null, so the next tap fetches again.
                        jaguarPhoneNumber = resultObj.getString("contact_phone");
                        hideProgressBar();
                    } else {
                        // For any other code, meta.message is toasted. If details is present and
                        // not null, its strings are joined with no separator, e.g. ["a","b"] gives
                        // "ab". The joined text is toasted as well, or the message again if it is
                        // empty. Without details the screen comes back as it was.
                        JSONObject metaObj = responseObj.getJSONObject("meta");
                        Toast.makeText(context, metaObj.getString("message"), Toast.LENGTH_SHORT).show();
                        if (metaObj.has("details") && !metaObj.isNull("details")) {
                            JSONArray details = metaObj.getJSONArray("details");
                            String error = "";
                            for (int i = 0; i < details.length(); i++) {
                                error = error + details.getString(i);
                            }
                            // Only the progress bar is hidden here; the heading, details and image
                            // stay hidden as showProgressBar left them.
                            progress.setVisibility(View.GONE);
                            if (error.length() != 0) {
                                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, metaObj.getString("message"), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            hideProgressBar();
                        }
                    }
                } catch (JSONException e) {
                    // Covers a body that is not JSON or lacks meta, meta.code or meta.message.
                    // Only the progress bar is hidden, so the info views stay gone; if the number
                    // was never set, the next tap fetches again.
                    Toast.makeText(context, "Malformed JSON", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    progress.setVisibility(View.GONE);
                }
            }
        }
    }
}
