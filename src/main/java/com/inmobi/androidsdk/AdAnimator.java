/*
 * Picks a two-stage animation for an ad view from the requested type, stores both stages on the
 * view and starts only the first. Each stage gets the same listener, so the listener hears the
 * start and end of both; the second stage is stored here but not started. The fade runs from
 * transparent to half opacity and then on to full. Each rotation turns the view edge-on and then
 * back from the opposite side.
 */
package com.inmobi.androidsdk;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.inmobi.androidsdk.impl.anim.Rotate3dAnimation;
import com.inmobi.androidsdk.impl.anim.Rotate3dAnimationVert;

class AdAnimator {
	private IMAdView adView;
	private Animation.AnimationListener listener;
	
	public AdAnimator(IMAdView adView,Animation.AnimationListener listener) {
		this.adView = adView;
		this.listener = listener;
	}
	
	
	/**
	 * If the type matches none of the three branches, no stages are replaced, and the call
	 * restarts whatever first animation the view already holds.
	 */
	public void applyAnimation(IMAdView.AnimationType animationType) {
		if(animationType== IMAdView.AnimationType.ANIMATION_ALPHA) {
        	AlphaAnimation  firstAlpha = new AlphaAnimation(0.0f, 0.5f);
        	AlphaAnimation  secondAlpha = new AlphaAnimation(0.5f, 1.0f);
        	firstAlpha.setDuration(1000);
        	firstAlpha.setFillAfter(false);
        	firstAlpha.setAnimationListener(listener);
        	firstAlpha.setInterpolator(new DecelerateInterpolator());
        	secondAlpha.setDuration(500);
        	secondAlpha.setFillAfter(false);
        	secondAlpha.setAnimationListener(listener);
        	secondAlpha.setInterpolator(new DecelerateInterpolator());
        	adView.setFirstAnimation(firstAlpha);
        	adView.setSecondAnimation(secondAlpha);
        	
        }else if (animationType==IMAdView.AnimationType.ROTATE_HORIZONTAL_AXIS) {
        	// The pivot is the view's current centre, e.g. a 320x50 view turns about (160, 25).
        	// Going from 0 to 90 degrees leaves it edge-on, and the second stage starts at 270,
        	// which is also edge-on, so the pair reads as one continuous flip ending at 360.
        	Rotate3dAnimation rotation = new Rotate3dAnimation(0, 90, adView.getWidth() / 2.0f, adView.getHeight() / 2.0f, 0, true);
        	Rotate3dAnimation newRotation = new Rotate3dAnimation(270, 360, adView.getWidth() / 2.0f, adView.getHeight() / 2.0f, 0, true);
        	rotation.setDuration(500);
        	rotation.setFillAfter(false);
        	rotation.setAnimationListener(listener);
        	rotation.setInterpolator(new AccelerateInterpolator());
        	newRotation.setDuration(500);
        	newRotation.setFillAfter(false);
        	newRotation.setAnimationListener(listener);
        	newRotation.setInterpolator(new DecelerateInterpolator());
        	adView.setFirstAnimation(rotation);
        	adView.setSecondAnimation(newRotation);

        }else if (animationType==IMAdView.AnimationType.ROTATE_VERTICAL_AXIS) {
        	Rotate3dAnimationVert rotation = new Rotate3dAnimationVert(0, 90, adView.getWidth() / 2.0f, adView.getHeight() / 2.0f, 0, true);
        	Rotate3dAnimationVert newRotation = new Rotate3dAnimationVert(270, 360, adView.getWidth() / 2.0f, adView.getHeight() / 2.0f, 0, true);
        	rotation.setDuration(500);
        	rotation.setFillAfter(false);
        	rotation.setAnimationListener(listener);
        	rotation.setInterpolator(new AccelerateInterpolator());
        	newRotation.setDuration(500);
        	newRotation.setFillAfter(false);
        	newRotation.setAnimationListener(listener);
        	newRotation.setInterpolator(new DecelerateInterpolator());
        	adView.setFirstAnimation(rotation);
        	adView.setSecondAnimation(newRotation);
        }
		adView.startAnimation(adView.getFirstAnimation());

	}
	
}
