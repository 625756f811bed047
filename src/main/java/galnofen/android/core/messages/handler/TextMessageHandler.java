/*
 * Turns incoming JSON messages of type "t" into TextMessage objects and posts them to a registered
 * TextMessageCallback on the services handler. When no callback is registered, the call is
 * recorded in a BufferedProxy as a reflective invocation. It is replayed onto the callback later
 * passed to onCallbackAdd.
 */
package galnofen.android.core.messages.handler;

import java.io.Serializable;
import java.lang.reflect.Method;

import galnofen.android.core.GalnofenServices;
import galnofen.android.core.callback.BufferedProxy;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.messages.MessageHandler;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.message.TextMessage;
import galnofen.android.message.TextMessageCallback;

import org.json.JSONObject;

public class TextMessageHandler extends BaseMessageHandler implements MessageHandler, CallbackChangeCallback {
  private BufferedProxy bufferedProxy;
  {
    bufferedProxy = new BufferedProxy(TextMessageCallback.class);
  }
  public TextMessageHandler(GalnofenServices galnofenServices) {
    super(galnofenServices);
  }
  @Override
  public String getMessageType() {
    return "t";
  }
  public void handleMessage(final JSONObject jsonObject) {
    final TextMessage textMessage = new TextMessage(jsonObject);
    // The callback is fetched here and captured, so the posted Runnable calls this instance even
    // if the registry changes before it runs.
    if (galnofenServices.getCallbackCenter().hasCallback(TextMessageCallback.class)) {
      final TextMessageCallback textMessageCallback = galnofenServices.getCallbackCenter()
          .getCallback(TextMessageCallback.class);
      galnofenServices.getHandler().post(new Runnable() {
        public void run() {
          textMessageCallback.onTextMessageReceive(textMessage);
        }
      });
    } else {
      try {
        // getMethod resolves the callback method by name and parameter type. Any failure here or
        // in caching is logged and the message is dropped.
        Method method = TextMessageCallback.class.getMethod("onTextMessageReceive", TextMessage.class);
        bufferedProxy.cacheInvocation(method, new Serializable[] {textMessage});
      } catch (Exception e) {
        logger.w(e);
      }
    }
  }
  public synchronized void onCallbackAdd(GalnofenCallback callback) {
    if (callback instanceof TextMessageCallback) {
      bufferedProxy.flushToInstance(callback);
    }
  }
  public void onCallbackRemove(GalnofenCallback callback) {
  }
}
