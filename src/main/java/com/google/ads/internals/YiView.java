/*
 * YiView is a View that draws one ad bitmap with a close button over its right edge and turns taps
 * into clicks, downloads and dismissals. The constructor connects it to Agency, reads screen size
 * and orientation, builds a MachineRect against a 720×1280 design, and reads the device id. show
 * loads and scales the ad and close-button images from disk and sets _ShowAd. onDraw redraws until
 * that flag is set, then reports one view per ad. Touches on the image report a click and may
 * start an APK download. Touches on the image or on the close area send "destroy" to Agency and
 * schedule a new request.
 */
package com.google.ads.internals;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.ads.AddActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") public class YiView extends View {

	public YiView(Context context) {
		super(context);
		setFocusable(true);

		// 获取广告住管理Agency
		_Agency = Agency.getInstance(this);
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(mDisplayMetrics);
		_Width = mDisplayMetrics.widthPixels;
		_Height = mDisplayMetrics.heightPixels;

		// True only when the current configuration is landscape.
		_Islandscape=context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE?false:true;
		// Height is passed before width here, matching the design size that follows (1280 before
		// 720).
		_MachineRect = new MachineRect(SCALETYPE.SCALETYPE_ALLSCALE,_Islandscape,_Height,_Width, YiView._nDesignH,
				YiView._nDesignW);
		
		TelephonyManager telephonyManager=(TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
	    _Imei=telephonyManager.getDeviceId(); 

	}

	/**
	 * Always returns true, even when a file can't be read: IOException is only logged, and _ShowAd
	 * then keeps its earlier value if the failure happens before it is set.
	 */
	public boolean show(AdInfo ad) {
		_Ad = ad;
		_ViewSent = false;
		try {
			if (ad.type().equals("local")) {
				InputStream imageStream = new FileInputStream(_Ad.getImagePath());
				_Image = BitmapFactory.decodeStream(imageStream);
                // For "local" ads the height comes from the width. At 1080 pixels, rate =
                // 1080/1100 ≈ 0.982, giving a height of (int)(0.982×144) = 141. In landscape the
                // rate is cut to two thirds, about 0.655, giving 94.
                float rate=_Width/1100.0f;
                if(_Islandscape)rate=rate/3*2;
				_Image = Bitmap.createScaledBitmap(_Image,
						_Width, (int)(rate*144),
						false);
				imageStream.close();
			} else {
				InputStream imageStream = new FileInputStream(ad.getImagePath());
				_Image = BitmapFactory.decodeStream(imageStream);
				// Other ads are stretched to screen width but keep their decoded height.
				_Image = Bitmap.createScaledBitmap(_Image,_Width, _Image.getHeight(), false);
				imageStream.close();
			}

			InputStream closeButtonStream = new FileInputStream(_CloseButtonImagePath);
			_CloseButton = BitmapFactory.decodeStream(closeButtonStream);

			// _AdX and _AdY are only taken from the scaled bitmap after the close button has
			// loaded, so both hit tests in onTouchEvent use the scaled size.
			_ShowAd = true;

			_AdX = _Image.getWidth();
			_AdY = _Image.getHeight();
			MyLog.i("YiView", "has init _Image");
			closeButtonStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * Same as show(AdInfo) except that the target width is adwidth instead of the screen width;
	 * the local-ad example works the same way with adwidth in place of the width.
	 */
	public boolean show(AdInfo ad,int adwidth) {
		_Ad = ad;
		_ViewSent = false;
		try {
			if (ad.type().equals("local")) {
				InputStream imageStream = new FileInputStream(_Ad.getImagePath());
				_Image = BitmapFactory.decodeStream(imageStream);
                float rate=adwidth/1100.0f;
                if(_Islandscape)rate=rate/3*2;
				_Image = Bitmap.createScaledBitmap(_Image,
						adwidth, (int)(rate*144),
						false);
				imageStream.close();
			} else {
				InputStream imageStream = new FileInputStream(ad.getImagePath());
				_Image = BitmapFactory.decodeStream(imageStream);
				_Image = Bitmap.createScaledBitmap(_Image,adwidth, _Image.getHeight(), false);
				imageStream.close();
			}

			InputStream closeButtonStream = new FileInputStream(_CloseButtonImagePath);
			_CloseButton = BitmapFactory.decodeStream(closeButtonStream);

			_ShowAd = true;

			_AdX = _Image.getWidth();
			_AdY = _Image.getHeight();
			MyLog.i("YiView", "has init _Image");
			closeButtonStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	public void destroyAd() {
		_ShowAd = false;
		// _Destroyed stops onDraw from requesting further redraws once the ad is gone.
		_Destroyed = true;
		invalidate();
	}

	public boolean hasShowAd() {
		return _ShowAd;
	}

	public void sendRequest() {
		_Agency.processMessage("request");
	}

	private int _Width;
	private int _Height;
	private boolean _Destroyed = false;
	private boolean _ShowAd = false;
	private boolean _ViewSent = false;// 当前广告的展示已上报
	/**
	 * Width and height of the scaled ad bitmap; they bound the tap areas and place the close
	 * button.
	 */
	private float _AdX;
	private float _AdY;
	private Agency _Agency;
	private boolean _Islandscape;
	private Bitmap _Image = null;
	private Bitmap _CloseButton = null;
	private AdInfo _Ad = new AdInfo("");
	private String _Imei;
	public static final String _CloseButtonImageUrl = "http://sdk.api.ads.example/static/img/close.png";
	public static final String _CloseButtonImagePath = AdGet._sImageRoot
			+ "close";

	/**
	 * Supplies the close button's scale factors and scaled size, from the design rect set in
	 * onDraw.
	 */
	private MachineRect _MachineRect;// 设备矩形
	public static final int _nDesignW = 720;
	public static final int _nDesignH = 1280;
	/**
	 * Not final, unlike the width, so code elsewhere can change the value used in the design rect.
	 */
	public static int _CloseButtonHeight = 64;
	public static final int _CloseButtonWidth = 64;

	/**
	 * Shared across all views and increased after each download, so saved APK files are named 1,
	 * 2, 3 and so on under _sImageRoot.
	 */
	private static int apkid = 1;

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		// While no ad is shown and the view isn't destroyed, the else branch invalidates again, so
		// drawing repeats until show sets _ShowAd.
		if (_ShowAd) {
			super.onDraw(canvas);
			canvas
					.setDrawFilter(new PaintFlagsDrawFilter(0,
							Paint.ANTI_ALIAS_FLAG
									| Paint.FILTER_BITMAP_FLAG));
			// 设计矩形
			_MachineRect.setDesignRect(new DesignRect(_CloseButtonWidth,
					_CloseButtonHeight, new MiddlePoint(0, 0)));

			// 渲染参数
			Matrix mx = new Matrix();
			// Scaling happens before the translation, so the close button's left edge lands at
			// _AdX minus its scaled width, flush with the image's right edge.
			mx.postScale(_MachineRect.xscale(), _MachineRect.yscale());
			mx.postTranslate(_AdX - _MachineRect.width(), 0);

			AddActivity add = AddActivity.getInstance(getContext());
			// A pending pause flag is used up here instead of reporting, so a redraw after resume
			// doesn't count a second view; otherwise _ViewSent limits the view report to once per
			// shown ad.
			if (add.getIspause()) {
				add.setIsPause(false);
			} else if (!_ViewSent) {
				_ViewSent = true;
				HttpSendThread httpSendThread = new HttpSendThread(_Imei,add.getAppId());
				httpSendThread.send("view", _Ad.getId());
			}
			// 绘制广告图片
			canvas.drawBitmap(_Image, 0, 0, new Paint());

			// 绘制关闭按钮位图
			canvas.drawBitmap(_CloseButton, mx, new Paint());
			MyLog.i("imagesize", "h:" + _Image.getHeight() + ",w:"
					+ _Image.getWidth());
			MyLog.i("machinesize", "H:" + _Height + ",W:" + _Width);
		} else {
			if (!_Destroyed)
				invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (_ShowAd) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// The ad area is the image minus the close button's width on the right;
				// coordinates exactly 0 or on the edges fall outside both areas.
				if (event.getX() > 0
						&& event.getX() < _AdX
								- _MachineRect.width()
						&& event.getY() > 0 && event.getY() < _AdY) {
					// 如果广告的描述地址包含关键字，则下载
					MyLog.i("downurl", _Ad.getLinkUrl());
					// Only links containing this download marker start an APK fetch; other links
					// still count as clicks below.
					if (_Ad.getLinkUrl().contains("d?id=")) {
						Toast.makeText(getContext().getApplicationContext(), "已开始下载...",Toast.LENGTH_SHORT)
								.show();
						new ApkGetAndSaveThread(new GetAndSave(_Ad
								.getLinkUrl(), AdGet._sImageRoot
								+ apkid), this.getContext()).start();
						apkid++;
					}
					// 发生一次点击
					HttpSendThread httpSendThread = new HttpSendThread(_Imei, AddActivity.getInstance(getContext()).getAppId());
					httpSendThread.send("click", _Ad.getId());
					// The id saved is the one from AddActivity.getAd(), not _Ad.
					saveTouchedId(AddActivity.getInstance(getContext()).getAd().getId());
					// 使之无法再次点击
					_Agency.processMessage("destroy");
					MyLog.i("testurl", "has send message to destroy");
					// Both tap paths schedule a new request after 899000 ms unless the application
					// has exited by then.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							// 判断是否退出应用，是则不再刷新广告，反之则刷新
							AddActivity add = AddActivity.getInstance(getContext());
							if (!add.getApplicationExit())
								add.sendRequest(1);
						}
					}, 899000);
				}

				// The close area is the top strip of the image's right end, as tall as the scaled
				// close button.
				if (event.getX() > _AdX
						- _MachineRect.width()
						&& event.getX() < _AdX
						&& event.getY() > 0
						&& event.getY() < _MachineRect.height()) {
					_Agency.processMessage("destroy");
					new Handler().postDelayed(new Runnable() {
						public void run() {
							// 判断是否退出应用，是则不再刷新广告，反之则刷新
							AddActivity add = AddActivity.getInstance(getContext());
							if (!add.getApplicationExit())
								add.sendRequest(1);
						}
					}, 899000);
				}
				MyLog.i("close", (_MachineRect.x1()) + "," + _MachineRect.x2()
						+ ",0," + (_MachineRect.y2()) + ",");

			}

		}
		// Every event is consumed, whether or not it hit the ad or the close button.
		return true;
	}
	
    /**
     * The stored value must parse as an object with an "array" list. The id is appended,
     * duplicates included, and the object is written back under "touchedid" in "mySP". On a
     * JSONException nothing is written.
     */
    private void saveTouchedId(int adId) {
    	try {
    		JSONArray jids = new JSONObject(AdGet.getTouchedId()).getJSONArray("array");
    		jids.put(adId);
    		
	        
			JSONObject jids_sp=new JSONObject();
			jids_sp.put("array",jids);	
			SharedPreferences sp = getContext().getSharedPreferences("mySP", 0);
		    SharedPreferences.Editor editor = sp.edit();
		    editor.putString("touchedid", jids_sp.toString()).commit();
		    
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
