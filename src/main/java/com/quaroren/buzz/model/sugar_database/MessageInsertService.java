/*
 * Stores one serialized Message in an existing conversation found by the "convo_id" extra, adding
 * a timestamp row first when one is due. If the "broadcast" flag is set, it then rebroadcasts the
 * message so that a receiver can show a notification.
 */
package com.quaroren.buzz.model.sugar_database;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.quaroren.buzz.model.Message;

/**
 * Adds the message at intent to the database
 *
 */
public class MessageInsertService extends IntentService {

	private static String TAG = "MsgInsertService";
	
	public MessageInsertService() {
		super("MessageInsertService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bndl = intent.getExtras();
		Message msg = (Message) bndl.getSerializable("msg");
		Long c_id = bndl.getLong("convo_id");
		// Bundle.getBoolean returns false when the key is absent, so no broadcast is sent.
		Boolean broadcast = bndl.getBoolean("broadcast");
		
		SugarDb.BuzzConversation bc = SugarDb.BuzzConversation.findById(SugarDb.BuzzConversation.class, c_id);
		// This is read before anything is stored, so the ten-minute gap is measured from the
		// previous message; for example, a message from 12 minutes ago gets a timestamp row first.
		Long last_timestamp = bc.getLastMessageTime();
		
		// This only sets fields on bc; the save inside addMessage persists them.
		DbHelper.setLastMessageText(msg, bc);
		DbHelper.addTimestampToConversation(bc, last_timestamp);
		DbHelper.addMessage(msg, bc);
		
		if(msg != null && broadcast) {
			sendMsgBroadcast(msg);
		}
	}
	
	/**
	 * Sends a broadcast to send the notification.
	 */
	public void sendMsgBroadcast(Message msg) {
		Intent in = new Intent();
    	in.setAction("com.quaroren.buzz.RECEIVE");
    	in.setPackage(getPackageName());
    	Bundle bundle = new Bundle();
    	bundle.putSerializable("msg", msg);
    	in.putExtras(bundle);
    	sendOrderedBroadcast(in, null);
	}
}
