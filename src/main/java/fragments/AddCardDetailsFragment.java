/*
 * Collects and saves one payment card. onCreateView binds the form and the save button,
 * onActivityCreated fills the card-type spinner from R.array.card_types, and onAttach requires the
 * host to implement the listener. A save click hides the keyboard and validates the form. It then
 * builds a PaymentObject and writes it to the local card table. Finally it records the card's last
 * four digits and type in preferences and calls onCardDetailSubmit.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.calnovia.jaguar.R;

import objects.PaymentObject;

import utils.DatabaseHelper;
import utils.PreferenceManager;
import utils.Utilities;

/**
 * The card form: card type, number, expiry and billing address. A complete form is saved to the
 * local card table and to the stored card preferences, then the host is told through
 * OnAddCardDetailsFragmentInteractionListener.
 */
public class AddCardDetailsFragment extends Fragment implements View.OnClickListener {

    private OnAddCardDetailsFragmentInteractionListener mListener;
    private Spinner cardTypeSpinner;
    private EditText cardNumberEditText, expiryMonthEditText, expiryYearEditText;
    private EditText street1EditText, street2EditText, cityEditText, stateEditText, zipEditText;
    /**
     * Application context, set in onActivityCreated. The toasts and the save path both use it.
     */
    private Context context;

    public AddCardDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_card_details, container, false);
        cardTypeSpinner = (Spinner) view.findViewById(R.id.card_type_spinner);
        cardNumberEditText = (EditText) view.findViewById(R.id.card_number_edit_text);
        expiryMonthEditText = (EditText) view.findViewById(R.id.expiry_month_edit_text);
        expiryYearEditText = (EditText) view.findViewById(R.id.expiry_year_edit_text);
        street1EditText = (EditText) view.findViewById(R.id.street_1_edit_text);
        street2EditText = (EditText) view.findViewById(R.id.street_2_edit_text);
        cityEditText = (EditText) view.findViewById(R.id.city_edit_text);
        stateEditText = (EditText) view.findViewById(R.id.state_edit_text);
        zipEditText = (EditText) view.findViewById(R.id.zip_edit_text);
        Button saveCardBtn = (Button) view.findViewById(R.id.save_card_btn);
        saveCardBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity().getApplicationContext();
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.card_types, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cardTypeSpinner.setAdapter(adapter);
        // Spinner positions equal the PaymentObject type constants, so VISA_CARD used as a
        // position preselects that entry.
        cardTypeSpinner.setSelection(PaymentObject.VISA_CARD);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is the listener; attaching to any other host fails at once rather than
        // at the first save.
        if (context instanceof OnAddCardDetailsFragmentInteractionListener) {
            mListener = (OnAddCardDetailsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAddCardDetailsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment holds no reference to its former activity.
        mListener = null;
    }

    /**
     * Checks the required fields in form order and toasts only the first one missing. The second
     * street line may stay empty.
     */
    public boolean isInputCorrect() {
        boolean proceed = false;
        // length() <= 0 is true only for an empty field; a field holding only spaces passes.
        if (cardNumberEditText.getText().length() <= 0) {
            Toast.makeText(context, "Please Enter your Card Number", Toast.LENGTH_SHORT).show();
        } else if (expiryMonthEditText.getText().length() <= 0) {
            Toast.makeText(context, "Please Enter the Expiry Month", Toast.LENGTH_SHORT).show();
        } else if (expiryYearEditText.getText().length() <= 0) {
            Toast.makeText(context, "Please Enter the Expiry Year", Toast.LENGTH_SHORT).show();
        } else if (street1EditText.getText().length() <= 0) {
            Toast.makeText(context, "Please Enter your Street Address", Toast.LENGTH_SHORT).show();
        } else if (cityEditText.getText().length() <= 0) {
            Toast.makeText(context, "Please Enter your City", Toast.LENGTH_SHORT).show();
        } else if (stateEditText.getText().length() <= 0) {
            Toast.makeText(context, "Please Enter your State", Toast.LENGTH_SHORT).show();
        } else if (zipEditText.getText().length() <= 0) {
            Toast.makeText(context, "Please Enter your Zip Code", Toast.LENGTH_SHORT).show();
        } else {
            proceed = true;
        }
        return proceed;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.save_card_btn) {
            return;
        }
        // The keyboard is hidden on every tap of the save button, even when validation then fails.
        Utilities.hideKeyboard(getActivity());
        if (!isInputCorrect()) {
            return;
        }
        // Read as typed; separators are not removed, so any spaces count toward the last four
        // characters.
        String cardNumber = cardNumberEditText.getText().toString();
        // The positions of R.array.card_types are PaymentObject's VISA_CARD, MASTER_CARD and
        // MAESTRO_CARD, so the selected text is the type PaymentListAdapter matches.
        String cardType = getResources().getStringArray(R.array.card_types)[cardTypeSpinner.getSelectedItemPosition()];
        // Math.max keeps substring's start at 0 for short input: 4111111111111111 gives 1111, and
        // a three-digit entry 123 is kept whole.
        String lastFour = cardNumber.substring(Math.max(0, cardNumber.length() - 4));

        PaymentObject paymentObject = new PaymentObject(cardType, cardNumber,
                street1EditText.getText().toString(), street2EditText.getText().toString());
        paymentObject.setLastFour(lastFour);
        paymentObject.setExpiryMonth(expiryMonthEditText.getText().toString());
        paymentObject.setExpiryYear(expiryYearEditText.getText().toString());
        paymentObject.setCity(cityEditText.getText().toString());
        paymentObject.setState(stateEditText.getText().toString());
        paymentObject.setZipCode(Integer.parseInt(zipEditText.getText().toString()));

        // A new helper is opened for this one insert and closed right after it.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        databaseHelper.createPaymentEntry(paymentObject);
        databaseHelper.close();

        // These preferences describe only the newest card; each save overwrites them.
        PreferenceManager preferenceManager = new PreferenceManager(context);
        preferenceManager.setIsCardAdded(true);
        preferenceManager.setCardLast4(lastFour);
        preferenceManager.setCardType(cardType);

        // The host is told only after both writes, so it can read the new card from either store.
        mListener.onCardDetailSubmit();
    }

    /**
     * Implemented by the host activity and called once per successful save.
     */
    public interface OnAddCardDetailsFragmentInteractionListener {
        void onCardDetailSubmit();
    }
}
