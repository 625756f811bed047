package galnofen.android.core.callback;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import galnofen.android.GalnofenException;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.util.Logger;

/**
 * Simplify the add, remove one or many callback method into  'GalnofenCallback'.
 *
 * for example:
 * {@link #addCallback(GalnofenCallback)} adds the concrete callback object to {@link GalnofenCallback}.
 * {@link #removeCallback(GalnofenCallback)} removes the concrete callback object to {@link GalnofenCallback}.
 * {@link #getCallback(Class)} returns the {@link GalnofenCallback} thats invoke all the concrete callback object added.
 * {@link #setCallback(GalnofenCallback)} removes all concrete callback added in {@link GalnofenCallback} clazz and then adds the new concrete callback object }
 */

public class CallbackCenter {
    private static final Logger log = new Logger(CallbackCenter.class);

    private ChannelManager channelManager;
    /**
     * Keyed by channel and callback interface; each list holds the listeners, with Activities
     * wrapped in weak references.
     */
    private final ConcurrentHashMap<Pair<Channel,Class<GalnofenCallback>>, CopyOnWriteArrayList<GalnofenCallback>> callbackContainer;
    private Context context;

    public CallbackCenter(Context context){
        this(context,new ConcurrentHashMap<Pair<Channel,Class<GalnofenCallback>>, CopyOnWriteArrayList<GalnofenCallback>>());
    }
    public CallbackCenter(Context context, ConcurrentHashMap<Pair<Channel,Class<GalnofenCallback>>, CopyOnWriteArrayList<GalnofenCallback>> pCallbackContainer){
        this.channelManager = new ChannelManager();
        this.callbackContainer = pCallbackContainer;

        this.context = context;

    }

    /**
     * Stored in place of an Activity so the Activity can still be garbage collected while
     * registered.
     */
    class CallbackReference extends WeakReference implements GalnofenCallback {

        public CallbackReference(Activity activity) {
            super(activity);
        }
    }
    /**
     * Activities match by identity through their wrappers, and cleared wrappers met on the way are
     * pruned; other callbacks match by equals.
     */
    private boolean containsReference(CopyOnWriteArrayList<GalnofenCallback> pList, GalnofenCallback pCallback){
        if (pCallback instanceof Activity){
            for (GalnofenCallback callback : pList){
                if (callback  instanceof CallbackReference){
                    if (((CallbackReference)callback ).get() != null){
                        if (((CallbackReference) callback ).get() == pCallback){
                            return true;
                        }
                    }else {
                        // Removing while iterating works because the list iterator reads a
                        // snapshot.
                        pList.remove(callback);
                    }
                }
            }
            return false;
        }
        else{
            return pList.contains(pCallback);
        }
    }


    private <T extends GalnofenCallback> CopyOnWriteArrayList<T> getCallbackContainer(Class pClass, Channel pChannel){
        // Creates an empty list on first use so callers never get null; Pair compares its parts,
        // so a new Pair finds the stored key.
        if (!callbackContainer.containsKey(new Pair<Channel, Class<GalnofenCallback>>(pChannel,pClass))){
            callbackContainer.putIfAbsent(new Pair<Channel, Class<GalnofenCallback>>(pChannel,pClass),new CopyOnWriteArrayList());
        }
        return (CopyOnWriteArrayList<T> ) callbackContainer.get(new Pair<Channel, Class<GalnofenCallback>>(pChannel,pClass));
    }
    private  <T extends GalnofenCallback> CopyOnWriteArrayList<T> getCallbackContainer(Class pClass){
        return this.getCallbackContainer(pClass,channelManager.getDefaultChannel());
    }


    /**
     * Removes every wrapper holding this Activity, plus all cleared wrappers.
     */
    private void removeReference(CopyOnWriteArrayList<GalnofenCallback> pList, GalnofenCallback pCallback){
        if (pCallback instanceof Activity){
            for (GalnofenCallback callback : pList){
                if (callback  instanceof CallbackReference){
                    if (((CallbackReference)callback ).get() != null){
                        if (((CallbackReference) callback ).get() == pCallback){
                            pList.remove(callback);
                        }
                    }else {
                        pList.remove(callback);
                    }
                }
            }
        }
        else{
            pList.remove(pCallback);
        }
    }
    /** Add a concrete callback object to be invoked when -
     * {@link #getCallback(Class)} is called with the corresponding GalnofenCallback interface clazz
     * @param callback the concrete callback object
     */
    public void addCallback(GalnofenCallback callback){
        addCallback(callback,channelManager.getDefaultChannel());
    }

    public void addCallback(GalnofenCallback callback,Channel pChannel){
        try{
            if (callback!=null){
                boolean updated = false;
                // Registers under each interface the class declares directly that extends
                // GalnofenCallback; interfaces inherited through a superclass are not listed by
                // getInterfaces.
                for(Class interfaceClass:callback.getClass().getInterfaces()){
                    try{
                        if (GalnofenCallback.class.isAssignableFrom(interfaceClass)){
                            CopyOnWriteArrayList callbackList = this.getCallbackContainer(interfaceClass,pChannel);

                            // A callback already in the list is not added twice.
                            if (!containsReference(callbackList,callback)){
                                if (callback instanceof Activity){
                                    callbackList.add(new CallbackReference((Activity)callback));
                                }else{
                                    callbackList.add(callback);
                                }
                                updated = true;
                            }
                        }


                    }catch (Exception pE){
                        log.d(pE);
                    }
                }
                // Change listeners hear only when some list changed, so adding the same callback
                // again is silent.
                if (updated){
                    CallbackChangeCallback callbackChangeCallback = getCallback(CallbackChangeCallback.class, pChannel);
                    if (callbackChangeCallback != null){
                        callbackChangeCallback.onCallbackAdd(callback);
                    }
                }
            }else{
                log.e("Failed to add callback %s is null",callback);
            }
        }catch (Exception e){
            log.e(e);
        }
    }
    public void addCallback(GalnofenCallback callback,String ... pChannelIds){
        Channel[] channels = new Channel[pChannelIds.length];
        for (int i = 0; i < pChannelIds.length; i++) {
            // Unknown ids create new channels.
            channels[i] = getChannel(pChannelIds[i]);
        }
        addCallback(callback,channels);
    }

    public void addCallback(GalnofenCallback callback,Channel ... pChannels){
        for (Channel itemChannel : pChannels) {
            addCallback(callback,itemChannel);
        }
    }

    public void addCallbackToSystemChannel(GalnofenCallback callback,String ... pChannelIds) {
        // System channel first, then the named ones.
        addCallback(callback,getChannelManager().getSystemChannel());
        addCallback(callback,pChannelIds);
    }

    /** Gets the corresponding callback object that handles to the specified clazz.
     * @param clazz the callback interface to be searched for i.e. MyActivityCallback.class .
     * @return T: the GalnofenCallback implementation that handles the corresponding concrete callback object.
     */
    public <T extends GalnofenCallback> T getCallback(Class<? extends GalnofenCallback> clazz) {
        return getCallback(clazz,channelManager.getDefaultChannel());
    }

    /**  this function will return a Proxy object of  /<T extends GalnofenCallback/>  by the specified clazz which will invoke to T methods inside
     *
     * @param clazz pass  /<T extends GalnofenCallback/> class (j-generic style)
     * @param channels channel to get callback of listener
     * @return Proxy Object
     */
    public <T extends GalnofenCallback> T getCallback(final Class<? extends GalnofenCallback> clazz, final Channel ... channels){
        GalnofenCallback callbackInstance = null;
        try{
            InvocationHandler handler = new InvocationHandler() {

                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // toString, hashCode and equals answer for the handler, with no listener called.
                    if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                    // Listeners are gathered anew on every call. The set runs a plain callback on
                    // several channels once, but an Activity has one wrapper per channel, so it
                    // runs once per channel.
                    HashSet listeners = new HashSet<GalnofenCallback>();
                    for(int i =0;i< channels.length;i++){
                        // Lookup uses the interface that declares the method, so a method
                        // inherited from a parent interface reaches the parent's listeners.
                        listeners.addAll(getCallbackContainer(method.getDeclaringClass(),channels[i]));
                    }
                    for (Object itemCallback : listeners) {
                        //if GalnofenCallback is from  CallbackChangeCallback and target is item
                        if (method.getDeclaringClass() == CallbackChangeCallback.class && itemCallback == args[0]) continue;

                        try {
                            if (itemCallback instanceof CallbackReference){
                                if (((CallbackReference)itemCallback).get() != null &&   itemCallback instanceof GalnofenCallback){
                                    method.invoke(  ((CallbackReference) itemCallback).get() ,args);
                                }
                            }else{
                                method.invoke(itemCallback, args);
                            }

                        } catch (Throwable pE) {
                            log.e(new GalnofenException(pE));
                            if (pE instanceof InvocationTargetException) {
                                log.e("[cause]" + ((InvocationTargetException) pE).getCause());
                                log.e("[target exception]" + ((InvocationTargetException) pE).getTargetException());
                            }

                        }
                    }
                    // Listener results are discarded; a method returns the proxy itself where its
                    // return type takes it, else null.
                    return method.getReturnType().isInstance(proxy) ? proxy : null;
                }
            };
            // The proxy implements only the requested interface and is built even with no
            // listeners, so callers get an object to call.
            callbackInstance = (GalnofenCallback) Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, handler);

        }catch(ClassCastException e){
            log.e(e);
        }
        return(T) callbackInstance;
    }

    public <T extends GalnofenCallback> T getCallbackOnSystemChannel(Class<? extends GalnofenCallback> clazz,String ... addedChannelId) {
        Channel[] channels = new Channel[addedChannelId.length+1];
        for (int i = 0; i < addedChannelId.length; i++) {
            channels[i] = getChannel(addedChannelId[i]);
        }
        // System channel goes last, after the named ones.
        channels[addedChannelId.length] = getChannelManager().getSystemChannel();
        return getCallback(clazz,channels);
    }

    public Channel getChannel(String pChannelId){
        return channelManager.getChannel(pChannelId);
    }

    public ChannelManager getChannelManager() {
        return channelManager;
    }

    public boolean hasCallback(Class<? extends GalnofenCallback> clazz) {
        return hasCallback(clazz,channelManager.getDefaultChannel());
    }
    public boolean hasCallback(Class<? extends GalnofenCallback> clazz,Channel pChannel) {
        // Also creates an empty entry for this pair if none existed.
        return !getCallbackContainer(clazz,pChannel).isEmpty();
    }

    /**
     *  this callback should match an exact CallbackInterface (example: MuberisCallback) and be removed from GalnofenCallback CallbackCenter callbackList
     * @param callback the concrete callback object
     */
    public void removeCallback(GalnofenCallback callback){
        removeCallback(callback,channelManager.getDefaultChannel());
    }

    /**  this callback should match an exact CallbackInterface (example: MuberisCallback) and be removed from GalnofenCallback CallbackCenter callbackList
     */
    public void removeCallback(GalnofenCallback callback, Channel pChannel){
        try{
            if (callback!=null){
                boolean updated = false;
                for(Class interfaceClass:callback.getClass().getInterfaces()){
                    try{
                        if (GalnofenCallback.class.isAssignableFrom(interfaceClass)){

                            CopyOnWriteArrayList callbackList = getCallbackContainer(interfaceClass, pChannel);
                            if (containsReference(callbackList,callback) ){
                                removeReference(callbackList,callback);
                                updated = true;
                            }
                        }
                    }catch (Exception pE){
                        log.d(pE);
                    }
                }
                if (updated){
                    // Removal is announced on the default channel, whatever channel it was removed
                    // from.
                    CallbackChangeCallback callbackChangeCallback = getCallback(CallbackChangeCallback.class, channelManager.getDefaultChannel());
                    if (callbackChangeCallback != null){
                        callbackChangeCallback.onCallbackRemove(callback);
                    }
                }
            }else{
                log.e("Failed to remove callback %s is null",callback);
            }
        }catch (Exception e){
            log.e(e);
        }
    }

    public void removeCallback(GalnofenCallback callback, String ... pChannelIds){
        Channel[] channels = new Channel[pChannelIds.length];
        for (int i = 0; i < pChannelIds.length; i++) {
            channels[i] = getChannel(pChannelIds[i]);
        }
        removeCallback(callback,channels);
    }

    public void removeCallback(GalnofenCallback callback, Channel ... pChannels){
        for (Channel itemChannel : pChannels) {
            removeCallback(callback,itemChannel);
        }
    }

    public void removeCallbackOnSystemChannel(GalnofenCallback callback,String ... pChannelIds) {
        removeCallback(callback,getChannelManager().getSystemChannel());
        removeCallback(callback, pChannelIds);
    }

    /**
     *  this callback should match an exact CallbackInterface (example: MuberisCallback)
     * empty the clazz's CallbackList ,then add the concrete callback to clazz GalnofenCallback CallbackCenter callbackList
     * @param callback the concrete callback object
     */
    public void setCallback(GalnofenCallback callback) {
        setCallback(callback, channelManager.getDefaultChannel());
    }

    public void setCallback(GalnofenCallback callback, Channel pChannel){
        try {
            Class<? extends GalnofenCallback>[] interfaces = (Class<? extends GalnofenCallback>[]) callback.getClass().getInterfaces();
            // On the system channel nothing is cleared; the callback is only added.
            if (pChannel != channelManager.getSystemChannel()){
                for(int i = 0,count = interfaces.length  ; i < count; i++){
                    Class callbackInterface = interfaces[i];
                    // Change listeners are kept so they still hear about the replaced callbacks.
                    if (GalnofenCallback.class.isAssignableFrom(callbackInterface) && callbackInterface != CallbackChangeCallback.class){
                        CopyOnWriteArrayList callbackList = getCallbackContainer(callbackInterface, pChannel);
                        //Invoke all callback with their onCallbackRemove

                        for (Object oldCallback : callbackList){
                            CallbackChangeCallback callbackChangeCallback = getCallback(CallbackChangeCallback.class, pChannel);
                            // Each existing listener is announced as removed before the list is
                            // cleared.
                            callbackChangeCallback.onCallbackRemove((GalnofenCallback) oldCallback);
                        }
                        callbackList.clear();
                    }
                }
            }
            // Adding then announces the new callback through onCallbackAdd.
            addCallback(callback,pChannel);
        } catch (Exception e) {
            log.e(e);
        }
    }

    public void setCallback(GalnofenCallback callback, String ... pChannelIds){
        Channel[] channels = new Channel[pChannelIds.length];
        for (int i = 0; i < pChannelIds.length; i++) {
            channels[i] = getChannel(pChannelIds[i]);
        }
        setCallback(callback,channels);
    }

    public void setCallback(GalnofenCallback callback, Channel ... pChannels){
        for (Channel itemChannel : pChannels) {
            setCallback(callback,itemChannel);
        }
    }
}
