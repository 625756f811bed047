// Stand-in for the ad SDK's server response (com.nativex.common.Response): the body of an answer.
package com.nativex.common;

public class Response {
	private String response;

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
