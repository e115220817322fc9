/*
 * Loads the signed-in customer's service history from the server and shows it as a searchable
 * vertical list. GetHistory sends the request off the main thread using the stored customer id and
 * token. On the main thread it then parses the JSON into HistoryObject items and hands them to
 * loadDataToListView. Two list fields share the data: originalItemList holds the full load, and
 * historyItemList holds what is currently shown, which the search listener replaces with filtered
 * copies. onStop cancels a running load and onStart starts a fresh one, while a meta code of 401
 * sends the user to the login screen.
 */
package fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calnovia.jaguar.HandleSignupLoginActivity;
import com.calnovia.jaguar.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import objects.HistoryAdapter;
import objects.HistoryObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.CustomTextViewRegular;
import utils.NetworkUtils;
import utils.PreferenceManager;
import utils.Utilities;

public class HistoryFragment extends Fragment implements SearchView.OnQueryTextListener{

    private Context context;
    private HistoryAdapter historyAdapter;
    private RecyclerView historyListView;
    private ProgressBar progress;
    private CustomTextViewRegular errorMessageTextView;

    /**
     * The list currently handed to the adapter: either the same object as originalItemList or a
     * filtered copy built from it.
     */
    private ArrayList<HistoryObject> historyItemList = new ArrayList<>();
    /**
     * Full result of the last successful load; filtering only reads it, so clearing the search can
     * restore every item.
     */
    private ArrayList<HistoryObject> originalItemList = new ArrayList<>();

    /**
     * Holds the latest task, which may be running, finished or cancelled; onStart and onStop
     * inspect it.
     */
    public GetHistory getHistory;

    private PreferenceManager preferenceManager;

    private LinearLayoutManager layoutManager;

    private OnHistoryFragmentInteractionListener mListener;

    public HistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the search action appears.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_history, container, false);

        historyListView = (RecyclerView) root.findViewById(R.id.historyListView);
        progress = (ProgressBar) root.findViewById(R.id.progress);
        errorMessageTextView = (CustomTextViewRegular) root.findViewById(R.id.errorMessageTextView);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // GetHistory and loadDataToListView read this context, so it is set before the task starts
        // below.
        context = getActivity().getApplicationContext();

        preferenceManager = new PreferenceManager(context);

        // Without a connection no task is created, so getHistory stays null and onStart never
        // retries; the list stays empty until the fragment is created again.
        if(NetworkUtils.getConnectivityStatus(context) != NetworkUtils.TYPE_NOT_CONNECTED) {
            getHistory = new GetHistory();
            getHistory.execute();
        } else {
            Toast.makeText(context, "Please check your internet settings", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Row clicks are reported through this listener, so the host must implement it; any other
        // host fails at once with a RuntimeException.
        if (context instanceof OnHistoryFragmentInteractionListener) {
            mListener = (OnHistoryFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnHistoryFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_history, menu);

        MenuItem item = menu.findItem(R.id.action_search);

        // The action view is a support SearchView whose text changes are routed to
        // onQueryTextChange on this fragment.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(this);

        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Opening search resets the adapter to the current list; the adapter stays null
                // until a load returns items, and the guard skips that case.
                if(historyAdapter != null) {
                    historyAdapter.setFilter(historyItemList);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing does not reset the list; only a change in the query text does.
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        Utilities.hideKeyboard(getActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_search:
                Toast.makeText(context, "Search", Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returns false so the SearchView handles the submit itself; the list is already filtered
        // on every keystroke.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Filtering always starts from originalItemList, so both narrowing and widening the query
        // work; an empty query points historyItemList back at the full list object.
        if(newText.length() > 0) {
            historyItemList = filter(originalItemList, newText); // This will filter in the original list
        } else {
            historyItemList = originalItemList;
        }
        // historyItemList is updated before the adapter so that row clicks index into the same
        // list the adapter shows.
        if(historyAdapter != null) {
            historyAdapter.setFilter(historyItemList);
        }
        return true;
    }

    /**
     * Case-insensitive substring match on the item name that keeps the input order and returns a
     * new list. For names "Anna" and "Ben" with the query "AN", the query becomes "an" and only
     * "Anna" is kept.
     */
    private ArrayList<HistoryObject> filter(ArrayList<HistoryObject> models, String query) {
        query = query.toLowerCase();

        final ArrayList<HistoryObject> filteredModelList = new ArrayList<>();
        for (HistoryObject model : models) {
            final String text = model.getName().toLowerCase();
            if (text.contains(query)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    /**
     * While a load is in flight the spinner shows and the list is hidden; hideProgressBar reverses
     * both.
     */
    public void showProgressBar(){
        progress.setVisibility(View.VISIBLE);
        historyListView.setVisibility(View.GONE);
    }

    public void hideProgressBar(){
        progress.setVisibility(View.GONE);
        historyListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load that onStop cancelled runs again when the screen comes back.
        if(getHistory != null && getHistory.isCancelled()) {
            // Only a cancelled task is replaced; a completed one is left alone, so coming back
            // keeps the loaded list without a new request.
            getHistory = new GetHistory();
            getHistory.execute();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a running task is cancelled. A cancelled AsyncTask does not call onPostExecute, so
        // the views are not touched after the fragment stops.
        if(getHistory != null) {
            if(getHistory.getStatus() == AsyncTask.Status.RUNNING) {
                getHistory.cancel(true);
            }
        }
    }

    public class GetHistory extends AsyncTask<Void,Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected String doInBackground(Void... params) {
            String allText = null;

            // The customers_url resource, the stored customer id and the history flag are joined
            // with no separator added between them.
            String urlString = context.getString(R.string.customers_url)+preferenceManager.getCustomerId()+"?history=true";
            System.out.println(urlString);
            String authToken = preferenceManager.getToken();

            Request request = new Request.Builder()
                    .header("Authorization", "Bearer "+authToken)
                    .url(urlString)
                    .build();

            OkHttpClient client = new OkHttpClient();
            try {
                // Any HTTP status is accepted here; success or failure is read later from the meta
                // object in the body. Any exception leaves allText null, which onPostExecute
                // reports as no response.
                Response response = client.newCall(request).execute();

                allText = response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return allText;
        }


        @Override
        protected void onPostExecute(String response) {
            if(response == null) {
                Toast.makeText(context, "No response received from server", Toast.LENGTH_SHORT).show();
                hideProgressBar();
            } else {
                try {
                    JSONObject completeJsonObject = new JSONObject(response);
                    JSONObject metaObject = completeJsonObject.getJSONObject("meta");

                    // The branch is chosen by the code inside the JSON body, not by the HTTP
                    // status.
                    int responseCode = metaObject.getInt("code");

                    if(responseCode == 401) {
                        // The login screen opens with showScreen set to 1, and the current
                        // activity is finished so Back does not return to this list.
                        Intent intent = new Intent(getActivity(), HandleSignupLoginActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("showScreen",1);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    } else if(responseCode == 200) {
                        JSONObject resultObject = completeJsonObject.getJSONObject("result");
                        JSONArray historyArray = resultObject.getJSONArray("history");

                        // An empty array only hides the spinner; no adapter is created, so search
                        // does nothing until a later load returns items.
                        if(historyArray.length() > 0) {
                            JSONObject history;
                            JSONObject technicianObject;
                            HistoryObject historyObject;
                            // A fresh list replaces the field, so a reload never appends to the
                            // items of an earlier load.
                            historyItemList = new ArrayList<>();

                            for(int i=0;i<historyArray.length();i++) {
                                history = historyArray.getJSONObject(i);
                                historyObject = new HistoryObject();
                                historyObject.setId(history.getInt("id"));

                                //Parse date
                                String dateString = history.getString("start_time");
                                // start_time must match this pattern, with a literal T and a
                                // fraction after the seconds. Any value that fails to parse aborts
                                // the whole load and shows the error view, and no items are shown.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.S");
                                Date date;

                                try {
                                    date = simpleDateFormat.parse(dateString);
                                } catch (ParseException e) {
                                    errorMessageTextView.setVisibility(View.VISIBLE);
                                    errorMessageTextView.setText("Could not parse the date!");
                                    e.printStackTrace();
                                    progress.setVisibility(View.GONE);
                                    return;
                                }

                                // The parsed time is shown again as the full month name, the day
                                // without padding and a four-digit year.
                                simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy");
                                dateString = simpleDateFormat.format(date);

                                historyObject.setDateString(dateString);

                                // Set Name
                                if(history.has("technician") && !history.isNull("technician")) {
                                    // A missing or null technician falls back to a fixed name and
                                    // an empty id; otherwise the id comes from the record's
                                    // technician_id, not from the technician object.
                                    technicianObject = history.getJSONObject("technician");
                                    historyObject.setName(technicianObject.getString("name"));
                                    historyObject.setTechnicianId(history.getString("technician_id"));
                                } else {
                                    historyObject.setName("testTechnician");
                                    historyObject.setTechnicianId("");
                                }

                                // Set card number
                                if(history.has("payment") && !history.isNull("payment")) {
                                    JSONObject paymentObject = history.getJSONObject("payment");
                                    // Brand and last four digits are joined by one space, so brand
                                    // "X" and last4 "1234" give "X 1234". Without a payment
                                    // object, the card saved in preferences is shown instead.
                                    historyObject.setCardNumber(paymentObject.getString("brand")+" "+paymentObject.getString("last4"));
                                } else {
                                    historyObject.setCardNumber(preferenceManager.getCardType()+" "+preferenceManager.getCardLast4());
                                }

                                // Get Rating
                                if(history.has("technician_review") && !history.isNull("technician_review")) {
                                    // Without a review, the rating is left unset on the item.
                                    JSONObject technicianReview = history.getJSONObject("technician_review");
                                    historyObject.setRating((float) technicianReview.getDouble("rating"));
                                }

                                // Get Charged amount
                                boolean charged = history.getBoolean("charged");
                                // A missing charged key throws JSONException and ends the load in
                                // the Malformed JSON branch. The fee is stored as text, so 25
                                // becomes "25.0"; an uncharged visit shows "0.0" even when a fee
                                // is present.
                                if(charged) {
                                    historyObject.setChargedAmount(Double.toString(history.getDouble("fee")));
                                } else {
                                    historyObject.setChargedAmount("0.0");
                                }

                                historyItemList.add(historyObject);
                            }

                            // The list reaches the view only after every item has parsed, so a
                            // failure part way through shows none of them.
                            loadDataToListView(historyItemList);
                            hideProgressBar();
                        } else {
                            //Show no history
                            hideProgressBar();
                        }
                    } else {
                        // For any other code the meta message is toasted and the error view is
                        // filled: details, when present, are joined with no separator, so
                        // ["a","b"] becomes "ab", and the message is used if the result is empty.
                        JSONObject meta = completeJsonObject.getJSONObject("meta");
                        Toast.makeText(context, meta.getString("message"), Toast.LENGTH_SHORT).show();

                        String errorMessage = "";
                        if(meta.has("details") && !meta.isNull("details")) {
                            JSONArray details = meta.getJSONArray("details");
                            for(int i=0;i<details.length();i++) {
                                errorMessage += details.getString(i);
                            }
                        }

                        progress.setVisibility(View.GONE);

                        if(errorMessage.length() != 0) {
                            errorMessageTextView.setText(errorMessage);
                        } else {
                            errorMessageTextView.setText(meta.getString("message"));
                        }
                        errorMessageTextView.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // Any missing key or wrong type anywhere in the reply lands here, including
                    // inside the item loop, and the items parsed so far are discarded.
                    Toast.makeText(context, "Malformed JSON", Toast.LENGTH_SHORT).show();
                    errorMessageTextView.setVisibility(View.VISIBLE);
                    errorMessageTextView.setText("Something went wrong!");
                    e.printStackTrace();
                    hideProgressBar();
                }

            }
        }
    }


    /**
     * Both list fields and the adapter get the same list object; later filtering replaces
     * historyItemList with new lists, so originalItemList keeps the full load.
     */
    public void loadDataToListView(ArrayList<HistoryObject> itemList) {
        historyItemList = itemList;
        originalItemList = historyItemList; // This keeps the original list, when the actual list changes when searching
        historyAdapter = new HistoryAdapter(context, R.layout.history_item, historyItemList);

        historyListView.setAdapter(historyAdapter);

        historyListView.setLayoutManager(layoutManager);
        DividerItemDecoration horizontalDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        Drawable horizontalDivider = ContextCompat.getDrawable(getActivity(), R.drawable.horizontal_divider);
        horizontalDecoration.setDrawable(horizontalDivider);
        historyListView.addItemDecoration(horizontalDecoration);

        historyAdapter.SetOnItemClickListener(new HistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The position is looked up in historyItemList, which onQueryTextChange keeps
                // equal to the adapter's list, so a click in a filtered view reports the id of the
                // row actually shown.
                mListener.onHistoryItemClicked(historyItemList.get(position).getId());
            }
        });

    }


    /**
     * Implemented by the host activity to open a history entry by its numeric id.
     */
    public interface OnHistoryFragmentInteractionListener {

        void onHistoryItemClicked(int id);
    }
}
