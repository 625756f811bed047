/*
 * Common result fields of an API reply; the response listener compares code with CODE_SUCCESS to
 * choose between the success and failure callbacks.
 */
package com.velnorix.gameplugin.http.response;

/**
 * 接口请求基类，用于返回信息的通用结果
 * 
 * 
 */
public class BaseResponse {
	public static final int CODE_SUCCESS = 0;

	/**
	 * Any code other than CODE_SUCCESS counts as failure; this value is reported when the parser
	 * returns null.
	 */
	public static final int CODE_FAIL = -1;

	/** 请求的结果 **/
	private int code;
	/** 返回信息 **/
	private String message;
	private int isContinue;

	public int getCode() {
		return code;
	}

	public int getIsContinue() {
		return isContinue;
	}

	public String getMessage() {
		return message;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setIsContinue(int isContinue) {
		this.isContinue = isContinue;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "BaseResponse [code=" + code + ", message=" + message
				+ ", isContinue=" + isContinue + "]";
	}

}
