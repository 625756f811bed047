package galnofen.android.extensions;

import android.app.Activity;

import java.util.Map;

import galnofen.android.Galnofen;
import galnofen.android.appevent.AppEventCallback;
import galnofen.android.appevent.impl.ReportEventMethodHandler;
import galnofen.android.appevent.impl.SmiApiHandler;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.module.Module;
import galnofen.android.util.Logger;

/**
 * Module that registers the event-reporting method handler and the SmiApiHandler when it boots.
 */
public class AppEventModule implements Module {

    private static final Logger log = new Logger(AppEventModule.class);

    private Galnofen galnofen;

    /**
     * Static method for ease on getting the module
     *
     * @return AppEventModule of the app
     * @throws ModuleNotFoundException
     */
    public static AppEventModule getModule() throws ModuleNotFoundException {
        // Any failure, not only a cast error, is rethrown as ModuleNotFoundException.
        try {
            return Galnofen.getInstance().getModule(AppEventModule.class);
        } catch (Exception e) {
            throw new ModuleNotFoundException(e);
        }
    }

    /**
     * Must run before report, because report reads the stored Galnofen instance.
     */
    public void boot(Galnofen galnofen) {
        this.galnofen = galnofen;
        galnofen.getGalnofenServices().getMethodHandlerRegistry()
                .registerMethodHandler(new ReportEventMethodHandler(galnofen.getGalnofenServices(), this));
        galnofen.getGalnofenServices().getApiHandlerRegistry()
                .registerApiHandler(new SmiApiHandler(galnofen.getGalnofenServices()));
    }

    /**
     * This method is to report an event with activity.
     *
     * @param pointName event point name.
     * @param cargo     details for this event.
     * @param activity  the activity for current event.
     */
    public void report(String pointName, Map<String, String> cargo, Activity activity) {
        try {
            // Trimmed so that surrounding whitespace does not select a different event channel.
            if (pointName != null) {
                pointName = pointName.trim();
            }
            // The callback is looked up across the default channel, the system channel and the
            // channel named after the event.
            AppEventCallback callback = galnofen
                    .getGalnofenServices()
                    .getCallbackCenter()
                    .getCallback(
                            AppEventCallback.class,
                            galnofen.getGalnofenServices().getCallbackCenter().getChannelManager()
                                    .getDefaultChannel(),
                            galnofen.getGalnofenServices().getCallbackCenter().getChannelManager()
                                    .getSystemChannel(),
                            galnofen.getGalnofenServices().getCallbackCenter().getChannelManager()
                                    .getChannel(pointName));
            callback.onEvent(pointName, cargo, activity);
        } catch (Exception e) {
            log.d(e);
        }
    }


}
