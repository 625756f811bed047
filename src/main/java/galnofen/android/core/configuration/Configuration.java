/*
 * Supplies an API key, a bundle configuration and extra API parameters.
 */
package galnofen.android.core.configuration;

public interface Configuration {

    public String getApiKey();

    public String getBundleConfiguration();

    public String getExtraApiParams();

}
