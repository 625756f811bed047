/*
 * Activity that either forwards straight to a configured target activity or shows an ad screen
 * built entirely in code. onCreate starts a background copy of an APK asset into the cache, reads
 * a one-line JSON config asset for the target class name and channel, registers
 * PackageAddedReceiver, and then checks whether one fixed package is installed. If it is,
 * launchTargetActivity starts the target and finishes. Otherwise a loading text is shown, initView
 * builds the layout and HasStartAdModel is started; onSuccessLoad, for that model's tag, then
 * either launches the target or builds the view if it is still missing. The receiver only sets
 * lewanInstalled, and onResume reads that flag to launch the target when the screen comes back.
 */
package com.velnorix.gameplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnorix.gameplugin.app.ExceptionHandler;
import com.velnorix.gameplugin.http.iterface.IViewModelInterface;
import com.velnorix.gameplugin.http.model.HasStartAdModel;
import com.velnorix.gameplugin.http.response.HasStartAdResponse;
import com.velnorix.gameplugin.http.util.HttpRequestManager;
import com.velnorix.gameplugin.utils.DimensionUtility;
import com.velnorix.gameplugin.utils.PhoneMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONObject;

/**
 * 广告界面
 */
public class LewanPluginActivity extends Activity implements IViewModelInterface {

	/**
	 * Fully qualified class started by launchTargetActivity; stays empty, so launching does
	 * nothing, if the config asset cannot be read or parsed or lacks a classname.
	 */
	private String targetClassName = "";
    
    /**
     * Created only on the not-installed path of onCreate; initView adds to it, so initView must
     * not run before it exists.
     */
    private FrameLayout rootLayout;
    private TextView loadingText;
    /**
     * Null until initView runs; onSuccessLoad uses null to tell whether the ad screen is already
     * built.
     */
    private RelativeLayout contentLayout;
    /**
     * Assigned in both branches of initView, so it is set whichever orientation applies.
     */
    private ImageView enterButton;
	/**
	 * Assigned only on the not-installed path; onSuccessLoad compares against its tag, so it must
	 * exist before any load result arrives.
	 */
	private HasStartAdModel startAdModel;
	/**
	 * Overwritten from the current configuration in onCreate before initView runs, so this default
	 * applies only until then.
	 */
	private int orientation = Configuration.ORIENTATION_LANDSCAPE;
	/**
	 * Package-private so PackageAddedReceiver can set it; onCreate overwrites the initial true
	 * from the installed-package scan, and onResume launches the target while it is true.
	 */
	boolean lewanInstalled = true;
	private PackageAddedReceiver packageReceiver;
	
	/**
	 * 进入乐玩游戏
	 */
	private void launchTargetActivity() {
    	// With no class name configured this returns without launching or finishing, leaving the
    	// current screen in place.
    	if( !TextUtils.isEmpty(targetClassName) ){
			Intent intent = new Intent();
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        
	        intent.setClassName( this,  targetClassName);
			startActivity(intent);
	        // Finishing removes this screen from the back stack, so leaving the target does not
	        // return here.
	        this.finish();
    	}
	}   
	
	/**
	 * Runs chmod as a separate process with permission and path joined by spaces; exec returns
	 * without waiting, so the mode may not be set yet on return, and a failure to start only
	 * prints the stack trace.
	 */
	public static void chmod(String permission, String path) {
	    try {
	        String command = "chmod " + permission + " " + path;
	        Runtime runtime = Runtime.getRuntime();
	        runtime.exec(command);
	    }
	    catch (IOException e) {
	        e.printStackTrace();
	    }
	}
	
    /**
     * 界面设置
     */
    private void initView(){
    	//隐藏加载文字
    	loadingText.setVisibility(View.GONE);
    	//主界面
    	contentLayout=new RelativeLayout(this);
		RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);	
		contentLayout.setLayoutParams(contentLayoutParams);
    	contentLayout.setBackgroundColor(0xffffffff);
    	rootLayout.addView(contentLayout);
    	
    	//载入图片
    	Drawable drawable_top=loadDrawable("temp_dt/top_bg.png");
    	// loadDrawable returns null when an asset cannot be opened, in which case that view simply
    	// gets no background.
    	Drawable drawable_one=loadDrawable("temp_dt/ico_one.png");
    	Drawable drawable_two=loadDrawable("temp_dt/ico_two.png");
    	Drawable drawable_lewan=loadDrawable("temp_dt/ico_lewan.png");
    	Drawable drawable_dianji_pjz=loadDrawable("temp_dt/ico_yijianpojie.png");
    	Drawable drawable_pjyx=loadDrawable("temp_dt/ico_pojieyouxi.png");
    	
    	// The three margins, 8, 20 and 50 dp, are converted once through DimensionUtility.dip2px
    	// and reused in both layouts.
    	int smallMargin=DimensionUtility.dip2px(this, 8);
    	int mediumMargin=DimensionUtility.dip2px(this, 20);
    	int largeMargin=DimensionUtility.dip2px(this, 50);
  
    	
    	// Every orientation but landscape gets the portrait layout.
    	if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
	    	ImageView imgPic_one = new ImageView(this);
	    	imgPic_one.setBackgroundDrawable(drawable_top);
	    	
	    	// Landscape banner: 400 by 80 dp, centered horizontally, 8 dp below the top edge.
	    	int w=400,h=80;
	    	w = DimensionUtility.dip2px(this, w);
	    	h = DimensionUtility.dip2px(this, h);
	    	RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(w,h);
	    	lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    	lp.setMargins(0, smallMargin, 0, 0);
	    	imgPic_one.setLayoutParams(lp);
	    	contentLayout.addView(imgPic_one);
	    	
	    	//广告图片容器
	    	LinearLayout layout_ad_content=new LinearLayout(this);
	    	layout_ad_content.setOrientation(LinearLayout.HORIZONTAL);
	    	// The image row wraps its content and is centered in contentLayout both horizontally
	    	// and vertically.
	    	RelativeLayout.LayoutParams ad_content_rp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	ad_content_rp.addRule(RelativeLayout.CENTER_IN_PARENT);
	    	layout_ad_content.setLayoutParams(ad_content_rp);
	    	
	    	ImageView imgPic_two = new ImageView(this);
	    	imgPic_two.setBackgroundDrawable(drawable_one);
	    	ImageView imgPic_three = new ImageView(this);
	    	imgPic_three.setBackgroundDrawable(drawable_two);
	    	
	    	w=200;
	    	h=80;
	    	w = DimensionUtility.dip2px(this, w);
	    	h = DimensionUtility.dip2px(this, h);
	    	// One params object serves both images; each gets a largeMargin on the left, so the pair sits
	    	// 50 dp apart and 50 dp in from the container's left edge.
	    	LinearLayout.LayoutParams llp=new LinearLayout.LayoutParams(w, h);
	    	llp.setMargins(largeMargin, 0, 0, 0);
	    	imgPic_two.setLayoutParams(llp);
	    	imgPic_three.setLayoutParams(llp);
	    	layout_ad_content.addView(imgPic_two);
	    	layout_ad_content.addView(imgPic_three);
	    	contentLayout.addView(layout_ad_content);
	    	
	    	//乐玩父容器
	    	RelativeLayout layout_lewan=new RelativeLayout(this);
	    	layout_lewan.setBackgroundColor(0xff3499fe);
	    	h=80;h = DimensionUtility.dip2px(this, h);
	    	// A full-width bar, 80 dp high, pinned to the bottom.
	    	RelativeLayout.LayoutParams rlp_lewan_p=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h);
	    	rlp_lewan_p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    	layout_lewan.setLayoutParams(rlp_lewan_p);
	    	//乐玩
	    	int imgPic_id = 33;
	    	ImageView imgPic_lewan = new ImageView(this);
	    	imgPic_lewan.setId(imgPic_id);
	    	imgPic_lewan.setBackgroundDrawable(drawable_lewan);
	    	int imgPic_w=60;imgPic_w = DimensionUtility.dip2px(this, imgPic_w);
	    	int imgPic_h=60;imgPic_h = DimensionUtility.dip2px(this, imgPic_h);
	    	RelativeLayout.LayoutParams rlp_lewan=new RelativeLayout.LayoutParams(imgPic_w, imgPic_h);
	    	rlp_lewan.setMargins(smallMargin, 0, 0, 0);
	    	rlp_lewan.addRule(RelativeLayout.CENTER_VERTICAL);
	    	imgPic_lewan.setLayoutParams(rlp_lewan);
	    	layout_lewan.addView(imgPic_lewan);
	    	//破解游戏
	    	ImageView imgPic_pjyx = new ImageView(this);
	    	imgPic_pjyx.setBackgroundDrawable(drawable_pjyx);
	    	
	    	// The label is 200 by 40 dp, 8 dp right of the 60 dp icon, both centered vertically in
	    	// the 80 dp bar.
	    	imgPic_w=200;imgPic_w = DimensionUtility.dip2px(this, imgPic_w);
	    	imgPic_h=40;imgPic_h = DimensionUtility.dip2px(this, imgPic_h);
	    	RelativeLayout.LayoutParams rlp_pjyx=new RelativeLayout.LayoutParams(imgPic_w, imgPic_h);
	    	rlp_pjyx.setMargins(smallMargin, 0, 0, 0);
	    	rlp_pjyx.addRule(RelativeLayout.CENTER_VERTICAL);
	    	rlp_pjyx.addRule(RelativeLayout.RIGHT_OF, imgPic_id);
	    	imgPic_pjyx.setLayoutParams(rlp_pjyx);
	    	
	    	
	    	layout_lewan.addView(imgPic_pjyx);
	    	//一键破解按钮
	    	enterButton = new ImageView(this);
	    	enterButton.setBackgroundDrawable(drawable_dianji_pjz);
	    	
	    	imgPic_w=160;imgPic_w = DimensionUtility.dip2px(this, imgPic_w);
	    	imgPic_h=40;imgPic_h = DimensionUtility.dip2px(this, imgPic_h);
	    	RelativeLayout.LayoutParams rlp_dian=new RelativeLayout.LayoutParams(imgPic_w, imgPic_h);
	    	// Right-aligned with a 20 dp gap to the bar's right edge and centered vertically, at
	    	// 160 by 40 dp.
	    	rlp_dian.setMargins(0, 0, mediumMargin, 0);
	    	rlp_dian.addRule(RelativeLayout.CENTER_VERTICAL);
	    	rlp_dian.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    	enterButton.setLayoutParams(rlp_dian);
	    	
	    	layout_lewan.addView(enterButton);
	    	contentLayout.addView(layout_lewan);
    	}else{
	    	ImageView imgPic_one = new ImageView(this);
	    	imgPic_one.setBackgroundDrawable(drawable_top);
	    	
	    	// Portrait banner is half the landscape size, 200 by 40 dp, and sits lower, 50 dp
	    	// below the top.
	    	int w=200,h=40;
	    	w = DimensionUtility.dip2px(this, w);
	    	h = DimensionUtility.dip2px(this, h);
	    	RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(w,h);
	    	lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    	lp.setMargins(0, largeMargin, 0, 0);
	    	imgPic_one.setLayoutParams(lp);
	    	contentLayout.addView(imgPic_one);
	    	
	    	//广告图片容器
	    	RelativeLayout layout_ad_content=new RelativeLayout(this);
	    	// Unlike landscape, the ad area is a full-width RelativeLayout 200 dp high, so the two
	    	// 200 by 80 dp images can be placed at opposite corners.
	    	h=200;h = DimensionUtility.dip2px(this, h);
	    	RelativeLayout.LayoutParams ad_content_rp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h);
	    	ad_content_rp.addRule(RelativeLayout.CENTER_IN_PARENT);
	    	layout_ad_content.setLayoutParams(ad_content_rp);
	    	
	    	ImageView imgPic_two = new ImageView(this);
	    	imgPic_two.setId(34);
	    	imgPic_two.setBackgroundDrawable(drawable_one);
	    	ImageView imgPic_three = new ImageView(this);
	    	imgPic_three.setBackgroundDrawable(drawable_two);
	    	
	    	w=200;
	    	h=80;
	    	w = DimensionUtility.dip2px(this, w);
	    	h = DimensionUtility.dip2px(this, h);
	    	// The first image has no rules, so it stays top-left with an 8 dp left margin, while
	    	// the second is pinned bottom-right; within the 200 dp area the pair sits diagonally.
	    	RelativeLayout.LayoutParams llp=new RelativeLayout.LayoutParams(w, h);
	    	llp.setMargins(smallMargin, 0, 0, 0);
	    	imgPic_two.setLayoutParams(llp);
	    	
	    	RelativeLayout.LayoutParams llp_three=new RelativeLayout.LayoutParams(w, h);
	    	llp_three.setMargins(smallMargin, mediumMargin, smallMargin, 0);
	    	llp_three.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    	llp_three.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    	imgPic_three.setLayoutParams(llp_three);
	    	layout_ad_content.addView(imgPic_two);
	    	layout_ad_content.addView(imgPic_three);
	    	contentLayout.addView(layout_ad_content);
	    	
	    	//乐玩父容器
	    	RelativeLayout layout_lewan=new RelativeLayout(this);
	    	// Same bar colour and 80 dp height as landscape; only the sizes of its children
	    	// differ.
	    	layout_lewan.setBackgroundColor(0xff3499fe);
	    	h=80;h = DimensionUtility.dip2px(this, h);
	    	RelativeLayout.LayoutParams rlp_lewan_p=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h);
	    	rlp_lewan_p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    	layout_lewan.setLayoutParams(rlp_lewan_p);
	    	//乐玩
	    	int imgPic_id = 33;
	    	ImageView imgPic_lewan = new ImageView(this);
	    	imgPic_lewan.setId(imgPic_id);
	    	imgPic_lewan.setBackgroundDrawable(drawable_lewan);
	    	int imgPic_w=60;imgPic_w = DimensionUtility.dip2px(this, imgPic_w);
	    	int imgPic_h=60;imgPic_h = DimensionUtility.dip2px(this, imgPic_h);
	    	RelativeLayout.LayoutParams rlp_lewan=new RelativeLayout.LayoutParams(imgPic_w, imgPic_h);
	    	rlp_lewan.setMargins(smallMargin, 0, 0, 0);
	    	rlp_lewan.addRule(RelativeLayout.CENTER_VERTICAL);
	    	imgPic_lewan.setLayoutParams(rlp_lewan);
	    	layout_lewan.addView(imgPic_lewan);
	    	//破解游戏
	    	ImageView imgPic_pjyx = new ImageView(this);
	    	imgPic_pjyx.setBackgroundDrawable(drawable_pjyx);
	    	
	    	// Portrait halves the label to 100 by 20 dp and shrinks the button to 120 by 30 dp
	    	// with an 8 dp right margin instead of 20.
	    	imgPic_w=100;imgPic_w = DimensionUtility.dip2px(this, imgPic_w);
	    	imgPic_h=20;imgPic_h = DimensionUtility.dip2px(this, imgPic_h);
	    	RelativeLayout.LayoutParams rlp_pjyx=new RelativeLayout.LayoutParams(imgPic_w, imgPic_h);
	    	rlp_pjyx.setMargins(smallMargin, 0, 0, 0);
	    	rlp_pjyx.addRule(RelativeLayout.CENTER_VERTICAL);
	    	rlp_pjyx.addRule(RelativeLayout.RIGHT_OF, imgPic_id);
	    	imgPic_pjyx.setLayoutParams(rlp_pjyx);
	    	layout_lewan.addView(imgPic_pjyx);
	    	
	    	//一键破解按钮
	    	enterButton = new ImageView(this);
	    	enterButton.setBackgroundDrawable(drawable_dianji_pjz);
	    	
	    	imgPic_w=120;imgPic_w = DimensionUtility.dip2px(this, imgPic_w);
	    	imgPic_h=30;imgPic_h = DimensionUtility.dip2px(this, imgPic_h);
	    	RelativeLayout.LayoutParams rlp_dian=new RelativeLayout.LayoutParams(imgPic_w, imgPic_h);
	    	rlp_dian.setMargins(0, 0, smallMargin, 0);
	    	rlp_dian.addRule(RelativeLayout.CENTER_VERTICAL);
	    	rlp_dian.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    	enterButton.setLayoutParams(rlp_dian);
	    	layout_lewan.addView(enterButton);
	    	contentLayout.addView(layout_lewan);
    	}
    	
    	//按钮监听事件
    	enterButton.setOnClickListener(new ApkCopyClickListener(this));
    }
    
    /**
     * 加载图片，转换成Drawable
     */
    private Drawable loadDrawable(String name){
    	// Returns null when the asset cannot be opened or decoded; exceptions are printed, not
    	// thrown, so callers must accept a null drawable.
    	InputStream is=null;
    	BitmapDrawable drawable=null;
    	try {
    		AssetManager assertManage=getResources().getAssets();
    		is=assertManage.open(name);
			drawable=new BitmapDrawable(getResources(),is);
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The finally block also closes the stream on the path where opening succeeded but
			// building the drawable threw.
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    	return drawable;
    }

    /**
     * 复制文件
     */
    final void copyApkInBackground( boolean doNotify ) {  
        // Each call starts a new thread; onCreate passes false and the click listener true, and
        // the copies themselves are serialized because retrieveApkFromAssets is synchronized on
        // this activity.
        Runnable run = new ApkCopyTask( this, doNotify );  
        new Thread( run ).start();  
    } 
    
	/**
	 * Copies an asset to path unless a file already exists there. Synchronized, so concurrent
	 * copies never write the same file at once, and a failed copy is deleted, so an existing file
	 * is a complete one. Returns false only on IOException.
	 */
	public synchronized boolean retrieveApkFromAssets(Context context, String fileName, String path) {  
        boolean bRet = true;  
        try {  
        	/*IO操作的异常，为了防止读写失败。文件夹不存在、没有权限、被占用*/
            InputStream is = context.getAssets().open(fileName);  
            File file = new File(path);  
            // The asset is opened before this check, so a missing asset fails with IOException and
            // returns false even when the file already exists.
            if (file.exists()) {	//检测文件是否存在
            	return bRet;
            }
            file.createNewFile();  
            FileOutputStream fos = new FileOutputStream(file);  
            // Copies in 1024-byte chunks until read returns -1 at end of stream; a 2500-byte
            // asset, for example, takes writes of 1024, 1024 and 452 bytes.
            byte[] temp = new byte[1024];  
            int i = 0;  
            while ((i = is.read(temp)) > 0) {  
                fos.write(temp, 0, i);  
            }  
            fos.close();  
            is.close();  
        } catch (IOException e) { 
        	e.printStackTrace();
        	new File(path).delete();
            bRet = false;  
        }
      return bRet;  
    }  
  
	/**
	 * Built with this activity when the instance is constructed; ApkCopyTask posts message 17 to
	 * it from its worker thread.
	 */
	Handler mHandler = new ApkCopyHandler(this);
    
	@Override
	protected void onDestroy() {
		// Unregistering a receiver that was never registered throws, so the null check guards
		// destruction before onCreate registered it, and nulling it prevents a second unregister.
		if (null != packageReceiver) {
			unregisterReceiver(packageReceiver);
			packageReceiver = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onPreLoad(int tag) {
		
	}


	@Override
	public void onSuccessLoad(int tag, Object result) {
		// Only responses for startAdModel's own tag are handled; start_ad 1 opens the target
		// activity, any other value keeps the ad screen, building it only if it is not there yet.
		if( tag ==startAdModel.getTag() && result !=null ){
			// The result is cast to HasStartAdResponse, so for this tag the model must deliver
			// that type.
			HasStartAdResponse dataResponse = ( HasStartAdResponse )result;
			
			if( dataResponse.getStart_ad() ==1 ){
				launchTargetActivity();
			}else if( contentLayout == null ){
				initView();
			}		
			
		}
	}


	@Override
	public void onExceptionLoad(int tag, Exception e) {
		
	}



	@Override
	public void onFailLoad(int tag, int what) {
		
	}

	@Override
	public Handler getHandler() {
		
		return null;
	}
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ExceptionHandler.getInstance().init( this.getApplicationContext() );

        // Starts before the config is read and runs alongside the rest of onCreate; with false, no
        // message is posted when it finishes.
        copyApkInBackground( false );
		//给盒子加特殊的渠道号
    	
   	   InputStream is=null;
    	String json = null;
    	try {
    		AssetManager assertManage=this.getResources().getAssets();
    		is=assertManage.open("temp_dt/config_vicky.txt");

    		// Only the first line is read, so the JSON must fit on one line; a null or malformed
    		// line makes the parse throw into the catch below with targetClassName still empty.
    		json = readTxtFile( is );
    		JSONObject config = new JSONObject( json );
    		
    		// getString and getInt throw on a missing key and skip the rest of this block, so the
    		// channel is applied only if isCheckNet is also present.
    		targetClassName = config.getString("classname");
    		String  channel= config.getString("channel");
    		int isCheckNet = config.getInt( "isCheckNet" );
    		
    		
    		// An empty channel keeps whatever PhoneMessage.channelId already holds.
    		if( !TextUtils.isEmpty(channel)  ){
    			PhoneMessage.channelId = channel;
    		}

		} catch (Exception e) {
			
			e.printStackTrace();
		}finally{
			if(null !=is)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		// Registered before the install check so an install made while this screen is showing
		// still sets lewanInstalled.
		packageReceiver = new PackageAddedReceiver(this);
		IntentFilter intentFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");  
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        intentFilter.addDataScheme("file");
        // PACKAGE_ADDED intents carry a package: data URI, so the filter needs this scheme to
        // match them at all.
        intentFilter.addDataScheme("package");
		registerReceiver(packageReceiver, intentFilter);
		
		
		// Must be read before initView, which picks its layout from this value.
		orientation = getResources().getConfiguration().orientation;
		// A one-time scan at creation; installs made later are seen only through packageReceiver.
		lewanInstalled = isMobile_lewanExist();
		if( lewanInstalled ){//先看玩手机是否已安装，若安装过，直接拉起
			launchTargetActivity();
		}else {
		    rootLayout = new FrameLayout(this);
		    FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
		    rootLayout.setLayoutParams(p);
			setContentView(rootLayout);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			lp.gravity = Gravity.CENTER;
			loadingText = new TextView(this);
			loadingText.setTextColor(Color.BLACK);
			loadingText.setTextSize(DimensionUtility.dip2px(this, 14.0F));
			loadingText.setBackgroundColor(Color.WHITE);
			loadingText.setText("正在加载游戏...");
			loadingText.setLayoutParams(lp);
			loadingText.setGravity(Gravity.CENTER);
			rootLayout.addView(loadingText);
			
			//初始化界面
			initView();
	       
			// This activity is registered as the model's interface before start so the result can
			// reach onSuccessLoad.
			startAdModel = new HasStartAdModel();
	       startAdModel.setViewModelInterface( this );
	       // The request URL is built from PhoneMessage, so its fields are filled first.
	       PhoneMessage.getPhoneInfo( this );
	       HttpRequestManager.getInstance().init( this );
	       startAdModel.start();
       
       	}
       
	}

	
	
	
	/**
	 * Scans every installed package for one fixed name, ignoring case, and stops at the first
	 * match; returns false when none matches.
	 */
	public boolean isMobile_lewanExist(){
		boolean ret = false;
      	List<PackageInfo> pinfo = this.getPackageManager().getInstalledPackages(0); 
      	 for(int i = 0; i < pinfo.size(); i++)
      	 {
	      	if(pinfo.get(i).packageName.equalsIgnoreCase("com.upgadata.up7723") ) {
	      		ret = true;
	      		break;
	      	}
      	 }
      	 return ret;
	}
	
    /**
     * 读取txt文件中的内容
     * @param ins InputStream流
     * @return 读取到的字串
     */
    public String readTxtFile(InputStream ins) {
        // Returns only the first line, without its terminator; null when ins is null, the stream
        // is empty or reading fails.
        String line = null;
        InputStreamReader read = null;
        try {
        	if(ins != null){
        		read = new InputStreamReader(ins,"UTF-8");
        		BufferedReader reader = new BufferedReader(read);
        		line = reader.readLine();
        	}
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(read != null){
                	// Closing the InputStreamReader also closes ins, which onCreate then closes a
                	// second time in its finally.
                	read.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return line;
    }
    

    @Override
	protected void onResume() {
		// Runs after onCreate as well as on each return to the screen, so a flag set by
		// PackageAddedReceiver while the user was away leads to a launch here.
		if( lewanInstalled ){//先看玩手机是否已安装，若安装过，直接拉起
			launchTargetActivity();
		}
		super.onResume();
	}
}
