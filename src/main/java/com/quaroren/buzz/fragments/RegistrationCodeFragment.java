/*
 * Shows a code field with add and skip buttons and forwards each press to the hosting activity
 * through OnButtonClickedListener, then logs a Flurry event for it. The activity is bound in
 * onAttach, so it must implement the interface. Otherwise attaching fails at once with a
 * ClassCastException that names the activity.
 */
package com.quaroren.buzz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.quaroren.buzz.R;

/**
 * Last registration screen: add a friend by their code, or skip to the conversations.
 */
public class RegistrationCodeFragment extends Fragment implements View.OnClickListener {

    // Container Activity must implement this interface
    public interface OnButtonClickedListener {
        public void onSkipButtonClicked();
        /**
         * Receives the trimmed text of the code field, which may be empty.
         */
        public void onAddButtonClicked(String code);
    }

    /**
     * Set in onAttach; onClick relies on it being non-null.
     */
    OnButtonClickedListener mCallback;
    EditText edtCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_registration_code, container, false);

        edtCode = (EditText) rootView.findViewById(R.id.registration_code_input);
        rootView.findViewById(R.id.registration_code_add).setOnClickListener(this);
        rootView.findViewById(R.id.registration_code_skip).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnButtonClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnButtonClickedListener");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.registration_code_add:
            // The text is trimmed before it is passed on, so "  ab12 " arrives as "ab12". An empty
            // field is still passed as an empty string, since no check is done here.
            mCallback.onAddButtonClicked(edtCode.getText().toString().trim());
            FlurryAgent.logEvent("Clicked_Registration_Add");
            break;
        case R.id.registration_code_skip:
            // The callback runs before the event is logged, so an exception in the activity would
            // skip the log.
            mCallback.onSkipButtonClicked();
            FlurryAgent.logEvent("Clicked_Registration_Skip");
            break;
        }
    }
}
