/*
 * Carries one banner ad request through its stages. It holds the action name, the requesting
 * Activity, a cargo JSON object and the channels used to reach BannerAdCallback listeners. A
 * feature, a banner size and a list of gathered exceptions are set along the way. The channels are
 * fixed at construction and have no setter, so getCallback always resolves listeners over the same
 * channels.
 */
package galnofen.android.bannerad;

import android.app.Activity;

import java.util.ArrayList;

import galnofen.android.GalnofenException;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.Channel;

import org.json.JSONObject;

public class BannerAdEvent {

	private String event;
	private String feature;
	private ArrayList<GalnofenException> exceptions;
	private BannerSize bannerSize;

	private CallbackCenter callbackCenter;
	private Channel[] channels;
	private Activity activity;
	private JSONObject cargo;

	public BannerAdEvent(CallbackCenter callbackCenter, String action, Activity activity, JSONObject cargo, Channel... channels) {
		this.callbackCenter = callbackCenter;
		this.event = action;
		this.activity = activity;
		this.channels = channels;
		// A null cargo becomes an empty object, so getCargo never returns null.
		this.cargo = (cargo == null) ? new JSONObject() : cargo;

		// Starting with an empty list lets addExceptions append without a null check.
		setExceptions(new ArrayList<GalnofenException>());
	}

	/**
	 * Non-Galnofen exceptions are wrapped, so the list holds only GalnofenException instances.
	 */
	public void addExceptions(Exception e) {
		if (!(e instanceof GalnofenException))
			e = new GalnofenException(e);
		exceptions.add((GalnofenException) e);
	}

	public Activity getActivity() {
		return activity;
	}

	public BannerSize getBannerSize() {
		return bannerSize;
	}

	public BannerAdCallback getCallback() {
		return callbackCenter.getCallback(BannerAdCallback.class, channels);
	}

	public JSONObject getCargo() {
		return cargo;
	}

	public String getEvent() {
		return event;
	}

	public ArrayList<GalnofenException> getExceptions() {
		return exceptions;
	}

	public String getFeature() {
		return feature;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setBannerSize(BannerSize bannerSize) {
		this.bannerSize = bannerSize;
	}

	/**
	 * This replaces the list that addExceptions appends to, and a null list makes later additions
	 * throw.
	 */
	public void setExceptions(ArrayList<GalnofenException> exceptions) {
		this.exceptions = exceptions;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}
}
