package galnofen.android.takeover;

import galnofen.android.GalnofenException;
import galnofen.android.core.callback.GalnofenCallback;

/**
 * Receives the outcome of a takeover request. TakeoverMediation implements it on an internal
 * channel and forwards dismiss, fail and load to the caller's channel. Request start and end are
 * not forwarded.
 */
public interface TakeoverCallback extends GalnofenCallback {
    
    /**
     * called when the takeover is dismissed.
     * 
     * @param takeoverEvent
     */
    public void onTakeoverDismiss(TakeoverEvent takeoverEvent);

    /**
     * called by the plugins when there are error.
     * 
     * @param takeoverEvent
     * @param galnofenException
     */
    public void onTakeoverFail(TakeoverEvent takeoverEvent, GalnofenException galnofenException);

    /**
     * called by the plugins when it successfully load.
     * 
     * @param takeoverEvent
     * @param takeoverResponse
     */
    public void onTakeoverLoad(TakeoverEvent takeoverEvent, TakeoverResponse takeoverResponse);

    public void onTakeoverRequestEnd(TakeoverEvent takeoverEvent);

    public void onTakeoverRequestStart(TakeoverEvent takeoverEvent);
}
