/*
 * Wraps the Facebook SDK's single active Session so the host can log in and out, call Graph API
 * paths and show web dialogs, with results going to the session, API and dialog callbacks taken
 * from the callback center. Every session change, whether from login, a permission request or a
 * token restored in onCreate, arrives through call and onSessionStateChange. That handler reports
 * login or logout, sends a new token to the setFb API and replays queued work. API requests and
 * dialogs asked for before the session is open are kept as proxies until it opens. loginState lets
 * only one login or permission request run at a time, and executeApi and showDialog post their
 * work to the activity's UI thread.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.GalnofenException;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.facebook.FacebookApiCallback;
import galnofen.android.facebook.FacebookApiException;
import galnofen.android.facebook.FacebookDialogCallback;
import galnofen.android.facebook.FacebookSessionCallback;
import galnofen.android.util.Logger;

import org.json.JSONObject;

@Plugin(preload=true, version="2.1",
	ensureExist="android.support.v4.app.Fragment")
public class FacebookPlugin extends BasePlugin implements Session.StatusCallback,
ActivityLifecycleCallback, EnvarsLifecycleCallback, galnofen.android.core.plugin.interfaces.Plugin{
	/**
	 * Key of the token record in plugin storage; init removes it, and handleResponse marks it once
	 * setFb has answered.
	 */
	private static final String FB_JSON = "fb";
	private static final String FB_APPID = "appId";
	private static final String FB_ACCESSTOKEN = "access_token";
	private static final String FB_EXPIRES = "expires";
	/**
	 * Name of the backend API that receives the token and profile, and of the flag added to the
	 * stored record after it answers.
	 */
	private static final String API_SETFB = "setFb";
	
	private static final Logger log = new Logger(FacebookPlugin.class);
	
	/**
	 * NONE while idle, LOGIN while login opens a session, REAUTHORISE while extra permissions are
	 * requested; login starts only from NONE, and session events put it back to NONE.
	 */
	private AtomicReference<State> loginState = new AtomicReference<FacebookPlugin.State>(State.NONE);
	/**
	 * Last login status reported to the session callback, so onFacebookLogin and onFacebookLogout
	 * fire once per change instead of on every session event.
	 */
	private AtomicBoolean isLogin = new AtomicBoolean(false);

	/**
	 * Requests waiting for an open session or for permissions; executePendingActions drains it,
	 * and a cancelled login or failed authorisation clears it.
	 */
	private ArrayList<FacebookApiProxy> pendingApiProxies = new ArrayList<FacebookPlugin.FacebookApiProxy>();
	/**
	 * Dialogs waiting for an open session; an entry leaves the list only after its dialog has been
	 * shown.
	 */
	private ArrayList<FacebookDialogProxy> pendingDialogProxies = new ArrayList<FacebookPlugin.FacebookDialogProxy>();
	
	/**
	 * Kept from onCreate and passed to initFacebook when login has to create a session.
	 */
	private Bundle savedInstanceState;
	private TokenCachingStrategy tokenCachingStrategy;
	/**
	 * Token seen in onCreate; a session that opens with a different token triggers setFB, so
	 * reopening with the same token does not send it again.
	 */
	private String fbAccessToken;
	
	private enum State{NONE, LOGIN, REAUTHORISE};
	
	@Override
	public void init(){
		// Drops any record from an earlier run, so its setFb flag cannot claim that this run's
		// token was sent.
		remove(FB_JSON);
		// An app id is required; without it the plugin fails to start instead of building sessions
		// with none.
		if(!getEnvars().has(FB_APPID))
			throw new RuntimeException("Faceobook " + FB_APPID + " Not found.");
		
        // Answers to setFb calls reach FacebookPluginApiHandler only through this registration.
        getGalnofenServices().getApiHandlerRegistry()
        .registerApiHandler(new FacebookPluginApiHandler());
		
		Settings.publishInstallAsync(getGalnofenContext().getContext(), 
				getEnvars().optString(FB_APPID));
		// Token cache in shared preferences; onCreate gives it to the sessions it builds, so a
		// saved token can be loaded on the next start.
		tokenCachingStrategy = new SharedPreferencesTokenCachingStrategy(getGalnofenContext().getContext());
	}
	
	public boolean isLoggedIn(){
		Session session = Session.getActiveSession();
		return session != null ? session.isOpened() : false;
	}
	
	public void login(final Activity activity, final List<String> permissions, 
			final String mode){
		// A second caller is rejected through onFacebookSessionFail while a login or permission
		// request is still running.
		if(loginState.get() == State.NONE){
			loginState.set(State.LOGIN);
			Session session = Session.getActiveSession();
			if(session == null){
				// initFacebook may already start opening the session if a cached token was found.
				session = initFacebook(activity, savedInstanceState, permissions, mode);
			}
			
			// A session that is not closed is opened in place; a closed session cannot be
			// reopened, so openActiveSession builds a new one.
			if(!session.isOpened()){
				if(!session.isClosed()){
					openSession(activity, permissions, session, mode);
				}
				else{
					openActiveSession(activity, true, new Session.OpenRequest(activity).setCallback(this), 
							permissions, mode);
				}
			}else{
				// The session is already open, so no state change will arrive: login is reported
				// here and the state released at once.
				isLogin.set(true);
				loginState.set(State.NONE);
				getFacebookSessionCallback().onFacebookLogin();
			}
		}else{
			getFacebookSessionCallback().onFacebookSessionFail(new GalnofenException("Login in progess"));
		}
	}
	
	/**
	 * A live session is closed and its cached token cleared; the close event reaches
	 * onSessionStateChange, which reports the logout. With no live session the logout is reported
	 * directly.
	 */
	public void logout(){
		Session session = Session.getActiveSession();
		if(session == null || session.isClosed()){
			isLogin.set(false);
			getFacebookSessionCallback().onFacebookLogout();
		}else{
			session.closeAndClearTokenInformation();
		}
	}
	
	/**
	 * Runs a Graph API request, logging in or asking for permissions first when needed. Example: a
	 * call needing a permission the open session lacks queues its proxy, sets REAUTHORISE and asks
	 * for it; when the session reports back, executePendingActions sees REAUTHORISE and sends the
	 * request.
	 */
	public void executeApi(final Activity activity , final String graphPath, 
			final Bundle params, final List<String> permissions, 
			final HttpMethod httpMethod, final JSONObject cargo){
		
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				FacebookApiProxy proxy = new FacebookApiProxy(graphPath, params, permissions,
						httpMethod, cargo);
				// Queued before any branch, so the session callback can replay it after a login or
				// permission request finishes.
				pendingApiProxies.add(proxy);
				Session session = Session.getActiveSession();
				if(session == null || !session.isOpened()){
					// Logs in for read with no permissions; after login the proxy goes back
					// through executeApi, so its own permissions are checked then.
					login(activity, null, "read");
				}else{
					if(permissions != null && !hasPermissions(session, permissions)){
						// If a permission request is already running, the proxy waits in the queue
						// for that request's callback.
						if(loginState.get() != State.REAUTHORISE){
							requestNewPermissions(activity, session, permissions);
						}
					}
					else{
						// Taken off the queue before running, so a later drain does not send it
						// again.
						pendingApiProxies.remove(proxy);
						proxy.handleAction();
					}
				}
			}
		});
	}
	
	/**
	 * Shows a Facebook web dialog for action, logging in first when no session is open; the proxy
	 * stays queued until its dialog has been shown.
	 */
	public void showDialog(final Activity activity ,final String action,final Bundle params,
			final JSONObject cargo){
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				FacebookDialogProxy proxy = new FacebookDialogProxy(activity, action, params, cargo);
				pendingDialogProxies.add(proxy);
				Session session = Session.getActiveSession();
				if(session == null || !session.isOpened()){
					// A session that exists but is not open is closed and its cached token cleared
					// before a fresh read login.
					if(session != null)
						session.closeAndClearTokenInformation();
					login(activity, null, "read");
				}
				else{
					proxy.handleAction();
					// handleAction marks the proxy finished once the dialog is shown, so only a
					// shown dialog leaves the queue.
					if(proxy.isActionFinished){
						pendingDialogProxies.remove(proxy);
					}
				}
			}
		});
	}
	
	/**
	 * Restores the session from the saved bundle, or builds one with the app id and the
	 * shared-preferences cache, makes it active and records its token in fbAccessToken.
	 */
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState){
		this.savedInstanceState = savedInstanceState;
		Session session = Session.getActiveSession();
		if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(activity, tokenCachingStrategy, this, savedInstanceState);
            }
            if (session == null) {
            	String applicationId = getEnvars().optString(FB_APPID, null);
            	if(applicationId != null){
            		session = new Session.Builder(activity)
            			.setApplicationId(applicationId)
            			.setTokenCachingStrategy(tokenCachingStrategy)
            			.build();
            	}
            }
            if (session != null) {
                Session.setActiveSession(session);
            }
            // A token found in the cache is opened for read at once; the result arrives through
            // call.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)){
                session.openForRead(new Session.OpenRequest(activity)
                        .setCallback(this));
            }
        }
		fbAccessToken = session.getAccessToken();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Puts the active session into the bundle so onCreate can restore it with
	    // Session.restoreSession.
	    Session.saveSession(Session.getActiveSession(), outState);
	}
	
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode,
			Intent data) {
		Session session = Session.getActiveSession();
		// Passes the result of the login or permission activity to the session, which finishes the
		// pending request and then triggers call.
		session.onActivityResult(activity, requestCode, resultCode, data);
	}
	
	@Override
	public void onEnvarsLoaded(){
		onEnvarsChanged();
	}
	
	@Override
	public void onEnvarsUpdate(){
		onEnvarsChanged();
	}

	@Override
	public void onStart(Activity activity) {
		// The plugin listens to the session only while the activity is started; onStop detaches it
		// again.
		if(Session.getActiveSession()!=null){
			Session.getActiveSession().addCallback(this);
		}
	}

	@Override
	public void onStop(Activity activity) {
		if(Session.getActiveSession()!=null){
			Session.getActiveSession().removeCallback(this);
		}
	}
	
	@Override
	public void call(Session session, SessionState state, Exception ex) {
		onSessionStateChange(session, state, ex);
	}
	// ******* private methods *********
	
	private Session createNewSession(Activity activity){
		// Builds a session with only the app id; no token caching strategy is set here, unlike the
		// sessions built in onCreate.
		return new Session.Builder(activity)
        .setApplicationId(getEnvars().optString(FB_APPID))
        .build();
	}

	
	/**
	 * Replays queued work once the session is open. In LOGIN each API proxy goes back through
	 * executeApi, which checks permissions again; in REAUTHORISE it is sent directly, because the
	 * permission request has just finished; in any other state it is only taken off the queue.
	 * Dialog proxies are shown and removed once finished.
	 */
	private void executePendingActions(){
		if(pendingApiProxies.size()>0){
			Iterator<FacebookApiProxy> iterator = pendingApiProxies.iterator();
			while(iterator.hasNext()){
				FacebookApiProxy proxy = iterator.next();
				// Removed before replay; executeApi queues a new proxy if it still has to wait.
				iterator.remove();
				if(loginState.get() == State.LOGIN){
					executeApi(getGalnofenServices().getActivityLifecycleHandler().getCurrentActivity(),
							proxy.graphPath, proxy.parameter, 
							proxy.permissions, proxy.httpMethod, proxy.cargo);
				}
				else if(loginState.get() == State.REAUTHORISE){
					proxy.handleAction();
				}
			}
		}
		
		if(pendingDialogProxies.size()>0){
			Iterator<FacebookDialogProxy> iterator = pendingDialogProxies.iterator();
			while(iterator.hasNext()){
				FacebookDialogProxy proxy = iterator.next();
				proxy.handleAction();
				if(proxy.isActionFinished)
					iterator.remove();
			}
		}
	}
	
	/**
	 * These three lookups fetch the host's API, dialog and session handlers from the callback
	 * center on each use.
	 */
	private FacebookApiCallback getFacebookApiCallback(){
		return getCallbackCenter()
				.getCallback(FacebookApiCallback.class);
	}
	
	private FacebookDialogCallback getFacebookDialogCallback(){
		return getCallbackCenter()
				.getCallback(FacebookDialogCallback.class);
	}
	private FacebookSessionCallback getFacebookSessionCallback(){
		return getCallbackCenter()
				.getCallback(FacebookSessionCallback.class);
	}
	
	/**
	 * True when the session already holds every requested permission; an empty list counts as
	 * held.
	 */
	private boolean hasPermissions(Session session, List<String> permissions){
		return session.getPermissions().containsAll(permissions);
	}
	
	/**
	 * Makes a new session active when none is, and opens it at once if a cached token was loaded;
	 * the returned session may still be unopened, which login then handles.
	 */
	private Session initFacebook(Activity activity, Bundle savedInstanceState,
			List<String> permissions, String mode){
		Settings.publishInstallAsync(activity, 
				getEnvars().optString(FB_APPID));
		Session session = Session.getActiveSession();
		if (session == null) {
			if (session == null) {
				session = createNewSession(activity);
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)){
				openSession(activity, permissions, session, mode);
			}
		}
		return session;
	}
	
	/**
	 * The debug envar turns four SDK logging categories on or off together, among them raw
	 * responses and access tokens; runs on load and on every update.
	 */
	private void onEnvarsChanged(){
		if(getEnvars().optBoolean("debug", false)){
			Settings.addLoggingBehavior(LoggingBehavior.CACHE);
			Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
			Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
			Settings.addLoggingBehavior(LoggingBehavior.REQUESTS);
		}
		else{
			Settings.removeLoggingBehavior(LoggingBehavior.CACHE);
			Settings.removeLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
			Settings.removeLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
			Settings.removeLoggingBehavior(LoggingBehavior.REQUESTS);
		}
	}
	
	/**
	 * Handles every session event. Example: login from a closed session sets LOGIN, the new
	 * session opens, its token differs so setFB runs, onFacebookLogin fires, queued API proxies
	 * are resubmitted, and LOGIN goes back to NONE.
	 */
	private void onSessionStateChange(Session session, SessionState state,
			Exception ex) {
		// Read before replaying the queue, since replay may move the state to REAUTHORISE.
		State preState = loginState.get();
		if(ex == null){
			if(session.isOpened()){
				if(fbAccessToken == null || !fbAccessToken.equals(session.getAccessToken()))
					setFB();
				Settings.publishInstallAsync(getGalnofenServices()
						.getActivityLifecycleHandler().getCurrentActivity(), 
						getEnvars().optString(FB_APPID));
				if(!isLogin.get()){
					isLogin.set(true);
					getFacebookSessionCallback().onFacebookLogin();
				}
				executePendingActions();
				// Released only if replaying the queue did not start a permission request;
				// otherwise that request keeps REAUTHORISE until its own callback.
				if(preState.equals(loginState.get())){
					loginState.set(State.NONE);
				}
			}
			if(session.isClosed()){
				if(isLogin.get()){
					isLogin.set(false);
					getFacebookSessionCallback().onFacebookLogout();
				}
				loginState.set(State.NONE);
			}
		}else{
			// A cancel by the user is reported apart from other failures.
			if(ex instanceof FacebookOperationCanceledException)
				getFacebookSessionCallback().onFacebookCancelLogin();
			else
				getFacebookSessionCallback().onFacebookSessionFail(ex);

			// Queued API requests are dropped when the user cancels or authorisation fails; queued
			// dialogs stay for the next successful login.
			if((ex instanceof FacebookOperationCanceledException)||ex instanceof FacebookAuthorizationException){
				pendingApiProxies.clear();
			}
			loginState.set(State.NONE);
		}

	}

	
	// ******* session control methods *******
	
	private Session openActiveSession(Activity activity, boolean allowLoginUI, 
            Session.OpenRequest openRequest, List<String> permissions,
            String mode){
		// Builds a fresh session; with allowLoginUI true, as login passes, it is always made
		// active and opened, while with false it is used only if a cached token was loaded,
		// otherwise null is returned.
		Session session = createNewSession(activity);

		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())
		          || allowLoginUI) {
			Session.setActiveSession(session);
			openSession(activity, permissions, session, mode);
		}
		else{
			session = null;
		}
		return session;
	}
	
	private void openSession(Activity activity, List<String> permissions, 
			Session session, String mode){
		// Mode "publish" opens with publish permissions and any other value opens for read; mode
		// must not be null.
		if(mode.equals("publish")){
			try{
				session.openForPublish(new Session.OpenRequest(activity)
						.setCallback(this)
						.setPermissions(permissions));
			}catch(Exception e){
				getFacebookSessionCallback().onFacebookSessionFail(e);
				// A session already opening reports to this plugin, which releases the state then.
				if(!SessionState.OPENING.equals(session.getState()))
					loginState.set(State.NONE);
			}
		}
		else{
			try{
				session.openForRead(new Session.OpenRequest(activity)
						.setCallback(this)
						.setPermissions(permissions));
			}catch(Exception e){
				// If opening with the given permissions throws, the read open is tried again with
				// no permissions, so the user can still log in.
				try{
					session.openForRead(new Session.OpenRequest(activity)
							.setCallback(this));
				}catch(Exception e2){
					getFacebookSessionCallback().onFacebookSessionFail(e2);
					if(!SessionState.OPENING.equals(session.getState()))
						loginState.set(State.NONE);
				}
			}
		}

	}
	
	private void requestNewPermissions(Activity activity, Session session, 
			List<String> permissions){
		// Set before asking, so executeApi calls made in the meantime wait in the queue instead of
		// asking again.
		loginState.set(State.REAUTHORISE);
		try{
			// Publish permissions are asked for first; if that throws, the same list is asked for
			// as read permissions.
			session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, permissions));
		}
		catch(Exception e){
			try{
				session.requestNewReadPermissions(new Session.NewPermissionsRequest(activity, permissions));
			}
			catch(Exception e2){
				getFacebookSessionCallback().onFacebookSessionFail(e2);
				loginState.set(State.NONE);	
			}
			
		}

	}
	
	/**
	 * Fetches the "me" profile and, when it arrives, stores token and expiry locally, then sends
	 * them with the profile to the setFb API, whose answer FacebookPluginApiHandler handles.
	 */
	private void setFB(){
		try{
			Session session = Session.getActiveSession();
			// Sessions without a token or with an expiry time of zero or less are skipped.
			if(session !=null && session.getAccessToken() != null 
					&& session.getExpirationDate().getTime() > 0){
				
				Request request = new Request(Session.getActiveSession(), "me",null,HttpMethod.GET,new Request.Callback() {   
		            public void onCompleted(Response response) {            
		            	try {
							// Expiry is stored in seconds: a time of 5,184,000,000 ms becomes
							// 5184000.
							save(FB_JSON, new JSONObject().put(FB_ACCESSTOKEN, Session.getActiveSession().getAccessToken())
							.put(FB_EXPIRES, TimeUnit.MILLISECONDS.toSeconds(Session.getActiveSession()
							.getExpirationDate().getTime())).toString());
							getGalnofenServices().getApiManager().execute(API_SETFB, new JSONObject()
							.put("fbtok", Session.getActiveSession().getAccessToken())
							.put("expires", TimeUnit.MILLISECONDS.toSeconds(Session.getActiveSession()
							.getExpirationDate().getTime()))
							.put("profile", response.getGraphObject().getInnerJSONObject()));
		            	} catch (Exception e) {
							// Any error here is only printed, and the setFb call is then not made.
							e.printStackTrace();
						} 
		            }});
		        request.executeAsync();
			}
		}catch(Exception e){
			log.d(e);
		}
	}

	
	/**
	 * Handles setFb answers: on success it adds setFb true to the stored record, marking that the
	 * current token was sent; on failure it only logs.
	 */
	class FacebookPluginApiHandler extends BaseApiHandler implements ApiHandler{
		@Override
		public String getApiMethod() {
			return API_SETFB;
		}

		@Override
		public void handleFailure(Api api, ApiPayload payload) {
			log.w("api Failed");
		}

		@Override
		public void handleResponse(Api api, ApiPayload payload) {
			try{
				// With no stored record, for example just after init removed it, there is nothing
				// to mark.
				if(has(FB_JSON)){
					String fbJson = get(FB_JSON);			
					JSONObject fb = new JSONObject(fbJson);
					fb.put(API_SETFB, true);
					save(FB_JSON, fb.toString());
				}
			}
			catch(Exception e){
				log.w(e);
			}
		}
	}
	
	/**
	 * One queued Graph API call; the caller's cargo is passed back unchanged with the result, and
	 * a null cargo becomes an empty object.
	 */
	private class FacebookApiProxy implements Request.Callback{
		private String graphPath;
		private Bundle parameter;
		private List<String> permissions;
		private HttpMethod httpMethod;
		private JSONObject cargo;
		
		private FacebookApiProxy(String graphPath, Bundle parameter,
				List<String> permissions, HttpMethod httpMethod, JSONObject cargo) {
			super();
			this.graphPath = graphPath;
			this.parameter = parameter;
			this.permissions = permissions;
			this.httpMethod = httpMethod;
			this.cargo = cargo == null ? new JSONObject():cargo;
		}

		private void handleAction(){
			Session session = Session.getActiveSession();
			// If the session is not open, nothing is sent and no callback fires.
			if(session != null && session.isOpened()){
				new Request(Session.getActiveSession(), graphPath,
					parameter, httpMethod, this)
				.executeAsync();	
			}
		}

		@Override
		public void onCompleted(Response response) {
			FacebookRequestError error = response.getError();
			if(error != null){
				// Errors are reported with HTTP status, Facebook error code, type and message.
				getFacebookApiCallback().onFacebookApiFail(new FacebookApiException(error.getRequestStatusCode(), 
						error.getErrorCode(), 
						error.getErrorType(), 
						error.getErrorMessage()), cargo);
			}
			else{
				getFacebookApiCallback().onFacebookApiResponse(
						response.getGraphObject().asMap(), cargo);
			}
		}
	}
	
	/**
	 * One queued web dialog; isActionFinished makes handleAction show it at most once, even if the
	 * queue is drained again.
	 */
	private class FacebookDialogProxy implements WebDialog.OnCompleteListener{
		private Activity activity;
		private Bundle params;
		private String action;
		private boolean isActionFinished = false;
		private JSONObject cargo;
		
		private FacebookDialogProxy(Activity activity, String action, Bundle params, JSONObject cargo) {
			super();
			this.activity = activity;
			this.params = params;
			this.action = action;
			this.cargo = cargo == null ? new JSONObject() : cargo;
		}

		
		private void handleAction(){
			Session session = Session.getActiveSession();
			if(session != null && session.isOpened() && !isActionFinished){				
				// feed and apprequests, matched ignoring case, use their own builders; any other
				// action name opens as a generic dialog.
				if(action.equalsIgnoreCase("feed")){
					(new WebDialog.FeedDialogBuilder(activity, session, params))
					.setOnCompleteListener(this)
					.build()
					.show();
					isActionFinished = true;
				}
				else if(action.equalsIgnoreCase("apprequests")){
					(new WebDialog.RequestsDialogBuilder(activity, session, params))
					.setOnCompleteListener(this)
					.build()
					.show();
					isActionFinished = true;
				}
				else{
					(new WebDialog.Builder(activity, session, action, params))
					.setOnCompleteListener(this)
					.build()
					.show();
					isActionFinished = true;
				}
			}
		}

		@Override
		public void onComplete(Bundle values, FacebookException error) {
			// A dialog closed without error still counts as cancelled unless it returned a result:
			// a post_id for feed, a request for apprequests, any value for other actions.
			if(error == null){
				if(action.equalsIgnoreCase("feed")){
					if(values.getString("post_id") != null)
						getFacebookDialogCallback().onFacebookDialogResponse(values, cargo);
					else
						getFacebookDialogCallback().onFacebookDialogCancel(cargo);
				}
				else if(action.equalsIgnoreCase("apprequests")){
					if(values.getString("request") != null)
						getFacebookDialogCallback().onFacebookDialogResponse(values, cargo);
					else
						getFacebookDialogCallback().onFacebookDialogCancel(cargo);
				}
				else{
					if(!values.isEmpty()){
						getFacebookDialogCallback().onFacebookDialogResponse(values, cargo);
					}
					else
						getFacebookDialogCallback().onFacebookDialogCancel(cargo);
				}
			}
			else{
				// A cancel raised as an exception is also reported as a cancel, not a failure.
				if(error instanceof FacebookOperationCanceledException)
					getFacebookDialogCallback().onFacebookDialogCancel(cargo);
				else
					getFacebookDialogCallback().onFacebookDialogFail(error, cargo);
			}
		}
	}
}
