/*
 * Runs as a single Robolectric test that starts the app against the server set up by BuzzTestCase
 * and reports the first screen a user would reach. It creates ConversationsActivity through its
 * full lifecycle. When that activity finishes after starting another, the started intent is
 * resolved to its class and that activity is built instead. After one pass of the main looper, it
 * prints the visible view tree and renders the decor view at 1080 by 1920 pixels into a PNG.
 */
package com.quaroren.buzz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaroren.buzz.activities.ConversationsActivity;
import com.quaroren.buzz.utilities.ClientUtilities;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (README): does the host's part. With the server stand-in running, it launches
 * the launcher activity as Android would, follows the hand-over to registration on a fresh
 * install, prints what the screen shows and saves it as target/screen.png. Run with
 * -Dregistered=true to start as a registered user.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends BuzzTestCase {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads a JVM system property, so only -Dregistered=true sets the flag.
        // Without it, the preference keeps whatever value it already had.
        if (Boolean.getBoolean("registered")) {
            ClientUtilities.setPreferenceBoolean("user_registered", true);
        }
        Activity activity = Robolectric.buildActivity(ConversationsActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Both checks are needed: the activity is followed only if it finished and also left a
        // started intent behind.
        if (activity.isFinishing() && next != null) {
            // The class comes from the intent's component name, and the same intent is passed on,
            // so the new activity sees any extras it was given.
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
        }
        // The condition is true at once, so this only idles the main looper one time, letting
        // already-posted work run.
        waitFor(() -> true);

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");

        View root = activity.getWindow().getDecorView();
        // Exact specs make the decor view take the full 1080 by 1920 size regardless of its layout
        // params. Layout then places it at the origin so that draw has bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must already exist or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static void print(View view, String indent) {
        // An INVISIBLE or GONE view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getClass().getSimpleName();
        // Buttons and EditTexts extend TextView, so they print their text here and never their id.
        if (view instanceof TextView) {
            System.out.println(indent + name + ": " + ((TextView) view).getText());
        } else if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            System.out.println(indent + name + " #" + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
