/*
 * Receiver that sets the activity's install flag when an added package matches one fixed name;
 * launching is left to onResume.
 */
package com.velnorix.gameplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class PackageAddedReceiver extends BroadcastReceiver {
	private LewanPluginActivity activity;
	
	PackageAddedReceiver( LewanPluginActivity activity ) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("android.intent.action.PACKAGE_ADDED")) {
			// Drops the eight-character package: prefix of the data URI, leaving the bare name.
			String packageName = intent.getDataString().substring(8);
			if( packageName.equals("com.upgadata.up7723") ){
				activity.lewanInstalled = true;
			}
				
		}
	}
}
