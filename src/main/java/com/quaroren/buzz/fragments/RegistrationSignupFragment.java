/*
 * Collects a draft sign-up made of a name field, a gender label and a profile photo, and hands
 * each tap to the hosting activity, which onAttach requires to implement OnButtonClickedListener.
 * onResume reloads the draft name and gender from preferences and shows the stored profile photo
 * if its file exists. onPause writes the typed name back under "reg_draft_name", so the draft
 * survives leaving the screen. While the name is edited, the name field and the continue button
 * are dimmed to half alpha when input is missing.
 */
package com.quaroren.buzz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.quaroren.buzz.Buzz;
import com.quaroren.buzz.R;
import com.quaroren.buzz.utilities.BitmapUtilities;
import com.quaroren.buzz.utilities.ClientUtilities;
import com.quaroren.buzz.views.HexagonImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class RegistrationSignupFragment extends Fragment 
		implements View.OnClickListener, View.OnTouchListener, TextWatcher{

	public final static RegistrationSignupFragment newInstance(int page){

		RegistrationSignupFragment f = new RegistrationSignupFragment();
		return f;
		
	}


	String TAG = "RegistrationLandingFragment";

	
	ScrollView scrollView;
	HexagonImageView imgPhoto;
	TextView txtPhoto, txtGender;
	EditText edtName;
	Button btnContinue, btnFacebook;
	
	
	Bitmap thumbnail;

	String name, gender;
	
	/**
	 * Bundle keys under which onSaveInstanceState stores the name and gender loaded in onResume.
	 */
	static final String NAME = "name";
	static final String GENDER = "gender";


	// Container Activity must implement this interface
	public interface OnButtonClickedListener {

		public void onFacebookClicked();
		public void onPhotoClicked();
		public void onGenderClicked();
		public void onContinueClicked(String name, String gender);


	}

	// Use this instance of the interface to deliver action events
	OnButtonClickedListener mCallback;


	/**
	 * The name field is registered three ways: for text changes (alpha updates), for touches
	 * (scroll to bottom) and for clicks, which reach the default branch of onClick and do nothing.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_registration_signup, container, false);

		imgPhoto = (HexagonImageView) rootView.findViewById(R.id.registration_signup_photo);
		edtName = (EditText) rootView.findViewById(R.id.registration_signup_name);
		txtGender = (TextView) rootView.findViewById(R.id.registration_signup_gender);
		txtPhoto = (TextView) rootView.findViewById(R.id.registration_signup_photo_text);
		btnContinue = (Button) rootView.findViewById(R.id.registration_signup_continue);
		btnFacebook = (Button) rootView.findViewById(R.id.registration_landing_facebook);

		scrollView = (ScrollView) rootView.findViewById(R.id.registration_signup_scrollview);
		
		imgPhoto.setOnClickListener(this);
		edtName.setOnClickListener(this);
		txtGender.setOnClickListener(this);
		btnContinue.setOnClickListener(this);
		btnFacebook.setOnClickListener(this);
		edtName.addTextChangedListener(this);
		edtName.setOnTouchListener(this);


		return rootView;

	}
	

	@Override
	public void onResume(){
		super.onResume();
		
		File profilePhoto = BitmapUtilities.getProfilePhotoFile();
		
		// An empty string is the fallback when no draft has been saved yet.
		name = ClientUtilities.getPreferenceString("reg_draft_name", "");
		
		gender = ClientUtilities.getPreferenceString(
				"gender", getString(R.string.default_gender));
		
		
		imgPhoto.setImageBitmap(thumbnail);
		// The photo file's existence decides the state: ImageLoader fills the view from the path,
		// and the caption is hidden with INVISIBLE, so it keeps its layout space.
		if(profilePhoto.exists()){

			String path = BitmapUtilities.getUILProfilePhotoPath();
			ImageLoader.getInstance().displayImage(path, 
					imgPhoto, Buzz.getRegistrationAvatarLoaderOptions());

			txtPhoto.setVisibility(View.INVISIBLE);
			
		}else{
			
			txtPhoto.setVisibility(View.VISIBLE);

		}

		// Setting the text fires onTextChanged, so the alpha states are refreshed on every resume
		// even before the user types.
		edtName.setText(name);

		// Puts the cursor after the restored text so typing appends; for "Sam" the length is 3, so
		// the selection is (3, 3).
		edtName.setSelection(edtName.length(), edtName.length());

		txtGender.setText(gender);

	}
	
	
	/**
	 * The cast is checked here, so a host without the interface fails when the fragment attaches
	 * rather than on the first tap; the rethrown exception names the activity.
	 */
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
	public void onPause(){
		super.onPause();
		
		// Saves whatever the field holds, even an empty string, so clearing the field also clears
		// the draft.
		ClientUtilities.setPreferenceString("reg_draft_name", edtName.getText().toString());
		
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.registration_signup_photo:
			
			mCallback.onPhotoClicked();
			
			break;
		case R.id.registration_signup_gender:

			mCallback.onGenderClicked();
			
			break;
		case R.id.registration_signup_continue:

			// Passes the current field text and the displayed gender label, not the name and
			// gender fields loaded in onResume; the analytics event is logged after the callback
			// returns.
			mCallback.onContinueClicked(edtName.getText().toString(), txtGender.getText().toString());
			
			FlurryAgent.logEvent("Clicked_Registration_Continue");
			
			break;
		case R.id.registration_landing_facebook:

			mCallback.onFacebookClicked();
			
			FlurryAgent.logEvent("Clicked_Registration_Import_From_Facebook");

			break;

		default:
			break;
			
			
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);

		outState.putString(NAME, name);
		outState.putString(GENDER, gender);


	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}


	/**
	 * Only alpha changes; the button stays clickable. With an empty name, both views drop to 0.5.
	 * With "Sam" but no photo file, the field goes to 1.0 and continue stays at 0.5. Only a
	 * non-empty name together with an existing photo file brings continue to 1.0.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		File profilePhoto = BitmapUtilities.getProfilePhotoFile();

			String name = edtName.getText().toString();

			if(name.equals(""))
				edtName.setAlpha(.5F);
			else
				edtName.setAlpha(1.0F);

			if(name.equals("") || !profilePhoto.exists())
				btnContinue.setAlpha(.5F);
			else
				btnContinue.setAlpha(1.0F);
		
	}


	@Override
	public void afterTextChanged(Editable s) {

		
		
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Acts only on finger lift, so a single tap schedules one scroll and not one per move
		// event.
		if(MotionEvent.ACTION_UP == event.getAction()){
		
			// The 250 ms delay runs the scroll after the current touch and the layout change that
			// follows it, leaving the bottom of the form visible.
			scrollView.postDelayed(new Runnable(){

			@Override
			public void run() {
				
				scrollView.fullScroll(View.FOCUS_DOWN);
				
			}

			}, 250);
		
		}

		// Returning false leaves the touch unconsumed, so the EditText still takes focus and
		// places the cursor.
		return false;
	}
	
	public EditText getEdtName() {
		return edtName;
	}
	
	public TextView getTxtGender() {
		return txtGender;
	}

}
