/*
 * Posts system notifications for incoming messages and for unlocked conversations. Both methods
 * look up the friend's conversation row and use its database id as both the PendingIntent request
 * code and the notification id. So each conversation has one notification slot, and a newer alert
 * replaces the older one. A tap opens a two-activity stack with the conversations list under the
 * friend's message screen. The context and manager are fetched again on every call and stored in
 * the fields.
 */
package com.quaroren.buzz.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.quaroren.buzz.Buzz;
import com.quaroren.buzz.R;
import com.quaroren.buzz.activities.ConversationsActivity;
import com.quaroren.buzz.activities.MessagesActivity;
import com.quaroren.buzz.model.sugar_database.DbHelper;
import com.quaroren.buzz.model.sugar_database.SugarDb;
import com.quaroren.buzz.utilities.BitmapUtilities;

public class BuzzNotifications {

    private static final String TAG = "BuzzNotifications";

    /**
     * Both fields are reassigned at the start of each send method, so no earlier value is relied
     * on.
     */
    private NotificationManager mNotificationManager;
    Context mContext = null;

    /**
     * A conversation row must exist for msg's friend, because its id is read without a null check.
     */
    public void sendNotification(Message msg) {
        mContext = Buzz.getAppContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        String notification_text = "";
        // Check if the message is an image or text
        SugarDb.BuzzConversation bc = DbHelper.getConversation(msg.getFriendId());
        // intValue keeps only the low 32 bits, so an id above Integer.MAX_VALUE maps to a
        // different int.
        Long id = bc.getId();

        // Type 1 reads "<username> sent you a photo." and type 4 reads "<username> sent you a
        // sticker.". Type 5 leaves the text empty, and any other type shows the message text
        // itself.
        switch (msg.getType()) {
            case 1:
                notification_text = msg.getUsername() + " sent you a photo.";
                break;
            case 4:
                notification_text = msg.getUsername() + " sent you a sticker.";
                break;
            case 5:
                break;
            default:
                notification_text = msg.getText();
                break;
        }

        Intent conversationsIntent = new Intent(mContext, ConversationsActivity.class);
        Intent messagesIntent = new Intent(mContext, MessagesActivity.class);
        messagesIntent.putExtra("friend_id", msg.getFriendId());

        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same request code, so a
        // tap carries this call's friend_id extra.
        PendingIntent contentIntent = PendingIntent.getActivities(mContext, id.intValue(),
                new Intent[]{conversationsIntent, messagesIntent}, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder;

        // BigTextStyle shows the full text when expanded, while setContentText gives the collapsed
        // line. The light is on for 900 ms and off for 1800 ms, and setAutoCancel removes the
        // notification when tapped.
        mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setWhen(System.currentTimeMillis())
                        .setColor(Buzz.getAppContext().getResources().getColor(R.color.lighthoney))
                        .setSmallIcon(R.drawable.ic_stat_artwork)
                        .setLargeIcon(BitmapUtilities.getNotificationProfilePhotoForFriend(msg.getFriendId()))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setContentTitle(msg.getUsername())
                        .setLights(Buzz.getAppContext().getResources().getColor(R.color.yellow), 900, 1800)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notification_text))
                        .setContentText(notification_text)
                        .setAutoCancel(true)
                        ;

        mBuilder.setContentIntent(contentIntent);
        // Uses the same id as the pending intent, so a later message in this conversation replaces
        // this notification instead of adding a second one.
        mNotificationManager.notify(id.intValue(), mBuilder.build());

    }

    /**
     * Does nothing when no conversation exists for friend_id. Otherwise it builds the same kind of
     * notification as sendNotification, with a fixed unlock text.
     */
    public void sendUnlockNotification(String username, String friend_id) {
        mContext = Buzz.getAppContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        SugarDb.BuzzConversation bc = DbHelper.getConversation(friend_id);

        if (bc != null) {
            Long id = bc.getId();
            String notification_text = username+"'s conversation is now unlocked!";

            Intent conversationsIntent = new Intent(mContext, ConversationsActivity.class);
            Intent messagesIntent = new Intent(mContext, MessagesActivity.class);
            messagesIntent.putExtra("friend_id", friend_id);
            // The extra "unlock" set to true is the only difference from the message
            // notification's intent.
            messagesIntent.putExtra("unlock", true);

            // Shares the id space with sendNotification, so an unlock alert and a message alert
            // for the same conversation replace each other.
            PendingIntent contentIntent = PendingIntent.getActivities(mContext, id.intValue(),
                    new Intent[]{conversationsIntent, messagesIntent}, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(mContext)
                            .setWhen(System.currentTimeMillis())
                            .setColor(Buzz.getAppContext().getResources().getColor(R.color.lighthoney))
                            .setSmallIcon(R.drawable.ic_stat_artwork)
                            .setLargeIcon(BitmapUtilities.getNotificationProfilePhotoForFriend(friend_id))
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                            .setContentTitle(username)
                            .setLights(Buzz.getAppContext().getResources().getColor(R.color.yellow), 900, 1800)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(notification_text))
                            .setContentText(notification_text)
                            .setAutoCancel(true)
                    ;

            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(id.intValue(), mBuilder.build());
        }
    }
}
