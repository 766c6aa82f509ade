package com.quaroren.buzz.model.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UnlockBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "UnlockBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The unlock key matches the extra set by GCM_Base.sendUnlockBroadcast.
		if(intent.getExtras().containsKey("unlock")){
			
		}
		
	}

}
