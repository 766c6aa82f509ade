/*
 * Feeds server-made pushes to the app the way the push service would: deliver() broadcasts a
 * RECEIVE intent carrying the push fields as extras, takes the service the receiver started and
 * runs GCM_Base on it. Messages are created by posting to the test server as another user, and
 * lastPush reads what the server queued for this device. Assertions then read the Sugar database,
 * the notification manager's shadow, sent broadcasts and the messages screen's list. BuzzTimer is
 * stopped after each test, and native graphics mode makes JPEG sizes survive the round trip.
 */
package com.quaroren.buzz.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.quaroren.buzz.BuzzTestCase;
import com.quaroren.buzz.R;
import com.quaroren.buzz.activities.ConversationsTest;
import com.quaroren.buzz.activities.MessagesActivity;
import com.quaroren.buzz.model.events.PictureCompleteEvent;
import com.quaroren.buzz.model.gcm.GCM_Base;
import com.quaroren.buzz.model.sugar_database.DbHelper;
import com.quaroren.buzz.model.sugar_database.MessageInsertService;
import com.quaroren.buzz.model.sugar_database.SugarDb.BuzzConversation;
import com.quaroren.buzz.model.sugar_database.SugarDb.BuzzMessage;
import com.quaroren.buzz.utilities.ClientUtilities;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Receiving: pushes, the message insert service and friends' profile photos. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceivingTest extends BuzzTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopTimer() {
        BuzzTimer.stop();
    }

    /** Delivers the push as the push service would and runs the service the receiver started. */
    private GCM_Base deliver(Map<String, String> push) {
        // The action the push receiver listens for; each push field becomes a string extra of the
        // same name.
        Intent in = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> e : push.entrySet()) in.putExtra(e.getKey(), e.getValue());
        app.sendBroadcast(in);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver is expected to start GCM_Base rather than handle the push itself.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GCM_Base.class.getName(), service.getComponent().getClassName());
        // handleIntent runs the service synchronously; the instance is returned so a caller can
        // check its bus registration afterwards.
        return Robolectric.buildIntentService(GCM_Base.class, service).create().handleIntent().get();
    }

    private static Map<String, String> lastPush(String to) {
        List<Map<String, String>> pushes = server.pushesFor(to);
        // The newest push is last in the list the server keeps for the device.
        return pushes.get(pushes.size() - 1);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Waits for the one notification, checks its title and text, returns where tapping it leads. */
    private Intent notified(String title, String text) {
        // Exactly one notification is required, so an extra or leftover notification fails the
        // wait.
        waitFor(() -> notifications().size() == 1);
        Notification n = notifications().get(0);
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent can hold a back stack; the last saved intent is the screen a tap
        // opens.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        return stack[stack.length - 1];
    }

    private static String jpegBase64() {
        // A 40 by 30 red image; the width 40 is what later checks on stored photos and avatars
        // look for.
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static void text(String from, String name, String to, String type, String text) throws Exception {
        // The type string selects the message kind: "0" for text and "4" for a sticker in these
        // tests, while "x" is dropped.
        post("message/textmessage", "sender_id", from, "receiver_id", to, "name", name, "type", type, "message", text);
    }

    @Test
    public void textPushIsStoredShownInItsOpenConversationElseNotified() throws Exception {
        String me = registerSelf("Me");
        String ann = registerOther("Ann")[0];
        text(ann, "Ann", me, "0", "hi there");
        Map<String, String> push = lastPush(me);
        deliver(push);
        Intent tap = notified("Ann", "hi there");
        BuzzConversation bc = DbHelper.getConversation(ann);
        // The conversation's expire time is copied from the push's expiration field.
        assertEquals(Long.valueOf(push.get("expiration")), bc.getExpireTime());
        List<BuzzMessage> stored = DbHelper.getMessagesForFriend(bc);
        // The first message creates two rows: one of type 5 ahead of the text, then the text
        // itself on the left, as received.
        assertEquals(2, stored.size());
        assertEquals(5, (int) stored.get(0).getType());
        assertEquals("hi there", stored.get(1).getText());
        assertTrue(stored.get(1).getLeft());

        assertEquals(ann, tap.getStringExtra("friend_id"));
        ActivityController<MessagesActivity> screen = Robolectric.buildActivity(MessagesActivity.class, tap).setup();
        RecyclerView rows = (RecyclerView) screen.get().findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Opening the conversation from the tap clears its notification.
        assertTrue(notifications().isEmpty());

        text(ann, "Ann", me, "0", "see you");
        GCM_Base service = deliver(lastPush(me));
        waitFor(() -> rows.getAdapter().getItemCount() == 3);
        assertTrue(notifications().isEmpty());
        // With the screen open the new message lands in the list, no notification is shown, and
        // the service is no longer on the bus.
        assertFalse(EventBus.getDefault().isRegistered(service)); // the open screen took it; the service is done

        // Once paused, the screen no longer takes messages, so the sticker notifies with its own
        // fixed text.
        screen.pause();
        text(ann, "Ann", me, "4", "sticker_heart_red");
        deliver(lastPush(me));
        notified("Ann", "Ann sent you a sticker.");
        assertEquals(4, DbHelper.getMessagesForFriend(bc).size());
        // The screen is torn down so it stays off the bus in later tests.
        screen.stop().destroy();
    }

    @Test
    public void photoPushIsDownloadedIntoFriendFolderAndBadTypeIsDropped() throws Exception {
        String me = registerSelf("Me");
        String ann = registerOther("Ann")[0];
        // Width and height are sent as 0; the stored file still decodes at the image's real 40
        // pixels.
        post("message/b64jpgmessage", "sender_id", ann, "receiver_id", me, "width", "0", "height", "0", "b64_image", jpegBase64());
        deliver(lastPush(me));
        notified("Ann", "Ann sent you a photo.");
        BuzzMessage photo = DbHelper.getMessagesForFriend(DbHelper.getConversation(ann)).get(1);
        assertEquals(1, (int) photo.getType());
        File file = new File(photo.getText().replace("file://", ""));
        assertEquals(app.getDir(ann, Context.MODE_PRIVATE), file.getParentFile());
        assertEquals(40, BitmapFactory.decodeFile(file.getPath()).getWidth());

        String bob = registerOther("Bob")[0];
        // A push with an unknown type is dropped without creating a conversation.
        text(bob, "Bob", me, "x", "hello");
        deliver(lastPush(me));
        // Idling runs any work the push posted, so the null check is not passed early.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(DbHelper.getConversation(bob));

        text(bob, "Bob", me, "0", "hello");
        deliver(lastPush(me));
        waitFor(() -> notifications().size() == 2);
        // Each sender gets its own notification; sending Ann's must open her conversation, not
        // Bob's.
        Notification first = notifications().stream()
                .filter(n -> "Ann".equals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())).findFirst().get();
        first.contentIntent.send();
        assertEquals(ann, shadowOf(app).getNextStartedActivity().getStringExtra("friend_id"));
    }

    @Test
    public void unlockPushUnlocksWhenBothVotedAndOpeningItAsksAgain() throws Exception {
        String me = registerSelf("Me");
        String ann = registerOther("Ann")[0];
        DbHelper.addFriend("Ann", ann);
        String conversation = ClientUtilities.getConversationUuid(ann);
        // This device's vote is registered on the server before Ann's, so her vote completes the
        // unlock and pushes to this device.
        post("unlock/conversation", "conversation_id", conversation, "unlock_bit", "true", "regid", me);
        DbHelper.unlockConversation(ann); // this device's vote, counted as the app counts it once the server accepts it
        post("unlock/conversation", "conversation_id", conversation, "unlock_bit", "true", "regid", ann);
        deliver(lastPush(me));
        Intent tap = notified("Ann", "Ann's conversation is now unlocked!");
        // The app also sends an in-app broadcast carrying the unlock flag and the friend's id.
        Intent broadcast = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.quaroren.buzz.RECEIVE".equals(i.getAction())).findFirst().get();
        assertTrue(broadcast.getBooleanExtra("unlock", false));
        assertEquals(ann, broadcast.getStringExtra("friend_id"));

        waitFor(() -> DbHelper.getConversation(ann).getIsUnlocked());
        DbHelper.resetUnlockValue(ann);
        DbHelper.unlockConversation(ann); // back to this device's vote alone: opening the notification asks again
        // The notification's intent carries the unlock flag, so opening it asks the server again.
        assertTrue(tap.getBooleanExtra("unlock", false));
        ActivityController<MessagesActivity> screen = Robolectric.buildActivity(MessagesActivity.class, tap).setup();
        // The server still holds both votes, so reopening brings the local conversation back to
        // unlocked.
        waitFor(() -> DbHelper.getConversation(ann).getIsUnlocked());
        screen.pause().stop().destroy();
    }

    @Test
    public void insertServiceStoresMessageAndItsBroadcastNotifies() {
        // This id is not registered on the server; the insert service needs only the local
        // database.
        BuzzConversation bc = DbHelper.addFriend("Ann", "ann-id");
        Intent in = new Intent(app, MessageInsertService.class);
        in.putExtra("msg", new Message("ann-id", "stored", true, 0, true, "Ann"));
        in.putExtra("convo_id", bc.getId());
        // With broadcast set, the stored message also raises a notification, as asserted below.
        in.putExtra("broadcast", true);
        Robolectric.buildIntentService(MessageInsertService.class, in).create().handleIntent();
        List<BuzzMessage> stored = DbHelper.getMessagesForFriend(bc);
        assertEquals(5, (int) stored.get(0).getType());
        assertEquals("stored", stored.get(1).getText());
        notified("Ann", "stored");
    }

    /** Notes whether the friend's photo was on disk when PictureCompleteEvent came. */
    public static class PictureSeen {
        /**
         * The friend's expected profile photo file; its existence is read when the event arrives.
         */
        private final File photo;
        /**
         * Volatile so the polling test thread sees a write made on whichever thread posts the
         * event.
         */
        volatile boolean after;

        PictureSeen(File photo) {
            this.photo = photo;
        }

        public void onEvent(PictureCompleteEvent event) {
            // Sampling at event time proves the file was written before PictureCompleteEvent was
            // posted.
            after = photo.exists();
        }
    }

    @Test
    public void missingProfilePhotoIsDownloadedForAvatarAndNotification() throws Exception {
        String me = registerSelf("Me");
        String ann = registerOther("Ann")[0];
        // Uploads Ann's profile picture on the server, while this device has no local copy yet.
        post("profile/register_b64", "regid", ann, "gender", "Female", "b64_profile_pic", jpegBase64());
        BuzzConversation bc = DbHelper.addFriend("Ann", ann);
        DbHelper.addMessageAndTimestamp(new Message(ann, "hi", true, 0, true, "Ann"), bc.getId(), true);
        // Adding the message is asynchronous and adds the leading row too, so two rows are waited
        // for.
        waitFor(() -> DbHelper.getMessagesForFriend(bc).size() == 2);
        // The photo is expected in Ann's folder under her id followed by "-profile.jpg"; it must
        // be absent before the screen opens.
        File photo = new File(app.getDir(ann, Context.MODE_PRIVATE), ann + "-profile.jpg");
        assertFalse(photo.exists());

        Intent open = new Intent(app, MessagesActivity.class).putExtra("friend_id", ann);
        PictureSeen seen = new PictureSeen(photo);
        // Subscribed before the screen opens so the completion event cannot be missed.
        EventBus.getDefault().register(seen);
        ActivityController<MessagesActivity> screen = Robolectric.buildActivity(MessagesActivity.class, open).setup();
        RecyclerView rows = (RecyclerView) screen.get().findViewById(R.id.list);
        waitFor(() -> seen.after);
        EventBus.getDefault().unregister(seen);
        waitFor(() -> {
            // The avatar in the message row must show the downloaded 40-pixel-wide photo, not a
            // placeholder.
            ImageView avatar = (ImageView) ConversationsTest.row(rows, 1).findViewById(R.id.photo);
            return avatar.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 40;
        });
        screen.pause().stop().destroy();

        text(ann, "Ann", me, "0", "with photo");
        deliver(lastPush(me));
        waitFor(() -> notifications().size() == 1);
        // With the photo now on disk, a new message's notification carries it as the large icon.
        assertNotNull(notifications().get(0).getLargeIcon());
    }
}
