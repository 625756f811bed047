/*
 * Image view that fades in each bitmap it shows and can load its image from a URL. Each
 * constructor runs init, whose setupView attaches the fade and clears the image through the
 * superclass, so nothing fades during construction. Later setImageBitmap calls, including release,
 * restart the stored fade before showing the bitmap, and setImageFromInternet passes the view to
 * the shared ImageDownloadManager.
 */
package com.nativex.monetization.custom.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.nativex.common.Log;
import com.nativex.monetization.interfaces.ICustomImageView;
import com.nativex.monetization.manager.ImageDownloadManager;

public class CustomImageView extends ImageView implements ICustomImageView
{

	public CustomImageView(Context context)
	{
		super(context);
		init(context);
	}

	public CustomImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	protected void init(Context context)
	{
		// Sets a minimum of 100 by 100 pixels, so an empty view still takes up space.
		setMinimumHeight(100);
		setMinimumWidth(100);
		
		setupView();
	}

	@Override
	public void release()
	{
		this.setImageBitmap(null);
	}
	
	// Attaches a 400 ms fade-in animation to the view
	protected Animation setImageAnimation ()
	{
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(400);
		this.setAnimation(animation);
		return animation;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		try
		{
			// Reuses the fade attached in setupView, creating one only if none is set.
			Animation animation = this.getAnimation();
			if (animation == null)
			{
				animation = setImageAnimation();
			}
			
			animation.startNow();
			super.setImageBitmap(bitmap);
		}
		catch(Exception e)
		{
			// Exceptions are logged here and not rethrown.
			Log.e("CustomImageView: Unexpected exception in setImageBitmap");
			e.printStackTrace();
		}
	}

	@Override
	public void setImageFromInternet(String url)
	{
		setImageFromInternet(url, null);
	}
	
	public void setImageFromInternet (String url, ImageDownloadManager.OnDownloadComplete downloadCompleteListener)
	{
		ImageDownloadManager.getInstance().downloadBitmapToImageView(this, url, downloadCompleteListener);
	}
	
	protected void setupView()
	{
		setImageAnimation ();
		
		// Bypasses the override so clearing the image starts no fade.
		super.setImageBitmap(null);
	}
}
