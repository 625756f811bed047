package galnofen.android.message;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Application callback providing access to incoming messages without dispatching by message type.
 */
public  interface UntypedMessageCallback extends GalnofenCallback {

	/**
   * Application callback invoked on Untyped Message arrival
   * @param message The incoming Untyped Message.
   */
  public void onUntypedMessageReceive(Message message);
}
