/*
 * Base for configurations that read the application metadata Bundle of an Android Context. The
 * Bundle is fetched on the first getMetadata call and then reused.
 */
package galnofen.android.core.configuration;

import android.content.Context;
import android.os.Bundle;

import galnofen.android.util.ApplicationMetadataHelper;

abstract class ContextMetadataConfiguration extends GalnofenBaseConfiguration {

    private Bundle metadata;

    private Context context;

    protected ContextMetadataConfiguration(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Bundle getMetadata() {
        // If the helper returns null, the field stays null and the lookup runs again on the next
        // call.
        if (metadata == null) {
            metadata = ApplicationMetadataHelper.getMetadata(getContext());
        }
        return metadata;
    }

}
