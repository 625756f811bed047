/*
 * Handles messages of type "u" with the generic Message and UntypedMessageCallback. When a
 * callback is registered, the message is posted to it on the services handler. Otherwise the
 * invocation is buffered in a BufferedProxy and flushed to the next UntypedMessageCallback passed
 * to onCallbackAdd.
 */
package galnofen.android.core.messages.handler;

import java.io.Serializable;
import java.lang.reflect.Method;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.callback.BufferedProxy;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.messages.MessageHandler;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.message.Message;
import galnofen.android.message.UntypedMessageCallback;

import org.json.JSONObject;

public class UntypedMessageHandler extends BaseMessageHandler implements MessageHandler, CallbackChangeCallback {
  private BufferedProxy bufferedProxy;
  {
    bufferedProxy = new BufferedProxy(UntypedMessageCallback.class);
  }
  public UntypedMessageHandler(GalnofenServices galnofenServices) {
    super(galnofenServices);
  }
  @Override
  public String getMessageType() {
    return "u";
  }
  public void handleMessage(JSONObject jsonObject) {
    final Message message = new Message(jsonObject);
    if (galnofenServices.getCallbackCenter().hasCallback(UntypedMessageCallback.class)) {
      final UntypedMessageCallback untypedMessageCallback = galnofenServices
          .getCallbackCenter().getCallback(UntypedMessageCallback.class);
      // A second Message is built from the same JSON for the posted delivery; the one created at
      // the top is used only on the buffering path.
      final Message callbackMessage = new Message(jsonObject);
      galnofenServices.getHandler().post(new Runnable() {
        public void run() {
          untypedMessageCallback.onUntypedMessageReceive(callbackMessage);
        }
      });
    } else {
      try {
        // The reflective lookup must match the callback's method name and Message parameter
        // exactly, or the exception is logged and the message is lost.
        Method method = UntypedMessageCallback.class.getMethod("onUntypedMessageReceive", Message.class);
        bufferedProxy.cacheInvocation(method, new Serializable[] {message});
      } catch (Exception e) {
        logger.w(e);
      }
    }
  }
  public void onCallbackAdd(GalnofenCallback callback) {
    // Callbacks of other types are ignored; only an UntypedMessageCallback receives the buffered
    // invocations.
    if (callback instanceof UntypedMessageCallback) {
      bufferedProxy.flushToInstance(callback);
    }
  }
  public void onCallbackRemove(GalnofenCallback callback) {

  }
}
