/*
 * Holds shared constants: the SDK version string, status and log level enums, and string keys for
 * a boot intent action and a config class metadata entry.
 */
package galnofen.android;

public class Constants {
    public static final String SDK_VERSION = "3.2.1";

    /**
     * Each status overrides toString, so RELEASED prints as "REL" while name() still returns
     * "RELEASED".
     */
    public enum AppStatus {
        RELEASED{
            @Override
            public String toString() {
                return "REL";
            }
    },
    DEVELOPMENT{
        @Override
        public String toString() {
            return "DEV";
        }
    }, TESTING{
        @Override
        public String toString() {
            return "TEST";
        }
    }
    }


    public static enum LogLevel{
        Error,Warning,Info,Debug,Trace
    }
    public static final class INTENT{
        public static final String ACTION_BOOT = "galnofen.android.core.intent.action.BOOT";
    }
    public static final class METADATA{
        public static final String KEY_CONF_CLASS = "galnofen.android.config.class";
    }    
}
