package galnofen.android.core.configuration;

import galnofen.android.GalnofenException;

/**
 * Instantiates a Configuration implementation by class name, once per loader.
 */
public class GalnofenMetadataConfigurationClassLoader {

    Configuration configuration;

    String className;

    public GalnofenMetadataConfigurationClassLoader(String className) {
        this.className = className;
    }

    /**
     * The class needs a public no-argument constructor. Any failure, including the type-mismatch
     * error below, is wrapped in GalnofenException. Only a successful result is cached.
     */
    public Configuration getConfiguration() throws GalnofenException {
        if (configuration == null) {
            try {
                Object object = Class.forName(className).getConstructor().newInstance();
                if (Configuration.class.isInstance(object)) {
                    configuration = (Configuration) object;
                } else {
                    throw new GalnofenException("Configuration class " + className + " not an instance of interface : " + Configuration.class.getName());
                }
            } catch (Throwable e) {
                throw new GalnofenException("Cannot load configuration class with name : " + className, e);
            }
        }
        return configuration;
    }

}
