/*
 * Drives the conversations screen under Robolectric. Each test seeds friends and messages through
 * DbHelper, opens ConversationsActivity with openList, and reads rows by laying the RecyclerView
 * out at a fixed screen size with row. The tests share the controller field, which only openList
 * sets, so openList must run before any lifecycle call, and each test ends by pausing the
 * activity. Writes go through store, which blocks until the stored conversation reports the
 * expected last text. The last test walks the long-press edit and delete dialogs and checks the
 * database, the friend's folder and the inherited test server.
 */
package com.quaroren.buzz.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.quaroren.buzz.BuzzTestCase;
import com.quaroren.buzz.R;
import com.quaroren.buzz.fragments.EditConversationDialogFragment;
import com.quaroren.buzz.model.Message;
import com.quaroren.buzz.model.sugar_database.DbHelper;
import com.quaroren.buzz.model.sugar_database.SugarDb;
import com.quaroren.buzz.model.sugar_database.SugarDb.BuzzConversation;
import com.quaroren.buzz.utilities.ClientUtilities;
import com.quaroren.buzz.views.HexagonImageView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The conversations list, its refresh and tap, and deleting from it. */
public class ConversationsTest extends BuzzTestCase {

    /**
     * Null until openList builds the activity; the tests pause, stop, restart and resume it
     * through this field.
     */
    private ActivityController<ConversationsActivity> controller;

    private RecyclerView openList() {
        // The registered flag is set before building, so the activity is created as for a
        // registered user; setup then runs it through create, start and resume.
        ClientUtilities.setPreferenceBoolean("user_registered", true);
        controller = Robolectric.buildActivity(ConversationsActivity.class).setup();
        return (RecyclerView) controller.get().findViewById(R.id.conversations_list);
    }

    /** Stores a message through the app's executor and waits until the conversation shows it. */
    private static void store(final BuzzConversation bc, Message msg, boolean received, final String expectedLast) {
        // The caller passes the text the list is expected to show rather than the message text,
        // because a sent photo is listed as "You sent a photo." and not as its path.
        DbHelper.addMessageAndTimestamp(msg, bc.getId(), received);
        waitFor(() -> expectedLast.equals(DbHelper.getConversation(bc.getFriendId()).getLastMessageText()));
    }

    /** Lays the list out as a screen would and returns the row shown at i. */
    public static View row(RecyclerView list, int i) {
        // A 1080 by 1920 exact measure and layout are needed each time, since without a layout
        // pass the RecyclerView attaches no rows and the holder lookup returns null; re-measuring
        // also picks up adapter changes made since the last call.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Throws a NullPointerException when position i is not laid out on the screen.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsNewestFirstFollowsMessagesAndOpensConversation() {
        registerSelf("Me");
        long now = System.currentTimeMillis();
        // Last message times set order: Bob at now minus 2000 ms, Ann at now minus 3000, Cid at
        // now minus 4000, so the rows read Bob, Ann, Cid.
        BuzzConversation ann = DbHelper.addFriend("Ann", "ann-id");
        BuzzConversation bob = DbHelper.addFriend("Bob", "bob-id");
        BuzzConversation cid = DbHelper.addFriend("Cid", "cid-id");
        // An expire time one second in the past makes Cid's row show as expired: half alpha with
        // its time-left label invisible.
        cid.setExpireTime(now - 1000);
        store(ann, new Message("ann-id", "hello", true, now - 3000, 0, true), true, "hello");
        // Bob's message is a photo path sent by this user, so the row shows the photo phrase and
        // no unread count.
        store(bob, new Message("bob-id", "/photo.jpg", false, now - 2000, 1, false), false, "You sent a photo.");
        store(cid, new Message("cid-id", "old", true, now - 4000, 0, true), true, "old");

        RecyclerView list = openList();
        assertEquals(3, list.getAdapter().getItemCount());
        View first = row(list, 0), second = row(list, 1), third = row(list, 2);
        assertEquals("Bob", text(first, R.id.name));
        assertEquals("You sent a photo.", text(first, R.id.last));
        assertEquals("Ann", text(second, R.id.name));
        assertEquals("hello", text(second, R.id.last));
        // Ann's single received message shows as an unread badge of 1.
        assertEquals(View.VISIBLE, second.findViewById(R.id.count).getVisibility());
        assertEquals("1", text(second, R.id.count));
        // The time left is read back from the database and formatted with the same ClientUtilities
        // helpers, so both the label and its background colour are checked against the app's own
        // formatting.
        long left = DbHelper.getConversation("ann-id").getTimeRemainingInMillis();
        assertEquals(ClientUtilities.getTimeRemainingString(left), text(second, R.id.time_left));
        assertEquals(ClientUtilities.getTimeRemainingColor(left),
                ((ColorDrawable) second.findViewById(R.id.time_left).getBackground()).getColor());
        assertEquals(1.0f, second.getAlpha(), 0f);
        assertEquals("Cid", text(third, R.id.name));
        assertEquals(0.5f, third.getAlpha(), 0f);
        assertEquals(View.INVISIBLE, third.findViewById(R.id.time_left).getVisibility());

        // a message sent to Ann, then one received from Cid, while the list shows
        store(ann, new Message("ann-id", "hi Ann", false, now - 500, 0, false), false, "hi Ann");
        // A sent message at now minus 500 ms is newer than Bob's, so Ann moves to row 0; waitFor
        // is needed because the list updates only after the stored change is seen.
        waitFor(() -> text(row(list, 0), R.id.name).equals("Ann"));
        assertEquals("hi Ann", text(row(list, 0), R.id.last));
        // Cid's message at now minus 100 ms is the newest, so Cid moves above Ann.
        store(cid, new Message("cid-id", "new", true, now - 100, 0, true), true, "new");
        waitFor(() -> text(row(list, 0), R.id.name).equals("Cid"));
        assertEquals("new", text(row(list, 0), R.id.last));

        // Cid is marked read while the screen is stopped; after restart and resume, idling the
        // main looper runs the posted refresh, so Cid's badge is gone.
        controller.pause().stop();
        DbHelper.setAllToReadForId("cid-id");
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.count).getVisibility());

        // Rows now read Cid, Ann, Bob, so row 1 is Ann, and the click must start MessagesActivity
        // with Ann's id as friend_id.
        row(list, 1).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessagesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("ann-id", opened.getStringExtra("friend_id"));
        controller.pause();
    }

    @Test
    public void adapterMovesTheUpdatedConversationUpAndSkipsOneNotStored() {
        registerSelf("Me");
        long now = System.currentTimeMillis();
        String[] names = {"Ann", "Bob", "Cid"};
        // Message times step up by 1000 ms per name: Ann at now minus 3000, Bob at minus 2000, Cid
        // at minus 1000, so the list shows Cid, Bob, Ann.
        for (int i = 0; i < names.length; i++) {
            String id = names[i].toLowerCase() + "-id";
            store(DbHelper.addFriend(names[i], id), new Message(id, "m" + i, true, now - 3000 + i * 1000, 0, true), true, "m" + i);
        }
        RecyclerView list = openList();
        ConversationsAdapter adapter = (ConversationsAdapter) list.getAdapter();
        assertEquals("Bob", text(row(list, 1), R.id.name));

        // A distinct String equal in value still finds Bob, so ids are matched by value; Bob moves
        // to the top and the order becomes Bob, Cid, Ann.
        adapter.updateFriendId(new String("bob-id")); // an id read from a message, not the stored string
        assertEquals("Bob", text(row(list, 0), R.id.name));
        assertEquals("Cid", text(row(list, 1), R.id.name));

        // An id with no stored conversation leaves the count at 3 and the order unchanged.
        adapter.updateItem("gone-id");
        assertEquals(3, adapter.getItemCount());
        assertEquals("Ann", text(row(list, 2), R.id.name));

        BuzzConversation ann = DbHelper.getConversation("ann-id"), bob = DbHelper.getConversation("bob-id");
        // With equal last message times, comparison gives 0 in both directions.
        bob.setLastMessageTime(ann.getLastMessageTime());
        assertEquals(0, ann.compareTo(bob));
        assertEquals(0, bob.compareTo(ann));
        controller.pause();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void hexagonAvatarTakesTheShadowAttributeAndDrawsAShapeDrawable() {
        // The hexShadow attribute is passed as the string "true" through an attribute set. Native
        // graphics mode makes draw produce real pixels, and the centre pixel of a 40 by 40 blue
        // shape must stay blue after any hexagon masking.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.hexShadow, "true").build();
        HexagonImageView avatar = new HexagonImageView(RuntimeEnvironment.getApplication(), attrs);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.BLUE);
        shape.setSize(40, 40);
        avatar.setImageDrawable(shape);
        avatar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        avatar.layout(0, 0, 40, 40);
        Bitmap shown = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        avatar.draw(new Canvas(shown));
        assertEquals(Color.BLUE, shown.getPixel(20, 20));
    }

    @Test
    public void longPressDeletesConversationMessagesFolderAndExpiresOnServer() throws Exception {
        registerSelf("Me");
        // Element 0 of the returned array is used as Ann's id throughout.
        String[] ann = registerOther("Ann");
        String conversationId = ClientUtilities.getConversationUuid(ann[0]);
        // Ann votes to unlock on the server first, so deleting can be checked to withdraw that
        // vote.
        post("unlock/conversation", "conversation_id", conversationId, "unlock_bit", "true", "regid", ann[0]);
        BuzzConversation bc = DbHelper.addFriend("Ann", ann[0]);
        store(bc, new Message(ann[0], "hello", true, System.currentTimeMillis(), 0, true), true, "hello");
        // The photo lies in the private folder named by Ann's id, the folder a confirmed delete
        // must remove.
        File photo = new File(RuntimeEnvironment.getApplication().getDir(ann[0], Context.MODE_PRIVATE), "img.jpg");
        assertTrue(photo.createNewFile());

        RecyclerView list = openList();
        FragmentManager fm = controller.get().getFragmentManager();
        // The first pass answers No and the second Yes; each pass long-presses row 0, checks the
        // edit dialog's title, taps delete and answers, and the answered dialog must be gone.
        for (boolean yes : new boolean[]{false, true}) {
            row(list, 0).performLongClick();
            shadowOf(Looper.getMainLooper()).idle();
            EditConversationDialogFragment edit = (EditConversationDialogFragment) fm.findFragmentByTag("EditConversationDialogFragment");
            assertEquals("Ann", text(edit.getView(), R.id.edit_conversation_dialog_title));
            edit.getView().findViewById(R.id.delete).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment delete = (DialogFragment) fm.findFragmentByTag("DeleteConversationDialogFragment");
            delete.getView().findViewById(yes ? R.id.btnYesDialog : R.id.btnNoDialog).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(fm.findFragmentByTag("DeleteConversationDialogFragment"));
            if (!yes) {
                // After No nothing is removed: the row, Ann's messages, the photo and Ann's vote
                // on the server all remain.
                assertEquals(1, list.getAdapter().getItemCount());
                assertEquals(2, DbHelper.getMessagesForFriend(DbHelper.getConversation(ann[0])).size());
                assertTrue(photo.exists());
                assertTrue(server.unlockVoted(conversationId, ann[0]));
            }
        }
        // After Yes the row, the conversation, every stored message and Ann's whole folder are
        // gone; the vote is awaited because the server learns of the delete later.
        assertEquals(0, list.getAdapter().getItemCount());
        assertNull(DbHelper.getConversation(ann[0]));
        assertEquals(0, SugarDb.BuzzMessage.count(SugarDb.BuzzMessage.class));
        assertFalse(photo.getParentFile().exists());
        waitFor(() -> !server.unlockVoted(conversationId, ann[0]));
        controller.pause();
    }
}
