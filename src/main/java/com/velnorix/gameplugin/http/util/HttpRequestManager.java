/*
 * Holds one Volley queue for the whole process. init creates it lazily from the application
 * context, so repeated calls don't replace it and the context passed in is not what the queue
 * keeps. addQueue forwards each request to that queue.
 */
package com.velnorix.gameplugin.http.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 持有 Volley 请求队列；init 须在第一次 addQueue 之前调用
 */
public class HttpRequestManager {

    private static final HttpRequestManager instance = new HttpRequestManager();

    private RequestQueue requestQueue;

    private HttpRequestManager() {
    }

    public static HttpRequestManager getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
    }

    public void addQueue(Request<?> request) {
        requestQueue.add(request);
    }
}
