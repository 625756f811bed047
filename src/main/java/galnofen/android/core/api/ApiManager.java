/*
 * Routes API requests through a thread pool and reacts to their outcomes. execute(ApiRequest)
 * fills in a default header and credential and wraps the request in an Api whose listener is this
 * manager. submit then drops it if its handler finds an identical call in flight; otherwise it
 * tracks the call and runs it, or queues it while paused until resume. apiSuccess and apiFailed
 * untrack the request, then pass each result to the handler for its method, schedule retries that
 * come back through retryExecute, or deauthorize the app on UNAUTHORIZED_ACCESS. Network and
 * screen callbacks switch between paused and running, and once started, a timer sends a nop call
 * whenever 10 seconds pass with nothing in flight.
 */
package galnofen.android.core.api;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.TaskScheduler;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.api.handlers.NopApiHandler;
import galnofen.android.core.api.security.HTTPBasicApiCredential;
import galnofen.android.core.plugin.GalnofenDiscovery;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ScreenStatusChangeCallback;
import galnofen.android.core.services.AppTracker;
import galnofen.android.network.NetworkStatus;
import galnofen.android.network.NetworkStatusChangeCallback;
import galnofen.android.util.Logger;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager implements ApiListener , ScreenStatusChangeCallback, NetworkStatusChangeCallback {
	private enum ApiManagerState { PAUSE, RESUME };
	/**
	 * Runs the nop check on the Timer's own thread. Each reset cancels the pending task before
	 * scheduling a new one, so at most one check is waiting at a time.
	 */
	class NopTimer extends Timer
	{
		private TimerTask timerTask;
		private Runnable task = new Runnable() {
			@Override
			public void run() {
				// Every in-flight request is also listed under "AllGalnofenApi", so an empty list
				// means no call of any method is running.
				if(getInProgressApis("AllGalnofenApi").size() == 0){
					try {
						// This goes through submit, which resets this timer itself. The reset
						// below then replaces that task, so the next check still lands 10 seconds
						// later.
						ApiManager.this.execute("nop",null);
					} catch (ApiException e) {
						logger.d(e);
					}
				}
				// Rescheduling happens whether or not a nop was sent, so the check repeats every
				// 10 seconds while idle.
				reset();
			}
		};

		public NopTimer() {
			super();
		}

		public void reset(){
			if (timerTask != null) {
				timerTask.cancel();
			}

			timerTask = new TimerTask() {
				@Override
				public void run() {
					task.run();
				}
			};
			// 10000 ms, so the check runs 10 seconds after the latest reset; any submit in between
			// pushes it back again.
			this.schedule(timerTask, 10000L);
		}

		/**
		 * Runs the check at once on the caller's thread instead of waiting 10 seconds, then keeps
		 * it repeating through reset.
		 */
		public void start(){
			task.run();
		}
	}

	private ThreadPoolExecutor threadPoolExecutor;
	private GalnofenContext galnofenContext;
	private ApiHandlerRegistry apiHandlerRegistry;
	private TaskScheduler apiTaskScheduler;
	private ApiSessionManager apiSessionManager;
	/**
	 * Keyed by api method, plus "AllGalnofenApi" for all of them. Read and changed only under
	 * this manager's lock, since submit and the callbacks run on different threads.
	 */
	private HashMap<String, ArrayList<ApiRequest>> progressingApis;
	/**
	 * Starts as RESUME only when the context reports online. While it is PAUSE, authorized
	 * submissions collect in pendingApis.
	 */
	private ApiManagerState throttleState;
	/**
	 * Filled by submit while paused and emptied by resume, both under this manager's lock.
	 */
	private CopyOnWriteArrayList<Api> pendingApis;
	/**
	 * Built on the thread constructing the manager, so that thread needs a Looper; every Api that
	 * passes authorization in submit gets this Handler.
	 */
	private Handler handler = new Handler();
	private NopTimer nopTimer;
	private HttpClient sharedClient;
	private final Lock apiClientLock = new ReentrantLock(); 
	private Logger logger = new Logger(ApiManager.class);

	/**
	 * execute(String, JSONObject) and executeInitApi both expect the handler found for "init" to
	 * be an InitApiHandler. That handler is registered here, so neither method works before
	 * construction has finished.
	 */
	public ApiManager(ThreadPoolExecutor threadPoolExecutor,
			final GalnofenContext galnofenContext,
			ApiHandlerRegistry apiHandlerRegistry, AppTracker tracker) {
		this.threadPoolExecutor = threadPoolExecutor;
		this.threadPoolExecutor.prestartCoreThread();
		this.apiTaskScheduler = new TaskScheduler(this.threadPoolExecutor);
		this.galnofenContext = galnofenContext;
		this.apiHandlerRegistry = apiHandlerRegistry;
		this.throttleState = galnofenContext.isOnline() ? ApiManagerState.RESUME :ApiManagerState.PAUSE;
		this.pendingApis = new CopyOnWriteArrayList<Api>();
		this.progressingApis = new HashMap<String, ArrayList<ApiRequest>>();
		this.apiSessionManager = new ApiSessionManager();
		this.nopTimer = new NopTimer();
		this.apiHandlerRegistry.registerApiHandler(new NopApiHandler());
		this.sharedClient = Api.getDefaultHttpClient(null,galnofenContext.getContext());
		this.apiHandlerRegistry.registerApiHandler(new InitApiHandler(apiHandlerRegistry, this, tracker,this.getGalnofenContext()));

		
	}

	/**
	 * Adds the request under its method and under "AllGalnofenApi", skipping duplicates so a single
	 * remove clears each entry.
	 */
	private synchronized void addInProgressApiRequest(ApiRequest apiRequest) {
		ArrayList<ApiRequest> list = getInProgressApis(apiRequest.getApiPayload().getApiMethod());
		ArrayList<ApiRequest> all = getInProgressApis("AllGalnofenApi");

		if (!list.contains(apiRequest)) {
			list.add(apiRequest);
		}
		if (!all.contains(apiRequest)) {
			all.add(apiRequest);
		}

	}

	/**
	 * Creates and stores an empty list for an unknown key, so callers never get null. The list
	 * returned is the live map entry, so adding to it changes the tracking.
	 */
	private synchronized ArrayList<ApiRequest> getInProgressApis(String key) {
		if (!progressingApis.containsKey(key)) {
			progressingApis.put(key, new ArrayList<ApiRequest>());
		}

		return progressingApis.get(key);
	}

	/**
	 * Affects only later submissions; calls already handed to the pool keep running.
	 */
	private void pause() {
		throttleState = ApiManagerState.PAUSE;
	}
	
	/**
	 * Removing a request that is not listed does nothing, so callers may untrack without checking
	 * first.
	 */
	private synchronized void removeInProgressApiRequest(ApiRequest apiRequest) {

		ArrayList<ApiRequest> list = getInProgressApis(apiRequest.getApiPayload().getApiMethod());
		ArrayList<ApiRequest> all = getInProgressApis("AllGalnofenApi");

		list.remove(apiRequest);
		all.remove(apiRequest);
	}

	private void resume() {

		// While the context reports offline this returns early. Turning the screen on without a
		// network therefore leaves the state PAUSE and the queue held.
		synchronized (this) {
			if(!this.galnofenContext.isOnline() || !this.galnofenContext.isOnline())
			{
				return;
			}
			throttleState = ApiManagerState.RESUME;
			
			// Pending calls are sent only if the app is still authorized; otherwise they are
			// untracked and dropped. Either way the queue is emptied afterwards.
			for (Api pendingApi : pendingApis) {
				if (galnofenContext.isApplicationAuthorized()) {
					threadPoolExecutor.execute(pendingApi);
					logger.d("Resuming Api : %s ", pendingApi.getApiRequest().getApiPayload().getApiMethod());
				} else {
					removeInProgressApiRequest(pendingApi.getApiRequest());
				}
			}
			pendingApis.clear();
		}
	}
	
	/**
	 * Untracks first, so submit's duplicate check does not reject a retry of the same payload.
	 * Then, in order: an UNAUTHORIZED_ACCESS error in the response deauthorizes the app with no
	 * retry and no failure callback; remaining attempts schedule retryExecute after
	 * getNextAttempt(); otherwise handleFailure runs. Example: with attemptsRemaining 1 a retry is
	 * scheduled, retryExecute lowers the count to 0, and a second failure reaches handleFailure.
	 */
	@Override
	public void apiFailed(final Api api, List<GalnofenException> exceptions) {

		try {
			removeInProgressApiRequest(api.getApiRequest());
			// handleRetry is asked before the branch is chosen, so it runs even when no retry
			// follows. If getApiHandler throws, the outer catch logs the error and no failure
			// handler runs.
			final ApiRequest retryRequest = apiHandlerRegistry.getApiHandler(
					api.getApiRequest().getApiPayload().getApiMethod()).handleRetry(api.getApiRequest().getApiPayload());
			
			if(api.getApiResponse() != null 
					&& api.getApiResponse().getApiPayload() != null
					&& api.getApiResponse().getApiPayload().getApiError() != null
					&& api.getApiResponse().getApiPayload().getApiError().getType().equals("UNAUTHORIZED_ACCESS"))
			{
				galnofenContext.deauthorizeApp();	
				logger.d("UNAUTHORIZED_ACCESS");
			}else if (api.getApiRequest().getApiPayload().getAttemptsRemaining() > 0) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						try {
							retryExecute(retryRequest);
						} catch (ApiException e) {
							logger.w(e);
						}
					}
				};
				apiTaskScheduler.schedule(
						task,
						api.getApiRequest().getApiPayload().getNextAttempt(),
						true);
			}else{
				try {
					removeInProgressApiRequest(api.getApiRequest());
					apiHandlerRegistry.getApiHandler(
								api.getApiRequest().getApiPayload()
										.getApiMethod()).handleFailure(api, api.getApiRequest().getApiPayload());
				} catch (ApiException e) {
					logger.d("Can not handle api failure method:%s", api
							.getApiRequest().getApiPayload().getApiMethod());
					logger.d(e);
				}
			}

		} catch (ApiException e) {
			logger.d(e);
		}
	}

	/**
	 * Stores any returned session before dispatching. Each result payload goes to the handler for
	 * its own method: with no error, handleResponse; with an error marked shouldRetry and attempts
	 * left, a retry after the outer request's delay; otherwise, handleFailure. UNAUTHORIZED_ACCESS
	 * deauthorizes the app and then still goes on into the retry or failure branch.
	 */
	@Override
	public void apiSuccess(Api api) {
		removeInProgressApiRequest(api.getApiRequest());
		ApiResponse apiResponse = api.getApiResponse();
		ApiSession apiSession = apiResponse.getApiPayload().getApiSession();
		ApiHandler apiHandler;

		if (apiSession != null && apiSessionManager != null) {
			apiSessionManager.setApiSession(apiSession);
		}

		for (final ApiPayload apiPayload : apiResponse.getResults()) {
			try {
				apiHandler = apiHandlerRegistry.getApiHandler(apiPayload
						.getApiMethod());

				if (apiPayload.getApiError() != null) {
					
					if (apiPayload.getApiError() != null && apiPayload.getApiError().getType().equals("UNAUTHORIZED_ACCESS"))
					{
						galnofenContext.deauthorizeApp();		
						logger.d("UNAUTHORIZED_ACCESS");
					}
					
					if (apiPayload.getApiError().isShouldRetry()) {
						final ApiRequest retryRequest = apiHandler.handleRetry(apiPayload);

						if (apiPayload.getAttemptsRemaining() > 0) {
							Runnable task = new Runnable() {
								@Override
								public void run() {
									try {
										retryExecute(retryRequest);
									} catch (ApiException e) {
										logger.d(e);
									}
								}
							};
							apiTaskScheduler.schedule(
									task,
									api.getApiRequest().getApiPayload()
											.getNextAttempt(), true);
						} else {
							apiHandler.handleFailure(api, apiPayload);
						}
					} else {
						apiHandler.handleFailure(api, apiPayload);
					}
				} else {
					apiHandler.handleResponse(api, apiPayload);
				}
			} catch (ApiException e) {
				logger.w("Error getting apiHandler. method:%s",
						apiPayload.getApiMethod());
			}
		}
	}

	/**
	 * Sends any method through the init handler. If the handler found for "init" is not an
	 * InitApiHandler, the cast fails and the call is only logged.
	 */
	public void execute(String method, JSONObject data) throws ApiException {
		try{
			InitApiHandler handler = (InitApiHandler)apiHandlerRegistry.getApiHandler("init");
			handler.execute(method, data);
		}catch(ClassCastException e){logger.e(e);}
	}

	/**
	 * Fills in a default ApiHeader and HTTP basic credential when the request has none. Every Api
	 * gets the shared client and session manager, and submit may still drop it as a duplicate.
	 */
	void execute(ApiRequest apiRequest) throws ApiException {
		if (apiRequest == null) {
			throw new ApiException("Api Submission Failed. Missing Api Request.");
		}
		
		if(apiRequest.getApiPayload().getApiHeader() == null)
		{
			ApiHeader header = new ApiHeader(galnofenContext);
			apiRequest.getApiPayload().setApiHeader(header);
		}
		
		if(apiRequest.getCredential() == null)
		{
			apiRequest.setCredential(new HTTPBasicApiCredential(galnofenContext));
		}

		Api api = new Api(galnofenContext);
		api.setHttpClient(getSharedClient());
		api.setApiSessionManager(apiSessionManager);
		api.setApiRequest(apiRequest);
		api.withListeners(this);

		submit(api);
	}

	public void executeInitApi(GalnofenDiscovery discovery) {

		JSONObject params = new JSONObject();
		JSONArray plugins = new JSONArray();
		Object[] pluginKeys = discovery.getPluginClasses().keySet().toArray();
		ArrayList<String> pluginNames = new ArrayList<String>();

		for (Object key : pluginKeys) {
			pluginNames.add((String) key);
		}

		for (String pluginName : pluginNames) {
			Class pluginClass = discovery.getPluginClasses().get(pluginName);
			try {
				Plugin annotation = (Plugin) pluginClass.getAnnotation(Plugin.class);
				plugins.put(new JSONObject().put("pluginName", pluginName).put("pluginVersion", annotation.version()));
			} catch (Exception e) {
				Logger.getLogger(getClass()).e(e);
			}
		}

		try {
			params.put("plugins", plugins);
		} catch (JSONException e) {
			Logger.getLogger(getClass()).e(e);
		}

		try {
			
            InitApiHandler handler = (InitApiHandler)apiHandlerRegistry.getApiHandler("init");
            handler.execute("init", params);
        
		} catch (ApiException e) {
			Logger.getLogger(getClass()).e(e);
		}
	}

	public ApiSessionManager getApiSessionManager() {
		return apiSessionManager;
	}

	public GalnofenContext getGalnofenContext() {
		return galnofenContext;
	}
	
	/**
	 * Creates the client on first use when none exists. The constructor already builds one, so
	 * this branch runs only when sharedClient is null.
	 */
	public HttpClient getSharedClient()
	{
		try {
			apiClientLock.tryLock(1, TimeUnit.SECONDS);
			if (sharedClient == null) {
				sharedClient = Api.getDefaultHttpClient(null,this.getGalnofenContext().getContext());
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally{
			apiClientLock.unlock();
		}
		return sharedClient;
	}

	@Override
	public void onNetworkStatusChange(NetworkStatus networkStatus) {
		if(networkStatus.isOnline()){
			resume();
		}else{
			pause();
		}
	}

	@Override
	public void onScreenStatusChange(boolean screenOn) {
		if(screenOn){
			resume();
		}else{
			pause();
		}
	}

	/**
	 * 
	 * @return a boolean indicating if a core thread has been started or not
	 */
	public boolean prestartCoreThread() {
		return threadPoolExecutor.prestartCoreThread();
	}

	/**
	 * Timer.cancel is final: a cancelled Timer refuses new tasks with IllegalStateException, and
	 * resetNopTimer and startNop schedule on it. Call purge only when no further submit or
	 * startNop follows. The pool's purge removes only cancelled tasks still waiting in its queue.
	 */
	public void purge() {
		nopTimer.cancel();
		if (threadPoolExecutor != null) {
			threadPoolExecutor.purge();
		}

	}

	public void resetNopTimer(){
		nopTimer.reset();
	}

	/**
	 * Decrements before sending, so the retry block in the new body carries the lowered count.
	 * Clearing the session means generateRequestPayload writes no session field.
	 */
	public void retryExecute(ApiRequest apiRequest) throws ApiException {

		apiRequest.getApiPayload().decrementAttemptsRemaining(1);
		apiRequest.getApiPayload().setApiSession(null);
		logger.i("Retrying api method:%s remaining attempts: %d", apiRequest
				.getApiPayload().getApiMethod(), apiRequest.getApiPayload()
				.getAttemptsRemaining());

		execute(apiRequest);

	}

	public void startNop(){
		nopTimer.start();
	}

	/**
	 * A request that its handler judges the same as one already in flight is dropped, and the nop
	 * timer is not reset. Tracking happens before the authorization check; a call then refused
	 * for want of authorization is no longer tracked.
	 */
	public synchronized void submit(Api api) throws ApiException {
		// An Api without a request skips both the duplicate check and tracking.
		if(api.getApiRequest() != null)
		{
			String apiMethod = api.getApiRequest().getApiPayload()
					.getApiMethod();
			ArrayList<ApiRequest> inProgressApis = getInProgressApis(apiMethod);
			ApiHandler apiHandler = apiHandlerRegistry.getApiHandler(apiMethod);
			
			for (ApiRequest apiRequest : inProgressApis) {
				// isSameCall compares the payload JSON of the new request with each tracked one.
				// getPayload holds the last envelope generateRequestPayload built, or an empty
				// object before the first build.
				if (apiHandler.isSameCall(api.getApiRequest().getApiPayload().getPayload(), apiRequest.getApiPayload().getPayload())) {
					logger.i("Same call detected :%s", apiMethod);
					return;
				}
			}
			
			addInProgressApiRequest(api.getApiRequest());
		}
		if (galnofenContext.isApplicationAuthorized()) {
			api.setHandler(handler);
			api.setHttpClient(getSharedClient());
			// While paused, the Api waits in pendingApis for resume; otherwise it goes straight to
			// the pool.
			switch (throttleState) {
			case PAUSE:
				synchronized (this) {
					pendingApis.add(api);
					logger.d("Pending api: %s", api.getApiRequest().getApiPayload().getApiMethod());
				}
				break;
			default:
				threadPoolExecutor.execute(api);
				break;
			}
		} else {
			logger.d("Api failed to summit: Application is not authorized.");
			removeInProgressApiRequest(api.getApiRequest());
		}

		// Runs for every call that got past the duplicate check, authorized or not, and pushes the
		// next nop 10 seconds out.
		resetNopTimer();
	}

	

}
