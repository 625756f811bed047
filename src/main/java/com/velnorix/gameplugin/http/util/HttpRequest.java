/*
 * Volley request whose response is read as a String and passed to the given listener, with url,
 * method, body and parameters taken from a RequestEntity. Unless
 * GlobalConfig.CURRENT_NETWORK_STATE_TYPE is 4, it asks for gzip and, when parsing, unpacks the
 * body if it starts with the gzip magic bytes. When the value is 4, it decodes the raw body with
 * the charset from the response headers.
 */
package com.velnorix.gameplugin.http.util;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.velnorix.gameplugin.constants.GlobalConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HttpRequest extends Request<String>
{
	public final static String TAG = HttpRequest.class.getName();
	
    private Response.Listener<String> listener;
    private RequestEntity requestEntity;

    public HttpRequest(RequestEntity requestEntity, Response.Listener<String> listener,
            Response.ErrorListener errorListener)
    {
        // Method and url are fixed here from the entity, so later changes to the entity's url or
        // requestType do not affect this request.
        super(requestEntity.requestType, requestEntity.url, errorListener);
        this.listener = listener;
        this.requestEntity = requestEntity;
        
    }
    
    private static byte[] readBody(byte[] responseData) throws IOException {
    	InputStream inputStream = null;
    	BufferedInputStream bufferedStream = null;
    	ByteArrayOutputStream bin = null;
    	try
    	{
    		inputStream = new ByteArrayInputStream(responseData);
    		bufferedStream = new BufferedInputStream(inputStream);
    		// Marking before the two-byte peek and resetting afterwards lets the chosen stream
    		// start from the first byte, which GZIPInputStream needs to read the header.
    		bufferedStream.mark(2);
    		byte[] gizp = new byte[2];
    		int ret = bufferedStream.read(gizp);
    		bufferedStream.reset();
    		 
    		// 根据前两个字节判断是否为gzip数据
    		if((ret != -1) && ((gizp[0]<<8|gizp[1]&0xff) == 0x1f8b)) {
    			Loger.i("HttpResp", " is GZIPInputStream  ");
    			inputStream = new GZIPInputStream(bufferedStream);
    		} else {
    			Loger.i("HttpResp", " not GZIPInputStream");
    			inputStream = bufferedStream;
    		}
    		
    		bin = new ByteArrayOutputStream();
    		int c = -1;
    		byte[] buffer  = new byte[100];
    		while ((c = inputStream.read(buffer)) > 0) {
    			bin.write(buffer, 0, c);
    		}
    		// 关闭流资源
    		bin.flush();
    		bin.close();
    	}
    	catch (Exception e)
    	{
    		Loger.e("HttpResp", e.toString(), e);
    	}
    	finally
    	{
    		if (bufferedStream != null) {
    			bufferedStream.close();
    		}
    		if (inputStream != null) {
    			inputStream.close();
    		}
    	}
    	return bin.toByteArray();
        
    }


    @Override
    protected void deliverResponse(String response)
    {
        
        Loger.i(TAG, "response---" + response);
        listener.onResponse(response);
    }

    @Override
    public byte[] getBody() throws AuthFailureError
    {
        if(requestEntity.requestData == null)
            return super.getBody();
        else
            return requestEntity.requestData;
    }
    
    @Override
    public Map<String, String> getHeaders() {
    	Map<String, String> map = new HashMap<String, String>();
    	// Only GET and POST can get the gzip header; every other method sends no extra headers.
    	switch (getMethod()) {
    	case Request.Method.GET:
        	if (GlobalConfig.CURRENT_NETWORK_STATE_TYPE != 4) {
        		map.put("Accept-Encoding", "gzip");
        	}
			break;
		case Request.Method.POST:
        	if (GlobalConfig.CURRENT_NETWORK_STATE_TYPE != 4) {
        		map.put("Accept-Encoding", "gzip");
        	}
			break;
		default: 
			break;
		}
    	return map;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError
    {
        // When requestMap is set it supplies the request parameters; otherwise Volley's default is
        // used.
        if(requestEntity.requestMap == null)
            return super.getParams();
        else
            return requestEntity.requestMap;
    }
    
    @Override
    public String getUrl() {
    	Loger.d(TAG,"url---"+super.getUrl());
    	return super.getUrl();
    }
    
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
    	String response_value;
		try {
			// readBody handles both gzip and plain bodies, and the bytes are decoded with the
			// platform default charset; any exception on either path falls back to the raw bytes
			// in that default charset.
			if (GlobalConfig.CURRENT_NETWORK_STATE_TYPE != 4) {
				response_value = new String(readBody(response.data));
			} else {
				response_value = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			}
		} catch (Exception e) {
			response_value = new String(response.data);
		}
        // Cache headers are parsed so Volley can keep the string result in its cache.
        return Response.success(response_value,HttpHeaderParser.parseCacheHeaders(response));
    }

}
