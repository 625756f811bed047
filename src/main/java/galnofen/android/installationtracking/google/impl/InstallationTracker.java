/*
 * Stores an install referral intent and later reports it both to InstallReferralPlugin instances
 * and to the "setInstallReferrer" API. saveReferral writes the intent URI and an "installed" state
 * of "pending" to a Store. schedule starts a timer that calls send repeatedly. send hands the
 * stored intent to the plugins and submits its string extras through the API manager. The nested
 * handler writes "done" when a response arrives. The static trying flag is shared by every
 * instance and marks a request in flight, which blocks new sends and new saves until the handler
 * clears it.
 */
package galnofen.android.installationtracking.google.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.ApiRequest;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.plugin.interfaces.InstallReferralPlugin;
import galnofen.android.core.services.Store;
import galnofen.android.util.Logger;

import org.json.JSONObject;

public class InstallationTracker {
	private static final String KEY_INTENT = "intent";
	private static final String KEY_INSTALLED = "installed";
	private static final String INTENT_FROM_GOOGLE_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

	/**
	 * Repeat interval in milliseconds for the timer started by schedule.
	 */
	private final static int period = 15000;
	private static final AtomicBoolean trying = new AtomicBoolean(false);
	private static final Logger log = new Logger(InstallationTracker.class);

	private AtomicReference<Store> store = new AtomicReference<Store>();
	private AtomicReference<Timer> timer = new AtomicReference<Timer>();
	private InstallationTrackerApiHandler apiHandler;
	private boolean isValidTracker = true;

	public InstallationTracker(Context context, GalnofenServices services) throws GalnofenException {
		if (store.get() == null) {
			store.set(new Store(context, null, "PLAIN"));
		}

		// If the app declares no receiver for the referrer broadcast, no handler is created and
		// schedule never starts a timer.
		isValidTracker = checkReceiver(context);
		if (isValidTracker) {
			apiHandler = new InstallationTrackerApiHandler();
			if (services == null) {
				// Without services, the handler is registered only when Galnofen is already ready.
				if (Galnofen.isReady()) {
					Galnofen.getInstance()
							.getGalnofenServices()
							.getApiHandlerRegistry()
							.registerApiHandler(apiHandler);
				}
			} else {
				services.getApiHandlerRegistry().registerApiHandler(apiHandler);
			}
		}
	}

	public InstallationTracker(Context context) throws GalnofenException {
		this(context, null);
		isValidTracker = checkReceiver(context);
	}

	/**
	 * Asks the package manager for broadcast receivers in this app's own package that match the
	 * referrer action; true when at least one exists.
	 */
	private boolean checkReceiver(Context context) {
		String packageName = context.getPackageName();

		PackageManager pm = context.getPackageManager();
		Intent i = new Intent(INTENT_FROM_GOOGLE_INSTALL_REFERRER);
		i.setPackage(packageName);

		List<ResolveInfo> receivers = pm.queryBroadcastReceivers(i, PackageManager.GET_INTENT_FILTERS);
		return !receivers.isEmpty();
	}

	/**
	 * Reloads the store from its file before each read, so a value written by another instance,
	 * such as the one built by the receiver, is seen. If the reload fails, the in-memory value is
	 * returned instead.
	 */
	private String get(String key) {
		try {
			store.get().updateFromFile(this);
		} catch (Exception e) {
			log.w(e);
		}
		return (String) store.get().get(key, this);
	}

	private Intent getInstallRefererIntent() throws URISyntaxException, GalnofenException {
		String uri = get(KEY_INTENT);
		if (uri == null)
			throw new GalnofenException("Installation tracking intent error");
		// Parses the URI string that saveReferral produced with toURI back into an Intent.
		return Intent.getIntent(uri);
	}

	private boolean hasReferral() {
		return get(KEY_INTENT) != null;
	}

	private void save(String key, String value) {
		store.get().save(key, value, this);
	}

	private void send(final GalnofenServices services, final PluginManager pluginManager)
			throws GalnofenException {
		if (store.get() == null) {
			store.set(new Store(pluginManager.getPluginContext().getGalnofenContext().getContext(),
					null, "PLAIN"));
		}

		// Once the API has confirmed a referral, the timer is cancelled and nothing is sent.
		if (shouldInvalidateTimer() && timer.get() != null) {
			log.d("should invalidate timer");
			invalidateTimer();
		} else {
			log.d("should not invalidate timer");
			// Skips this tick when no referral is stored, a request is already in flight, or the
			// timer is gone.
			if (!hasReferral() || trying.get() || timer.get() == null)
				return;
			try {
				Intent intent = getInstallRefererIntent();
				try {
					// Each plugin gets its own try block, so one failing plugin does not stop the
					// others or the API call.
					for (InstallReferralPlugin plugin : pluginManager
							.getPlugins(InstallReferralPlugin.class)) {
						try {
							log.i(String.format(
									"Installation tracking sending to plugin = %s", plugin.getName()));
							plugin.onInstall(pluginManager.getPluginContext().getGalnofenContext()
									.getContext(), intent);
						} catch (Exception e) {
							log.d(e);
						}
					}
				} catch (Exception e) {
					log.d(e.getMessage());
				}
				try {
					// API handler
					Bundle extras = intent.getExtras();
					JSONObject data = new JSONObject();
					// Only values that getString returns as non-null are copied. For example,
					// extras {referrer="utm_source=x"} become {"referrer":"utm_source=x"}.
					for (String key : extras.keySet()) {
						String value = extras.containsKey(key) ? extras.getString(key) : null;
						if (value != null) {
							data.put(key, value);
						}
					}
					services.getApiManager().execute(apiHandler.getApiMethod(), data);
					// Setting trying and cancelling the timer stops further ticks. If the request
					// fails, handleFailure clears trying, but a new schedule call is needed to
					// start another timer.
					trying.set(true);
					invalidateTimer();
					log.i("Sending Install Referral");
				} catch (Exception e) {
					log.w(e);
				}
			} catch (Throwable e) {
				log.w(e);
			}
		}
	}

	private boolean shouldInvalidateTimer() {
		String done = get(KEY_INSTALLED);
		Intent intent = null;
		try {
			intent = getInstallRefererIntent();
		} catch (Exception e) {
			log.d(e.getMessage());
		}
		// True only when the handler has written "done" and a stored intent can still be parsed.
		return done != null && done.equals("done") && intent != null;
	}

	public void invalidateTimer() {
		if (timer.get() != null) {
			timer.get().cancel();
			timer.set(null);
		}
	}

	public void saveReferral(Intent intent) {
		// While a request is in flight, incoming referrals are ignored, so the stored intent stays
		// the one being sent.
		if (!trying.get()) {
			save(KEY_INSTALLED, "pending");
			save(KEY_INTENT, intent.toURI());
			Log.i("InstallationTracker", "saveReferral");
		}
	}

	public void schedule(final GalnofenServices services, final PluginManager pluginManager) {
		// A second call does nothing while this instance's timer exists.
		if (isValidTracker && timer.get() == null) {
			Timer t = new Timer("installReferral");
			timer.set(t);
			// The first run comes after 5000 ms and then repeats every period.
			t.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// The lock is the TimerTask object itself, so it only serialises runs of this
					// one task.
					synchronized (this) {
						try {
							send(services, pluginManager);
						} catch (GalnofenException e) {
							e.printStackTrace();
						}
					}
				}

			}, 5000, period);
		}
	}

  class InstallationTrackerApiHandler extends BaseApiHandler implements ApiHandler {

		public ApiRequest createRequest(JSONObject data) {
			ApiRequest apiRequest = super.createRequest(data);
			apiRequest.getApiPayload().setNextAttempt(20000L);
			return apiRequest;
		}

		public String getApiMethod() {
			return "setInstallReferrer";
		}

		public ApiRequest handleRetry(ApiPayload payload) {
			ApiRequest apiReq = super.handleRetry(payload);
			// On every retry, the remaining attempts are reset to 3.
			apiReq.getApiPayload().setAttemptsRemaining(3);
			return apiReq;
		}

		public void handleFailure(Api api, ApiPayload payload) {
			trying.set(false);
		}

		public void handleResponse(Api api, ApiPayload payload) {
			log.i(String.format("Installation tracking sent. %s", payload.getApiParams().getParams()
					.toString()));
			// Recording "done" makes shouldInvalidateTimer true, so any later timer cancels itself
			// instead of sending again.
			save(KEY_INSTALLED, "done");
			trying.set(false);
			invalidateTimer();
		}
  }

}
