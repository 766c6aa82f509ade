/*
 * Shows when a conversation with a friend started and how long it has left. It reads the friend ID
 * from the arguments, loads the conversation from the local database, and formats the username,
 * creation date, creation time and remaining time into the time_remaining_message string. It then
 * styles the date and time bold in the lighthoney color. OK only dismisses; the window gets the
 * same untitled, centered dialog styling as the other dialogs.
 */
package com.quaroren.buzz.fragments;

import android.app.DialogFragment;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.quaroren.buzz.R;
import com.quaroren.buzz.model.sugar_database.DbHelper;
import com.quaroren.buzz.model.sugar_database.SugarDb;
import com.quaroren.buzz.utilities.ClientUtilities;

public class TimeRemainingDialogFragment extends DialogFragment {
	private static final String TAG = "TimeRemainingDialogFragment";

	TextView message;
	Button ok;

	private static final String KEY = "friendID";


	/**
	 * The friend ID goes into the arguments bundle so it is still available if the fragment is
	 * recreated.
	 */
	public static final TimeRemainingDialogFragment newInstance(String friendID){
		TimeRemainingDialogFragment f = new TimeRemainingDialogFragment();
		Bundle args = new Bundle();
		args.putString(KEY, friendID);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = getActivity().getLayoutInflater()
				.inflate(R.layout.fragment_time_remaining, container, false);

		// Requires creation through newInstance; the conversation returned below is used without a
		// null check, so one must exist for this ID.
		String friendID = getArguments().getString(KEY);

		SugarDb.BuzzConversation bc = DbHelper.getConversation(friendID);

		String name = bc.getUsername();
		String date = ClientUtilities.getLongDateString(bc.getCreateTime());
		String time = ClientUtilities.getTimeString(bc.getCreateTime());
		String timeLeft = ClientUtilities.getFullTimeRemainingString(bc.getTimeRemainingInMillis());

		// The arguments are passed in the order name, date, time, remaining time, which has to
		// match the placeholders in the resource string.
		String text = String.format(getResources().getString(R.string.time_remaining_message), name, date, time, timeLeft);
		SpannableStringBuilder attributedText = new SpannableStringBuilder(text);

		// indexOf finds the first occurrence, so if the date text also appears earlier, such as
		// inside the name, that earlier copy is styled. For a 10-character date starting at 20,
		// the span covers [20, 30).
		int startingIndexDate = text.indexOf(date);
		int endingIndexDate = startingIndexDate + date.length();

		attributedText.setSpan(new StyleSpan(Typeface.BOLD), 
				startingIndexDate, endingIndexDate, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the span unstyled.
		attributedText.setSpan(new ForegroundColorSpan(getResources()
				.getColor(R.color.lighthoney)), startingIndexDate, 
				endingIndexDate, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The time is located and styled the same way, with the same first-match rule.
		int startingIndexTime = text.indexOf(time);
		int endingIndexTime = startingIndexTime + time.length();

		attributedText.setSpan(new StyleSpan(Typeface.BOLD), 
				startingIndexTime, endingIndexTime, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		attributedText.setSpan(new ForegroundColorSpan(getResources()
				.getColor(R.color.lighthoney)), startingIndexTime, 
				endingIndexTime, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		message = (TextView) rootView.findViewById(R.id.time_remaining_message);
		message.setText(attributedText);


		ok = (Button) rootView.findViewById(R.id.btnOKDialog);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getDialog().dismiss();

			}
		});

		Drawable background = getResources().getDrawable(R.drawable.st_dialog);

		background.setAlpha(244);

		getDialog().getWindow().setBackgroundDrawable(background);

		// Removes the title bar; this is allowed here because the dialog's content is not attached
		// until after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		getDialog().getWindow().setBackgroundDrawableResource(
				R.drawable.st_dialog);

		getDialog().getWindow().setSoftInputMode(WindowManager
				.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		getDialog().getWindow().setGravity(Gravity.CENTER);


		return rootView;
	}



}
