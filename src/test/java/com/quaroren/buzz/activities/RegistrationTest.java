/*
 * Drives registration under Robolectric from the launcher onward: on a fresh install
 * ConversationsActivity finishes and starts RegistrationActivity, whose landing screen leads
 * either to the sign-up form or, through the Facebook button, straight to the code screen. The
 * helpers build on each other: registration() follows the launcher's started intent, signupForm()
 * and codeScreen() start from it, and click() idles the main looper after every tap so dialogs,
 * toasts and started activities exist before the asserts. Photo picks are answered by registering
 * an app for the intent, taking the started-for-result intent and handing back a result. Server
 * effects are polled with waitFor instead of asserted at once, and native graphics mode lets
 * decoded JPEG sizes be checked.
 */
package com.quaroren.buzz.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.quaroren.buzz.BuzzTestCase;
import com.quaroren.buzz.MediaProvider;
import com.quaroren.buzz.R;
import com.quaroren.buzz.model.events.GetCodeEvent;
import com.quaroren.buzz.model.sugar_database.DbHelper;
import com.quaroren.buzz.utilities.BitmapUtilities;
import com.quaroren.buzz.utilities.ClientUtilities;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-up form, Facebook import, the code screen, device registration and own code. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationTest extends BuzzTestCase {

    /**
     * Counted by onEvent(GetCodeEvent); the fresh-install test polls it to know the code request
     * has come back before reading the stored code.
     */
    private int codeEvents;

    @Test
    public void signUpWithGenderGalleryAndCameraPhotoShowsCodeScreen() throws Exception {
        // The returned id is the one the server files the uploaded profile picture under, which
        // assertProfilePhoto looks up; the name typed later replaces "Old".
        String id = registerSelf("Old");
        RegistrationActivity a = signupForm().get();

        // Picking Female in the gender dialog sets both the field text and the stored gender right
        // away, before Continue is pressed.
        click(a.findViewById(R.id.registration_signup_gender));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.female));
        assertEquals("Female", text(a, R.id.registration_signup_gender));
        assertEquals("Female", ClientUtilities.getGender());

        // Registered under the MediaStore authority so the picked content Uri below resolves
        // inside the test.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Saved as "7.jpg" to match the row id appended to the picked Uri; a 120 by 80 image
        // should come back as an 80 square, the shorter side, as with 60 by 70 giving 60 and 50 by
        // 90 giving 50 below.
        jpeg(new File(a.getCacheDir(), "7.jpg"), 120, 80);
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        // Gallery picks are expected with request code 2 and camera captures with 1; pickPhoto
        // asserts the code before answering.
        pickPhoto(a, R.id.gallery, new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2,
                new Intent().setData(picked));
        assertProfilePhoto(id, 80);

        // a document provider has no _data column: the photo comes through the image loader
        File doc = new File(a.getCacheDir(), "doc.jpg");
        jpeg(doc, 60, 70);
        pickPhoto(a, R.id.gallery, new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2,
                new Intent().setData(MediaProvider.document(a, doc)));
        // This path loads the image asynchronously, so the local file is polled until it decodes
        // at the new width before the square and server checks run.
        waitFor(() -> BitmapFactory.decodeFile(BitmapUtilities.getProfilePhotoFile().getPath()).getWidth() == 60);
        assertProfilePhoto(id, 60);

        // the camera wrote no file: a toast, and the photo stays
        pickPhoto(a, R.id.camera, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1, null);
        // A failed camera pick toasts and leaves the previous 60-pixel photo both on disk and on
        // the server.
        assertEquals("There was a problem selecting that photo. Try another?", ShadowToast.getTextOfLatestToast());
        assertProfilePhoto(id, 60);

        // The camera result carries no data, so the photo is taken from this file; writing it
        // first makes the second capture succeed with a 50 square.
        jpeg(new File(Environment.getExternalStorageDirectory(), "profile.jpg"), 50, 90);
        pickPhoto(a, R.id.camera, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1, null);
        assertProfilePhoto(id, 50);

        ((EditText) a.findViewById(R.id.registration_signup_name)).setText("Ann");
        // Continue stores the name, keeps the chosen gender, sets user_registered and moves to the
        // code screen, whose add button proves the switch.
        click(a.findViewById(R.id.registration_signup_continue));
        assertEquals("Ann", ClientUtilities.getName());
        assertEquals("Female", ClientUtilities.getGender());
        assertTrue(ClientUtilities.getPreferenceBoolean("user_registered"));
        assertNotNull(a.findViewById(R.id.registration_code_add));
    }

    @Test
    public void signUpAsksForMissingPhotoOrNameKeepsTheDraftNameAndSurvivesRecreation() throws Exception {
        // The controller is kept so the test can drive the lifecycle (pause, resume, recreate) of
        // the same form.
        ActivityController<RegistrationActivity> controller = signupForm();
        RegistrationActivity a = controller.get();
        EditText name = (EditText) a.findViewById(R.id.registration_signup_name);

        name.setText("Ann");
        // A pause and resume must not wipe what was typed into the name field.
        controller.pause().resume();
        assertEquals("Ann", name.getText().toString());
        click(a.findViewById(R.id.registration_signup_continue));
        // With a name but no photo file, Continue only toasts and does not register.
        assertEquals("You forgot to choose a photo!", ShadowToast.getTextOfLatestToast());

        // Writing the profile file directly leaves the name as the only missing input for the next
        // attempt.
        jpeg(BitmapUtilities.getProfilePhotoFile(), 10, 10);
        name.setText("");
        click(a.findViewById(R.id.registration_signup_continue));
        assertEquals("You forgot to enter your name!", ShadowToast.getTextOfLatestToast());
        // Neither refused attempt may mark the user as registered.
        assertFalse(ClientUtilities.getPreferenceBoolean("user_registered"));

        // the form shown again after the activity is recreated, as on rotation
        controller.recreate();
        // Recreation posts work to the main looper; idling lets the re-shown form finish before
        // its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() replaces the activity instance, so the old reference would point at the
        // destroyed one.
        a = controller.get();
        ((EditText) a.findViewById(R.id.registration_signup_name)).setText("Cy");
        click(a.findViewById(R.id.registration_signup_continue));
        assertEquals("Cy", ClientUtilities.getName());
        assertTrue(ClientUtilities.getPreferenceBoolean("user_registered"));
    }

    @Test
    public void facebookImportCompletesSignUp() throws Exception {
        // The Facebook account set in codeScreen holds gender "female", which is stored
        // capitalised as "Female".
        RegistrationActivity a = codeScreen();
        assertEquals("Ann", ClientUtilities.getName());
        assertEquals("Female", ClientUtilities.getGender());
        assertTrue(ClientUtilities.getPreferenceBoolean("user_registered"));
        assertNotNull(a.findViewById(R.id.registration_code_add));
    }

    @Test
    public void addingAFriendsCodeOpensTheListAndTheirConversation() throws Exception {
        registerSelf("Me");
        final String[] friend = registerOther("Bea");
        RegistrationActivity a = codeScreen();
        // registerOther returns the new user's id at index 0 and the code the server gave them at
        // index 1; the code is what a user types here.
        addCode(a, friend[1]);
        // A valid code finishes the registration screen.
        assertTrue(a.isFinishing());

        // Robolectric hands back the most recently started activity first.
        waitFor(() -> nextStartedPeek() != null && MessagesActivity.class.getName().equals(nextStartedPeek().getComponent().getClassName()));
        assertEquals("Bea", DbHelper.getConversation(friend[0]).getUsername());
        // nextStarted consumes the newest start, the friend's conversation; the following call
        // then yields the list started before it.
        assertEquals(friend[0], nextStarted().getStringExtra("friend_id"));
        assertEquals(ConversationsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void wrongCodeToastsAndSkipOpensTheList() throws Exception {
        registerSelf("Me");
        // A code that matches no user makes the server call fail, and its toast arrives later,
        // hence the wait.
        addCode(codeScreen(), "NOBODY");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid code entered"));

        ClientUtilities.setPreferenceBoolean("user_registered", false); // start over as a fresh install
        RegistrationActivity a = codeScreen();
        // Skip finishes registration and opens the conversations list without adding anyone.
        click(a.findViewById(R.id.registration_code_skip));
        assertTrue(a.isFinishing());
        assertEquals(ConversationsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void freshInstallRegistersDeviceGetsCodeAndSharesIt() throws Exception {
        // Marked as registered with a name, the launcher stays on the list instead of redirecting,
        // and its start registers the device and fetches a code.
        ClientUtilities.setPreferenceBoolean("user_registered", true);
        ClientUtilities.setName("Me");
        ConversationsActivity a;
        // Subscribed before the activity is built so the GetCodeEvent cannot be posted before the
        // test listens; the finally block unsubscribes even if the wait fails, so later tests do
        // not inherit a subscriber on the default bus.
        EventBus.getDefault().register(this);
        try {
            a = Robolectric.buildActivity(ConversationsActivity.class).setup().get();
            waitFor(() -> codeEvents > 0);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        String code = ClientUtilities.getCode();
        String token = ClientUtilities.getDeviceToken();
        assertFalse(token.isEmpty());
        // Asking the server again with reset false must give back the same code, so the stored
        // code and device token match the server's record for this device.
        assertEquals(code, new JSONObject(post("code/getcode", "reset", "false", "regid", ClientUtilities.getBuzzId(),
                "device_token", token, "username", "Me")).getString("code"));

        // The show-code menu item opens a dialog fragment tagged ShowCodeDialogFragment; idling
        // lets the fragment transaction commit first.
        shadowOf(a).clickMenuItem(R.id.action_show_code);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("ShowCodeDialogFragment");
        assertEquals(code, ((TextView) dialog.getView().findViewById(R.id.show_code_title)).getText().toString());
        click(dialog.getView().findViewById(R.id.btnShareDialog));
        // The started intent carries the actual send intent in EXTRA_INTENT, and the shared text
        // must contain the code.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(code));
    }

    /**
     * Found by greenrobot EventBus through the onEvent name and must stay public; registered only
     * inside the fresh-install test.
     */
    public void onEvent(GetCodeEvent event) {
        codeEvents++;
    }

    /** The launcher on a fresh install, followed into registration. */
    private static ActivityController<RegistrationActivity> registration() {
        // Without user_registered the launcher finishes itself; the registration activity is built
        // from the exact intent it started, extras included.
        Activity launcher = Robolectric.buildActivity(ConversationsActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        return Robolectric.buildActivity(RegistrationActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
    }

    private static ActivityController<RegistrationActivity> signupForm() {
        ActivityController<RegistrationActivity> controller = registration();
        // Get started on the landing screen switches to the sign-up form.
        click(controller.get().findViewById(R.id.registration_landing_get_started));
        return controller;
    }

    /** Signs up through the landing Facebook button as Ann (female); ends on the code screen. */
    private static RegistrationActivity codeScreen() throws Exception {
        // This account supplies the first name and gender stored on sign-up, which the code-screen
        // tests rely on.
        FacebookSdk.setAccount(new JSONObject().put("id", "1001").put("first_name", "Ann").put("gender", "female"));
        RegistrationActivity a = registration().get();
        click(a.findViewById(R.id.registration_landing_facebook));
        return a;
    }

    private static void addCode(Activity a, String code) {
        ((EditText) a.findViewById(R.id.registration_code_input)).setText(code);
        // Typing the code and tapping add; click idles so the request and its result handling are
        // started before the caller waits.
        click(a.findViewById(R.id.registration_code_add));
    }

    /** Chooses camera or gallery in the photo dialog, with an app to answer it, and returns its result. */
    private static void pickPhoto(Activity a, int choice, Intent answered, int requestCode, Intent result) {
        // Registering a resolving app means the package manager reports a handler for the intent
        // this dialog choice starts.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "photos";
        app.activityInfo.name = "photos.Pick";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(answered, app);
        click(a.findViewById(R.id.registration_signup_photo));
        click(ShadowDialog.getLatestDialog().findViewById(choice));
        // Request code 1 marks a camera capture and 2 a gallery pick; the result goes back with
        // RESULT_OK, and a null result means the intent carries no data.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result);
    }

    /** The saved profile photo is a square of the given side, and the server holds it. */
    private static void assertProfilePhoto(final String id, final int side) {
        // The local file is checked at once, while the server copy is polled because the upload
        // completes later.
        Bitmap saved = BitmapFactory.decodeFile(BitmapUtilities.getProfilePhotoFile().getPath());
        assertEquals(side, saved.getWidth());
        assertEquals(side, saved.getHeight());
        waitFor(() -> {
            byte[] held = server.profilePicture(id);
            return held != null && BitmapFactory.decodeByteArray(held, 0, held.length).getWidth() == side;
        });
    }

    private static String jpeg(File file, int width, int height) throws Exception {
        // Parent folders such as cache or external storage may not exist yet in a fresh test
        // environment.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap is enough: only the width and height are checked after the round
            // trip.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    private static void click(android.view.View v) {
        // Idling after the click runs work the click posted, so dialogs and toasts are there when
        // the caller asserts.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent nextStarted() {
        // The application shadow sees activities started from any context, including those started
        // after the registration screen finished.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Intent nextStartedPeek() {
        // Peeks without consuming, so waitFor can poll repeatedly and nextStarted still finds the
        // same intent.
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }
}
