/*
 * Acts as a shared registry of the core runtime services, with one field and one plain getter and
 * setter pair per service. Nothing here builds, starts or stops a service: whoever assembles the
 * runtime creates each one and stores it, and other parts read it back from this same object.
 * Fields stay null until set, and there is no locking, so wiring should finish before other
 * threads read it. Order matters where one service reads another while it is built;
 * ScreenStatusHandler, for example, fetches the CallbackCenter from this object in its
 * constructor.
 */
package galnofen.android.core;

import android.os.Handler;

import java.util.concurrent.ThreadPoolExecutor;

import galnofen.android.core.api.ApiHandlerRegistry;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.messages.MessageHandlerRegistry;
import galnofen.android.core.method.MethodHandlerRegistry;
import galnofen.android.core.services.AppTracker;
import galnofen.android.core.services.CheckList;
import galnofen.android.core.services.Envars;
import galnofen.android.core.services.NetworkStatusHandler;
import galnofen.android.core.services.Store;
import galnofen.android.downloadManager.DownloadManager;

public class GalnofenServices {
    private ActivityLifecycleHandler activityLifecycleHandler;
    private ApiHandlerRegistry apiHandlerRegistry;
    private ApiManager apiManager;
    private AppTracker appTracker;
    /**
     * ScreenStatusHandler reads this on every screen broadcast, not only in its constructor. A
     * replacement set later therefore receives the following screen notifications, while the
     * handler's own lifecycle registration stays with the earlier instance.
     */
    private CallbackCenter callbackCenter;
    private CheckList checkList;
    private DownloadManager downloadManager;
    private Envars envars;
    private Handler handler;
    private MessageHandlerRegistry messageHandlerRegistry;
    private MethodHandlerRegistry methodHandlerRegistry;
    private NetworkStatusHandler networkStatusHandler;
    /**
     * A stored handler already has its screen on/off receiver registered with the application
     * context. Clearing or replacing this field leaves that receiver running until its
     * unregisterReceiver is called.
     */
    private ScreenStatusHandler screenStatusHandler;
    private Store store;
    /**
     * Its delays and periods are in seconds. With useExecutor it hands work to the executor passed
     * to its constructor, which is not read from this object.
     */
    private TaskScheduler taskScheduler;
    private ThreadPoolExecutor threadPoolExecutor;

    /**
     * Each getter returns the last value set, or null; none creates a service on demand.
     */
    public ActivityLifecycleHandler getActivityLifecycleHandler() {
        return this.activityLifecycleHandler;
    }

    public ApiHandlerRegistry getApiHandlerRegistry() {
        return this.apiHandlerRegistry;
    }

    public ApiManager getApiManager() {
        return this.apiManager;
    }

    public AppTracker getAppTracker() {
        return this.appTracker;
    }

    public CallbackCenter getCallbackCenter() {
        return this.callbackCenter;
    }

    public CheckList getCheckList() {
        return this.checkList;
    }

    public DownloadManager getDownloadManager() {
        return this.downloadManager;
    }

    public Envars getEnvars() {
        return this.envars;
    }

    public Handler getHandler() {
        return this.handler;
    }

    public MessageHandlerRegistry getMessageHandlerRegistry() {
        return this.messageHandlerRegistry;
    }

    public MethodHandlerRegistry getMethodHandlerRegistry() {
        return this.methodHandlerRegistry;
    }

    public NetworkStatusHandler getNetworkStatusHandler() {
        return this.networkStatusHandler;
    }

    public ScreenStatusHandler getScreenStatusHandler() {
        return this.screenStatusHandler;
    }

    public Store getStore() {
        return this.store;
    }

    public TaskScheduler getTaskScheduler() {
        return this.taskScheduler;
    }

    public ThreadPoolExecutor getThreadPoolExecutor() {
        return this.threadPoolExecutor;
    }

    /**
     * Each setter only stores the reference, without checks and without stopping or unregistering
     * the service it replaces.
     */
    public void setActivityLifecycleHandler(ActivityLifecycleHandler activityLifecycleHandler) {
        this.activityLifecycleHandler = activityLifecycleHandler;
    }

    public void setApiHandlerRegistry(ApiHandlerRegistry apiHandlerRegistry) {
        this.apiHandlerRegistry = apiHandlerRegistry;
    }

    public void setApiManager(ApiManager apiManager) {
        this.apiManager = apiManager;
    }

    public void setAppTracker(AppTracker appTracker) {
        this.appTracker = appTracker;
    }

    public void setCallbackCenter(CallbackCenter callbackCenter) {
        this.callbackCenter = callbackCenter;
    }

    public void setCheckList(CheckList checkList) {
        this.checkList = checkList;
    }

    public void setDownloadManager(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    public void setEnvars(Envars envars) {
        this.envars = envars;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setMessageHandlerRegistry(MessageHandlerRegistry messageHandlerRegistry) {
        this.messageHandlerRegistry = messageHandlerRegistry;
    }

    public void setMethodHandlerRegistry(MethodHandlerRegistry methodHandlerRegistry) {
        this.methodHandlerRegistry = methodHandlerRegistry;
    }

    public void setNetworkStatusHandler(NetworkStatusHandler networkStatusHandler) {
        this.networkStatusHandler = networkStatusHandler;
    }

    public void setScreenStatusHandler(ScreenStatusHandler screenStatusHandler) {
        this.screenStatusHandler = screenStatusHandler;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public void setTaskScheduler(TaskScheduler taskScheduler) {
        this.taskScheduler = taskScheduler;
    }

    public void setThreadPoolExecutor(ThreadPoolExecutor threadPoolExecutor) {
        this.threadPoolExecutor = threadPoolExecutor;
    }
}
