/*
 * Builds a centered dialog with no title, styled by CustomDialog, using a mostly opaque st_dialog
 * background and keeping the soft keyboard hidden, and fills its title view with the code text.
 * Both buttons dismiss the dialog first, and share then does its extra step.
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
import android.widget.Button;
import android.widget.TextView;

import com.quaroren.buzz.R;
import com.quaroren.buzz.activities.ConversationsActivity;
import com.quaroren.buzz.utilities.ClientUtilities;

/**
 * Dialog showing the value from ClientUtilities.getCode(). Share calls openFragment(SHARE_CODE)
 * only when hosted by ConversationsActivity; under any other host it just dismisses.
 */
public class ShowCodeDialogFragment extends DialogFragment {
	private static final String TAG = "ShowCodeDialogFragment";

	TextView code;
	Button cancel, share;

	/**
	 * Attaches an empty arguments bundle; nothing is read from it.
	 */
	public static final ShowCodeDialogFragment newInstance(){
		ShowCodeDialogFragment f = new ShowCodeDialogFragment();
		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setStyle has to run in onCreate, before the dialog is built, for the style to apply.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflates with the activity's inflater instead of the one passed in.
		View rootView = getActivity().getLayoutInflater()
				.inflate(R.layout.fragment_show_code, container, false);

		code = (TextView) rootView.findViewById(R.id.show_code_title);
		code.setText(ClientUtilities.getCode());

		cancel = (Button) rootView.findViewById(R.id.btnCancelDialog);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getDialog().dismiss();

			}
		});

		share = (Button) rootView.findViewById(R.id.btnShareDialog);
		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The instanceof test is also false when getActivity() returns null, so the cast
				// never runs without a host.
				getDialog().dismiss();
				if(getActivity() instanceof ConversationsActivity)
					((ConversationsActivity) getActivity()).openFragment(ConversationsActivity.SHARE_CODE);

			}
		});

		Drawable background = getResources().getDrawable(R.drawable.st_dialog);

		// 244 out of 255 makes the background about 96% opaque.
		background.setAlpha(244);

		getDialog().getWindow().setBackgroundDrawable(background);

		// requestFeature is accepted here because the dialog's content view has not been set yet
		// when onCreateView runs.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		getDialog().getWindow().setSoftInputMode(WindowManager
				.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		getDialog().getWindow().setGravity(Gravity.CENTER);


		return rootView;
	}



}
