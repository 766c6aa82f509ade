/*
 * Lets the user turn the time limit of a conversation with a friend on or off. It loads the
 * conversation by friend ID and chooses either the normal or the expired title, message and
 * checkbox texts, logging a different analytics event for each case. The checkbox is pre-set from
 * the stored unlocked value. Tapping the label toggles the box; OK sends an unlock request only
 * when the box differs from its starting state, then dismisses.
 */
package com.quaroren.buzz.fragments;

import android.app.DialogFragment;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.quaroren.buzz.R;
import com.quaroren.buzz.http.BuzzHTTPHelper;
import com.quaroren.buzz.model.sugar_database.DbHelper;
import com.quaroren.buzz.model.sugar_database.SugarDb;

public class UnlockConversationDialogFragment extends DialogFragment {
	private static final String TAG = "UnlockConversationDialogFragment";

	TextView titleTextView, messageTextView, checkboxTextView;
	CheckBox checkBox;
	Button ok;
	/**
	 * Holds the unlocked state as it was when the view was built; OK compares the checkbox against
	 * it to decide whether a request is needed.
	 */
	Boolean toggleState;

	private static final String KEY = "friendID";


	public static final UnlockConversationDialogFragment newInstance(String friendID){
		UnlockConversationDialogFragment f = new UnlockConversationDialogFragment();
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
				.inflate(R.layout.fragment_unlock_conversation, container, false);

		final String friendID = getArguments().getString(KEY);

		// The conversation is used without a null check, so it must exist for the friend ID in the
		// arguments.
		SugarDb.BuzzConversation bc = DbHelper.getConversation(friendID);

		String name = bc.getUsername();

		String title = getResources().getString(R.string.unlock_conversation_title);
		String message = getResources().getString(R.string.unlock_message);
		String checkboxText = String.format(getResources().getString(R.string.unlock_checkbox_text), name);
		// Any positive stored value counts as unlocked; zero or a negative value leaves the box
		// unchecked.
		toggleState = bc.getIsUnlockedValue() > 0;

		// The expired branch replaces all three texts. The analytics event fires every time
		// onCreateView runs, including when the dialog is recreated.
		if(bc.getIsExpired()){
			title = getResources().getString(R.string.unlock_conversation_expired_title);
			message = getResources().getString(R.string.unlock_expired_message);
			checkboxText = String.format(getResources().getString(R.string.unlock_checkbox_expired_text), name);

			FlurryAgent.logEvent("Clicked_Messages_Continue_Chatting");
		}else{
			FlurryAgent.logEvent("Clicked_Messages_Remove_Time_Limit");
		}

		titleTextView = (TextView) rootView.findViewById(R.id.unlock_conversation_title);
		titleTextView.setText(title);
		messageTextView = (TextView) rootView.findViewById(R.id.unlock_conversation_message);
		messageTextView.setText(message);
		checkBox = (CheckBox) rootView.findViewById(R.id.unlock_checkbox);
		checkBox.setChecked(toggleState);

		SpannableStringBuilder attributedText = new SpannableStringBuilder(checkboxText);

		// Bolds the first match of the name in the checkbox label; for "Sam" found at index 12,
		// the span is [12, 15).
		int startingIndex = checkboxText.indexOf(name);
		int endingIndex = startingIndex + name.length();

		attributedText.setSpan(new StyleSpan(Typeface.BOLD), 
				startingIndex, endingIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		checkboxTextView = (TextView) rootView.findViewById(R.id.unlock_checkbox_text);
		checkboxTextView.setText(attributedText);
		// Makes the whole label act as part of the checkbox by toggling it on tap.
		checkboxTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				checkBox.toggle();
			}
		});


		ok = (Button) rootView.findViewById(R.id.btnOKDialog);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Comparing the boxed Boolean with a boolean unboxes it, so values are compared.
				// Starting unlocked and unchecking sends requestUnlock(friendID, false); leaving
				// the box as it was sends nothing.
				if(toggleState != checkBox.isChecked()){
					if(checkBox.isChecked()){
						BuzzHTTPHelper.requestUnlock(friendID, true);
					}else{
						BuzzHTTPHelper.requestUnlock(friendID, false);
					}
				}

				// The dialog is dismissed whether or not a request was sent.
				getDialog().dismiss();

			}
		});

		Drawable background = getResources().getDrawable(R.drawable.st_dialog);

		background.setAlpha(244);

		getDialog().getWindow().setBackgroundDrawable(background);

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		getDialog().getWindow().setBackgroundDrawableResource(
				R.drawable.st_dialog);

		getDialog().getWindow().setSoftInputMode(WindowManager
				.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		getDialog().getWindow().setGravity(Gravity.CENTER);


		return rootView;
	}



}
