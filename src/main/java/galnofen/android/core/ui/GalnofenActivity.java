/*
 * Displays a view handed over through a static map that links request ids to
 * GalnofenActivityMetadata. onCreate reads the id from the intent extras, takes the metadata out
 * of the map, joins the callback center's system channel, applies theme and animation, and shows
 * the view tagged with the id. A back press goes to the handler callback while that view is shown.
 * Otherwise, like onRequestClose, it drops the metadata, leaves the channel and finishes. Startup
 * exceptions go to the handler's onGalnofenActivityFail.
 */
package galnofen.android.core.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.util.Logger;

/**
 * Shows a view prepared by a GalnofenActivityMetadata, found through the request id in the intent
 * extras.
 */
public class GalnofenActivity extends Activity implements GalnofenActivityCallback
{
	public static final String GALNOFEN_REQUEST_ID_KEY = "galnofenRequestId";
	/**
	 * The reference is never reassigned here, so all three static accessors share one HashMap.
	 */
	private static final AtomicReference<HashMap<String, GalnofenActivityMetadata>> metadatas = new AtomicReference<HashMap<String, GalnofenActivityMetadata>>(
																																								new HashMap<String, GalnofenActivityMetadata>());
	private static Logger logger = new Logger(GalnofenActivity.class);
	
	public static GalnofenActivityMetadata getGalnofenActivityMetadata(String activityId)
	{
		return metadatas.get().get(activityId);
	}
	
	public static void putGalnofenActivityMetadata(String activityId, GalnofenActivityMetadata md)
	{
		metadatas.get().put(activityId, md);
	}
	
	public static void removeGalnofenActivityMetadata(String activityId)
	{
		metadatas.get().remove(activityId);
	}
	
	/**
	 * Set from the intent in onCreate, and stays null when the extras lack the id.
	 */
	private String activityId;
	
	/**
	 * Returns null until Galnofen is ready, so each caller checks for null first.
	 */
	public GalnofenActivityHandlerCallback getCallback()
	{
		if (Galnofen.isReady())
			return Galnofen.getInstance()
				.getGalnofenServices()
				.getCallbackCenter()
				.getCallbackOnSystemChannel(GalnofenActivityHandlerCallback.class);
		return null;
	}
	
	@Override
	public void onBackPressed()
	{
		// Back is passed to the handler only while the view tagged with this id is still shown.
		// Otherwise the metadata is dropped, the activity leaves the system channel and finishes.
		if ((activityId != null) && (getCallback() != null) && (((ViewGroup)getWindow().getDecorView()).findViewWithTag(activityId) != null))
			getCallback().onGalnofenActivityBackPressed(activityId);
		else
		{
			removeGalnofenActivityMetadata(activityId);
			if (Galnofen.isReady())
				Galnofen.getInstance().getGalnofenServices().getCallbackCenter().removeCallbackOnSystemChannel(this);
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
			try
			{
				Bundle extras = getIntent().getExtras();
				if (!extras.containsKey(GALNOFEN_REQUEST_ID_KEY))
					throw new GalnofenException("no request id in the intent for start GalnofenActivity");
				
				activityId = extras.getString(GALNOFEN_REQUEST_ID_KEY);
				GalnofenActivityMetadata md = getGalnofenActivityMetadata(activityId);
				
				// The entry is removed as soon as it is read, so the map holds only launches not
				// yet shown.
				removeGalnofenActivityMetadata(activityId);
				
				Galnofen.getInstance().getGalnofenServices().getCallbackCenter().addCallbackToSystemChannel(this);
				
				// A value of 0 means unset. The theme must be applied before setContentView and
				// before super.onCreate below.
				if (md.getTheme() != 0)
					setTheme(md.getTheme());
				if (md.getAnimation() != 0)
				{
					this.getWindow().getAttributes().windowAnimations = md.getAnimation();
					WindowManager.LayoutParams lp = this.getWindow().getAttributes();
					// With a custom window animation, the background behind the window is not
					// dimmed.
					lp.dimAmount = 0.0f;
					this.getWindow().setAttributes(lp);
				}
				// This tag is what onBackPressed's findViewWithTag checks for.
				md.getView().setTag(activityId);
				setContentView(md.getView());
			}
			catch (Exception e)
			{
				// A failure is reported only once the id has been read. Missing extras, or a
				// missing id, are just swallowed.
				if ((getCallback() != null) && (activityId != null))
				{
					getCallback().onGalnofenActivityFail(activityId, e);
					removeGalnofenActivityMetadata(activityId);
				}
			}
		// This is called after setup so that the theme set above takes effect.
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onRequestClose(final String activityId)
	{
		// Close requests carrying another id are ignored.
		if (activityId.equals(this.activityId))
			runOnUiThread(new Runnable()
			{
				
				@Override
				public void run()
				{
					try
					{
						GalnofenActivity.removeGalnofenActivityMetadata(activityId);
						Galnofen.getInstance().getGalnofenServices().getCallbackCenter().removeCallbackOnSystemChannel(GalnofenActivity.this);
						finish();
					}
					catch (Exception e)
					{
						logger.d(e);
					}
				}
			});
	}
	
	@Override
	public void onRequestUpdate(String activityId)
	{
		
	}
	
}
