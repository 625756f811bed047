/*
 * Adds the int read from the reply's "start_ad" key to the common result fields.
 */
package com.velnorix.gameplugin.http.response;

/**
 * @Description: 启动页广告请求结果
 */
public class HasStartAdResponse extends BaseResponse {
	private int start_ad;

	public int getStart_ad() {
		return start_ad;
	}

	public void setStart_ad(int start_ad) {
		this.start_ad = start_ad;
	}

}
