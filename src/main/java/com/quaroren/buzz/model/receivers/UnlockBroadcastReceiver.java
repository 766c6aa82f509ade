/*
 * When a broadcast's extras hold an "unlock" key, maps the "friend_id" extra to a conversation
 * UUID through ClientUtilities and asks the server through BuzzHTTPHelper whether that
 * conversation is unlocked. GCM_Base.sendUnlockBroadcast supplies both extras.
 */
package com.quaroren.buzz.model.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quaroren.buzz.http.BuzzHTTPHelper;
import com.quaroren.buzz.utilities.ClientUtilities;

public class UnlockBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "UnlockBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getExtras().containsKey("unlock")){
			BuzzHTTPHelper.checkIfConversationUnlocked(ClientUtilities.getConversationUuid(intent.getExtras().getString("friend_id")));
		}
		
	}

}
