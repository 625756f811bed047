/*
 * Logs each received broadcast and hands its intent to a new InstallationTracker, which stores it
 * as the install referral. Any exception is logged at debug level and swallowed, so the receiver
 * never throws.
 */
package galnofen.android.installationtracking.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import galnofen.android.installationtracking.google.impl.InstallationTracker;

public class Receiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.i("Receiver",
					String.format("Installation tracking receiver intent = %s", intent.toString()));
			// No services are passed here, so the tracker registers its API handler only if
			// Galnofen is already ready.
			InstallationTracker tracker = new InstallationTracker(context);
			tracker.saveReferral(intent);
		} catch (Exception e) {
			Log.d("Receiver",e.toString());
		}
	}

}
