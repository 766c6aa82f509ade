/*
 * Turns a broadcast carrying a serialized Message under the "msg" key into a notification through
 * BuzzNotifications, and ignores intents without that key. This matches the "msg" extra that
 * MessageInsertService.sendMsgBroadcast puts on its ordered broadcast.
 */
package com.quaroren.buzz.model.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.quaroren.buzz.model.BuzzNotifications;
import com.quaroren.buzz.model.Message;

public class MessageBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "MessageBcastReceiver";
	NotificationCompat.Builder builder;
	private NotificationManager mNotificationManager;
	
	public MessageBroadcastReceiver() {
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bndl = intent.getExtras();
		Message msg;
		
		if(bndl.containsKey("msg")) {
			msg = (Message) bndl.getSerializable("msg");
			BuzzNotifications notifications = new BuzzNotifications();
			notifications.sendNotification(msg);
		}

	}
}
