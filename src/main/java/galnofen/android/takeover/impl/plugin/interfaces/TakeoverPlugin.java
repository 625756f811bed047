/*
 * A takeover plugin fills default values into a TakeoverRequest, reports whether it can serve that
 * request, and loads the takeover for it.
 */
package galnofen.android.takeover.impl.plugin.interfaces;

import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.takeover.impl.TakeoverRequest;

public interface TakeoverPlugin extends Plugin {
	
	public TakeoverRequest setDefaultValues(TakeoverRequest request);
	
	public void loadTakeover(TakeoverRequest request);
	
	public boolean isAvailable(TakeoverRequest request);

}
