/*
 * Pins an activity to the orientation it currently shows, and later restores the orientation the
 * activity had requested before. The nested callback wraps a takeover request: creating it locks
 * the request's activity at once. It passes load, fail, dismiss and request-start events on to the
 * request's own callback, and it unlocks after a failure or a dismissal. lockOrientation saves the
 * prior requested orientation in a field that unlockOrientation reads back, so a lock has to run
 * before any unlock.
 */
package galnofen.android.takeover.impl.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

import galnofen.android.GalnofenException;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;
import galnofen.android.takeover.impl.TakeoverRequest;

public class OrientationLocker {

	private Activity activity;
	
	public static class OrientationLockerTakeoverCallback implements TakeoverCallback {
		
		private TakeoverRequest takeoverRequest;
		
		private OrientationLocker orientationLocker;
		

		/**
		 * The activity comes from the request's takeover event, and the lock is taken here, so the
		 * screen is pinned from the moment the wrapper exists.
		 */
		public OrientationLockerTakeoverCallback(TakeoverRequest takeoverRequest) {
			this.takeoverRequest = takeoverRequest;
			this.orientationLocker = new OrientationLocker(takeoverRequest.getTakeoverEvent().getActivity());
			this.orientationLocker.lockOrientation();
		}
		
		/**
		 * Releases the lock when the wrapper is garbage collected, in case no fail or dismiss
		 * event released it first; repeating the unlock only sets the same saved value again.
		 */
		@Override
		protected void finalize() throws Throwable {
			orientationLocker.unlockOrientation();
			super.finalize();
		}
		
		/**
		 * Each lock re-reads the activity's current requested orientation as the value to restore,
		 * so locking twice saves the already locked value.
		 */
		public void lockOrientation() {
			orientationLocker.lockOrientation();
		}
		
		public void unlock() {
			orientationLocker.unlockOrientation();
		}

		@Override
		public void onTakeoverLoad(TakeoverEvent takeoverEvent, TakeoverResponse takeoverResponse) {
			takeoverRequest.getCallback().onTakeoverLoad(takeoverEvent, takeoverResponse);
		}

		/**
		 * The request's callback is told first, and only then is the orientation restored.
		 */
		@Override
		public void onTakeoverFail(TakeoverEvent takeoverEvent, GalnofenException exception) {
			takeoverRequest.getCallback().onTakeoverFail(takeoverEvent, exception);
			//very important
			orientationLocker.unlockOrientation();
		}
		
		@Override
		public void onTakeoverDismiss(TakeoverEvent takeoverEvent) {
			takeoverRequest.getCallback().onTakeoverDismiss(takeoverEvent);
			//very important
			orientationLocker.unlockOrientation();
		}

		@Override
		public void onTakeoverRequestEnd(TakeoverEvent takeoverEvent) {
		}

		@Override
		public void onTakeoverRequestStart(TakeoverEvent takeoverEvent) {
			takeoverRequest.getCallback().onTakeoverRequestStart(takeoverEvent);
		}
		
	}
	
	public OrientationLocker(Activity activity) {
		this.activity = activity;
	}
	
	private int originalOrientation;
	
	/**
	 * Stores the current requested orientation in originalOrientation instead of returning it.
	 */
	public void getOriginalOrientation() {
		originalOrientation = activity.getRequestedOrientation();
	}

	/**
	 * Before Gingerbread there is no reverse-landscape constant, so plain landscape stands in for
	 * it there.
	 */
	public int getReverseLandscape() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}

	public int getReversePortrait() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	}

	
	/**
	 * Display.getOrientation, getHeight and getWidth are deprecated, hence the suppression.
	 */
	@SuppressWarnings("deprecation")
	public void lockOrientation() {
		
		getOriginalOrientation();
		
		// The display's rotation, combined with whether the screen is now taller than it is wide,
		// picks the fixed orientation that matches what the user sees. For example, at 180 degrees
		// a tall screen maps to reverse portrait.
		switch (activity.getWindowManager().getDefaultDisplay().getOrientation()) {
		// With no rotation, a tall screen maps to portrait and a wide one to landscape.
		case Surface.ROTATION_0 : {
			Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
			if (defaultDisplay.getHeight() > defaultDisplay.getWidth()) {
				//portrait default
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				//non portrait default
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			break;
		}
			
		// At 90 degrees, a tall screen maps to reverse portrait and a wide one to plain landscape.
		case Surface.ROTATION_90 : {
			Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
			if (defaultDisplay.getHeight() > defaultDisplay.getWidth()) {
				activity.setRequestedOrientation(getReversePortrait());
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			break;
		}
			
		case Surface.ROTATION_180 : {
			Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
			if (defaultDisplay.getHeight() > defaultDisplay.getWidth()) {
				activity.setRequestedOrientation(getReversePortrait());
			} else {
				activity.setRequestedOrientation(getReverseLandscape());
			}
			break;
		}
			
		// At 270 degrees, a tall screen maps to plain portrait and a wide one to reverse
		// landscape.
		case Surface.ROTATION_270 : {
			Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
			if (defaultDisplay.getHeight() > defaultDisplay.getWidth()) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				activity.setRequestedOrientation(getReverseLandscape());
			}
			break;
		}
		}
	}
		
	/**
	 * Puts back the value that the last lockOrientation saved.
	 */
	public void unlockOrientation() {
		activity.setRequestedOrientation(originalOrientation);
	}
	
	
	
}
