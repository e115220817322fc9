/*
 * Shows a rating screen for a finished service request: it loads the assigned technician's name
 * and avatar, lets the user pick one to five stars with an optional comment, and posts that
 * feedback as JSON. onActivityCreated wires the click handler and starts FetchTechnician, and the
 * feedback button starts PostFeedback. Both tasks hide the form behind a progress bar, call the
 * server with the stored bearer token, and read the outcome from the "meta.code" field of the JSON
 * body. The fields rating, commentsString and requestId are set on the UI thread and read by
 * PostFeedback in the background. A 401 sends the user to the login activity, and a 200 on submit
 * hands control back to the host through OnFeedbackFragmentInteractionListener.
 */
package fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.calnovia.jaguar.HandleSignupLoginActivity;
import com.calnovia.jaguar.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CustomEditTextRegular;
import utils.CustomTextViewRegular;
import utils.NetworkUtils;
import utils.PreferenceManager;
import utils.Utilities;

/**
 * One onClick serves the five stars and the submit button, switching on the clicked view's id, so
 * each new clickable view needs both a listener and a case here.
 */
public class FeedbackFragment extends Fragment implements View.OnClickListener {
    /**
     * Bundle key under which newInstance stores the request id and onCreate reads it back.
     */
    private static final String ARG_REQUEST_ID = "requestID";
    /**
     * Content type for the PostFeedback body; RequestBody.create pairs it with the serialized
     * JSONObject.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private PreferenceManager preferenceManager;
    private CircleImageView technicianImageView;
    private CustomTextViewRegular technicianNameTextView;
    private ImageView star1IV, star2IV, star3IV, star4IV, star5IV;
    private CustomEditTextRegular commentsEditText;
    private Button feedbackBtn;
    private RelativeLayout relativeImageContainer;
    private RelativeLayout relativeCommentContainer;
    private LinearLayout linearRatingContainer;
    private CustomTextViewRegular errorMessageTextView;
    private ProgressBar progress;

    /**
     * Set in onActivityCreated to the application context. The toasts, string lookups and tasks
     * all use it, so no click or task may run before that method.
     */
    private Context context;
    /**
     * Null until the first successful technician fetch builds it, and shut down in onDestroy.
     */
    private Picasso picasso;

    /**
     * Stays 0 when the fragment was created without arguments, and that 0 is then sent as
     * "request_id".
     */
    private int requestId;
    /**
     * 0 means no star has been tapped yet, and the submit button refuses to post in that state.
     * After any star tap it holds 1 to 5, and no tap can return it to 0.
     */
    private int rating = 0;
    /**
     * Comment text copied on the UI thread at submit time, so the background task never reads the
     * EditText directly.
     */
    private String commentsString;

    /**
     * Host activity captured in onAttach and cleared in onDetach, so a null value means there is
     * no host to notify.
     */
    private OnFeedbackFragmentInteractionListener mListener;

    public FeedbackFragment() {
        // Required empty public constructor
    }

    /**
     * Storing the id in the arguments Bundle, rather than in a field, lets the framework hand it
     * back when it recreates the fragment.
     */
    public static FeedbackFragment newInstance(int requestID) {
        FeedbackFragment fragment = new FeedbackFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_ID, requestID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the public constructor is used directly, in which case
        // requestId keeps its default of 0.
        if (getArguments() != null) {
            requestId = getArguments().getInt(ARG_REQUEST_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        technicianImageView = (CircleImageView) view.findViewById(R.id.technicianImageView);
        technicianNameTextView = (CustomTextViewRegular) view.findViewById(R.id.technicianNameTextView);
        star1IV = (ImageView) view.findViewById(R.id.star1);
        star2IV = (ImageView) view.findViewById(R.id.star2);
        star3IV = (ImageView) view.findViewById(R.id.star3);
        star4IV = (ImageView) view.findViewById(R.id.star4);
        star5IV = (ImageView) view.findViewById(R.id.star5);
        commentsEditText = (CustomEditTextRegular) view.findViewById(R.id.commentEditText);
        feedbackBtn = (Button) view.findViewById(R.id.feedback_btn);

        relativeImageContainer = (RelativeLayout)view.findViewById(R.id.relative_image_container);
        relativeCommentContainer = (RelativeLayout) view.findViewById(R.id.relative_comment_container);
        linearRatingContainer = (LinearLayout) view.findViewById(R.id.linear_rating_container);
        errorMessageTextView = (CustomTextViewRegular)view.findViewById(R.id.errorMessageTextView);
        progress = (ProgressBar)view.findViewById(R.id.progress);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every later step depends on context and preferenceManager, so both are set here before
        // any listener is registered or any task starts.
        context = getActivity().getApplicationContext();
        preferenceManager = new PreferenceManager(context);
        star1IV.setOnClickListener(this);
        star2IV.setOnClickListener(this);
        star3IV.setOnClickListener(this);
        star4IV.setOnClickListener(this);
        star5IV.setOnClickListener(this);
        feedbackBtn.setOnClickListener(this);

        // When offline, no fetch runs and the progress bar is never shown, so the form stays
        // visible with the layout's default name and image.
        int status = NetworkUtils.getConnectivityStatus(context);
        if (status != NetworkUtils.TYPE_NOT_CONNECTED) {
            new FetchTechnician().execute();
        } else {
            Toast.makeText(context, "Please check your internet settings", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from both tasks' onPreExecute; hiding all three containers also keeps stars and the
     * button from being tapped while a request is in flight.
     */
    public void showProgressBar(){
        //Show progress bar
        relativeCommentContainer.setVisibility(View.GONE);
        relativeImageContainer.setVisibility(View.GONE);
        linearRatingContainer.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the three containers but leaves errorMessageTextView as it is, so error text shown
     * by an earlier response stays visible.
     */
    public void hideProgressBar(){
        //Hide Progress bar
        relativeCommentContainer.setVisibility(View.VISIBLE);
        relativeImageContainer.setVisibility(View.VISIBLE);
        linearRatingContainer.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the callback; otherwise attaching fails at once with a
        // RuntimeException rather than later at onFeedbackSent.
        if (context instanceof OnFeedbackFragmentInteractionListener) {
            mListener = (OnFeedbackFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFeedbackFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host here is what the null check in PostFeedback's success branch relies
        // on.
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the avatar loader's threads once the screen is gone.
        if (picasso != null) {
            picasso.shutdown();
        }
    }

    @Override
    public void onClick(View v) {
        // Tapping star n fills stars 1 to n and empties the rest, then sets rating to n. For
        // example, tapping star3 after star5 leaves two filled stars cleared and changes rating
        // from 5 to 3.
        int id = v.getId();

        switch (id) {
            case R.id.star1:
                star1IV.setImageResource(R.drawable.star_filled_gray_bg);
                star2IV.setImageResource(R.drawable.star_empty_gray_bg);
                star3IV.setImageResource(R.drawable.star_empty_gray_bg);
                star4IV.setImageResource(R.drawable.star_empty_gray_bg);
                star5IV.setImageResource(R.drawable.star_empty_gray_bg);

                rating = 1;
                break;

            case R.id.star2:
                star1IV.setImageResource(R.drawable.star_filled_gray_bg);
                star2IV.setImageResource(R.drawable.star_filled_gray_bg);
                star3IV.setImageResource(R.drawable.star_empty_gray_bg);
                star4IV.setImageResource(R.drawable.star_empty_gray_bg);
                star5IV.setImageResource(R.drawable.star_empty_gray_bg);

                rating = 2;
                break;

            case R.id.star3:
                star1IV.setImageResource(R.drawable.star_filled_gray_bg);
                star2IV.setImageResource(R.drawable.star_filled_gray_bg);
                star3IV.setImageResource(R.drawable.star_filled_gray_bg);
                star4IV.setImageResource(R.drawable.star_empty_gray_bg);
                star5IV.setImageResource(R.drawable.star_empty_gray_bg);

                rating = 3;
                break;

            case R.id.star4:
                star1IV.setImageResource(R.drawable.star_filled_gray_bg);
                star2IV.setImageResource(R.drawable.star_filled_gray_bg);
                star3IV.setImageResource(R.drawable.star_filled_gray_bg);
                star4IV.setImageResource(R.drawable.star_filled_gray_bg);
                star5IV.setImageResource(R.drawable.star_empty_gray_bg);

                rating = 4;
                break;

            case R.id.star5:
                star1IV.setImageResource(R.drawable.star_filled_gray_bg);
                star2IV.setImageResource(R.drawable.star_filled_gray_bg);
                star3IV.setImageResource(R.drawable.star_filled_gray_bg);
                star4IV.setImageResource(R.drawable.star_filled_gray_bg);
                star5IV.setImageResource(R.drawable.star_filled_gray_bg);

                rating = 5;
                break;

            case R.id.feedback_btn:
                // Submit is rejected with a prompt until some star has set rating above 0.
                if (rating == 0) {
                    Toast.makeText(context, R.string.provide_feedback_prompt_toast_message, Toast.LENGTH_SHORT).show();
                } else {
                    // The comment is copied before the task starts, and an empty field is sent as
                    // an empty string.
                    commentsString = commentsEditText.getText().toString();
                    // The same connectivity check as the initial fetch; when offline nothing is
                    // posted and the current rating and comment stay on screen.
                    int status = NetworkUtils.getConnectivityStatus(context);
                    if (status != NetworkUtils.TYPE_NOT_CONNECTED) {
                        new PostFeedback().execute();
                    } else {
                        Toast.makeText(context, "Please check your internet settings", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            default:
                break;
        }
    }

    public interface OnFeedbackFragmentInteractionListener {
        void onFeedbackSent();
    }

    /**
     * Async task to post feedback of the request after finish
     */
    public class PostFeedback extends AsyncTask<Void, Void, String> {
        /**
         * AsyncTask instances run only once, which is why each submit tap creates a new
         * PostFeedback.
         */
        public PostFeedback() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Customer id and token come from preferences at send time, not from this fragment's
            // arguments.
            String customerId = preferenceManager.getCustomerId();

            // Builds a body such as {"customer_id":"…","rating":4,"comment":"fast
            // fix","request_id":12} from the fields captured on the UI thread.
            JSONObject postData = new JSONObject();
            try {
                postData.put("customer_id", customerId);
                postData.put("rating", rating);
                postData.put("comment", commentsString);
                postData.put("request_id", requestId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Writes the outgoing body to standard output.
            System.out.println(postData.toString());

            RequestBody body = RequestBody.create(JSON, postData.toString());
            Request request = new Request.Builder()
                    .url(context.getString(R.string.feedback_url))
                    .addHeader("Authorization", "bearer " + preferenceManager.getToken())
                    .post(body)
                    .build();
            // A new client per submit; it has no authenticator, so a challenged request is not
            // retried with a fresh token.
            OkHttpClient client = new OkHttpClient();

            String postResponse = null;
            try {
                // The HTTP status is not inspected; a body is read whatever the status, and
                // onPostExecute takes the outcome from its "meta.code" field.
                Response response = client.newCall(request).execute();
                postResponse = response.body().string();
                System.out.println(postResponse);
            } catch (IOException e) {
                e.printStackTrace();
                postResponse = null;
            } catch (Exception e) {
                //* An extra catch block for making the response null if any other error occur.
                e.printStackTrace();
                // Any failure, network or otherwise, reaches onPostExecute as null and is reported
                // as no response.
                postResponse = null;
            }
            return postResponse;
        }

        @Override
        protected void onPostExecute(String response) {
            // Null covers every failure caught in doInBackground; the form is restored so the user
            // can try again.
            if (response == null) {
                Toast.makeText(context, "No response received from server", Toast.LENGTH_SHORT).show();
                hideProgressBar();
            } else {
                try {
                    JSONObject responseObj = new JSONObject(response);
                    // A body without "meta" or without an integer "code" throws JSONException and
                    // ends in the "Malformed JSON" branch below.
                    int responseCode = responseObj.getJSONObject("meta").getInt("code");
                    if (responseCode == 401) {
                        // Once the fragment is detached there is no screen left to send to login.
                        if (getActivity() == null) return;
                        // Opens the signup/login activity with "showScreen" set to 1 and finishes
                        // the host, so going back does not return to this screen.
                        Intent intent = new Intent(getActivity(), HandleSignupLoginActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("showScreen", 1);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    } else if (responseCode == 200) {
                        Toast.makeText(context, "Feedback Sent Successfully", Toast.LENGTH_LONG).show();
                        // On success the host decides what comes next. The form is not restored
                        // here, and a detached fragment has no host left to tell.
                        if (mListener != null) mListener.onFeedbackSent();
                    } else {
                        // For any other code, the message is toasted. If details are present,
                        // their strings are joined with no separator, so ["a","b"] becomes "ab".
                        // An empty array falls back to the message. Only the progress bar is
                        // hidden, and the error text is shown in place of the containers. Without
                        // details the form comes back, so the user can send again.
                        JSONObject metaObj = responseObj.getJSONObject("meta");
                        Toast.makeText(context, metaObj.getString("message"), Toast.LENGTH_SHORT).show();
                        // Error details are shown only when "details" is present and not JSON
                        // null; a non-string entry makes getString throw and lands in the
                        // JSONException handler.
                        if (metaObj.has("details") && !metaObj.isNull("details")) {
                            JSONArray details = metaObj.getJSONArray("details");
                            String errorMessage = "";
                            for (int i = 0; i < details.length(); i++) {
                                errorMessage += details.getString(i);
                            }
                            progress.setVisibility(View.GONE);
                            if(errorMessage.length()!=0) {
                                errorMessageTextView.setText(errorMessage);
                            } else {
                                errorMessageTextView.setText(metaObj.getString("message"));
                            }
                            errorMessageTextView.setVisibility(View.VISIBLE);
                        } else {
                            hideProgressBar();
                        }
                    }
                } catch (JSONException e) {
                    // Invalid JSON is reported the same way by both tasks, and the form is
                    // restored so the submit can be retried.
                    Toast.makeText(context, "Malformed JSON", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    hideProgressBar();
                }
            }
        }
    }

    /**
     * Class for AsyncTask to get data from server when screen loads.
     */
    public class FetchTechnician extends AsyncTask<Void, Void, String> {
        /**
         * Started once from onActivityCreated; it fills in the technician's name and avatar and
         * otherwise leaves the rating form as it is.
         */
        public FetchTechnician() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // The technician id comes from preferences, not from the request id passed to this
            // fragment.
            String technicianId = preferenceManager.getTechnicianId();
            // The id is appended to the resource URL with no separator added, so the string
            // resource has to end where the id belongs.
            String url = context.getString(R.string.technician_url) + technicianId;

            // Writes the request URL to standard output.
            System.out.println(url);

            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Authorization", "bearer " + preferenceManager.getToken())
                    .build();
            // Unlike the avatar client built in onPostExecute, this one has no authenticator, so a
            // challenge here comes back as the body's 401 code.
            OkHttpClient client = new OkHttpClient();

            String postResponse = null;
            try {
                Response response = client.newCall(request).execute();
                // As in PostFeedback, only the body is kept, and the meaning of the reply is read
                // from its "meta.code" field.
                postResponse = response.body().string();
                System.out.println(postResponse);
            } catch (IOException e) {
                e.printStackTrace();
                postResponse = null;
            } catch (Exception e) {
                //* An extra catch block for making the response null if any other error occur
                e.printStackTrace();
                postResponse = null;
            }
            return postResponse;
        }

        @Override
        protected void onPostExecute(String response) {
            if (response == null) {
                Toast.makeText(context, "No response received from server", Toast.LENGTH_SHORT).show();
                hideProgressBar();
            } else {
                try {
                    JSONObject responseObj = new JSONObject(response);
                    // The same "meta.code" parsing as in PostFeedback, so a missing field falls to
                    // the "Malformed JSON" branch.
                    int responseCode = responseObj.getJSONObject("meta").getInt("code");
                    if (responseCode == 401) {
                        // Once the fragment is detached there is no screen left to send to login.
                        if (getActivity() == null) return;
                        Intent intent = new Intent(getActivity(), HandleSignupLoginActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("showScreen", 1);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    } else if (responseCode == 200) {
                        // A 200 response without a result shows a toast and the form without
                        // technician data.
                        if (responseObj.has("result") && !responseObj.isNull("result")) {
                            JSONObject resultObj = responseObj.getJSONObject("result");
                            // A result without a string "name" throws JSONException here, and the
                            // avatar is then never requested.
                            technicianNameTextView.setText(resultObj.getString("name")); //Set the technician name
                            // One Picasso instance per screen, built on the first fetch and shut
                            // down in onDestroy. Its client is only for the avatar image: when the
                            // server challenges the request, OkHttp calls the authenticator, which
                            // retries the image request with the bearer token read fresh from
                            // preferences.
                            if (picasso == null) {
                                OkHttpClient client = new OkHttpClient.Builder()
                                        .authenticator(new Authenticator() {
                                            @Override
                                            public Request authenticate(Route route, Response response) throws IOException {
                                                return response.request().newBuilder()
                                                        .header("Authorization", "bearer " + preferenceManager.getToken())
                                                        .build();
                                            }
                                        })
                                        .build();
                                // OkHttp3Downloader routes Picasso's image requests through the
                                // authenticating client built above.
                                picasso = new Picasso.Builder(context).downloader(new OkHttp3Downloader(client)).build();
                            }
                            // The avatar path extends the same technician URL with "/avatar.png",
                            // and the technician id is read from preferences again.
                            String url = getString(R.string.technician_url) + preferenceManager.getTechnicianId() + "/avatar.png";
                            // The image is scaled to 100 by 100 dp converted to pixels for this
                            // device, and big_person is shown if loading fails.
                            picasso.load(url)
                                    .resize(Utilities.convertDpToPixel(context, 100), Utilities.convertDpToPixel(context, 100))
                                    .error(context.getResources().getDrawable(R.drawable.big_person))
                                    .into(technicianImageView);
                            // The form is shown as soon as the image request is queued; Picasso
                            // fills technicianImageView later.
                            hideProgressBar();
                        } else {
                            Toast.makeText(context, "No Results returned!", Toast.LENGTH_SHORT).show();
                            hideProgressBar();
                        }
                    } else {
                        // Same error handling as PostFeedback: the joined "details" text replaces
                        // the form when details exist, and otherwise the form comes back.
                        JSONObject metaObj = responseObj.getJSONObject("meta");
                        Toast.makeText(context, metaObj.getString("message"), Toast.LENGTH_SHORT).show();
                        if (metaObj.has("details") && !metaObj.isNull("details")) {
                            JSONArray details = metaObj.getJSONArray("details");
                            String errorMessage = "";
                            for (int i = 0; i < details.length(); i++) {
                                errorMessage += details.getString(i);
                            }
                            progress.setVisibility(View.GONE);
                            if(errorMessage.length()!=0) {
                            errorMessageTextView.setText(errorMessage);
                            } else {
                                errorMessageTextView.setText(metaObj.getString("message"));
                            }
                            errorMessageTextView.setVisibility(View.VISIBLE);
                        } else {
                            hideProgressBar();
                        }
                    }
                } catch (JSONException e) {
                    // A malformed reply still restores the form, so rating and submitting work
                    // without technician data.
                    Toast.makeText(context, "Malformed JSON", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    hideProgressBar();
                }
            }
        }
    }
}
