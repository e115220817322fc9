/*
 * Shows a list of payment entries read from a local database in a RecyclerView. In
 * onActivityCreated, if a network connection is reported, a GetCardsFromDB task reads all entries
 * on a worker thread. It then builds the adapter, attaches a vertical layout manager and a
 * divider, and swaps the progress bar for the search bar, divider and continue button. The hosting
 * activity must implement OnPaymentListFragmentInteractionListener, and the continue button
 * forwards to its onContinue. The database helper created in onActivityCreated is closed in
 * onDestroy.
 */
package fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calnovia.jaguar.R;

import java.util.ArrayList;
import java.util.List;

import objects.PaymentListAdapter;
import objects.PaymentObject;

import okhttp3.OkHttpClient;

import utils.CustomEditTextThin;
import utils.DatabaseHelper;
import utils.NetworkUtils;

public class PaymentListFragment extends Fragment implements View.OnClickListener{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private OnPaymentListFragmentInteractionListener mListener;
    private CustomEditTextThin searchEditText;
    private Button addNewCardBtn;
    private Button continueBtn;
    private RecyclerView paymentListView;
    private RelativeLayout relativeSearchContainer;
    private List<PaymentObject> paymentObjectList = new ArrayList<PaymentObject>();
    public PaymentListAdapter paymentListAdapter;
    private View divider;
    private Context context;
    private DatabaseHelper mDbHelper;
    public LinearLayoutManager layoutManager;
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private ProgressBar progress;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PaymentListFragment.
     * */
    public static PaymentListFragment newInstance(String param1, String param2) {
        // The values travel in the arguments Bundle, which the system keeps when it recreates the
        // fragment, and onCreate reads them back from there.
        PaymentListFragment fragment = new PaymentListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built without newInstance; the two parameter
        // fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_payment_list, container, false);
        searchEditText = (CustomEditTextThin) view.findViewById(R.id.search_edit_text);
        addNewCardBtn = (Button) view.findViewById(R.id.add_card_btn);
        continueBtn = (Button) view.findViewById(R.id.continue_btn);
        relativeSearchContainer = (RelativeLayout) view.findViewById(R.id.search_container);
        divider = view.findViewById(R.id.divider);
        progress = (ProgressBar) view.findViewById(R.id.progress);
        paymentListView = (RecyclerView) view.findViewById(R.id.payment_list);

        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // The application context, not the activity, is what the layout manager, database helper
        // and adapter receive.
        context = getActivity().getApplicationContext();
        layoutManager = new LinearLayoutManager(context);
        continueBtn.setOnClickListener(this);
        mDbHelper = new DatabaseHelper(context);
        // The list is loaded only when a connection is reported. Otherwise a toast is shown, the
        // task never runs and the RecyclerView gets no adapter.
        int connectivityStatus = NetworkUtils.getConnectivityStatus(context);
        if (connectivityStatus != NetworkUtils.TYPE_NOT_CONNECTED){
            new GetCardsFromDB().execute();
        }
        else {
            Toast.makeText(context, "Please check your internet settings", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirror of showProgressBar: the progress bar is visible exactly when the search container,
     * divider and continue button are gone.
     */
    public void hideProgressBar(){
        progress.setVisibility(View.GONE);
        relativeSearchContainer.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        continueBtn.setVisibility(View.VISIBLE);
    }

    public void showProgressBar(){
        progress.setVisibility(View.VISIBLE);
        relativeSearchContainer.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        continueBtn.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here fails fast on a host that lacks the callback, so onClick can use mListener
        // without a null check while the fragment is attached; onDetach clears it again.
        if (context instanceof OnPaymentListFragmentInteractionListener) {
            mListener = (OnPaymentListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnPaymentListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view){
        int id = view.getId();
        switch (id){
            // Only the continue button is registered with this listener, so any other id falls
            // through the switch doing nothing.
            case R.id.continue_btn:
                mListener.onContinue();
                break;

        }
    }
    @Override
    public void onDestroy(){
        // mDbHelper is still null if the fragment is destroyed before onActivityCreated ran.
        if (mDbHelper !=null ){
            mDbHelper.close();
        }
        super.onDestroy();
    }


    /**
     * Inner class, so it reads and writes the fragment's fields. onPreExecute shows the spinner on
     * the UI thread, doInBackground runs the database query on a worker thread, and onPostExecute
     * binds the result back on the UI thread.
     */
    public class GetCardsFromDB extends AsyncTask<Void, Void, ArrayList<PaymentObject>> {

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected ArrayList<PaymentObject> doInBackground(Void... voids) {
            ArrayList<PaymentObject> paymentObjects = mDbHelper.getAllPaymentEntries();
            return paymentObjects;
        }

        @Override
        protected void onPostExecute(ArrayList<PaymentObject> paymentObjects){
            // A new adapter is built from the fetched list on each run and replaces whatever the
            // RecyclerView held.
            paymentListAdapter = new PaymentListAdapter(context, R.layout.payment_row, paymentObjects);

            paymentListView.setAdapter(paymentListAdapter);
            paymentListView.setLayoutManager(layoutManager);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            final  DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                    paymentListView.getContext(),DividerItemDecoration.VERTICAL);
            // The app's horizontal_divider drawable replaces DividerItemDecoration's default
            // divider; the spinner is hidden only after the list is bound.
            Drawable horizontalDivider = ContextCompat.getDrawable(getActivity(),R.drawable.horizontal_divider);
            dividerItemDecoration.setDrawable(horizontalDivider);

            paymentListView.addItemDecoration(dividerItemDecoration);
            hideProgressBar();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnPaymentListFragmentInteractionListener {
        void onContinue();
    }

}
