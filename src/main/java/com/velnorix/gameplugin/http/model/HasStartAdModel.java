/*
 * Asks whether a start-page ad should be shown. onLoad queues the request through HttpTask, and
 * onParseJsonResult turns the reply into a HasStartAdResponse.
 */
package com.velnorix.gameplugin.http.model;

import com.velnorix.gameplugin.http.response.HasStartAdResponse;
import com.velnorix.gameplugin.http.util.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 是否有需要显示的启动页广告
 * 
 */
public class HasStartAdModel extends BaseModel {

	@Override
	protected void onLoad(Object... params) {
		HttpTask.getInstance().getHasStartAdvertise(this);
	}

	@Override
	public HasStartAdResponse onParseJsonResult(String response) {
		// Both "start_ad" and "code" must be present and readable as ints, or the JSONException
		// leaves result null; e.g. {"code":0,"start_ad":1} gives code 0 and start_ad 1.
		HasStartAdResponse result = null;
		try {
			JSONObject jsonObj = new JSONObject(response);
			int start_ad = jsonObj.getInt("start_ad");
			int code = jsonObj.getInt("code");
			result = new HasStartAdResponse();
			result.setStart_ad(start_ad);
			result.setCode(code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

}
