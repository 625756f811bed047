/*
 * Builds a Configuration from the application metadata. If the metadata names a configuration
 * class, that class is instantiated through GalnofenMetadataConfigurationClassLoader. Otherwise,
 * or when loading fails, getConfiguration returns null.
 */
package galnofen.android.core.configuration;

import android.content.Context;
import android.os.Bundle;

import galnofen.android.Constants;
import galnofen.android.GalnofenException;
import galnofen.android.util.ApplicationMetadataHelper;
import galnofen.android.util.Logger;

public class GalnofenConfiguration {

    private static Logger log = new Logger(GalnofenConfiguration.class);
    private Context context;
    private Bundle bundle;

    public GalnofenConfiguration(Context context) {
        bundle = ApplicationMetadataHelper.getMetadata(context);
        this.context = context;
    }

    public Configuration getConfiguration() {
        if (bundle.containsKey(Constants.METADATA.KEY_CONF_CLASS)) {
            try {
                // A new loader is built on each call, so the class is instantiated again every
                // time.
                return new GalnofenMetadataConfigurationClassLoader(bundle.getString(Constants.METADATA.KEY_CONF_CLASS)).getConfiguration();
            } catch (GalnofenException e) {
                // The failure is only logged, so the caller gets null, just as when no class is
                // named.
                log.e("Cannot load configuration", e);
            }
        }
        return null;
    }

}
