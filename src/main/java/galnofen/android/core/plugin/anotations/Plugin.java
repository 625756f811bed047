/*
 * Retained at runtime so discovery can read it by reflection, and only types can carry it. By
 * default version is empty, preload is off and no classes are required.
 */
package galnofen.android.core.plugin.anotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin class for discovery. ensureExist names classes that must load from the app's
 * apk; the OS range admits every SDK level unless a plugin narrows it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Plugin {
    String version() default "";

    boolean preload() default false;

    String[] ensureExist() default {};

    int minimumOSVersion() default 0;

    int maximumOSVersion() default Integer.MAX_VALUE;
}
