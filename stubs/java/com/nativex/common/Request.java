// Stand-in for the ad SDK's server request (com.nativex.common.Request): a subclass fills in the
// action, URL and body; execute() sends it over HttpURLConnection on the calling thread.
package com.nativex.common;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Request {
	public enum HTTP_ACTION { GET, POST }

	private HTTP_ACTION httpAction = HTTP_ACTION.GET;
	private String requestType;
	private String url;
	private String request;

	public void setHttpAction(HTTP_ACTION httpAction) {
		this.httpAction = httpAction;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public abstract void generateRequest();

	public abstract Response generateResponse();

	public boolean shouldExecute() {
		return true;
	}

	/**
	 * Sends the request and returns the answer; null when shouldExecute() declines. A failed
	 * exchange or a status other than 200 throws IOException.
	 */
	public Response execute() throws IOException {
		if (!shouldExecute()) {
			return null;
		}
		generateRequest();
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod(httpAction.name());
			if (httpAction == HTTP_ACTION.POST && request != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(request.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException(requestType + " answered HTTP " + status);
			}
			Response response = generateResponse();
			try (InputStream in = connection.getInputStream()) {
				response.setResponse(new String(in.readAllBytes(), "UTF-8"));
			}
			return response;
		} finally {
			connection.disconnect();
		}
	}

	/** The app and device every call to the server names. */
	public static Map<String, Object> identity(Context context, int appId, String packageName) {
		UDIDs udids = new UDIDs();
		udids.addUDID("ANDROID_ID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("AppId", appId);
		body.put("PackageName", packageName);
		body.put("UDIDs", udids);
		return body;
	}

	/** Sends the body as JSON by POST to this path of the server, for calls that need no request type of their own. */
	public static Response postJson(String path, Object body) throws IOException {
		final String url = ServerConfig.applyConfiguration(path);
		final String json = new Gson().toJson(body);
		Request request = new Request() {
			@Override
			public void generateRequest() {
				setRequest(json);
			}

			@Override
			public Response generateResponse() {
				return new Response();
			}
		};
		request.setHttpAction(HTTP_ACTION.POST);
		request.setRequestType(url);
		request.setUrl(url);
		return request.execute();
	}
}
