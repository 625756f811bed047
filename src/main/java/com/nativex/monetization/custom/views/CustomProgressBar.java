/*
 * View that shows the theme's progress-bar image or color as its background and runs the theme's
 * progress-bar animation. Each constructor calls init. setVisibility restarts the animation on
 * VISIBLE and clears it otherwise, and draw paints only while visible.
 */
package com.nativex.monetization.custom.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import com.nativex.monetization.theme.ThemeElementTypes;
import com.nativex.monetization.theme.ThemeManager;

public class CustomProgressBar extends View
{
	public CustomProgressBar(Context context)
	{
		super(context);
		init();
	}
	
	public CustomProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public CustomProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	private void init()
	{
		Drawable drawable = ThemeManager.getDrawable(ThemeElementTypes.PROGRESS_BAR_IMAGE);
		if(drawable == null)
		{
		    // With no themed drawable, the color under the same element type is used.
		    setBackgroundColor(ThemeManager.getColor(ThemeElementTypes.PROGRESS_BAR_IMAGE));
		}
		else
		{
            // The themed drawable must be a BitmapDrawable, or this cast throws.
            setBackgroundDrawable(new BitmapDrawable(((BitmapDrawable)drawable).getBitmap()));
		}
		
		// Must call setWillNotDraw(false) if overriding draw or it won't be called.
		setWillNotDraw(false);
		
		startAnimation();		
	}
	
	/*
	 *  Only draw self, if view is visible
	 */
	@Override
	public void draw(Canvas canvas)
	{		
		if(getVisibility()== View.VISIBLE)
		{
			super.draw(canvas);
		}
	}
	
	@Override
	public void setVisibility(int visibility)
	{
	    if (visibility == View.VISIBLE)
	    {
	    	startAnimation();
	    }
	    else 
	    {
	    	// Any value but VISIBLE clears the animation until the next VISIBLE call.
	    	clearAnimation();
	    }
	    super.setVisibility(visibility);
	}
	
	public void startAnimation()
	{
		Animation customProgressBarAnimation = ThemeManager.getAnimation(ThemeElementTypes.PROGRESS_BAR_ANIMATION);
		// A theme without this animation leaves the view static.
		if(customProgressBarAnimation != null)
		{
		    setAnimation(customProgressBarAnimation);
		    customProgressBarAnimation.start();
		}
		
	}
}
