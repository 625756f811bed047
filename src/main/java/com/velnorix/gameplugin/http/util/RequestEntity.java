/*
 * Holds request settings read by HttpRequest: url and requestType (GET by default) at
 * construction, requestData as the body and requestMap as the parameters.
 */
package com.velnorix.gameplugin.http.util;

import android.content.Context;

import com.android.volley.Request;

import java.util.HashMap;

public class RequestEntity
{
	
	public Context context;
    public String url;
    public HashMap requestMap;
    public int requestType = Request.Method.GET;
    public byte[] requestData;

}
