/*
 * Lets the user pick male, female or no answer. It then writes the choice both into a TextView on
 * the host activity and into the stored gender through ClientUtilities. The caller passes the id
 * of that TextView to newInstance, and onClick looks it up in the activity's layout each time a
 * choice is made. The same string resource is both shown and stored, so the label and the saved
 * value match.
 */
package com.quaroren.buzz.fragments;

import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.quaroren.buzz.R;
import com.quaroren.buzz.utilities.ClientUtilities;

public class GenderDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "GenderDialogFragment";
    TextView male;
    TextView female;
    TextView noAnswer;

    public static final GenderDialogFragment newInstance(int layoutID) {
        GenderDialogFragment frag = new GenderDialogFragment();
        Bundle args = new Bundle();
        // This is the id of a view in the host activity, not in this dialog's layout.
        args.putInt("id", layoutID);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView =
                getActivity().getLayoutInflater().inflate(R.layout.fragment_gender, container, false);

        male = (TextView) rootView.findViewById(R.id.male);
        female = (TextView) rootView.findViewById(R.id.female);
        noAnswer = (TextView) rootView.findViewById(R.id.no_answer);

        male.setOnClickListener(this);
        female.setOnClickListener(this);
        noAnswer.setOnClickListener(this);

        Drawable d = getResources().getDrawable(R.drawable.st_dialog);
        d.setAlpha(244);
        getDialog().getWindow().setBackgroundDrawable(d);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setGravity(Gravity.CENTER);

        return rootView;
    }

    /**
     * Switch depending on what button the user clicked on
     */
    @Override
    public void onClick(View v) {
        int id = getArguments().getInt("id");
        // The view is looked up on click rather than kept in a field, so it is read from the
        // activity's view tree as it stands when the user taps.
        TextView txtGender = (TextView) getActivity().findViewById(id);

        switch (v.getId()) {
        case R.id.male:
            txtGender.setText(R.string.male_text);
            ClientUtilities.setGender(getString(R.string.male_text));
            dismiss();
            break;
        case R.id.female:
            txtGender.setText(R.string.female_text);
            ClientUtilities.setGender(getString(R.string.female_text));
            dismiss();
            break;
        // Choosing no answer shows and stores the default gender text rather than clearing the
        // value.
        case R.id.no_answer:
            txtGender.setText(R.string.default_gender);
            ClientUtilities.setGender(getString(R.string.default_gender));
            dismiss();
            break;
        }
        // The event is logged after any of the three choices, even when the choice matches the
        // gender already set.
        FlurryAgent.logEvent("Changed_Gender");
    }
}
