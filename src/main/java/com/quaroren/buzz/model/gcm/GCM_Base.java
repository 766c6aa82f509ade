package com.quaroren.buzz.model.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.quaroren.buzz.http.BuzzHTTPHelper;
import com.quaroren.buzz.model.BuzzNotifications;
import com.quaroren.buzz.model.Message;
import com.quaroren.buzz.model.events.SendMessageBroadcastEvent;
import com.quaroren.buzz.model.receivers.GcmBroadcastReceiver;
import com.quaroren.buzz.model.sugar_database.DbHelper;
import com.quaroren.buzz.model.sugar_database.SugarDb;
import com.quaroren.buzz.utilities.ClientUtilities;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.NoSubscriberEvent;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */

public class GCM_Base extends IntentService {

    private static final String TAG = "GCMIntent";
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    public GCM_Base() {
        super("GcmIntentService");
    }


    /**
     * Runs on the IntentService worker thread, one intent at a time. Send-error and deleted types
     * are ignored. Only regular messages are stored or turned into unlock notices.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Every branch falls through to completeWakefulIntent, so the wake lock from
        // GcmBroadcastReceiver is released even for an empty bundle.
        if (!extras.isEmpty()) {
            /**
             * Filter messages based on message type; only regular GCM
             * messages are handled.
             */

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {


            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {

                /**
                 * If it's a regular GCM message, process it.
                 */
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {

                // make sure the backend information is set up before handling the message
                ClientUtilities.setupBackend();

                // Any non-null unlock extra, even "false", takes the unlock path, and the message
                // is then not stored.
                if (intent.getExtras().getString("unlock") != null) {
                    handleUnlock(intent);
                } else {
                    Message msg = buildMessage(intent);
                    handleMessage(msg);
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Builds a buzz message object from the given GCM intent.
     * Returns null if the intent's values can't be read.
     */
    private Message buildMessage(Intent intent) {
        // Stays null when type is missing or non-numeric or expiration is non-numeric, so callers
        // must handle a null result.
        Message msg = null;

        try {
            String friend_id = intent.getExtras().getString("friend_id");
            String message = intent.getExtras().getString("message");
            String username = intent.getExtras().getString("username");
            String expiration_str = intent.getExtras().getString("expiration");
            Long expiration = null;

            // Expiration is optional; when it is absent the Message is left without
            // setConvo_expiration.
            if (expiration_str != null) {
                expiration = Long.valueOf(expiration_str);
            }

            msg = new Message(friend_id, message, true, Integer.valueOf(intent.getExtras().getString("type")), true, username);

            if (expiration != null) {
                msg.setConvo_expiration(expiration);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * Adds the message to the database and registers for the
     * NoSubscriberEvent so that a notification can be sent.
     */
    private boolean handleMessage(Message msg) {
        // Returns false only when msg is null. The result does not show whether saving succeeded.
        SugarDb.BuzzConversation bc;
        boolean result = true;

        if (msg == null) {
            result = false;
        } else {
            // Creates the conversation if it is new, else refreshes its username, so it has an id
            // before messages reference it.
            bc = DbHelper.addFriend(msg.getUsername(), msg.getFriendId());

            if (bc != null) {
                // A value of -1 is treated as "no expiration sent" and leaves the expire time as
                // it was.
                if (msg.getConvo_expiration() != -1) {
                    bc.setExpireTime(msg.getConvo_expiration());
                }
            }

            // Registering before the message is handed to the Sugar executor lets the notifier
            // catch the NoSubscriberEvent for the SendMessageBroadcastEvent posted from there. The
            // check avoids registering twice.
            if (!EventBus.getDefault().isRegistered(NOTIFIER)) {
                EventBus.getDefault().register(NOTIFIER);
            }

            // Types 0, 2, 3 and 4 are stored directly, and type 1 is saved by the image download.
            // Other types, including the timestamp type 5, are dropped.
            switch (msg.getType()) {
                case 0:
                    DbHelper.addMessageAndTimestamp(msg, bc.getId(), true);
                    break;
                case 1:
                    // download the image, set it as the message's image, and save the message
                    BuzzHTTPHelper.downloadImageMessage(msg, bc);
                    break;
                case 2:
                    DbHelper.addMessageAndTimestamp(msg, bc.getId(), true);
                    break;
                case 3:
                    DbHelper.addMessageAndTimestamp(msg, bc.getId(), true);
                    break;
                case 4:
                    DbHelper.addMessageAndTimestamp(msg, bc.getId(), true);
                    break;
                default:
                    break;
            }
        }

        return result;
    }


    private static final Notifier NOTIFIER = new Notifier();

    /**
     * The NoSubscriberEvent will be caught in here. One notifier serves every message and stays
     * registered: the service may be gone before its message is stored, and a message that an
     * open screen takes sends no NoSubscriberEvent at all.
     */
    public static class Notifier {
        public void onEvent(NoSubscriberEvent event) {
            // A notification goes out only when nothing else handled the SendMessageBroadcastEvent.
            if (event.originalEvent instanceof SendMessageBroadcastEvent) {
                Message msg = ((SendMessageBroadcastEvent) event.originalEvent).msg;
                BuzzNotifications notifications = new BuzzNotifications();
                notifications.sendNotification(msg);
            }
        }
    }

    /**
     * Shows the unlock notification, then broadcasts within this package so an open conversation
     * can react.
     */
    private void handleUnlock(Intent intent) {
        String friend_id = intent.getExtras().getString("friend_id");
        String username = intent.getExtras().getString("username");

        BuzzNotifications bn = new BuzzNotifications();
        bn.sendUnlockNotification(username, friend_id);
        sendUnlockBroadcast(friend_id);
    }

    /**
     * Sends a broadcast to let the receiving conversation know that it has been unlocked
     */
    public void sendUnlockBroadcast(String friend_id) {
        // An ordered broadcast limited to this package. It uses the same action as the message
        // broadcast, so receivers tell the two apart by the unlock and msg keys.
        Intent in = new Intent();
        in.setAction("com.quaroren.buzz.RECEIVE");
        in.setPackage(getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("unlock", true);
        bundle.putSerializable("friend_id", friend_id);
        in.putExtras(bundle);
        sendOrderedBroadcast(in, null);
    }
}
