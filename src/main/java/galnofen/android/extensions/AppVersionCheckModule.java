package galnofen.android.extensions;

import galnofen.android.Galnofen;
import galnofen.android.appversioncheck.impl.AppVersionApiHandler;
import galnofen.android.core.module.Module;

/**
 * Module whose boot creates the app version API handler from the Galnofen services and context.
 */
public class AppVersionCheckModule implements Module {

    private AppVersionApiHandler appVersionApiHandler;

    @Override
    public void boot(Galnofen galnofen) {
        appVersionApiHandler = new AppVersionApiHandler(galnofen.getGalnofenServices(), galnofen.getGalnofenContext());
    }
}
