/*
 * Routes incoming "p" messages to the app's PushMessageCallback by posting each one to
 * galnofenServices' handler. When no callback is registered, it records the call in a
 * BufferedProxy, which replays it into the next PushMessageCallback that is added.
 */
package galnofen.android.pushnotification.impl.handler;

import java.io.Serializable;
import java.lang.reflect.Method;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.callback.BufferedProxy;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.messages.MessageHandler;
import galnofen.android.core.messages.handler.BaseMessageHandler;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.message.Message;
import galnofen.android.pushnotification.PushMessageCallback;

import org.json.JSONObject;

/**
 * Delivers "p" (push) messages to the registered PushMessageCallback. When no callback is
 * registered yet, it buffers them until one is added.
 */
public class PushMessageHandler extends BaseMessageHandler implements MessageHandler, CallbackChangeCallback {
  private BufferedProxy bufferedProxy;
  {
    // Built in an instance initializer, so the buffer exists before the constructor body runs,
    // whichever constructor is used.
    bufferedProxy = new BufferedProxy(PushMessageCallback.class);
  }
  public PushMessageHandler(GalnofenServices galnofenServices) {
    super(galnofenServices);
  }
  @Override
  public String getMessageType() {
    return "p";
  }
  public void handleMessage(final JSONObject jsonObject) {
    final Message message = new Message(jsonObject);
    if (galnofenServices.getCallbackCenter().hasCallback(PushMessageCallback.class)) {
      final PushMessageCallback pushMessageCallback = galnofenServices.getCallbackCenter()
          .getCallback(PushMessageCallback.class);
      // The callback is fetched on this thread but invoked later on the handler's thread, so
      // onPushMessageReceive runs there and not on the caller's thread.
      galnofenServices.getHandler().post(new Runnable() {
        public void run() {
          pushMessageCallback.onPushMessageReceive(message);
        }
      });
    } else {
      // If recording the call fails, the failure is only logged at warn level and that message is
      // lost.
      try {
        Method method = PushMessageCallback.class.getMethod("onPushMessageReceive", Message.class);
        bufferedProxy.cacheInvocation(method, new Serializable[] {message});
      } catch (Exception e) {
        logger.w(e);
      }
    }
  }
  public synchronized void onCallbackAdd(GalnofenCallback callback) {
    if (callback instanceof PushMessageCallback) {
      bufferedProxy.flushToInstance(callback);
    }
  }
  /**
   * Removal does nothing; buffering resumes only when hasCallback finds no callback.
   */
  public void onCallbackRemove(GalnofenCallback callback) {
  }
}
