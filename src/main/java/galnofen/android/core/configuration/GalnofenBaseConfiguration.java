/*
 * Holds the API key and the bundle configuration string behind plain getters and setters, and
 * leaves getExtraApiParams to subclasses. Both values are null until set.
 */
package galnofen.android.core.configuration;

import java.util.concurrent.atomic.AtomicReference;

public abstract class GalnofenBaseConfiguration implements Configuration {

    private String apiKey;

    /**
     * The AtomicReference makes a value set on one thread visible to get on any other thread.
     */
    private AtomicReference<String> bundleConfiguration = new AtomicReference<String>(null);

    public GalnofenBaseConfiguration() {
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    @Override
    public String getBundleConfiguration() {
        return bundleConfiguration.get();
    }

    public void setApiKey(String apikey) {
        this.apiKey = apikey;
    }

    public void setBundleConfiguration(String bundleConfiguration) {
        this.bundleConfiguration.set(bundleConfiguration);
    }

}
