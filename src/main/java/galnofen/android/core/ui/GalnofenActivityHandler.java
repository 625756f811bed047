package galnofen.android.core.ui;

/**
 * Base for activity handlers; onGalnofenActivityRelease is left to subclasses.
 */
public abstract class GalnofenActivityHandler implements GalnofenActivityHandlerCallback
{
	
	@Override
	public abstract void onGalnofenActivityBackPressed(String galnofenRequestId);
	
	@Override
	public abstract void onGalnofenActivityFail(String galnofenRequestId, Exception e);
	
}
