/*
 * Process-wide singleton that builds the HTTP requests for models and queues them. The result of
 * each request goes back to its model through a ModelResponseListener or a ModelErrorListener.
 */
package com.velnorix.gameplugin.http.util;

import com.android.volley.Request;
import com.velnorix.gameplugin.http.model.BaseModel;
import com.velnorix.gameplugin.utils.PhoneMessage;

/**
 * 
 * @Description: 数据获取操作接口
 * 
 */
public class HttpTask implements IHttpTaskInterface {

    static final String TAG = HttpTask.class.getName();

    private static HttpTask instance;

    private HttpTask()
    {
    };

    /**
     * Synchronized, with a second null check, so callers that pass the unlocked check in
     * getInstance at the same moment still get a single instance.
     */
    private synchronized static void createInstance()
    {
        if (instance == null)
        {
            instance = new HttpTask();
        }
    }

    public static HttpTask getInstance()
    {
        if (instance == null)
        {
            createInstance();
        }
        return instance;
    }

    @Override
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void getHasStartAdvertise(BaseModel model) {
    	RequestEntity requestEntity = new RequestEntity();
		// URL_TAG_START_AD already ends in a query string, so the package name is appended with
		// '&'.
		requestEntity.url = HttpConstanst.URL_TAG_START_AD + "&p="	+ PhoneMessage.packageName;
		requestEntity.requestType = Request.Method.GET;
		HttpRequest request = new HttpRequest(requestEntity,new ModelResponseListener(model), new ModelErrorListener(model));
		HttpRequestManager.getInstance().addQueue(request);
    }

}
