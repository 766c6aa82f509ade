/*
 * Shows the get-started and Facebook buttons and passes each press to the hosting activity,
 * logging a matching Flurry event after the callback returns.
 */
package com.quaroren.buzz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.quaroren.buzz.R;

/**
 * First registration screen: start the signup form or import the profile from Facebook.
 */
public class RegistrationLandingFragment extends Fragment implements View.OnClickListener {

    // Container Activity must implement this interface
    public interface OnButtonClickedListener {
        public void onGetStartedClicked();
        public void onFacebookClicked();
    }

    /**
     * Bound in onAttach. A host that doesn't implement the interface makes onAttach throw, so a
     * wrong host fails at attach time and not on the first click.
     */
    OnButtonClickedListener mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_registration_landing, container, false);

        rootView.findViewById(R.id.registration_landing_get_started).setOnClickListener(this);
        rootView.findViewById(R.id.registration_landing_facebook).setOnClickListener(this);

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
        // Views other than the two buttons fall through the switch and do nothing. Only those two
        // have this fragment set as their click listener.
        switch (v.getId()) {
        case R.id.registration_landing_get_started:
            mCallback.onGetStartedClicked();
            FlurryAgent.logEvent("Clicked_Registration_Get_Started");
            break;
        case R.id.registration_landing_facebook:
            mCallback.onFacebookClicked();
            FlurryAgent.logEvent("Clicked_Registration_Import_From_Facebook");
            break;
        }
    }
}
