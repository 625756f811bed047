/*
 * Turns incoming product messages into ProductMessage objects and delivers them to the registered
 * ProductMessageCallback on the services' handler thread. handleMessage reads body.productId and
 * resolves the product through the module. If a callback is registered, it posts the callback; if
 * not, it caches the invocation in a BufferedProxy. onCallbackAdd later replays cached invocations
 * onto a newly added ProductMessageCallback, so messages that arrive before registration are kept.
 * Removing a callback does nothing here.
 */
package galnofen.android.virtualstore.impl.handler;

import java.io.Serializable;
import java.lang.reflect.Method;

import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.callback.BufferedProxy;
import galnofen.android.core.callback.GalnofenCallback;
import galnofen.android.core.messages.MessageHandler;
import galnofen.android.core.messages.handler.BaseMessageHandler;
import galnofen.android.core.plugin.callbacks.CallbackChangeCallback;
import galnofen.android.extensions.VirtualStoreModule;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.virtualstore.Product;
import galnofen.android.virtualstore.ProductMessage;
import galnofen.android.virtualstore.ProductMessageCallback;
import galnofen.android.virtualstore.VirtualStoreProductNotFoundException;

import org.json.JSONObject;

public class ProductMessageHandler extends BaseMessageHandler implements MessageHandler, CallbackChangeCallback{
	
	private static Logger log = new Logger(ProductMessageHandler.class);
	private final VirtualStoreModule module;
	/**
	 * Holds ProductMessageCallback invocations made while no callback was registered; created in
	 * the constructor and flushed by onCallbackAdd.
	 */
	private BufferedProxy bufferedProxy;
	
	public ProductMessageHandler(GalnofenServices galnofenServices, VirtualStoreModule module) {
		super(galnofenServices);
		this.module = module;
		this.bufferedProxy = new BufferedProxy(ProductMessageCallback.class);
	}
	
	@Override
	public String getMessageType() {
		return "c";
	}

	@Override
	public void handleMessage(JSONObject json) {
		try{
			// Expects the id under body.productId, the layout that ProductMessageFactory builds.
			// An id the module does not know throws VirtualStoreProductNotFoundException.
			String productId = JsonHelper.traverse(json, "body", "productId").asString();
			Product product = module.getProduct(productId);
			if(product == null){
				throw new VirtualStoreProductNotFoundException(productId);
			}
			
			final ProductMessage productBundleMessage = new ProductMessage(json, product);
			
			if(getGalnofenServices().getCallbackCenter().hasCallback(ProductMessageCallback.class)){
				final ProductMessageCallback productMessageCallback = getGalnofenServices().getCallbackCenter().getCallback(ProductMessageCallback.class);
				
				// Posting runs onProductMessageReceive on the handler's thread, not the caller's;
				// the message is final so the anonymous Runnable can capture it.
				getGalnofenServices().getHandler().post(new Runnable(){

					@Override
					public void run() {
						productMessageCallback.onProductMessageReceive(productBundleMessage);
						
					}});
			}
			else {
				// No callback registered yet; buffer the invocation until one is added
				try {
					// The buffered call is stored as a reflective Method plus an argument array;
					// placing the message in a Serializable[] requires ProductMessage to be
					// Serializable.
					Method method = ProductMessageCallback.class.getMethod("onProductMessageReceive", ProductMessage.class);
					Serializable[] serializables = {productBundleMessage};
					bufferedProxy.cacheInvocation(method, serializables);
				} catch (Exception e) {
					logger.w(e);
				}
			}
			
		} 
		catch (GalnofenException e) {
			log.w(e);
		}
		
	}

	@Override
	public void onCallbackAdd(GalnofenCallback callback) {
		// Only ProductMessageCallback instances receive the buffered calls; other callback types
		// leave the buffer untouched.
		if(callback instanceof ProductMessageCallback){
			bufferedProxy.flushToInstance(callback);
		}
			
	}

	@Override
	public void onCallbackRemove(GalnofenCallback callback) {
		
	}

}
