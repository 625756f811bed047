package galnofen.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.Constants.AppStatus;
import galnofen.android.core.ActivityLifecycleHandler;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.ScreenStatusHandler;
import galnofen.android.core.TaskScheduler;
import galnofen.android.core.api.ApiHandlerRegistry;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.api.handlers.BasicApiHandler;
import galnofen.android.core.api.handlers.CheckVersionApiHandler;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.concurrent.UnboundedThreadpoolExecutor;
import galnofen.android.core.configuration.Configuration;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.messages.MessageHandlerRegistry;
import galnofen.android.core.messages.api.ReadMessagesApiHandler;
import galnofen.android.core.messages.handler.TextMessageHandler;
import galnofen.android.core.messages.handler.UntypedMessageHandler;
import galnofen.android.core.method.GetEnvarsMethodHandler;
import galnofen.android.core.method.MethodHandlerRegistry;
import galnofen.android.core.method.ReadMessagesMethodHandler;
import galnofen.android.core.module.Module;
import galnofen.android.core.module.ModuleManager;
import galnofen.android.core.plugin.GalnofenDiscovery;
import galnofen.android.core.plugin.PluginManager;
import galnofen.android.core.services.AppTracker;
import galnofen.android.core.services.CheckList;
import galnofen.android.core.services.DeviceId;
import galnofen.android.core.services.Envars;
import galnofen.android.core.services.NetworkStatusHandler;
import galnofen.android.core.services.Store;
import galnofen.android.downloadManager.DownloadManager;
import galnofen.android.downloadManager.api.GetDownloadFilesApiHandler;
import galnofen.android.installationtracking.google.impl.InstallationTracker;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * <p>
 * Galnofen
 * </p>
 */
public class Galnofen {
    /**
     * Eager singleton. All state lives in this one instance, and every static entry point reaches
     * it through getInstance(), which never returns null.
     */
    private static final Galnofen INSTANCE = new Galnofen();
    private static Logger log = new Logger(Galnofen.class);
    /**
     * This is static and untouched by purge, so a value set here survives purgeInstance and later
     * boots. It stays null until setAppStatus is called.
     */
    private static AppStatus appStatus = null;
    private GalnofenContext galnofenContext;
    private GalnofenServices galnofenServices;
    private GalnofenDiscovery galnofenDiscovery;

    private Handler callbackHandler;
    private TaskScheduler taskScheduler;
    private ThreadPoolExecutor threadPoolExecutor;
    private Store store;
    private PluginManager pluginManager;
    private ApiManager apiManager;
    private Envars envars;
    private NetworkStatusHandler networkStatusHandler;
    /**
     * Gates every public entry point through isReady(). It is set true only near the end of a boot
     * that threw nothing, and purge clears it first.
     */
    private AtomicBoolean booted = new AtomicBoolean(false);
    private ModuleManager moduleManager;
    private ApiHandlerRegistry apiHandlerRegistry;
    private MessageHandlerRegistry messageHandlerRegistry;
    private ActivityLifecycleHandler activityLifecycleHandler;
    private DownloadManager downloadManager;
    private ScreenStatusHandler screenStatusHandler;
    private CallbackCenter callbackCenter;
    private GetEnvarsMethodHandler getEnvarsMethodHandler;
    private InstallationTracker installTracker;

    private Galnofen() {}

    /**
     * Add a callback.
     *
     * @param callback   A GalnofenCallback object
     * @param publishers The publisher IDs
     */
    public static void addCallback(GalnofenCallback callback, String... publishers) {
        // Registers the callback twice with the callback center, once for the given publishers and
        // once through the overload without publishers. Before boot it is ignored with a warning.
        if(isReady()) {
            getInstance().getCallbackCenter().addCallback(callback, publishers);
            getInstance().getCallbackCenter().addCallback(callback);
        } else {
            log.w("Galnofen is not ready, no callback manipulation is allowed.");
        }
    }

    /**
     * Boot plugins and modules into memory with the given context and specific configuration.<br/>
     * If the configuration is null, the default one is used.
     *
     * @param configuration The configuration, or null to let the sdk fetch the default
     * @param context The context used for booting
     */
    public static void boot(Configuration configuration, Context context) {
        // Locking on the class makes concurrent boot calls run onBoot at most once. A failed boot
        // leaves booted false, so the next call retries it.
        synchronized(Galnofen.class) {
            if(!getInstance().isBoot()) {
                getInstance().onBoot(configuration,context);
                log.d("Galnofen Loaded");
            }
        }
    }
    /**
     * installTracker is created in onBoot, so this may only run once booted.
     */
    private void checkReferral() {
        installTracker.schedule(this.galnofenServices, this.getPluginManager());
    }
    /**
     * Each object is built after the services it is given, and booted is set only after everything
     * is registered, so isReady() never exposes a half-built graph.
     */
    private void onBoot(Configuration configuration, Context context) {
        try {
            if (configuration == null) {
                galnofenContext = new GalnofenContext(context);
            } else {
                galnofenContext = new GalnofenContext(context, configuration);
            }
            galnofenDiscovery = new GalnofenDiscovery(context);
            galnofenDiscovery.scan();
            galnofenServices = new GalnofenServices();
            // A no-argument Handler binds to the calling thread's Looper. Boot must therefore run
            // on a thread that has one, such as the main thread; otherwise this throws and boot
            // fails.
            callbackHandler = new Handler();
            galnofenServices.setHandler(callbackHandler);
            //adding callback center
            callbackCenter = new CallbackCenter(context);
            galnofenServices.setCallbackCenter(callbackCenter);
            /*
             * set up all services
             */
            threadPoolExecutor = new UnboundedThreadpoolExecutor(4, 10, 30, TimeUnit.SECONDS);
            galnofenServices.setThreadPoolExecutor(threadPoolExecutor);
            taskScheduler = new TaskScheduler(threadPoolExecutor);
            galnofenServices.setTaskScheduler(taskScheduler);
            activityLifecycleHandler = new ActivityLifecycleHandler(galnofenServices,galnofenContext);
            galnofenServices.setActivityLifecycleHandler(activityLifecycleHandler);
            MethodHandlerRegistry methodHandlerRegistry = new MethodHandlerRegistry();
            galnofenServices.setMethodHandlerRegistry(methodHandlerRegistry);
            apiHandlerRegistry = new ApiHandlerRegistry();
            apiHandlerRegistry.registerApiHandler(new CheckVersionApiHandler());
            galnofenServices.setApiHandlerRegistry(apiHandlerRegistry);
            messageHandlerRegistry = new MessageHandlerRegistry();
            galnofenServices.setMessageHandlerRegistry(messageHandlerRegistry);
            downloadManager = new DownloadManager(threadPoolExecutor, galnofenContext.getContext(), callbackCenter);
            galnofenServices.setDownloadManager(downloadManager);


            /*
             * set up all services handlers
             */

            apiHandlerRegistry.registerApiHandler(new ReadMessagesApiHandler(messageHandlerRegistry));
            apiHandlerRegistry.registerApiHandler(new GetDownloadFilesApiHandler(context, callbackHandler, downloadManager));

            UntypedMessageHandler messageHandler = new UntypedMessageHandler(galnofenServices);
            messageHandlerRegistry.register(messageHandler);
            callbackCenter.addCallback(messageHandler);
            TextMessageHandler textMessageHandler = new TextMessageHandler(galnofenServices);
            messageHandlerRegistry.register(textMessageHandler);
            callbackCenter.addCallback(textMessageHandler);
            /*
             * Start Bootup
             */
            store = new Store(galnofenContext);
            // The store must be initialised before anything below reads or writes it.
            store.init();
            galnofenServices.setStore(store);
            //setup version key
            String currentVersion = store.get("version", this);
            // Rewrites the stored version only when it is missing or differs from SDK_VERSION. For
            // example, a stored "3.2.0" becomes "3.2.1".
            if(currentVersion==null|| !currentVersion.equals(Constants.SDK_VERSION)) {
                store.save("version", Constants.SDK_VERSION, this);
            }
            CheckList checkList = new CheckList(store);
            checkList.init();
            galnofenServices.setCheckList(checkList);
            AppTracker appTracker = new AppTracker(checkList, getGalnofenContext());
            galnofenServices.setAppTracker(appTracker);
            // Runs only after the store is ready, since the install check is given the store.
            galnofenContext.checkNewInstall(store);
            // API calls get their own pool of 2 to 4 threads with a 10 second keep-alive, apart
            // from the shared pool above.
            apiManager = new ApiManager(new UnboundedThreadpoolExecutor(2, 4, 10, TimeUnit.SECONDS), galnofenContext, apiHandlerRegistry, appTracker);
            apiManager.prestartCoreThread();
            galnofenServices.setApiManager(apiManager);
            callbackCenter.addCallbackToSystemChannel(apiManager);
            networkStatusHandler = new NetworkStatusHandler(galnofenContext.getContext().getApplicationContext());
            callbackCenter.addCallback(networkStatusHandler);
            callbackCenter.addCallbackToSystemChannel(networkStatusHandler);
            galnofenServices.setNetworkStatusHandler(networkStatusHandler);
            // Needs the store, API manager and task scheduler, so it comes after all three.
            envars = new Envars(store, apiManager, galnofenContext, taskScheduler, callbackCenter);
            envars.init();
            callbackCenter.addCallback(envars);
            callbackCenter.addCallbackToSystemChannel(envars);
            apiHandlerRegistry.registerApiHandler(envars);
            galnofenServices.setEnvars(envars);
            moduleManager = new ModuleManager(galnofenDiscovery);
            // Modules are initialised before plugins. Both use the discovery scan done at the
            // start of boot.
            moduleManager.init(this);
            pluginManager = new PluginManager(galnofenContext,galnofenServices,galnofenDiscovery);
            callbackCenter.addCallback(pluginManager,callbackCenter.getChannelManager().getSystemChannel());
            pluginManager.init();
            installTracker = new InstallationTracker(galnofenContext.getContext(),galnofenServices);
            // Scheduled here and again on every onResume through checkReferral.
            installTracker.schedule(this.galnofenServices, this.getPluginManager());
            apiManager.startNop();
            //register Log Level change
            callbackCenter.addCallbackToSystemChannel(new Logger(getClass()).new LogLevelChangeHandler());

            screenStatusHandler = new ScreenStatusHandler(galnofenContext,galnofenServices);
            galnofenServices.setScreenStatusHandler(screenStatusHandler);
            getEnvarsMethodHandler = new GetEnvarsMethodHandler(galnofenServices);
            galnofenServices.getMethodHandlerRegistry().registerMethodHandler(getEnvarsMethodHandler);
            galnofenServices.getMethodHandlerRegistry().registerMethodHandler(new ReadMessagesMethodHandler(galnofenServices));
            // Marked ready before the init API is sent, so work triggered by that call already
            // sees isReady() as true.
            getInstance().booted.set(true);
            apiManager.executeInitApi(galnofenDiscovery);
        } catch(Exception e) {
            getInstance().booted.set(false);
            log.e(e);
        } finally {
            // Runs whether or not boot succeeded, logging the package version, the SDK version and
            // the boot result.
            try {
                Log.i("Galnofen", "Package name: " + context.getPackageName() + " Version: " + context.getPackageManager().getPackageInfo(context.getPackageName() , PackageManager.GET_META_DATA).versionName +" Galnofen Version: "+ Constants.SDK_VERSION +"\nGalnofen is booted: "+ getInstance().booted.get());
            }catch (PackageManager.NameNotFoundException nameNotFound){
                nameNotFound.printStackTrace();
            }
        }

    }
    /**
     * Boots with the default configuration.
     */
    public static void boot(Context context) {
        Galnofen.boot(null,context);
    }
    /**
     * Executing remote API to the server.<br/>
     * Only executed when Galnofen is ready and the application is authorized.
     *
     * @param apiName Galnofen apiname
     * @param data The api parameters
     */
    public static void executeApi(String apiName, JSONObject data) {
        // Does nothing when Galnofen is not booted or the application is not authorised. An
        // ApiException is logged at debug level and not passed on.
        if(isReady()&&Galnofen.getInstance().getGalnofenContext().isApplicationAuthorized()) {
            try {
                getInstance().getGalnofenServices().getApiManager().execute(apiName, data);
            } catch(ApiException e) {
                log.d(e);
            }
        }
    }

    public static AppStatus getAppStatus() {
        return appStatus;
    }
    private CallbackCenter getCallbackCenter() {
        return getGalnofenServices().getCallbackCenter();
    }

    /**
     * Get environment parameters cargo
     *
     * @return Returns a copy of the cargo, or null when Galnofen is not ready
     */
    public static JSONObject  getCargo() {
        // Returns null before boot, and an empty JSONObject when envars has no galnofen.cargo
        // object; otherwise it returns a copy. Example: {"galnofen":{"cargo":{"a":1}}} gives
        // {"a":1}, and {"galnofen":{}} gives {}.
        JSONObject cargo = null;
        if(isReady() ){
            JSONObject enviroment = getInstance().getGalnofenServices().getEnvars().getEnvars();
            JSONObject galnofen = enviroment.optJSONObject("galnofen");
            if(galnofen!=null){
                cargo = galnofen.optJSONObject("cargo");
            }
            if(cargo!=null){
                //return deep copy of cargo
                cargo = JsonHelper.mergeJSONObject(new JSONObject(), cargo);
            }else{
                return new JSONObject();
            }
        }else{
            Galnofen.log.w("Galnofen is not ready.");
        }
        return cargo;
    }
    /**
     * Get the device id
     *
     * @return The device id, or null when Galnofen is not ready
     */
    public static DeviceId getDeviceId(){
        // Returns null before boot.
        if(isReady()) {
            return getInstance().getGalnofenContext().getDeviceId();
        }
        return null;
    }

    public static DownloadManager getDownloadManager() {
        // Returns null before boot.
        return (isReady()) ? getInstance().getGalnofenServices().getDownloadManager() : null;
    }
    
    /**
     * Get all environment parameters
     *
     * @return JSONObject of environment parameters
     */
    public static JSONObject getEnvars() {
        // This has no isReady() check, and galnofenServices is null until boot, so call it only
        // once booted.
        return getInstance().getGalnofenServices().getEnvars().getEnvars();
    }
    public static Galnofen getInstance() {
        return INSTANCE;
    }
    public static boolean isReady() {
        return getInstance().isBoot();
    }
    
    /**
     * Forward an activity result to Galnofen
     * 
     * @param activity    The activity
     * @param requestCode Requested result code
     * @param resultCode  Returned result code
     * @param data        All data
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    	if(isReady()) {
    		Galnofen.getInstance().activityLifecycleHandler.onActivityResult(activity, requestCode, resultCode, data);
            log.d("onActivityResult");
    	}
    }

    /**
     * Boot Galnofen with the activity and forward the activity's onCreate
     *
     * @param activity         The current activity
     * @param savedInstanceState activity's saved instance bundle
     */
    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        // The first activity passed in becomes the boot context. Later calls find Galnofen already
        // booted and skip onBoot.
        boot(activity);
    	if(isReady()){
    		Galnofen.getInstance().activityLifecycleHandler.onCreate(activity, savedInstanceState);
            log.d("onCreate");
    	}
    }

    /**
     * Forward the activity's onDestroy
     *
     * @param activity The screen's activity
     */
    public static void onDestroy(Activity activity) {
        if(isReady()){
    		Galnofen.getInstance().activityLifecycleHandler.onDestroy(activity);
            log.d("onDestory");
    	}
    }

    /**
     * Forward the activity's onPause
     *
     * @param activity The impacted activity
     */
    public static void onPause(Activity activity) {
    	if(isReady()) {
            Galnofen.getInstance().activityLifecycleHandler.onPause(activity);
            log.d("onPause");
    	}
    }

    /**
     * Forward the activity's onRestart
     *
     * @param activity The screen's activity
     */
    public static void onRestart(Activity activity) {
        if(isReady()){
    		Galnofen.getInstance().activityLifecycleHandler.onRestart(activity);
            log.d("onRestart");
        }
    }
    /**
     * Forward the activity's onResume and schedule the installation tracking check
     *
     * @param activity The screen's activity
     */
    public static void onResume(Activity activity) {
        if(isReady()){
            Galnofen.getInstance().activityLifecycleHandler.onResume(activity);
            log.d("onResume");
    	}
        // Runs the installation tracking check on every resume once booted.
        if(Galnofen.getInstance()!=null && Galnofen.getInstance().isBoot()) {
            Galnofen.getInstance().checkReferral();
        }
    }

    /**
     * Forward the activity's onSaveInstanceState
     *
     * @param outState The output state
     */
    public static void onSaveInstanceState(Bundle outState) {
    	if(isReady()) {
    		Galnofen.getInstance().activityLifecycleHandler.onSaveInstanceState(outState);
            log.d("onActivityResult");
    	}
    }

    /**
     * Forward the activity's onStart
     *
     * @param activity The screen's activity
     */
    public static void onStart(Activity activity) {
    	if(isReady()) {
    		Galnofen.getInstance().activityLifecycleHandler.onStart(activity);
            log.d("onStart");
    	}
    }

    /**
     * Forward the activity's onStop
     *
     * @param activity The screen's activity
     */
    public static void onStop(Activity activity) {
    	if(isReady()) {
    		Galnofen.getInstance().activityLifecycleHandler.onStop(activity);
            log.d("onStop");
    	}
    }

    /**
     * Only valid after a successful boot, because taskScheduler, threadPoolExecutor and apiManager
     * are dereferenced here; purgeInstance checks that first.
     */
    private void purge() {
        // mark as not booted before tearing down the references
        booted.set(false);
        callbackHandler = null;
        taskScheduler.cancel();
        taskScheduler.purge();
        taskScheduler = null;
        // shutdown lets already queued tasks run but accepts no new ones; purge then drops
        // cancelled tasks from the queue.
        threadPoolExecutor.shutdown();
        threadPoolExecutor.purge();
        store = null;
        apiManager.purge();
        apiManager = null;
        installTracker.invalidateTimer();
        envars = null;
        pluginManager = null;
        galnofenContext = null;
        galnofenServices = null;
        galnofenDiscovery = null;
        networkStatusHandler = null;
        moduleManager = null;
        apiHandlerRegistry = null;
        messageHandlerRegistry = null;
        activityLifecycleHandler = null;
        screenStatusHandler = null;
    }
    
    
    /**
     * This method will clean all references in Galnofen class and ready for the next booting.
     */
    public static void purgeInstance() {
        // Purges only when booted, so a failed boot's partial fields are left for the next boot to
        // overwrite. Exceptions are logged at debug level and swallowed. Afterwards, boot runs
        // onBoot again.
        try{
            if(getInstance().isBoot()) {
                getInstance().purge();
            }
        }catch(Exception e) {
            log.d(e);
        }
    }

    /**
     * Register an api handler
     */
    public static void registerApiHandler(BasicApiHandler apiHandler) {
        // Silently ignored before boot.
        if(isReady()) {
            getInstance().getGalnofenServices().getApiHandlerRegistry().registerApiHandler(apiHandler);
        }
    }

    /**
     * Remove callback service
     */
    public static void removeCallback(GalnofenCallback callback) {
        if(isReady()){
            getInstance().getCallbackCenter().removeCallback(callback);
        } else {
            log.w("Galnofen is not ready, no callback manipulation is allowed.");
        }
    }
    /**
     * Remove callback from target publisher
     *
     * @param callback
     * @param publishers The target publishers
     */
    public static void removeCallback(GalnofenCallback callback, String... publishers) {
        if(isReady()){
            getInstance().getCallbackCenter().removeCallback(callback, publishers);
        } else {
            log.w("Galnofen is not ready, no callback manipulation is allowed.");
        }
    }

    /**
     * Set the status of the application.
     * @param status Defined by AppStatus
     */
    public static void setAppStatus(AppStatus status) {
        appStatus = status;
    }

    /**
     * Callback setting
     *
     * @param callback   The callback (GalnofenCallback)
     * @param publishers Target publishers
     */
    public static void setCallback(GalnofenCallback callback, String... publishers) {
        // Like addCallback, this applies the callback twice, with and without publishers. Before
        // boot it is ignored with a warning.
        if(isReady()){
            getInstance().getCallbackCenter().setCallback(callback, publishers);
            getInstance().getCallbackCenter().setCallback(callback);
        } else {
            log.w("Galnofen is not ready, no callback manipulation is allowed.");
        }
    }
    /**
     * Requires a completed boot, because moduleManager is set in onBoot. Throws
     * ModuleNotFoundException instead of returning null.
     */
    public <T extends Module> T getModule(Class<T> moduleClass) throws ModuleNotFoundException {
        Module m = moduleManager.getModule(moduleClass);
        if(m==null) {
            throw new ModuleNotFoundException(moduleClass.getSimpleName() +" module is not initialized");
        }
        return moduleClass.cast(m);
    }

    public GalnofenContext getGalnofenContext() {
        return galnofenContext;
    }

    //internal use
    public GalnofenServices getGalnofenServices() {
        return galnofenServices;
    }
    public PluginManager getPluginManager() {
        return pluginManager;
    }
    public boolean isBoot() {
        return booted.get();
    }
    public boolean isOnline() {
        // Returns false before boot, without touching galnofenContext.
        return (isReady()) ? galnofenContext.isOnline() : false;
    }

}
