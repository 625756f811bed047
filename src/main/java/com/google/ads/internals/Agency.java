/*
 * Agency is a single shared instance that gathers ads for display and passes them to AddActivity.
 * A YiView connects through getInstance(YiView), which also records the MAC parameter. AddActivity
 * registers through getInstance(AddActivity). Requests build a query string from screen width, MAC
 * and fixed parameters, hand it to AdGet with this Agency, and start a WaitThread. As a Wait4,
 * this Agency answers ShouldWait and, through callback, passes the newest collected ad to
 * AddActivity. The _AdToShow vector is the state shared by these paths.
 */
package com.google.ads.internals;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.google.ads.AddActivity;

import java.io.File;
import java.util.Vector;

// 广告交易中心，管理者
public class Agency implements Wait4{

	public static final String _LocalImageUrl = "http://sdk.api.ads.example/static/img/default.jpg";
	public static final String _LocalImagePath = AdGet._sImageRoot + "local";

	private Context _Context;
	// 单例模式
	private static final Agency _Agency = new Agency();

	private AddActivity _AdManager;
	private Agency() {
	}

	/**
	 * The order matters: initMacString reads _ClientView, so connect must run first.
	 */
	public static Agency getInstance(YiView client) {
		_Agency.connect(client);
		_Agency.initMacString();
		return _Agency;
	}
	/**
	 * _AdManager must be set this way before getContext, processRequestAll, processLocal or
	 * callback run, because each of them dereferences it.
	 */
	public static Agency getInstance(AddActivity ym) {
		_Agency._AdManager = ym;
		return _Agency;
	}

	public Context getContext() {
		return _AdManager.getContext();
	}

	public AddActivity getYM() {
		return _AdManager;
	}

	public Vector<AdInfo> getAds() {
		return _AdToShow;
	}

	// 初始化mac字符串
	private void initMacString() {
		WifiManager wifi = (WifiManager) _ClientView.getContext().getSystemService(
				Context.WIFI_SERVICE); 
        WifiInfo info=wifi.getConnectionInfo();
		// Each call replaces _MacString with a fresh "&mac=" plus the address, so repeated
		// connects don't stack the parameter.
		_MacString="&mac="+info.getMacAddress();
	}

	// 连接广告客户
	private void connect(YiView clientView) {
		_ClientView = clientView;
	}

	// 广告公司处理信息
	public boolean processMessage(String msg) {
		// Returns false only when no view is connected or the message is null or empty; an
		// unrecognised message still returns true and does nothing.
		if (_ClientView == null || msg == null || msg.equals(""))
			return false;
		if (msg.equals("request"))
			processRequest();
		else if (msg.equals("local"))
			processLocal();
		else if (msg.equals("destroy"))
			processDestroy();
		else if(msg.equals("resume"))
			resume();
		return true;

	}
	// 处理广告服务器请求
	private void processRequest() {
		String type = "type=get";
        
		// 获取屏幕大小
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) _ClientView.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
		int ScreenWidth = mDisplayMetrics.widthPixels;
		// With a 1080-pixel-wide screen this yields "&screenwidth=1080".
		String screenwidth = _ScreenwidthsString + ScreenWidth;
		// 请求广告
		String url = _RequestString + type + _FormatString + _MacString
				+ _FromString + screenwidth;
		// AdGet receives this Agency. ShouldWait stays true until _AdToShow holds at least one ad.
		new AdGet(this, url);
		new WaitThread(this, 200).start();
	}
	public void processRequestAll(Context context) {
		// The context is kept for processDestroy; until this method runs, processDestroy passes a
		// null _Context to AddActivity.getInstance.
		_Context=context;
		String type = "type=getall";

		// 获取屏幕大小
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
		int ScreenWidth = mDisplayMetrics.widthPixels;
		String screenwidth = _ScreenwidthsString + ScreenWidth;
		
		// 请求广告
		String url = _RequestString + type + _FormatString + _MacString
				+ _FromString + screenwidth + "&appname="+_AdManager.getAppId();
		MyLog.i("version528", "request url:"+url);
		// Unlike processRequest, this URL also carries the app id, and the wait below gets an
		// explicit 20000 time-out.
		new AdGet(this, url);
		WaitThread waitThread=new WaitThread(this, 200);
		waitThread.setTimeOut(20000);
		waitThread.start();
	}
	public void setpause(){
		ispause=true;
	}
	public void resume(){
		// Restarts waiting only after setpause and only if ads were already collected, then clears
		// the pause flag so a second resume does nothing.
		if(_AdToShow.size()!=0 && ispause){
			WaitThread waitThread=new WaitThread(this, 200);
			waitThread.setTimeOut(20000);
			waitThread.start();
			ispause=false;
			MyLog.i("resume", "resume");
		}
	}
	
	// 处理加载本地广告消息
	private void processLocal() {
		// Nothing happens unless the default image has already been saved under _LocalImagePath.
		File file = new File(_LocalImagePath);
		if (file.exists()) {
			Log.i("local", _LocalImagePath);
			AdInfo ad = new AdInfo("local");
			ad.setImagePath(_LocalImagePath);
			ad.setLinkUrl(_LocalLinkUrl);
			ad.setId(1);
			_AdToShow.add(ad);

			// get(0) is the oldest entry, so this local ad is the one sent only when the vector
			// was empty beforehand.
			_AdManager.addAd(_AdToShow.get(0));
		}
	}

	// 处理销毁广告消息
	private void processDestroy() {
		AddActivity.getInstance(_Context).destroyBySelf();
	}
    public void removead(){
    	// Drops the newest ad, the same one callback sends; on an empty vector Vector.remove(-1)
    	// throws ArrayIndexOutOfBoundsException.
    	_AdToShow.remove(_AdToShow.size() - 1);
    }

	// 回调函数，通知客户广告已经收集
	@Override
	public void callback() {

		MyLog.i("Agency", "has send ad");

		// 选取其中一张广告图片加载
		if(_AdToShow.size()>0){
		// Takes the last element, the most recently collected ad.
		_AdManager.addAd(_AdToShow.get(_AdToShow.size() - 1));
		}

	}
	
	/**
	 * Set by setpause and cleared by resume once waiting restarts.
	 */
	private boolean ispause =false;
	private YiView _ClientView;

	private final String _LocalLinkUrl = "http://www.apps.example/d?id=4275"; // 本地广告链接地址
	private final String _RequestString = "http://sdk.api.ads.example/ads/do.ashx?"; // 请求广告字符串
	private final String _TypeString = "type=";
	private final String _FormatString = "&format=json"; // 格式为json
	/**
	 * Holds only the bare key until initMacString fills in the address.
	 */
	private String _MacString = "&mac=";
	private final String _FromString = "&from=partner"; // 广告来源
	private final String _ScreenwidthsString = "&screenwidth="; // 手机屏幕宽度
	
	// 广告容器
	private Vector<AdInfo> _AdToShow = new Vector<AdInfo>();

	/**
	 * True while no ad has been collected yet.
	 */
	@Override
	public boolean ShouldWait() {
		MyLog.i("Agency", "ads:"+_AdToShow.size());
		return _AdToShow.size()==0;
	}

	@Override
	public void printTimeOut() {
	}

}
