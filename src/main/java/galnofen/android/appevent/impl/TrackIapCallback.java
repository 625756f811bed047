package galnofen.android.appevent.impl;

import java.util.HashMap;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Receives purchase and restore tracking events. Failure and restore-complete callbacks carry
 * their extra data as string maps, and restore callbacks carry no TrackIapInfo.
 */
public interface TrackIapCallback extends GalnofenCallback
{

  /**
   * Purchase Event Cancel
   */
  void onPurchaseEventCancel(TrackIapInfo iapInfo);

  /**
   * Purchase Event Complete
   */
  void onPurchaseEventComplete(TrackIapInfo iapInfo);

  /**
   * Purchase Event Failed
   */
  void onPurchaseEventFail(TrackIapInfo iapInfo, HashMap<String, String> data);

  /**
   * Purchase Event Requested
   */
  void onPurchaseEventRequest(TrackIapInfo iapInfo);

  /**
   * Restore Event Complete
   */
  void onRestoreEventComplete(HashMap<String, String> response);

  /**
   * Restore Event Failed
   */
  void onRestoreEventFail(HashMap<String, String> data);

  /**
   * Restore Event Requested
   */
  void onRestoreEventRequest();

}
