/*
 * Request operations a model can start; HttpTask reports the results back through the model passed
 * in.
 */
package com.velnorix.gameplugin.http.util;

import com.velnorix.gameplugin.http.model.BaseModel;

public interface IHttpTaskInterface {

	/**
	 * 是否有需要显示的启动页广告
	 * 
	 * @param model
	 */
	public void getHasStartAdvertise(BaseModel model);

}
