/*
 * Plays a downloaded ad video full screen. While the video plays, an overlay draws a countdown and
 * an optional skip icon; after it ends, the overlay shows a panel with four buttons. Static fields
 * keep the seek position, the finished, focus and visibility flags, and the replay flag when the
 * activity is re-created. Each onResume builds a fresh FrameLayout holding a CustomVideoView with
 * a VideoOverlay stacked on top, then starts playback through onWindowFocusChanged once the window
 * has focus. Touches pick a button, and a Handler runs that button's action 250 ms later; any open
 * dialog gets keys and touches first.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.FileInputStream;
import java.io.IOException;

public abstract class AdColonyVideo extends Activity
{	
	FileInputStream infile;
	FrameLayout layout;
	VideoOverlay video_overlay;
	CustomVideoView video_view;
	int display_width;
	int display_height;
	/**
	 * Every method here reads video_ad without a null check, so it must be set before this
	 * activity is created.
	 */
	static AdColonyVideoAd video_ad;

	static boolean is_replay;
	static boolean unfocused;
	static boolean video_finished;
	static boolean visible;
	static boolean active;

	/**
	 * A video_width of 0 means no size is known, and onResume then fills the display; adjustSize
	 * overwrites both with the video view's drawing rect.
	 */
	static int video_width;
	static int video_height;
	/**
	 * Saved in onPause and restored by seekTo when focus returns, so a paused ad resumes where it
	 * stopped.
	 */
	static int video_seek_to_ms;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		active = true;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Tablets keep their orientation and get an opaque black background in landscape or
		// half-transparent black in portrait; phones get opaque black and are locked to landscape.
		if (AdColony.is_tablet)
		{
			Display display = getWindowManager().getDefaultDisplay();
			display_width = display.getWidth();
			display_height = display.getHeight();

			if (display_width > display_height) getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));
			else getWindow().setBackgroundDrawable(new ColorDrawable(0x80000000));
		}
		else
		{
			getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));

			if (Build.VERSION.SDK_INT >= 10) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		Display display = getWindowManager().getDefaultDisplay();
		display_width = display.getWidth();
		display_height = display.getHeight();
		// On phones display_width is forced to be the longer side, matching the landscape lock
		// even before rotation happens; for example 480x800 becomes 800x480.
		if (!AdColony.is_tablet && display_width < display_height)
		{
			int temp = display_width;
			display_width = display_height;
			display_height = temp;
		}

		// Lets the hardware volume keys control the music stream the video plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	public boolean onKeyDown(int key_code, KeyEvent key_event)
	{
		if (AdColonyVideoDialog.current != null)
		{
			// An open dialog that handles the key consumes it before Back is looked at.
			if (AdColonyVideoDialog.current.onKeyDown(key_code,key_event)) return true;
		}
		
		if (key_code == KeyEvent.KEYCODE_BACK)
		{
			// Back is swallowed while the video plays, before the overlay exists, or while a
			// button press is pending; only on the end panel does it act like Continue.
			if (!video_finished || video_overlay == null || video_overlay.selected_button != 0) return true;

			active = false;
			ReportingManager.logVideoContinueClick(video_ad);
			video_ad.onFinished(true);
			finish();
			return true;
		}
		return super.onKeyDown(key_code,key_event);
	}
	
	public boolean onKeyUp(int key_code, KeyEvent key_event)
	{
		// Consuming Back on key up as well stops the default handling from finishing the activity.
		if (key_code == KeyEvent.KEYCODE_BACK) return true;
		return super.onKeyUp(key_code,key_event);
	}
	
	public void onPause()
	{
		visible = false;

		// The view is released here and rebuilt in onResume; with no view the position resets to
		// 0, so playback restarts from the start.
		if (video_view != null)
		{
			video_seek_to_ms = video_view.getCurrentPosition();
			video_view.stopPlayback();
			video_view = null;
		}
		else video_seek_to_ms = 0;

		super.onPause();
	}

	public void onResume()
	{
		visible = true;

		super.onResume();
		layout = new FrameLayout(this);

		Display display = getWindowManager().getDefaultDisplay();
		display_width = display.getWidth();
		display_height = display.getHeight();

		int view_width = video_width;
		int view_height = video_height;

		// Fullscreen the video
		if (video_width == 0)
		{
			view_width = display_width;
			view_height = display_height;

			// Tablet's default video size
			if (AdColony.is_tablet && view_width > view_height) view_height *= 0.9;
		}

		// Create video player and set the size
		video_view = new CustomVideoView(this);
		layout.addView(video_view, new FrameLayout.LayoutParams(view_width,view_height,Gravity.CENTER));
		
		// Create video overlay
		video_overlay = new VideoOverlay();
		layout.addView(video_overlay, new FrameLayout.LayoutParams(view_width,view_height,Gravity.CENTER));

		setContentView(layout);

		// The overlay receives both completion and error callbacks, so the end panel and error
		// exit live there.
		video_view.setOnCompletionListener(video_overlay);
		video_view.setOnErrorListener(video_overlay);

		// On tablets with a known size, the video is scaled when it is wider than the display with
		// a different height, or smaller in both axes. The smaller of the two ratios is used so it
		// fits. For example, with a 1280x800 display and a 640x360 video, scale_x is 2 and scale_y
		// is about 2.22, so the scale is 2 and the size 1280x720. In landscape the height then
		// drops to 648 (360*2*0.9).
		if (((video_height != display_height && video_width > display_width) || (video_height < display_height && video_width < display_width)) && video_width != 0 && AdColony.is_tablet)
		{
			// Scale video
			float scale;
			float scale_x = (float)display_width/(float)video_width;
			float scale_y = (float)display_height/(float)video_height;
			if (scale_x > scale_y) scale = scale_y;
			else scale = scale_x;
			
			// Video dimensions after scaling
			view_width = (int)(video_width*scale);
			view_height = (int)(video_height*scale);

			// Tablet full screen
			getWindow().setBackgroundDrawable(new ColorDrawable(0x80000000));
			if (display_width > display_height)
			{
				view_height = (int)(video_height*scale*0.9);
				getWindow().setBackgroundDrawable(new ColorDrawable(0xff000000));
			}

			video_overlay.setLayoutParams(new FrameLayout.LayoutParams(view_width,view_height,Gravity.CENTER));
			video_view.setLayoutParams(new FrameLayout.LayoutParams(view_width,view_height,Gravity.CENTER));
			// Tells the overlay to rescale its panel bitmaps to the new size on its next draw.
			video_overlay.request_adjustment = true;
		}
		
		// Begin video playback
		if (AdManager.using_internal_storage)
		{
			try
			{
				infile = new FileInputStream(video_ad.video_info.video_filepath);
				video_view.setVideoPath(infile.getFD());
			}
			catch (IOException e)
			{
				AdColony.logError("Unable to play video: " + video_ad.video_info.video_filepath);
				video_ad.onFinished(false);
				active = false;
				finish();
				return;
			}
		}
		else video_view.setVideoPath(video_ad.video_info.video_filepath);

		// If the window already has focus, playback starts now; otherwise onWindowFocusChanged
		// starts it when focus arrives.
		if (!unfocused) onWindowFocusChanged(true);
	}

	public void onWindowFocusChanged(boolean has_focus)
	{
		if (has_focus)
		{
			unfocused = false;
			if (!video_finished && video_view != null)
			{
				video_view.requestFocus();
				video_view.seekTo(video_seek_to_ms);
				// Playback resumes at the saved position unless the skip dialog flag holds it
				// paused.
				if (!AdColonyVideoDialog.skip_dialog) video_view.start();
			}
		}
		else unfocused = true;
	}

	/**
	 * Drawn over the video view with the same size, and acts as the player's completion and error
	 * listener.
	 */
	class VideoOverlay extends View implements OnCompletionListener,OnErrorListener
	{
		/**
		 * Read in adjustSize until the player reports a positive duration.
		 */
		int video_duration_ms;
		long start_time_ms;
		float bitmap_scale;
		/**
		 * 0 means no press pending; 1 to 4 are the panel's info, buy, replay and continue buttons,
		 * and 10 is the skip icon.
		 */
		int selected_button;
		boolean error;
		boolean request_adjustment;

		int left_margin;
		Paint paint;
		Paint text_paint;
		Matrix matrix;
		Rect bounds;
		Matrix info_matrix;
		Matrix get_matrix;
		Matrix replay_matrix;
		Matrix continue_matrix;

		Bitmap[] original_normal_buttons;
		Bitmap[] original_pressed_buttons;
		Bitmap[] scaled_normal_buttons;
		Bitmap[] scaled_pressed_buttons;
		Matrix[] button_matrices;

		Handler on_button_press_handler;
		Bitmap original_background;
		Bitmap scaled_background;
		
		VideoOverlay()
		{
			super(AdColony.activity());

			start_time_ms = System.currentTimeMillis() - video_seek_to_ms;
			bitmap_scale = 1;
			request_adjustment = true;
			left_margin = 92;
			paint = new Paint(); 
			text_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			matrix = new Matrix();
			bounds = new Rect();
			info_matrix = new Matrix();
			get_matrix = new Matrix();
			replay_matrix = new Matrix();
			continue_matrix = new Matrix();
			original_normal_buttons = new Bitmap[4];
			original_pressed_buttons = new Bitmap[4];
			scaled_normal_buttons = new Bitmap[4];
			scaled_pressed_buttons = new Bitmap[4];
			button_matrices = new Matrix[4];

			// Runs the pressed button's action after the delay, and drops it if activity() reports
			// finishing or onPause has released the video view.
			on_button_press_handler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					if (AdColony.activity().isFinishing()) return;
					if (video_view == null) return;
					onButton(msg.what);
				}
			};

			// If the panel image or any button bitmap is missing, the error path closes the
			// activity and error makes onDraw draw nothing.
			original_background = BitmapFactory.decodeFile(video_ad.video_info.image_filepath);
			
			if (original_background == null)
			{
				onError(null,0,0);
				error = true;
				return;
			}
			
			scaled_background = original_background;

			AdManager.ResourceGroup resources = AdColony.adManager().resources;
			
			// Each array index is one less than the button number used by selected_button and
			// onButton.
			original_normal_buttons[0] = resources.get("info-icon-normal").bitmap();
			original_normal_buttons[1] = resources.get("buy-icon-normal").bitmap();
			original_normal_buttons[2] = resources.get("replay-icon-normal").bitmap();
			original_normal_buttons[3] = resources.get("continue-icon-normal").bitmap();
			
			original_pressed_buttons[0] = resources.get("info-icon-pushed").bitmap();
			original_pressed_buttons[1] = resources.get("buy-icon-pushed").bitmap();
			original_pressed_buttons[2] = resources.get("replay-icon-pushed").bitmap();
			original_pressed_buttons[3] = resources.get("continue-icon-pushed").bitmap();

			for (int i = 0; i < 4; i++)
			{
				if (original_normal_buttons[i] == null || original_pressed_buttons[i] == null)
				{
					onError(null,0,0);
					error = true;
					return;
				}
				scaled_normal_buttons[i] = original_normal_buttons[i];
				scaled_pressed_buttons[i] = original_pressed_buttons[i];
				button_matrices[i] = new Matrix();
			}

			// Check if video is finished
			if (video_finished) onAdColonyVideoFinished();

			paint.setColor(0xffffffff);
			text_paint.setColor(0xc0ffffff);
			bitmap_scale = ((float)video_height/(float)original_background.getWidth());
			text_paint.setTextSize(20.f);
		}
		
		public void adjustSize()
		{
			if (video_view != null)
			{
				// Duration can read as non-positive before the player is ready, so it is fetched
				// again on each draw until valid.
				if (video_duration_ms <= 0) video_duration_ms = video_view.getDuration();
				video_view.getDrawingRect(bounds);
				// Copying the view's real rect into the static size makes later resumes and panel
				// scaling use the measured size.
				if (bounds.width() != video_width || bounds.height() != video_height)
				{
					// Match overlay to the video view
					video_width = bounds.width();
					video_height = bounds.height();

					setLayoutParams(new FrameLayout.LayoutParams(video_width,video_height,Gravity.CENTER));
					request_adjustment = true;
				}

				// Icon Resize
				double icon_scale = bounds.height()/320.0;
				video_ad.img_exit_normal.resize(icon_scale);
				video_ad.img_exit_pressed.resize(icon_scale);
			}

			// Rescale panel if needed
			if (request_adjustment)
			{
				request_adjustment = false;
				bitmap_scale = ((float)video_height/(float)original_background.getWidth());
				float width_scale = (float)video_width / (float)original_background.getHeight();
				if (width_scale < bitmap_scale)
					bitmap_scale = width_scale;

				//Make sure we draw something
				if (bitmap_scale == 0)
					bitmap_scale = 1;

				int width = (int)(bitmap_scale*original_background.getWidth());
				int height = (int)(bitmap_scale*original_background.getHeight());
				scaled_background = Bitmap.createScaledBitmap(original_background,width,height,true);
				left_margin = (video_width - height) / 2;
				matrix.setRotate(-90);
				matrix.postTranslate((video_width - height)/2,width);
				// Buttons are 70x62 image units each, laid out every 78 units (23+55) from
				// left_margin at y 308. Both the matrices and the hit test in onTouchEvent work in
				// units multiplied by bitmap_scale.
				left_margin += 23 * 4;
				
				width = (int)(bitmap_scale * 70);
				height = (int)(bitmap_scale * 62);

				for (int i = 0; i < 4; i++)
				{
					scaled_normal_buttons[i] = Bitmap.createScaledBitmap(original_normal_buttons[i],width,height,true);
					scaled_pressed_buttons[i] = Bitmap.createScaledBitmap(original_pressed_buttons[i],width,height,true);
					button_matrices[i].setRotate(-90);
					button_matrices[i].postTranslate((left_margin + i * (23 + 55))*bitmap_scale,308*bitmap_scale);
				}
			}
		}

		public void onAdColonyVideoFinished()
		{
			video_finished = true;
			// Clearing the dialog reference returns keys and touches to the panel, and
			// requestFocus lets the panel take key input.
			AdColonyVideoDialog.current = null;
			requestFocus();
			invalidate();
		}
		
		public void onCompletion(MediaPlayer mp)
		{
			AdColony.logInfo("AdColony video finished.");
			// The impression report carries whether this play was a replay.
			ReportingManager.logVideoImpression(video_ad,is_replay); 
			onAdColonyVideoFinished();
		}
		
		void onButton(int button)
		{
			switch (button)
			{
				case 1:
				{
					selected_button = 0;
					ReportingManager.logVideoInfoClick(video_ad);
					// The URL is stored for the browser activity first. A registered URL listener
					// may take it; market: and amzn: links open through ACTION_VIEW, and anything
					// else opens in the browser activity.
					String url = video_ad.video_info.infoLink();
					AdColonyBrowser.url = url;
					if (AdColony.url_listener != null && AdColony.url_listener.handleAdColonyURL(url)) break;
					if (url.startsWith("market:") || url.startsWith("amzn:")) startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
					else
					{
						// Start browser
						startActivity(new Intent(AdColonyVideo.this, AdColonyBrowser.class));
					}
					break;
				}
				
				case 2:
				{
					selected_button = 0;
					ReportingManager.logVideoBuyClick(video_ad);
					String url = video_ad.video_info.downloadLink();
					AdColonyBrowser.url = url;
					if (AdColony.url_listener != null && AdColony.url_listener.handleAdColonyURL(url)) break;
					if (url.startsWith("market:") || url.startsWith("amzn:")) startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
					else startActivity(new Intent(AdColonyVideo.this, AdColonyBrowser.class));
					break;
				}
				
				case 3:
				{
					ReportingManager.logVideoRequest(video_ad);
					ReportingManager.logVideoStart(video_ad);
					is_replay = true;
					// Clearing video_finished switches onDraw back to the countdown and lets Back
					// be swallowed again.
					video_finished = false;
					video_view.requestFocus();
					video_seek_to_ms = 0;
					video_view.start();
					selected_button = 0;
					invalidate();
					break;
				}
				
				case 4:
				{
					active = false;
					video_view.stopPlayback();
					ReportingManager.logVideoContinueClick(video_ad);
					finish();
					// Continue reports the ad as finished, while the error and non-currency skip
					// paths report false.
					video_ad.onFinished(true);
					break;
				}

				case 10:
				{
					selected_button = 0;
					// Cancel (Only VC)
					if (video_ad.zone_info.usesVirtualCurrency())
					{
						video_seek_to_ms = video_view.getCurrentPosition();
						video_view.pause();
						new AdColonyVideoDialog(AdColonyVideoDialog.cancel_v4vc, AdColonyVideo.this);
					}
					else
					{
						active = false;
						finish();
						video_ad.onFinished(false);
					}
					break;
				}

				default:
					selected_button = 0;
			}
		}
		
		public void onDraw(Canvas canvas)
		{
			if (error) return;
			adjustSize();

			// Post-video ad
			if (video_finished)
			{
				canvas.drawARGB(255,0,0,0);
				canvas.drawBitmap(scaled_background,matrix,paint);

				for (int i = 0; i < 4; i++)
				{
					Bitmap bitmap = scaled_normal_buttons[i];
					if (i+1 == selected_button) bitmap = scaled_pressed_buttons[i];
					canvas.drawBitmap(bitmap,button_matrices[i],paint);
				}
			}

			// Playing video
			else
			{
				if (video_view != null)
				{
					int current_position = video_view.getCurrentPosition();
					// Rounds the remaining time up to whole seconds: 30000 ms duration at 29100 ms
					// gives (900+999)/1000 = 1.
					int remaining = (video_duration_ms - current_position + 999)/1000;
					// The countdown and skip icon stay hidden for the first 500 ms of playback.
					if (current_position >= 500)
					{
						int y = video_height - 4;
						if (AdColony.is_tablet) y -= 24;
						if (remaining > 1) canvas.drawText("Your app will resume in " + remaining + " seconds",16,y,text_paint);
						else if (remaining == 1) canvas.drawText("Your app will resume in 1 second",16,y,text_paint);

						// Skip button
						if (AdColony.skippable)
						{
							// Exit icon position
							video_view.getDrawingRect(bounds);
							double icon_scale = bounds.height()/320.0;

							if (selected_button == 10) video_ad.img_exit_pressed.draw(canvas,bounds.width() - video_ad.img_exit_pressed.width,(int)(icon_scale*4));
							else video_ad.img_exit_normal.draw(canvas,bounds.width() - video_ad.img_exit_normal.width,(int)(icon_scale*4));
						}
					}
					
					// Any open dialog is drawn last, over the countdown.
					if (AdColonyVideoDialog.current != null) AdColonyVideoDialog.current.onDraw(canvas);
				}

				// Invalidating itself while visible redraws every frame, which keeps the countdown
				// ticking.
				if (visible) invalidate();
			}
		}

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            AdColony.logError("Error playing AdColony video.");
            active = false;
            finish();
            video_ad.onFinished(false);
            // Returning true marks the error handled, so the player does not also call
            // onCompletion; the constructor reuses this method with a null player.
            return true;
        }
		
		public boolean onTouchEvent(MotionEvent event)
		{
			// An open dialog gets every touch; otherwise only a new press with no press pending is
			// handled.
			if (AdColonyVideoDialog.current != null) AdColonyVideoDialog.current.onTouchEvent(event);
			else if (event.getAction() == MotionEvent.ACTION_DOWN && selected_button == 0)
			{
				// Post-video ad
				if (video_finished)
				{
					// Touch points are divided back into panel units; the hit band is y 238 to
					// 307, with 62-wide slots every 78 units from left_margin.
					int x = (int)(event.getX()/bitmap_scale);
					int y = (int)(event.getY()/bitmap_scale);
	
					if (y >= 238 && y < 238 + 70)
					{
						selected_button=0;
						if (x >= left_margin && x < left_margin + 62) selected_button=1;
						else if (x >= left_margin + 55 + 23 && x < left_margin + 55 + 23 + 62) selected_button=2;
						else if (x >= left_margin + (55 + 23) * 2 && x < left_margin + (55 + 23) * 2 + 62) selected_button=3;
						else if (x >= left_margin + (55 + 23) * 3 && x < left_margin + (55 + 23) * 3 + 62) selected_button=4;
					}
				}

				// Playing video
				else
				{
					if (AdColony.skippable)
					{
						int x = (int)event.getX();
						int y = (int)event.getY();

						video_view.getDrawingRect(bounds);
						// The skip target is the exit icon's area in the top-right corner of the
						// video view.
						if (x >= (bounds.width() - video_ad.img_exit_normal.width) && y <= video_ad.img_exit_normal.height) selected_button = 10;
					}
				}

				if (selected_button > 0)
				{
					// The 250 ms delay lets the pressed bitmap show before the action runs.
					on_button_press_handler.sendMessageDelayed(on_button_press_handler.obtainMessage(selected_button),250);
					invalidate();
				}
			}
			return true;
		}
	}
}
