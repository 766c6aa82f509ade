package com.quaroren.buzz.model.sugar_database;

import com.flurry.android.FlurryAgent;
import com.quaroren.buzz.http.BuzzHTTPHelper;
import com.quaroren.buzz.model.Message;
import com.quaroren.buzz.model.events.SendMessageBroadcastEvent;
import com.quaroren.buzz.model.events.UnlockEvent;
import com.quaroren.buzz.model.events.UpdateConversationListEvent;
import com.quaroren.buzz.model.sugar_database.SugarDb.BuzzConversation;
import com.quaroren.buzz.model.sugar_database.SugarDb.BuzzMessage;
import com.quaroren.buzz.utilities.ClientUtilities;
import com.quaroren.buzz.utilities.Log;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helper methods for the Sugar database.
 */

public class DbHelper {

	private static String TAG = "SugarDBHelper";
	
	/**
	 * Expires first so the server is told before local data goes. The messages are deleted in one
	 * transaction, then the conversation row.
	 */
	public static void deleteConversation(BuzzConversation bc) {
		Log.i(TAG, "Deleting conversation for username: " + bc.getUsername());
		// expire it before deleting it
		if(!bc.getIsExpired()) {
			expireConversation(bc);
		}
		
		List<BuzzMessage> bms = getMessagesForFriend(bc);
		BuzzMessage.deleteInTx(bms);
		
		bc.delete();
	}
		
	public static void expireConversation(BuzzConversation bc) {
		Log.i(TAG, "Expiring conversation for friend ID: " + bc.getFriendId());
		if (bc != null) {
			// Marks the conversation expired, clears unlock progress and saves locally, then tells
			// the server using the conversation UUID for this friend.
			bc.setIsExpired(true);
			bc.resetUnlockValue();
			bc.save();

            BuzzHTTPHelper.expireConversation(ClientUtilities.getConversationUuid(bc.getFriendId()));
		}
	}

	/**
	 * Updates the database with a single unlock event for the selected conversation.
	 */
	public static void unlockConversation(String friend_id){
		Log.i(TAG, "Unlocking conversation for friend ID: " + friend_id);
		BuzzConversation bc = getConversation(friend_id);

		if (bc != null) {
			// The conversation becomes unexpired only when the count reaches exactly 2. A first
			// unlock changes the count alone.
			bc.incrementUnlockCount();
			if (bc.getIsUnlockedValue() == 2){
				bc.setIsExpired(false);
			}

            // Posted whenever a matching conversation exists, whether or not it was unexpired.
            EventBus.getDefault().post(new UnlockEvent());
            FlurryAgent.logEvent("Event_Unlock_Conversation_Success");
		}
	}

	public static void resetUnlockValue(String friend_id){
		Log.i(TAG, "Resetting unlock value for friend ID: " + friend_id);
		BuzzConversation bc = getConversation(friend_id);

		if(bc != null) {
			bc.resetUnlockValue();
			EventBus.getDefault().post(new UnlockEvent());
		}
	}

	public static BuzzConversation getConversation(String friend_id) {
		BuzzConversation conversation;
		// If several rows share a friend ID, only the first returned is used. An empty result
		// gives null.
		List<BuzzConversation> bcs = BuzzConversation.find(BuzzConversation.class, "friend_id = ?", friend_id);
		
		if(bcs.isEmpty()) {
			conversation = null;
			Log.i(TAG, "No conversation found for friend ID: " + friend_id);
		} else {
			Log.i(TAG, "Found conversation for friend ID: " + bcs.get(0).getFriendId());
			conversation = bcs.get(0);
		}

        return conversation;
	}
	
	/**
	 * Resets the unread values back to 0 for the conversation
	 */
	public static void setAllToReadForId(String friend_id) {
		Log.i(TAG, "Setting all messages to read for friend ID: " + friend_id);
		BuzzConversation bc = getConversation(friend_id);

		bc.setUnreadCount(0);
		bc.save();
	}
	
	/**
	 * Returns all conversations, sorted.
	 */
	public static List<BuzzConversation> getAllConversations() {
		List<BuzzConversation> bcs = BuzzConversation.listAll(BuzzConversation.class);
		// Sorts in place, with the order coming from BuzzConversation's own comparison.
		Collections.sort(bcs);
		return bcs;
	}
	
	/**
	 * Adds a message to the database on the Sugar executor thread, then posts
	 * a SendMessageBroadcastEvent if it was received or an
	 * UpdateConversationListEvent otherwise
	 */
	public static void addMessageAndTimestamp(final Message msg, final Long bc_id, final Boolean received) {

         // Work is queued on the Sugar executor, so this returns before anything is saved and
         // events are posted from that thread. The conversation is reloaded by id inside the task.
         SugarExecutorSingleton.instance().getExecutorService().submit(new Runnable() {
             @Override
             public void run() {

                 BuzzConversation bc = BuzzConversation.findById(BuzzConversation.class, bc_id);
                 // Read before addMessage updates it, so the ten-minute gap is measured against
                 // the previous message.
                 Long last_timestamp = bc.getLastMessageTime();

                 // The timestamp row is saved ahead of the message it precedes.
                 addTimestampToConversation(bc, last_timestamp);

                 addMessage(msg, bc);
                 setLastMessageText(msg, bc);

                 if (received) {
                     EventBus.getDefault().post(new SendMessageBroadcastEvent(msg));
                 } else {
                     EventBus.getDefault().post(new UpdateConversationListEvent(msg));
                 }
             }
         });

	}

	/**
	 * The gap is 1000*60*10 = 600,000 ms. With last_timestamp 1,000,000, a now of 1,600,001 adds a
	 * row and 1,600,000 does not. An empty conversation always gets one.
	 */
	public static void addTimestampToConversation(BuzzConversation bc, Long last_timestamp) {
		Log.i(TAG, "Adding timestamp to conversation: " + String.valueOf(last_timestamp));
		Message timestamp;
		List<BuzzMessage> bms = getMessagesForFriend(bc);

		// if there are no messages create a message to save the timestamp
		if(bms.size() == 0) {
			// Type 5 marks a timestamp row, so addMessage leaves the unread count and last message
			// time alone.
			timestamp = new Message(bc.getFriendId(), "", false, new Date().getTime(), 5, false);
			addMessage(timestamp, bc);
		} else {
			// there are already messages sent, grab last timestamp

			long now = System.currentTimeMillis();
			// only add a timestamp row if the conversation already has a last message timestamp
			// and it is more than ten minutes old
			if(last_timestamp != null && now - last_timestamp > 1000 * 60 * 10){
				timestamp = new Message(bc.getFriendId(), "", false, now, 5, false);
				addMessage(timestamp, bc);
			}
		}
	}
	
	private static String formatTimestamp(Long ts) {
		Date date = new Date(ts);
		String out;

		out = new SimpleDateFormat("hh:mm:ss", Locale.US).format(date);
		
		return out;
	}
	
	/**
	 * Adds a message to the database for the given conversation.
	 * Increments the conversation's unread count unless it's a timestamp row.
	 */
	public static void addMessage(Message msg, BuzzConversation bc) {

		// add one to unread count only if the type isn't the timestamp type
		if(msg.getType() != 5) {
			// Timestamp rows never count as unread and never move the last message time.
			bc.setUnreadCount(bc.getUnreadCount() + 1);
			bc.setLastMessageTime(msg.getTimestamp());
		}

        // The conversation is saved before the message row that refers to it.
        bc.save();
		
		BuzzMessage bm = new BuzzMessage(bc, msg.getLeft(), 0,
				msg.getText(), msg.getTimestamp(), msg.getType(), msg.getUnread());

		bm.save();
	}
	
	
	/**
	 * Sets the conversation's last message text and time for the given message.
	 * Timestamp rows are skipped.
	 */
	public static void setLastMessageText(Message msg, BuzzConversation bc) {
		// This method does not save bc. Photo (1) and sticker (4) get a summary chosen by getLeft:
		// true reads as sent by the friend. Type 5 changes nothing, and any other type shows the
		// raw text.
		switch(msg.getType()) {
		case 1:
			if(msg.getLeft()) {
				bc.setLastMessageText(msg.getUsername() + " sent you a photo.");
			} else {
				bc.setLastMessageText("You sent a photo.");	
			}

			bc.setLastMessageTime(msg.getTimestamp());
			break;
		case 4:
			if(msg.getLeft()){
				bc.setLastMessageText(msg.getUsername() + " sent you a sticker.");
			} else {
				bc.setLastMessageText("You sent a sticker.");
			}

			bc.setLastMessageTime(msg.getTimestamp());
			break;
		case 5:
			break;
		default:
			bc.setLastMessageText(msg.getText());
			bc.setLastMessageTime(msg.getTimestamp());
			break;
		}
	}
	
	/**
	 * Adds a "conversation" to the database for the selected friend.
	 * If there is already a conversation with the given friend ID, its
	 * username is updated and it is returned; otherwise a new conversation
	 * is made and returned.
	 */
	public static BuzzConversation addFriend(String username, String friend_id) {
		// The username is overwritten on every call, so the latest name given wins.
		BuzzConversation bc = getConversation(friend_id);
		
		if (bc == null) {
            Log.i(TAG, "Starting a new conversation for friend ID: " + friend_id);
			bc = new BuzzConversation(friend_id, username);
            bc.save();
			FlurryAgent.logEvent("Started_New_Conversation");
		} else {
			// make sure to set the right username
			bc.setUsername(username);
			bc.save();
		}

		return bc;
	}
	
	public static List<BuzzMessage> getMessagesForFriend(BuzzConversation bc) {
		Log.i(TAG, "Fetching all messages for friend ID: " + bc.getFriendId());
		List<BuzzMessage> bms = bc.getMessages();
		return bms;
	}

    public static List<BuzzConversation> getUnlockedConversations() {
        // Matches conversations with at least one unlock recorded. The bound value is passed as a
        // string.
        List<BuzzConversation> bcs = BuzzConversation.find(BuzzConversation.class, "unlocked_value >= ?", String.valueOf(1));
        return bcs;
    }
}
