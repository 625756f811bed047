// Stand-in for the ad SDK's server calls (com.nativex.monetization.communication.ServerRequestManager):
// each call is a JSON POST to ServerConfig's base, sent on the ManagementService worker; its answer
// goes to the session, preference, dialog and result managers on the main thread.
package com.nativex.monetization.communication;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.annotations.SerializedName;
import com.nativex.common.Log;
import com.nativex.common.Request;
import com.nativex.common.Version;
import com.nativex.monetization.Constants;
import com.nativex.monetization.MonetizationManager;
import com.nativex.monetization.business.Balance;
import com.nativex.monetization.business.GetDeviceBalanceResponseData;
import com.nativex.monetization.business.GetFeaturedOfferResponseData;
import com.nativex.monetization.listeners.CurrencyListenerBase;
import com.nativex.monetization.listeners.CurrencyListenerV1;
import com.nativex.monetization.listeners.ResponseListener;
import com.nativex.monetization.listeners.SessionListener;
import com.nativex.monetization.manager.BannerManager;
import com.nativex.monetization.manager.DialogManager;
import com.nativex.monetization.manager.JsonParserFactory;
import com.nativex.monetization.manager.ManagementService;
import com.nativex.monetization.manager.MonetizationSharedDataManager;
import com.nativex.monetization.manager.SDKResultManager;
import com.nativex.monetization.manager.SessionManager;
import com.nativex.monetization.manager.SharedPreferenceManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class ServerRequestManager {
	private static ServerRequestManager instance;

	private interface Answer<T> {
		void onAnswer(T result);
	}

	private static class Session {
		@SerializedName("SessionId")
		long sessionId = -1;
	}

	public static synchronized ServerRequestManager getInstance() {
		if (instance == null) {
			instance = new ServerRequestManager();
		}
		return instance;
	}

	public void createSession(final SessionListener listener) {
		final Map<String, Object> body = identity();
		body.put("ApplicationName", MonetizationSharedDataManager.getApplicationName());
		body.put("PublisherUserId", MonetizationSharedDataManager.getPublisherUserId());
		body.put("SdkVersion", Version.MONETIZATION);
		inBackground(new Callable<Session>() {
			@Override
			public Session call() throws Exception {
				return JsonParserFactory.parse(post("Session/Create", body), Session.class);
			}
		}, new Answer<Session>() {
			@Override
			public void onAnswer(Session session) {
				SessionManager.setSession(session == null ? -1 : session.sessionId);
				if (listener != null) {
					listener.onSessionResult(SessionManager.hasSession());
				}
			}
		});
	}

	/**
	 * Ends the held session; the SDK has none from here on. With release, answers to requests
	 * still on their way are dropped, and getInstance() makes a new manager.
	 */
	public void endSession(final SessionListener listener, boolean release) {
		long sessionId = SessionManager.getSessionId();
		SessionManager.setSession(-1);
		if (release) {
			synchronized (ServerRequestManager.class) {
				instance = null;
			}
		}
		if (sessionId == -1) {
			return;
		}
		final Map<String, Object> body = identity();
		body.put("SessionId", sessionId);
		inBackground(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return post("Session/End", body);
			}
		}, new Answer<String>() {
			@Override
			public void onAnswer(String ended) {
				if (listener != null) {
					listener.onSessionResult(ended != null);
				}
			}
		});
	}

	/** Fetches the offer; shows it in a dialog on the activity, or keeps it when the offer type is FEATURED_OFFER_TYPE_HIDE (cache). */
	public void getFeaturedOffer(final Context context) {
		final int type = MonetizationSharedDataManager.getFeaturedOfferType();
		fetchFeaturedOffer(new Answer<GetFeaturedOfferResponseData>() {
			@Override
			public void onAnswer(GetFeaturedOfferResponseData offer) {
				ResponseListener listener = MonetizationSharedDataManager.getFeaturedAlertListener();
				if (type == Constants.FEATURED_OFFER_TYPE_HIDE) {
					MonetizationSharedDataManager.setFeaturedOffer(offer);
					if (listener != null) {
						listener.onComplete(offer != null);
					}
				}
				if (offer == null) {
					SDKResultManager.actionFailed(type == Constants.FEATURED_OFFER_TYPE_INTERSTITIAL ? 12 : 3);
				} else if (type != Constants.FEATURED_OFFER_TYPE_HIDE) {
					if (context instanceof Activity && !((Activity) context).isFinishing()) {
						DialogManager.getInstance().showFeaturedOfferDialog((Activity) context, offer);
					} else {
						SDKResultManager.actionFailed(type == Constants.FEATURED_OFFER_TYPE_INTERSTITIAL ? 12 : 3);
					}
				}
			}
		});
	}

	public void getFeaturedOfferBanner() {
		fetchFeaturedOffer(new Answer<GetFeaturedOfferResponseData>() {
			@Override
			public void onAnswer(GetFeaturedOfferResponseData offer) {
				if (offer == null) {
					SDKResultManager.actionFailed(4);
				} else {
					BannerManager.showOffer(offer);
				}
			}
		});
	}

	/** Redeems the device's balances, then hands what MonetizationManager.transferBalances gives to the listener. */
	public void getDeviceBalance(Activity activity, final CurrencyListenerBase listener, final boolean showDialog) {
		final Context context = activity != null ? activity : MonetizationSharedDataManager.getContext();
		redeemBalances(context, new Answer<Boolean>() {
			@Override
			public void onAnswer(Boolean redeemed) {
				List<Balance> balances = MonetizationManager.transferBalances(context, showDialog);
				if (listener instanceof CurrencyListenerV1) {
					((CurrencyListenerV1) listener).onRedeem(balances);
				}
			}
		});
	}

	/** Redeems the device's balances and keeps them for MonetizationManager.transferBalances. */
	public void getDeviceBalanceAndCache(Context context, final ResponseListener listener) {
		redeemBalances(context, new Answer<Boolean>() {
			@Override
			public void onAnswer(Boolean redeemed) {
				boolean success = redeemed != null && redeemed;
				if (success) {
					SDKResultManager.actionComplete(9);
				} else {
					SDKResultManager.actionFailed(9);
				}
				if (listener != null) {
					listener.onComplete(success);
				}
			}
		});
	}

	/** Asks for the balances the server holds and, when there are some, redeems them and stores both answers. */
	private void redeemBalances(Context context, Answer<Boolean> answer) {
		final SharedPreferenceManager preferences = new SharedPreferenceManager(context);
		final Map<String, Object> body = identity();
		inBackground(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				String balances = post("Balance/Get", body);
				GetDeviceBalanceResponseData held = JsonParserFactory.getAvailableDeviceBalance(balances);
				if (held == null || held.getBalances() == null || held.getBalances().isEmpty()) {
					return false;
				}
				body.put("Balances", held.getBalances());
				String redeemed = post("Balance/Redeem", body);
				preferences.storeBalances(balances);
				preferences.storeRedeemBalance(redeemed);
				return true;
			}
		}, answer);
	}

	private void fetchFeaturedOffer(Answer<GetFeaturedOfferResponseData> answer) {
		final Map<String, Object> body = identity();
		body.put("SessionId", SessionManager.getSessionId());
		inBackground(new Callable<GetFeaturedOfferResponseData>() {
			@Override
			public GetFeaturedOfferResponseData call() throws Exception {
				return JsonParserFactory.parse(post("FeaturedOffer/Get", body), GetFeaturedOfferResponseData.class);
			}
		}, answer);
	}

	/** The app and device every call names. */
	private Map<String, Object> identity() {
		return Request.identity(MonetizationSharedDataManager.getContext(), MonetizationSharedDataManager.getAppId(),
				MonetizationSharedDataManager.getPackageName());
	}

	private String post(String path, Map<String, Object> body) throws Exception {
		return Request.postJson(path, body).getResponse();
	}

	/** Runs the work on the worker; its result (null when it threw) goes to the answer on the main thread, unless this manager was released. */
	private <T> void inBackground(final Callable<T> work, final Answer<T> answer) {
		ManagementService.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				T result = null;
				try {
					result = work.call();
				} catch (Exception e) {
					Log.e("ServerRequestManager: request failed", e);
				}
				final T answered = result;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (instance == ServerRequestManager.this) {
							answer.onAnswer(answered);
						}
					}
				});
			}
		});
	}
}
