/*
 * Carries the view, theme, window animation and intent flags for one GalnofenActivity launch.
 * startActivity sends only the id in the intent. GalnofenActivity then looks this object up in the
 * static map and removes it.
 */
package galnofen.android.core.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * Describes one GalnofenActivity launch. Construction registers it in the static map under its id,
 * replacing any earlier entry for that id.
 */
public class GalnofenActivityMetadata
{
	private View view;
	private int animation;
	/**
	 * For both this field and animation, 0 means unset, and GalnofenActivity skips them.
	 */
	private int theme;
	private int intentFlags;
	private final String activityId;
	
	public GalnofenActivityMetadata(String activityId)
	{
		this.activityId = activityId;
		// The map stores this instance, so setters called after construction still reach the
		// activity if they run before it starts.
		registerMetadata();
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
	
	public String getActivityId()
	{
		return activityId;
	}
	
	public int getAnimation()
	{
		return animation;
	}
	
	public int getIntentFlags()
	{
		return intentFlags;
	}
	
	public int getTheme()
	{
		return theme;
	}
	
	public View getView()
	{
		return view;
	}
	
	public void registerMetadata()
	{
		GalnofenActivity.putGalnofenActivityMetadata(activityId, this);
	}
	
	public void setAnimation(int animation)
	{
		this.animation = animation;
	}
	
	public void setIntentFlags(int intentFlags)
	{
		this.intentFlags = intentFlags;
	}
	
	public void setTheme(int theme)
	{
		this.theme = theme;
	}
	
	public void setView(View view)
	{
		this.view = view;
	}
	
	public void startActivity(Context context)
	{
		Intent intent = new Intent(context, GalnofenActivity.class);
		// setFlags replaces all intent flags; the default is 0.
		intent.setFlags(intentFlags);
		intent.putExtra(GalnofenActivity.GALNOFEN_REQUEST_ID_KEY, activityId);
		context.startActivity(intent);
	}
	
	public void unregisterMetadata()
	{
		GalnofenActivity.removeGalnofenActivityMetadata(activityId);
	}
	
}
