/*
 * Shows a single add-card button. onAttach takes the host activity as the listener and fails at
 * once if the host does not implement the interface. A click on the button calls
 * onAddCardFromPrompt, and the listener is dropped again on detach.
 */
package fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calnovia.jaguar.R;

/**
 * Asks the user to add a card. The host activity must implement
 * OnAddCardPromptFragmentInteractionListener, which opens the card form.
 */
public class AddCardPromptFragment extends Fragment implements View.OnClickListener {

    private OnAddCardPromptFragmentInteractionListener mListener;

    public AddCardPromptFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_card_prompt, container, false);
        Button addCardBtn = (Button) view.findViewById(R.id.add_card_btn);
        addCardBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checking here means a wrong host fails when the fragment is attached, not on the first
        // tap.
        if (context instanceof OnAddCardPromptFragmentInteractionListener) {
            mListener = (OnAddCardPromptFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAddCardPromptFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // Only the add-card button reaches here, because it is the only view given this listener.
        if (view.getId() == R.id.add_card_btn) {
            mListener.onAddCardFromPrompt();
        }
    }

    public interface OnAddCardPromptFragmentInteractionListener {
        void onAddCardFromPrompt();
    }
}
