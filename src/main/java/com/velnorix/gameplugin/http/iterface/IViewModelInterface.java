package com.velnorix.gameplugin.http.iterface;

import android.os.Handler;

/**
 * Callbacks for one BaseModel load. tag is the model's getTag(), so one listener can tell several
 * models apart.
 */
public interface IViewModelInterface {
	/**
	 * 数据加载获取成功
	 * 
	 * @param tag
	 * @param result
	 */
	public void onSuccessLoad(int tag, Object result);

	/**
	 * 数据加载获取失败
	 * 
	 * @param tag
	 * @param code
	 */
	public void onFailLoad(int tag, int code);

	/**
	 * 数据加载过程中出现异常
	 * 
	 * @param tag
	 * @param e
	 */
	public void onExceptionLoad(int tag, Exception e);

	/**
	 * 数据开始加载
	 * 
	 * @param tag
	 */
	public void onPreLoad(int tag);
	
	/**
	 * 获取对应线程的hanlder
	 * @return
	 */
	public Handler getHandler();

}
