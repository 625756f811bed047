package galnofen.android.pushnotification;

import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.message.Message;

/**
 * Application callback providing access to incoming push messages.
 */
public interface PushMessageCallback extends GalnofenCallback {
    /**
     * Application callback invoked on push message arrival.
     * @param message The push message; its body is the push's data.
     */
    public void onPushMessageReceive(Message message);
}
