/*
 * Loads one receipt by id from a server and fills a scrollable view with its date, address, promo
 * code, fee and a message containing the stored email address. onActivityCreated wires the click
 * handlers and, when a connection is reported, starts FetchReceipt. That task makes an
 * authenticated GET with the stored token and parses the JSON by meta.code on the UI thread: 401
 * goes to the login flow, 200 fills the views and any other code shows the server's error text.
 * The done button reports to the host through OnReceiptFragmentInteractionListener, and both share
 * views send a plain-text share intent. Helpers open the platform SMS and email apps; on Android
 * 6.0 and later the SMS path first requests the SEND_SMS permission.
 */
package fragments;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.calnovia.jaguar.HandleSignupLoginActivity;
import com.calnovia.jaguar.R;
import com.calnovia.jaguar.SocialSharingActivity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CustomTextViewRegular;
import utils.CustomTextViewThin;
import utils.NetworkUtils;
import utils.PreferenceManager;

public class ReceiptFragment extends Fragment implements View.OnClickListener {


    /**
     * Bundle key for the receipt id, which doInBackground appends to the request URL.
     */
    private static final String ARG_RECEIPT_ID = "receiptID";
    private String receiptId;
    private OnReceiptFragmentInteractionListener mListener;
    private CustomTextViewThin dateTextView, addressTextView, promoTextView, messageTextView;
    private CustomTextViewRegular amountTextView, receiptMessageTextView, shareTextView, errorMessageTextView;
    private Button doneBtn;
    private ProgressBar progress;
    private Context context;
    private ScrollView scrollView;
    private LinearLayout linearPromoContainer, linearDateContainer, linearAddressContainer;
    private CustomTextViewThin totalLabelTextView;
    private ImageView shareImageView, dollarImageView;
    private View div1;

    /**
     * Passed to requestPermissions in sendMessage and matched in onRequestPermissionsResult to
     * tell this request apart from others.
     */
    public static final int REQUEST_SEND_SMS_PERMISSIONS = 496;

    public static final int SHARE_TO_FACEBOOK =1;
    public static final int SHARE_TO_TWITTER = 0;
    public static final int SHARE_TO_GOOGLE_PLUS = 2;
    private PreferenceManager preferenceManager;

    /**
     * The id goes into the arguments Bundle so it survives recreation; onCreate copies it into
     * receiptId.
     */
    public static ReceiptFragment newInstance(String receiptID) {
        ReceiptFragment fragment = new ReceiptFragment();
        Bundle args = new Bundle();
        args.putString(ARG_RECEIPT_ID, receiptID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            receiptId = getArguments().getString(ARG_RECEIPT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_receipt, container, false);

        dateTextView = (CustomTextViewThin) view.findViewById(R.id.dateTextView);
        addressTextView = (CustomTextViewThin) view.findViewById(R.id.addressTextView);
        promoTextView = (CustomTextViewThin) view.findViewById(R.id.promoTextView);
        receiptMessageTextView = (CustomTextViewRegular) view.findViewById(R.id.receiptMessageTextView);
        amountTextView = (CustomTextViewRegular) view.findViewById(R.id.amountTextView);
        totalLabelTextView = (CustomTextViewThin) view.findViewById(R.id.totalLabelTextView);
        messageTextView = (CustomTextViewThin) view.findViewById(R.id.messageTextView);
        shareTextView = (CustomTextViewRegular) view.findViewById(R.id.shareTextView);
        doneBtn = (Button) view.findViewById(R.id.done_btn);
        errorMessageTextView = (CustomTextViewRegular) view.findViewById(R.id.errorMessageTextView);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        // This id is taken from the design support library's R class, not the app's own R.
        scrollView = (ScrollView) view.findViewById(android.support.design.R.id.scrollView);
        linearPromoContainer = (LinearLayout) view.findViewById(R.id.linear_promo_container);
        shareImageView = (ImageView) view.findViewById(R.id.shareImageView);
        linearDateContainer = (LinearLayout) view.findViewById(R.id.linear_date_container);
        linearAddressContainer = (LinearLayout) view.findViewById(R.id.linear_address_container);
        div1 = view.findViewById(R.id.div1);
        dollarImageView = (ImageView) view.findViewById(R.id.dollarImageView);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity().getApplicationContext();
        // The error text and the "not charged" message start hidden; onPostExecute reveals
        // whichever one applies.
        errorMessageTextView.setVisibility(View.GONE);
        preferenceManager = new PreferenceManager(context);
        doneBtn.setOnClickListener(this);
        shareImageView.setOnClickListener(this);
        shareTextView.setOnClickListener(this);
        receiptMessageTextView.setVisibility(View.GONE);
        // The receipt is fetched only when a connection is reported; otherwise only a toast
        // appears and the progress bar is never shown.
        int connectivityStatus = NetworkUtils.getConnectivityStatus(context);
        if (connectivityStatus != NetworkUtils.TYPE_NOT_CONNECTED){
            new FetchReceipt().execute();
        }
        else {
            Toast.makeText(context, "Please check your internet settings", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The progress bar and the scroll view are toggled as a pair. Several error paths in
     * onPostExecute set only the progress bar to GONE rather than calling hideProgressBar, so the
     * scroll view stays hidden there.
     */
    public void showProgressBar(){
        progress.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
    }
    public void hideProgressBar(){
        progress.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast if the host does not implement the callback, so onClick can call mListener
        // without a null check while attached.
        if (context instanceof OnReceiptFragmentInteractionListener) {
            mListener = (OnReceiptFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnReceiptFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        Intent i = new Intent(getActivity(), SocialSharingActivity.class);
        Bundle b = new Bundle();
        // The share icon and the share label trigger the same action; only the done button talks
        // to the host activity.
        switch (view.getId()) {
            case R.id.done_btn:
                mListener.onDoneClicked();
                break;
            case R.id.shareImageView:
                sendShareIntent();
                break;
            case R.id.shareTextView:
                sendShareIntent();
                break;
        }
    }

    public interface OnReceiptFragmentInteractionListener {
        void onDoneClicked();

    }


    public void sendMessage(){
        // From Android 6.0, SEND_SMS is granted at run time. Without it, the permission is
        // requested and the SMS screen is opened later from onRequestPermissionsResult. Older
        // versions grant it at install, so the intent is started directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED){

                requestPermissions(new String[]{Manifest.permission.SEND_SMS}, REQUEST_SEND_SMS_PERMISSIONS);
            }
            else {
                // ACTION_VIEW on a bare "sms:" URI opens the messaging app with no recipient, and
                // the sms_body extra pre-fills the text.
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setData(Uri.parse("sms:"));
                sendIntent.putExtra("sms_body", "Hello I am using jaguar app");
                startActivity(sendIntent);
            }
        }
        else {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("sms:"));
            sendIntent.putExtra("sms_body", "Hello I am using jaguar app");
            startActivity(sendIntent);
        }
    }


    public void sendEmail(){
        // A single empty string, so no recipient is pre-filled.
        String[] TO = {""};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");

        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Jaguar App");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello I am using jaguar app");
        // This second setType replaces "text/plain", and Intent.setType also clears the "mailto:"
        // data set above, so only the message/rfc822 type is used to match email apps.
        emailIntent.setType("message/rfc822");
        try {
            // The chooser lets the user pick a client; if nothing can handle the intent, the
            // exception below turns into a toast.
            getActivity().startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));
        }
        catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Text comes from the preference store; startActivity is called with no chooser and no
     * ActivityNotFoundException handling.
     */
    public void sendShareIntent(){
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, preferenceManager.getShareText());
        shareIntent.setType("text/plain");
        getActivity().startActivity(shareIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case REQUEST_SEND_SMS_PERMISSIONS:

                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading the first entry.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
                            == PackageManager.PERMISSION_GRANTED) {
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        sendIntent.setData(Uri.parse("sms:"));
                        sendIntent.putExtra("sms_body", "Hello I am using jaguar app");
                        startActivity(sendIntent);
                    }

                }
                else {
                    Toast.makeText(context, "permission denied", Toast.LENGTH_LONG).show();
                }
                break;

        }
    }




    /**
     * Runs in three steps: onPreExecute shows the spinner on the UI thread, doInBackground does
     * the blocking HTTP call on a worker thread, and onPostExecute parses the JSON and updates the
     * views on the UI thread.
     */
    public class  FetchReceipt extends AsyncTask<Void, Void, String>{
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            showProgressBar();
        }
        @Override
        protected String doInBackground(Void... voids) {
            // A separate PreferenceManager is created here just to read the auth token for the
            // request.
            PreferenceManager preferenceManager = new PreferenceManager(context);
            // The id is appended with no separator, so the requests_url resource must already end
            // with whatever the path needs before the id.
            String url = context.getString(R.string.requests_url) + receiptId;
            String authToken = preferenceManager.getToken();
            // The stored token is sent as "Bearer <token>"; if the token is stale, the server's
            // reply carries meta.code 401, which onPostExecute handles.
            Request request = new Request.Builder()
                    .header("Authorization", "Bearer " + authToken)
                    .url(url)
                    .build();
            OkHttpClient client = new OkHttpClient();
            String responseBody = null;
            try
            {
                // execute() blocks until the reply arrives, which is why it sits in
                // doInBackground. Any exception, I/O or otherwise, ends with a null body.
                Response response = client.newCall(request).execute();
                // The body is read in full whatever the HTTP status; success or failure is decided
                // later from meta.code inside the JSON, not from the status line.
                responseBody = response.body().string();
                System.out.println(responseBody);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                responseBody = null;
            }
            catch (Exception e){
                e.printStackTrace();
                responseBody = null;
            }
            return responseBody;
        }

        @Override
        protected void onPostExecute(String response){
            // A null result covers both network failures and exceptions in doInBackground.
            // hideProgressBar then shows the scroll view with its fields still unfilled.
            if (response == null) {
                Toast.makeText(context, "No response received from server", Toast.LENGTH_SHORT).show();
                hideProgressBar();
            }
            else {
                try {
                    // Any missing key or wrong type in the chain of get calls below throws
                    // JSONException, which is handled by the catch at the end.
                    JSONObject responseObj = new JSONObject(response);
                    JSONObject jsonObject = responseObj.getJSONObject("meta");
                    int responseCode = jsonObject.getInt("code");
                    // 401 sends the user to the login flow with showScreen = 1 and finishes the
                    // current activity. The progress bar is left as is. Once the fragment is
                    // detached there is no screen left to send.
                    if (responseCode == 401) {
                        if (getActivity() == null) return;
                        Intent i = new Intent(getActivity(), HandleSignupLoginActivity.class);
                        Bundle b = new Bundle();
                        b.putInt("showScreen", 1);
                        i.putExtras(b);
                        getActivity().startActivity(i);
                        getActivity().finish();
                    }
                    else if (responseCode == 200){
                        // A result that is absent or JSON null leads to the "could not be fetched"
                        // text instead of the receipt.
                        if (responseObj.has("result") && !responseObj.isNull("result")) {
                            JSONObject resultObj = responseObj.getJSONObject("result");
                            String dateString = resultObj.getString("start_time");
                            // start_time must match this pattern with a literal T and at least one
                            // fractional-second digit. On a ParseException the error text is shown
                            // and the method returns before any receipt field is set.
                            SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.S");
                            Date date;
                            try {
                                 date = originalFormat.parse(dateString);
                            }
                            catch (ParseException e){
                                errorMessageTextView.setVisibility(View.VISIBLE);
                                errorMessageTextView.setText("Could not parse the date!");
                                e.printStackTrace();
                                progress.setVisibility(View.GONE);
                                return;
                            }

                            // Output has the full month name, the day without a leading zero, a
                            // comma and the four-digit year, all in the default locale.
                            SimpleDateFormat targetFormat = new SimpleDateFormat("MMMM d, yyyy");
                            String formattedDateString = targetFormat.format(date);
                            dateTextView.setText(formattedDateString);
                            JSONObject addressObj = resultObj.getJSONObject("address");
                            String street = addressObj.getString("street");
                            String state = addressObj.getString("state");
                            String city = addressObj.getString("city");
                            String zip = addressObj.getString("zip");

                            String streetTrimmed = street.trim();
                            String cityTrimmed = city.trim();
                            String stateTrimmed = state.trim();
                            String zipTrimmed = zip.trim();

                            // Each part is trimmed, then all four are joined with single spaces;
                            // an empty part leaves a double space.
                            addressTextView.setText(streetTrimmed +  " " + cityTrimmed + " " + stateTrimmed + " " + zipTrimmed);

                            // isNull is true both for a missing key and for JSON null, and either
                            // case shows "Promo : None".
                            if (resultObj.isNull("promo_code")){
                                promoTextView.setText("Promo : None");
                            }
                            else {
                                promoTextView.setText("Promo : " + resultObj.getString("promo_code"));
                            }

                            // When charged is false, the "not charged" message replaces the promo
                            // row, the amount, the total label, the divider and the dollar icon.
                            // getBoolean throws if the key is missing.
                            if (!resultObj.getBoolean("charged")) {
                                receiptMessageTextView.setVisibility(View.VISIBLE);
                                linearPromoContainer.setVisibility(View.GONE);
                                amountTextView.setVisibility(View.GONE);
                                totalLabelTextView.setVisibility(View.GONE);
                                div1.setVisibility(View.GONE);
                                dollarImageView.setVisibility(View.GONE);
                            }
                            else {
                                // The fee is shown through Double.toString with no currency
                                // formatting: 12.5 shows "12.5" and 10 shows "10.0". The dollar
                                // sign comes from the separate icon.
                                Double fee = resultObj.getDouble("fee");
                                amountTextView.setText(Double.toString(fee));
                                receiptMessageTextView.setVisibility(View.GONE);
                                linearPromoContainer.setVisibility(View.VISIBLE);
                                amountTextView.setVisibility(View.VISIBLE);
                                totalLabelTextView.setVisibility(View.VISIBLE);
                                div1.setVisibility(View.VISIBLE);
                                dollarImageView.setVisibility(View.VISIBLE);
                            }
                            String messageStringPart1 = getString(R.string.message_string_part_1);
                            String messageStringPart2 = getString(R.string.message_string_part_2);
                            String email = preferenceManager.getEmailAddress();
                            // The email is wrapped in a colored font tag between the two resource
                            // strings, and Html.fromHtml renders that markup.
                            String htmlMessage = messageStringPart1 + " <font color='#1DA1F3'>" + email + "</font>. " +  messageStringPart2;
                            messageTextView.setText(Html.fromHtml(htmlMessage));

                            hideProgressBar();
                        }
                        else {
                            progress.setVisibility(View.GONE);
                            errorMessageTextView.setVisibility(View.VISIBLE);
                            errorMessageTextView.setText("The Receipt could not be fetched");
                        }
                    } else {
                        // This is the same meta object read at the top, fetched again; its message
                        // is shown both in a toast and, when there are no details, in the error
                        // text.
                        JSONObject metaObj = responseObj.getJSONObject("meta");
                        Toast.makeText(context, metaObj.getString("message"), Toast.LENGTH_SHORT).show();
                        // Detail strings are concatenated with no separator, so ["a","b"] shows
                        // "ab". An empty, absent or null array falls back to meta.message.
                        String errorMessage = "";
                        if (metaObj.has("details")){
                            if (!metaObj.isNull("details")){
                                JSONArray details = metaObj.getJSONArray("details");
                                for(int i = 0; i < details.length(); i++)
                                {
                                    errorMessage  = errorMessage + details.getString(i);
                                }
                            }
                        }
                        progress.setVisibility(View.GONE);
                        if (errorMessage.length() != 0){
                            errorMessageTextView.setText(errorMessage);
                        }
                        else {
                            errorMessageTextView.setText(metaObj.getString("message"));
                        }
                        errorMessageTextView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    Toast.makeText(context, "Malformed JSON", Toast.LENGTH_SHORT).show();
                    errorMessageTextView.setVisibility(View.VISIBLE);
                    errorMessageTextView.setText("Something went wrong!");
                    e.printStackTrace();
                    progress.setVisibility(View.GONE);
                }
            }
        }
    }
}
