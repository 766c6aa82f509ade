/*
 * Tests photo input through the plus drawer and the per-message options on the messages screen,
 * drawing with native graphics so bitmaps hold real pixels. Before each test, external storage is
 * reported mounted and MediaProvider answers the MediaStore authority, so gallery queries and
 * inserts made by the activity reach it. Photos come from picture, a 40 by 30 red bitmap, written
 * as JPEG where a camera or gallery would leave them. returnWith hands a result back across a
 * pause and resume, and slide advances the main looper's clock so drawer animations and delayed
 * loader replies finish.
 */
package com.quaroren.buzz.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.quaroren.buzz.MediaProvider;
import com.quaroren.buzz.R;
import com.quaroren.buzz.fragments.MessageOptionsDialogFragment;
import com.quaroren.buzz.model.Message;
import com.quaroren.buzz.model.sugar_database.DbHelper;
import com.quaroren.buzz.model.sugar_database.SugarDb;
import com.quaroren.buzz.utilities.BitmapUtilities;
import com.quaroren.buzz.utilities.ClientUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import pl.droidsonroids.gif.GifDrawable;

/** Photos (through the plus drawer) and message options on the messages screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesMediaTest extends MessagesTestCase {

    /** The device: storage mounted, media provider present. */
    @Before
    public void mountStorage() {
        // Code that checks the external storage state finds it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    private static Bitmap picture() {
        // The 40 pixel width is what later checks read back to show that a saved file holds this
        // picture.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        return b;
    }

    private static void writeJpeg(File file) throws Exception {
        // The parent folder is created first because the camera's output path or the cache
        // location may not yet exist; try-with-resources closes the stream before the activity
        // reads the file.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static void slide() {
        // Advances the main looper's clock by 400 ms, running animations and delayed posts due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    /** Toggles the plus drawer with its button and checks the drawer and the button's turn. */
    private void togglePlusDrawer(boolean open) {
        ImageView plus = (ImageView) activity.findViewById(R.id.btnDrawer);
        plus.performClick();
        slide();
        SlidingMenu drawer = (SlidingMenu) activity.findViewById(R.id.plus_drawer_sliding_menu);
        assertEquals(open, drawer.isMenuShowing());
        // When open, the plus button is turned 135 degrees and the message bar is shifted 200 dp;
        // closed, both are back at 0, with small tolerances for float rounding.
        assertEquals(open ? 135f : 0f, plus.getRotation(), 0.01f);
        assertEquals(open ? ClientUtilities.dpToPx(200) : 0f, activity.findViewById(R.id.messagebar).getTranslationX(), 0.5f);
    }

    /** Leaves the screen for another app's result and comes back, as the host does. */
    private void returnWith(IntentForResult started, Intent data) {
        // The activity is paused before the result is delivered and resumed after it, then the
        // looper is idled so work the result posts has run.
        controller.pause();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraAndGalleryPhotosAreSavedShownAndPosted() throws Exception {
        open();
        // One open and close is checked before any camera is registered.
        togglePlusDrawer(true);
        togglePlusDrawer(false);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // Registering an activity with an image-capture filter in the default category makes the
        // capture intent resolve on the shadow package manager.
        packages.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capture);

        togglePlusDrawer(true);
        // Plus item 0 starts the camera with request code 1; the test writes the JPEG to the
        // EXTRA_OUTPUT path as a camera would and returns no data, since the picture is in that
        // file.
        plusItem(0).performClick();
        IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, shot.requestCode);
        writeJpeg(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        returnWith(shot, null);

        togglePlusDrawer(true);
        // Plus item 1 starts the gallery with request code 2; the picked image is cache/7.jpg,
        // answered as media row 7.
        plusItem(1).performClick();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, pick.requestCode);
        writeJpeg(new File(activity.getCacheDir(), "7.jpg"));
        Uri pickedUri = Uri.parse("content://media/external/images/media/7");
        returnWith(pick, new Intent().setData(pickedUri));

        // from a document provider, which has no _data column
        togglePlusDrawer(true);
        plusItem(1).performClick();
        File doc = new File(activity.getCacheDir(), "doc.jpg");
        writeJpeg(doc);
        returnWith(shadowOf(activity).getNextStartedActivityForResult(), new Intent().setData(MediaProvider.document(activity, doc)));

        waitFor(() -> stored().size() == 4);
        File folder = new ContextWrapper(activity).getDir(friendId, Context.MODE_PRIVATE);
        for (int i = 1; i <= 3; i++) {
            SugarDb.BuzzMessage photo = stored().get(i);
            assertEquals(1, (int) photo.getType());
            File saved = new File(photo.getText().substring("file://".length()));
            assertEquals(folder, saved.getParentFile());
            assertEquals(40, BitmapFactory.decodeFile(saved.getPath()).getWidth());
            assertEquals(1, list().getAdapter().getItemViewType(i));
            assertTrue(row(i).findViewById(R.id.image) instanceof ImageView);
        }
        // Each of the three photos must reach the server once as a type "1" push to the friend.
        waitFor(() -> server.pushesFor(friendId).stream().filter(p -> "1".equals(p.get("type"))).count() == 3);
    }

    @Test
    public void messageOptionsCopySaveViewAndGif() throws Exception {
        String photo = BitmapUtilities.saveThreadImageForFriend(picture(), "img-1.jpg", friendId);
        long conversationId = conversation().getId();
        // The three messages become rows 1 to 3 after the conversation's first row: a text, the
        // saved photo and a gif link on the test server.
        DbHelper.addMessageAndTimestamp(new Message(friendId, "copy me", true, 0), conversationId, true);
        DbHelper.addMessageAndTimestamp(new Message(friendId, photo, true, 1), conversationId, true);
        DbHelper.addMessageAndTimestamp(new Message(friendId, server.url() + "upload?filename=gif", true, 3), conversationId, true);
        waitFor(() -> stored().size() == 4);
        open();

        // A text bubble's options show copy but hide save, and copy puts the message text on the
        // clipboard.
        row(1).findViewById(R.id.text_layout).performLongClick();
        View options = options();
        assertFalse(options.findViewById(R.id.save).isShown());
        options.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A photo's options hide copy; save inserts one row into the external images table, and
        // its DATA path points into a "Buzz" folder in external storage with the same bytes as the
        // thread file.
        row(2).findViewById(R.id.image_layout).performLongClick();
        options = options();
        assertFalse(options.findViewById(R.id.copy).isShown());
        options.findViewById(R.id.save).performClick();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The insert is awaited, since it is recorded some time after the click.
        waitFor(() -> !resolver.getInsertStatements().isEmpty());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        String saved = resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Buzz"), new File(saved).getParentFile());
        assertArrayEquals(bytes(photo.substring(7)), bytes(saved));

        row(2).findViewById(R.id.image_layout).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertArrayEquals(bytes(photo.substring(7)), bytes(view.getData().getPath()));

        // the photo's file is gone: nothing goes into the gallery
        assertTrue(new File(photo.substring(7)).delete());
        row(2).findViewById(R.id.image_layout).performLongClick();
        options().findViewById(R.id.save).performClick();
        // With the source file deleted, save shows the storage toast and no second insert is
        // recorded.
        waitFor(() -> "Storage is in use, unable to save media".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, resolver.getInsertStatements().size());

        // Tapping the gif row replaces its image with a GifDrawable whose current bitmap matches
        // the bundled wasted1.gif asset.
        row(3).findViewById(R.id.gif_layout).performClick();
        BitmapDrawable gif = (BitmapDrawable) ((ImageView) row(3).findViewById(R.id.gif)).getDrawable();
        assertTrue(gif instanceof GifDrawable);
        Bitmap asset = BitmapFactory.decodeStream(activity.getAssets().open("wasted1.gif"));
        assertTrue(asset.sameAs(gif.getBitmap()));
    }

    @Test
    public void networkImageRowDropsTheImageOfTheRowItShowedBefore() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture().compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The friend sends a base64 JPEG through the server; the last push to this user carries
        // the message text stored next, and a link to the missing upload "none" follows it, giving
        // rows 1 and 2.
        post("message/b64jpgmessage", "sender_id", friendId, "receiver_id", selfId, "width", "0", "height", "0",
                "b64_image", Base64.getEncoder().encodeToString(jpeg.toByteArray()));
        List<Map<String, String>> pushes = server.pushesFor(selfId);
        long conversationId = conversation().getId();
        DbHelper.addMessageAndTimestamp(new Message(friendId, pushes.get(pushes.size() - 1).get("message"), true, 2), conversationId, true);
        DbHelper.addMessageAndTimestamp(new Message(friendId, server.url() + "upload?filename=none", true, 2), conversationId, true);
        waitFor(() -> stored().size() == 3);
        open();

        View first = row(1);
        ImageView image = (ImageView) first.findViewById(R.id.webimage);
        waitFor(() -> {
            slide(); // the image loader hands out its replies after a short delay
            return image.getDrawable() != null;
        });
        // After the rebind and the delay, no drawable may remain: the picture loaded for row 1
        // must be cleared and the missing image must leave the view empty.
        list().getAdapter().bindViewHolder(list().getChildViewHolder(first), 2); // recycled for the row whose image is missing
        slide();
        assertNull(image.getDrawable());
    }

    /** The options dialog a long-press opened. */
    private View options() {
        // Idling lets the dialog fragment commit before it is looked up, under the empty tag.
        shadowOf(Looper.getMainLooper()).idle();
        return ((MessageOptionsDialogFragment) activity.getFragmentManager().findFragmentByTag("")).getView();
    }
}
