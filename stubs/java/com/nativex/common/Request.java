// Stand-in for the ad SDK's server request (com.nativex.common.Request): a subclass fills in the
// action, URL and body; execute() sends it over HttpURLConnection on the calling thread.
package com.nativex.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			Response response = generateResponse();
			response.setResponse(body.toString("UTF-8"));
			return response;
		} finally {
			connection.disconnect();
		}
	}

	/** Sends a JSON body by POST to the URL, for calls that need no request type of their own. */
	public static Response postJson(String url, final String json) throws IOException {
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
