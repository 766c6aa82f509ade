/*
 * Tests text, sticker and emoji input, the time-left display, unlock votes and ending or deleting
 * a conversation on the messages screen, against the inherited database and test server. Menu
 * state is read through menu, which idles the main looper before taking the shadow's options menu,
 * and assertMenu checks the time, unlock, expire and delete items in that order. dialog selects an
 * item directly through onOptionsItemSelected and returns the view of the dialog fragment found by
 * its tag, and unlockBox uses it to cast or withdraw this user's unlock vote. Most checks wait on
 * stored rows or server pushes, since both change after the click.
 */
package com.quaroren.buzz.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaroren.buzz.R;
import com.quaroren.buzz.model.BuzzTimer;
import com.quaroren.buzz.model.sugar_database.DbHelper;
import com.quaroren.buzz.utilities.ClientUtilities;


import org.junit.Test;
import org.robolectric.Robolectric;

/** Sending text, stickers and emoji, the time left, unlocking and ending on the messages screen. */
public class MessagesTest extends MessagesTestCase {

    private EditText field() {
        return (EditText) activity.findViewById(R.id.edtMessage);
    }

    private Menu menu() {
        // Idling first lets posted menu invalidations rebuild the menu, so visibility and titles
        // are current.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu();
    }

    private void assertMenu(Menu menu, boolean time, boolean unlock, boolean expire, boolean delete) {
        assertEquals(time, menu.findItem(R.id.action_time).isVisible());
        assertEquals(unlock, menu.findItem(R.id.action_unlock).isVisible());
        assertEquals(expire, menu.findItem(R.id.action_expire).isVisible());
        assertEquals(delete, menu.findItem(R.id.action_delete).isVisible());
    }

    /** Picks a menu item and returns the dialog it opens. */
    private View dialog(Menu menu, int item, String tag) {
        activity.onOptionsItemSelected(menu.findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getView();
    }

    private void unlockBox(boolean checked) {
        // A checked box with OK casts this user's unlock vote; an unchecked one withdraws it.
        View dialog = dialog(menu(), R.id.action_unlock, "UnlockConversationDialogFragment");
        ((CheckBox) dialog.findViewById(R.id.unlock_checkbox)).setChecked(checked);
        dialog.findViewById(R.id.btnOKDialog).performClick();
    }

    @Test
    public void sendTextIsStoredShownPostedAndDraftKept() {
        open();
        ImageView send = (ImageView) activity.findViewById(R.id.btnSend);
        // With an empty field the send button is disabled at half alpha; any text enables it at
        // full alpha.
        assertFalse(send.isEnabled());
        assertEquals(0.5f, send.getAlpha(), 0f);
        field().setText("hello Bob");
        assertTrue(send.isEnabled());
        assertEquals(1f, send.getAlpha(), 0f);

        // Sending clears the field and disables the button again. Two rows result: the
        // conversation's first row of type 5, then the text, drawn right-aligned as this user's
        // own message and pushed to the friend as type "0".
        send.performClick();
        assertEquals("", field().getText().toString());
        assertFalse(send.isEnabled());
        waitFor(() -> stored().size() == 2);
        assertEquals(5, (int) stored().get(0).getType());
        assertEquals("hello Bob", stored().get(1).getText());
        assertEquals(2, rowCount());
        assertEquals(5, list().getAdapter().getItemViewType(0));
        LinearLayout bubble = (LinearLayout) row(1).findViewById(R.id.text_layout);
        assertEquals("hello Bob", ((TextView) bubble.findViewById(R.id.comment)).getText().toString());
        assertEquals(Gravity.RIGHT, bubble.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        waitFor(() -> friendReceived("0", "hello Bob"));

        // An unsent draft survives destroying the activity and reopening it.
        field().setText("see you");
        controller.pause().stop().destroy();
        open();
        assertEquals("see you", field().getText().toString());
    }

    @Test
    public void stickerDrawerSendsStickerAndEmojiPanelTypes() {
        open();
        // Two sticker tabs show until the invite pack state is set; after reopening there are
        // three.
        assertEquals(2, tabs().getTabCount());
        // Plus item 3 shows the sticker layout; layOut is needed so the pager's first page and its
        // grid have child views to click.
        plusItem(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.messages_sticker_layout).getVisibility());
        layOut();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.stickers_viewpager);
        RecyclerView grid = (RecyclerView) pager.getChildAt(0).findViewById(R.id.sticker_view);
        // The second sticker in the first grid is stored and pushed as type 4 with text
        // sticker_face_sad.
        grid.getChildAt(1).performClick();
        waitFor(() -> stored().size() == 2);
        assertEquals(4, (int) stored().get(1).getType());
        assertEquals("sticker_face_sad", stored().get(1).getText());
        assertEquals(4, list().getAdapter().getItemViewType(1));
        waitFor(() -> friendReceived("4", "sticker_face_sad"));

        activity.findViewById(R.id.btnEmoji).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emojilayout).getVisibility());
        LinearLayout emoji = (LinearLayout) activity.findViewById(R.id.emoji_view);
        field().setText("hi");
        AdapterView<?> emojiGrid = (AdapterView<?>) emoji.getChildAt(1);
        // Emoji item 39 appends one character to the field, and child 0 of the emoji view deletes
        // it again.
        emojiGrid.performItemClick(null, 39, 39);
        assertEquals("hi\u263A", field().getText().toString());
        emoji.getChildAt(0).performClick();
        assertEquals("hi", field().getText().toString());

        ClientUtilities.setInviteStickerPackState(true);
        controller.pause().stop().destroy();
        open();
        assertEquals(3, tabs().getTabCount());
    }

    private TabLayout tabs() {
        return (TabLayout) activity.findViewById(R.id.stickers_tab_layout);
    }

    @Test
    public void timeLeftShownThenHeartbeatExpiresIt() {
        open();
        Menu menu = menu();
        assertMenu(menu, true, true, true, false);
        // Just after creation the menu title reads 3 DAYS while the dialog already says 2 days, 23
        // hours, 59 minutes left, so the two round the remaining time differently.
        assertEquals("3 DAYS", menu.findItem(R.id.action_time).getTitle().toString());
        View dialog = dialog(menu, R.id.action_time, "TimeRemainingDialogFragment");
        long created = conversation().getCreateTime();
        assertEquals("Your conversation with Bob started on " + ClientUtilities.getLongDateString(created) + " at "
                + ClientUtilities.getTimeString(created) + ". You have 2 days, 23 hours, 59 minutes left to chat.",
                ((TextView) dialog.findViewById(R.id.time_remaining_message)).getText().toString());

        // The expire time is set into the past and the timer restarted, so the next heartbeat
        // finds the conversation expired: the field is disabled with the disabled hint, the plus
        // button is disabled, the time and expire items hide, unlock gets its expired title and
        // delete appears.
        conversation().setExpireTime(System.currentTimeMillis() - 1);
        BuzzTimer.stop();
        BuzzTimer.start();
        waitFor(() -> !field().isEnabled());
        assertEquals(activity.getString(R.string.message_disabled), field().getHint().toString());
        assertFalse(activity.findViewById(R.id.btnDrawer).isEnabled());
        assertTrue(conversation().getIsExpired());
        menu = menu();
        assertMenu(menu, false, true, false, true);
        assertEquals(activity.getString(R.string.unlock_conversation_expired_title), menu.findItem(R.id.action_unlock).getTitle().toString());
    }

    @Test
    public void unlockByBothSidesThenEndAndDeleteConversation() throws Exception {
        open();
        String conversationId = ClientUtilities.getConversationUuid(friendId);
        unlockBox(true);
        // A one-sided vote sets the local unlock value to 1 and records this user's vote on the
        // server; unchecking sets it back to 0 and removes the vote.
        waitFor(() -> conversation().getIsUnlockedValue() == 1 && server.unlockVoted(conversationId, selfId));
        unlockBox(false);
        waitFor(() -> conversation().getIsUnlockedValue() == 0 && !server.unlockVoted(conversationId, selfId));

        // Once the friend has voted through the server, this user's vote unlocks the conversation:
        // time remaining becomes -1, only the expire item stays and the field stays enabled.
        post("unlock/conversation", "conversation_id", conversationId, "unlock_bit", "true", "regid", friendId);
        unlockBox(true);
        waitFor(() -> conversation().getIsUnlocked());
        assertEquals(-1, conversation().getTimeRemainingInMillis());
        assertMenu(menu(), false, false, true, false);
        assertTrue(field().isEnabled());

        dialog(menu(), R.id.action_expire, "ExpireConversationDialogFragment");
        // Recreating the activity restores the expire dialog, so the activity and the dialog's
        // view must be fetched again.
        controller.recreate(); // the dialog is shown again, as after rotation
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        View expire = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("ExpireConversationDialogFragment")).getView();
        // meanwhile another conversation's screen shows its own end dialog, which is declined
        String cy = registerOther("Cy")[0];
        DbHelper.addFriend("Cy", cy);
        // A second screen for Cy opens its own expire dialog and declines it, so ending Bob's
        // conversation must leave Cy's unexpired.
        MessagesActivity other = Robolectric.buildActivity(MessagesActivity.class,
                new Intent(activity, MessagesActivity.class).putExtra("friend_id", cy)).setup().get();
        other.onOptionsItemSelected(shadowOf(other).getOptionsMenu().findItem(R.id.action_expire));
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) other.getFragmentManager().findFragmentByTag("ExpireConversationDialogFragment")).getView()
                .findViewById(R.id.btnNoDialog).performClick();
        // Confirming ends Bob's conversation: the field disables, the conversation expires, the
        // unlock value resets to 0 and the server drops the friend's vote.
        expire.findViewById(R.id.btnYesDialog).performClick();
        waitFor(() -> !field().isEnabled());
        assertTrue(conversation().getIsExpired());
        assertFalse(DbHelper.getConversation(cy).getIsExpired());
        assertEquals(0, (int) conversation().getIsUnlockedValue());
        waitFor(() -> !server.unlockVoted(conversationId, friendId));
        assertMenu(menu(), false, true, false, true);

        // Confirming delete finishes the activity, and after destroy the conversation is gone from
        // the database.
        dialog(menu(), R.id.action_delete, "DeleteConversationDialogFragment").findViewById(R.id.btnYesDialog).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertNull(conversation());
    }
}
