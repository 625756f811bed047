package galnofen.android.message;

import galnofen.android.core.callback.GalnofenCallback;

/**
 * Application callback providing access to incoming Text Messages.
 */
public  interface TextMessageCallback extends GalnofenCallback {
  /**
   * Application callback invoked on Text Message arrival.
   * @param tm The incoming Text Message.
   */
	public void onTextMessageReceive(TextMessage tm);
}
