/*
 * Runs signup as a series of fragments in one frame: a landing screen, a form for name, photo and
 * gender, and a code screen, with this activity receiving each fragment's button callbacks and
 * swapping fragments. Signup can also go through Facebook login, whose result comes back through
 * onActivityResult into the CallbackManager created in initializeFBSDK, so that must exist before
 * any result arrives. Both routes end in saveProfileAndCompleteSignUp, which marks the user
 * registered, stores name and gender and shows the code screen. Sending a code or skipping starts
 * ConversationsActivity and closes this one.
 */
package com.quaroren.buzz.activities;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quaroren.buzz.Buzz;
import com.quaroren.buzz.R;
import com.quaroren.buzz.fragments.GenderDialogFragment;
import com.quaroren.buzz.fragments.PhotoDialogFragment;
import com.quaroren.buzz.fragments.RegistrationCodeFragment;
import com.quaroren.buzz.fragments.RegistrationLandingFragment;
import com.quaroren.buzz.fragments.RegistrationSignupFragment;
import com.quaroren.buzz.utilities.BitmapUtilities;
import com.quaroren.buzz.utilities.ClientUtilities;
import com.quaroren.buzz.utilities.Log;
import com.quaroren.buzz.utilities.ServerUtilities;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends AppCompatActivity
        implements RegistrationLandingFragment.OnButtonClickedListener,
        RegistrationSignupFragment.OnButtonClickedListener,
        RegistrationCodeFragment.OnButtonClickedListener{
    final String TAG = "RegistrationActivity";

    /**
     * Created by initializeFBSDK during onCreate; onActivityResult passes every result to it.
     */
    CallbackManager callbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialized before the layout is set and before initializeFBSDK uses
        // LoginManager.
        FacebookSdk.sdkInitialize(Buzz.getAppContext());

        setContentView(R.layout.registration_frame);
        initializeFBSDK();

        if (findViewById(R.id.registration_frame) != null) {

            // After recreation the FragmentManager restores the fragments itself; adding the
            // landing fragment again would stack a second copy.
            if (savedInstanceState != null) {
                return;
            }

            RegistrationLandingFragment fragment = new RegistrationLandingFragment();

            // The starting intent's extras become the landing fragment's arguments.
            fragment.setArguments(getIntent().getExtras());

            FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();
            mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            mFragmentTransaction.add(R.id.registration_frame, fragment);
            mFragmentTransaction.commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded first so a Facebook login result reaches the callback registered in
        // initializeFBSDK; photo results are handled below.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        //called when user clicks picture in registration
        if (resultCode == RESULT_OK) {
            // Code 2 passes the intent's returned Uri to the gallery handler; code 1 calls the
            // camera handler without reading the intent data.
            if (requestCode == 2) {
                //clear cache to load bitmap into Image Loader Cache for next access
                String path = BitmapUtilities.getUILProfilePhotoPath();
                MemoryCacheUtils.removeFromCache(path, ImageLoader.getInstance().getMemoryCache());

                BitmapUtilities.handleGalleryProfilePhotoSelected(data.getData());
            } else if (requestCode == 1) {
                //clear cache to load bitmap into Image Loader Cache for next access
                String path = BitmapUtilities.getUILProfilePhotoPath();
                MemoryCacheUtils.removeFromCache(path, ImageLoader.getInstance().getMemoryCache());

                BitmapUtilities.handleCameraProfilePhotoSelected();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The landing fragment is not on the back stack while the signup and code fragments are,
        // so Back steps back through those and finishes from the landing screen.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onGetStartedClicked() {

        RegistrationSignupFragment fragment = new RegistrationSignupFragment();
        FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();
        mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // On the back stack, so Back returns to the landing screen.
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.replace(R.id.registration_frame, fragment);
        mFragmentTransaction.commit();
    }

    @Override
    public void onFacebookClicked() {
        // Asks only for the public profile; the outcome arrives through onActivityResult and the
        // callback set up in initializeFBSDK.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    @Override
    public void onPhotoClicked() {
        PhotoDialogFragment dialogFragment = PhotoDialogFragment.newInstance();
        dialogFragment.show(getFragmentManager(), "");
    }

    @Override
    public void onGenderClicked() {
        //Show up the picker
        GenderDialogFragment dialogFragment = GenderDialogFragment.newInstance(R.id.registration_signup_gender);
        dialogFragment.show(getFragmentManager(), "");
    }

    @Override
    public void onContinueClicked(String name, String gender) {
        // Signup goes ahead only with both a saved profile photo file and a non-empty name. With
        // neither, no message shows and only the name and gender are stored below.
        boolean hasPhoto = BitmapUtilities.getProfilePhotoFile().exists();
        boolean hasName = !name.equals("");
        boolean isProfileComplete = hasName && hasPhoto;

        if (isProfileComplete) {
            saveProfileAndCompleteSignUp(name, gender);
        } else if (hasName && !hasPhoto) {
            Toast.makeText(RegistrationActivity.this, "You forgot to choose a photo!", Toast.LENGTH_SHORT).show();
        } else if (hasPhoto && !hasName) {
            Toast.makeText(RegistrationActivity.this, "You forgot to enter your name!", Toast.LENGTH_SHORT).show();
        }

        // The parameters are the fragment's fields as Continue read them. These run whether or not
        // signup went ahead.
        ClientUtilities.setName(name);
        ClientUtilities.setGender(gender);
    }

    @Override
    public void onSkipButtonClicked() {
        // finish drops registration, so Back from the conversations screen does not return here.
        Intent intent = new Intent(RegistrationActivity.this, ConversationsActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onAddButtonClicked(String code) {
        final Intent upIntent = new Intent(this, ConversationsActivity.class);
        // Starts ConversationsActivity with its declared parent activities placed beneath it, then
        // sends the code and closes registration.
        android.support.v4.app.TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();

        ServerUtilities.sendCode(code);
        finish();
    }

    public void initializeFBSDK() {
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // After login, a Graph me request, limited by the fields parameter below
                        // to id, first_name and gender, runs asynchronously.
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // A missing field makes getString throw JSONException,
                                        // which is only printed, so signup does not complete on
                                        // that route.
                                        try {
                                            String id = object.getString("id");
                                            String firstName = object.getString("first_name");
                                            String gender = object.getString("gender");

                                            //uppercase first letter of gender
                                            gender = gender.substring(0, 1).toUpperCase(Locale.US) +
                                                    gender.substring(1);

                                            // The picture URL asks for 150 dp converted to pixels
                                            // as both height and width.
                                            String url = "https://graph.facebook.com/" + id + "/picture?height=" +
                                                    BitmapUtilities.convertDpToPx(150.0f) + "&width=" +
                                                    BitmapUtilities.convertDpToPx(150.0f) +
                                                    "&return_ssl_resources=1";

                                            // The photo loads and saves asynchronously while
                                            // saveProfileAndCompleteSignUp runs at once, so the
                                            // code screen can appear before the photo file exists.
                                            ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                                                @Override
                                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                    BitmapUtilities.saveProfilePhoto(loadedImage);
                                                }
                                            });

                                            saveProfileAndCompleteSignUp(firstName, gender);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,first_name,gender");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        Log.i(TAG, "Facebook login cancelled");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.e(TAG, "Facebook login error");
                    }
                }
        );
    }

    public void saveProfileAndCompleteSignUp(String name, String gender) {
        Log.i(TAG, "Profile saved, completing signup");

        // The flag is set before the code screen shows, so registration counts as done even when
        // the code step is skipped.
        ClientUtilities.setPreferenceBoolean("user_registered", true);
        ClientUtilities.setName(name);
        ClientUtilities.setGender(gender);

        RegistrationCodeFragment fragment = new RegistrationCodeFragment();
        FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();
        mFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // On the back stack, so Back from the code screen returns to the previous fragment.
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.replace(R.id.registration_frame, fragment);
        mFragmentTransaction.commit();
    }
}
