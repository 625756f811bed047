/*
 * Gates API calls until the first init response arrives. execute sends "init" straight to the
 * ApiManager and queues every other method, and handleResponse replays the queue and then opens
 * the gate. createRequest adds install, upgrade and device data to init params before delegating
 * to the base handler. The response also acknowledges a new install and can install a per-key
 * table of base URIs through Api.setUrlMap.
 */
package galnofen.android.core.api;

import android.util.Pair;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.services.AppTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitApiHandler extends BaseApiHandler implements ApiHandler {

    private final ApiHandlerRegistry apiHandlerRegistry;
    private final ApiManager apiManager;
    private final AppTracker appTracker;
    private final GalnofenContext context;

    /**
     * Nothing here resets this flag, so after the first init response every call goes directly to
     * the manager.
     */
    private final AtomicBoolean allowApiGoingThroughToApiManager = new AtomicBoolean(false);

    /**
     * Holds the method name and params of calls made before the gate opened, in arrival order.
     */
    private final ConcurrentLinkedQueue<Pair<String, JSONObject>> buffer = new ConcurrentLinkedQueue<Pair<String, JSONObject>>();

    /**
     * The only method allowed through before the gate opens is init, so the call that opens the
     * gate is never itself queued.
     */
    private final ArrayList<String> whiteList = new ArrayList<String>(){
        {
            add("init");
        }
    };


    public InitApiHandler(ApiHandlerRegistry apiHandlerRegistry, ApiManager apiManager, AppTracker appTracker, GalnofenContext context){
        super();
        this.apiHandlerRegistry = apiHandlerRegistry;
        this.apiManager = apiManager;
        this.appTracker = appTracker;
        this.context = context;
    }

    /**
     * The request is built by the handler registered for that method, not necessarily by this
     * class.
     */
    private void submitApiToApiManager(String apiMethod, JSONObject params) throws ApiException{
        ApiHandler apiHandler = apiHandlerRegistry.getApiHandler(apiMethod);
        ApiRequest apiRequest = apiHandler.createRequest(params);
        apiManager.execute(apiRequest);
    }

    @Override
    public ApiRequest createRequest(JSONObject params) {

        // A null params object is replaced so the keys below can be added; otherwise the caller's
        // object is changed in place.
        if (params == null){
            params = new JSONObject();
        }

        // The install timestamp is sent on every init until a response echoes it back and
        // handleResponse sets the acknowledgement.
        if (!appTracker.isNewInstallAck()){
                try {
                    params.put("newInstall", context.getNewInstallTs());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

        if (appTracker.isAppUpgrade()){
            try {
                params.put("upgradeInstall", appTracker.getAppVersionHistory());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try{
            JSONObject header = null;
            if (params.has("header")){
                header = params.getJSONObject("header");
            }

            if (header == null){
                header = new JSONObject();
            }

            header.put("device", context.getDeviceJson());

            params.put("header", header);

        } catch (JSONException e){
            logger.d(e);
        }


        return super.createRequest(params);
    }

    /**
     * A call that fails to build or submit is printed and dropped, not queued.
     */
    public void execute(String apiMethod, JSONObject params){

        if (allowApiGoingThroughToApiManager.get() || whiteList.contains(apiMethod)) {
            try {
                submitApiToApiManager(apiMethod, params);
            } catch (ApiException e) {
                e.printStackTrace();
            }
        } else {
            buffer.add(new Pair<String, JSONObject>(apiMethod, params));
        }

    }

    public String getApiMethod() {
        return "init";
    }

    public void handleFailure(Api api, ApiPayload apiPayload) {
        // do nothing on failure.
    }

    public void handleResponse(Api api, ApiPayload apiPayload) {

        if (!appTracker.isNewInstallAck()){
            // Only a non-zero echo equal to the locally stored install time counts; a missing
            // value reads as 0 and leaves the flag unset.
            long newInstall = apiPayload.getApiParams().getParamTraverse("newInstall").asLong(0);

            if(newInstall != 0 &&  newInstall == context.getNewInstallTs()){
                appTracker.setNewInstallAck(true);
            }
        }

        JSONObject apiUrls = apiPayload.getApiParams().getParamTraverse("apiUrls").asJSONObject(null);
        // The table is applied only when it includes a "_" key, and every key, "_" included,
        // becomes a list of URIs.
        if (apiUrls != null && apiUrls.length() > 0 && apiUrls.has("_")){
            HashMap<String, List<URI>> map = new HashMap<String, List<URI>>();
            Iterator<String> iterator = apiUrls.keys();

            while(iterator.hasNext()){
                try {
                    String key = iterator.next();
                    JSONArray value = apiUrls.getJSONArray(key);
                    List<URI> uris = new ArrayList<URI>();
                    for (int i = 0; i < value.length(); i++) {
                        try {
                            uris.add(URI.create(value.getString(i)));
                        } catch (Exception e) {
                            logger.e("set url failed", e);
                            // invalid url
                        }
                    }
                    // A key whose entries are all invalid, or whose value is not an array, is left
                    // out rather than stored empty.
                    if (uris.size() > 0){
                        map.put(key, uris);
                    }
                } catch (Exception e){
                    logger.e("set url failed", e);
                    // ignore if there's any parsing error for this particular api
                }

                // This runs inside the loop, so setUrlMap is called again after each key once the
                // map holds an entry.
                if(map.size() > 0){
                    Api.setUrlMap(map);
                }
            }

        }

        // Replays buffered calls in arrival order before the gate opens, taking each off the
        // buffer. A call that fails to build is logged and skipped.
        for (Pair<String, JSONObject> buffered: buffer){
            // ConcurrentLinkedQueue iterators tolerate removal during iteration, so taking each
            // entry off here does not break the loop.
            buffer.remove(buffered);
            try {
                submitApiToApiManager(buffered.first, buffered.second);
            } catch (ApiException e) {
                logger.e(e);
            }
        }

        // The gate opens only after the replay, so calls that arrive during it are still queued
        // rather than overtaking the buffered ones.
        allowApiGoingThroughToApiManager.set(true);
    }

    public boolean isSameCall(JSONObject newParams, JSONObject oldParams) {
        return true;
    }

    public ApiRequest handleRetry(ApiPayload apiPayload){
        // Rather than calling createRequest again, this wraps the same payload in a new request,
        // so the params already built into it are reused.
        ApiRequest request = new ApiRequest();

        // give it one more attempt.
        apiPayload.incrementAttemptsRemaining(1);

        request.setApiPayload(apiPayload);

        return request;
    }
}
