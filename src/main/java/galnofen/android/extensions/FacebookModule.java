package galnofen.android.extensions;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.HttpMethod;

import java.util.List;

import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.core.exception.ModuleNotFoundException;
import galnofen.android.core.module.Module;
import galnofen.android.facebook.impl.FacebookMethodHandler;
import galnofen.android.plugins.FacebookPlugin;
import galnofen.android.util.Logger;

import org.json.JSONObject;

/**
 * Delegates to the facebook plugin. Failures in plugin calls are logged at error level and
 * swallowed, so callers never see an exception.
 */
public class FacebookModule implements Module {

    private static final Logger logger = new Logger(FacebookModule.class);

    private Galnofen galnofen;

    /**
     * Looked up on every call, which requires boot to have set galnofen first.
     */
    private FacebookPlugin getFacebookPlugin() throws GalnofenException {
        return (FacebookPlugin) galnofen.getPluginManager().getPlugin("facebook");
    }

    /**
     * Gets FacebookModule of current galnofen instance.
     *
     * @return FacebookModule
     * @throws ModuleNotFoundException exception thrown if module was not found
     */
    public static FacebookModule getModule() throws ModuleNotFoundException {
        // Only a ClassCastException becomes ModuleNotFoundException.
        try {
            return Galnofen.getInstance().getModule(FacebookModule.class);
        } catch (ClassCastException ex) {
            throw new ModuleNotFoundException(ex);
        }
    }

    @Override
    public void boot(Galnofen galnofen) {
        galnofen.getGalnofenServices().getMethodHandlerRegistry()
                .registerMethodHandler(new FacebookMethodHandler(galnofen.getGalnofenServices().getActivityLifecycleHandler(), this));
        this.galnofen = galnofen;
    }

    /**
     * This method is to call Graph API Facebook.
     *
     * @param activity     the activity for this call
     * @param path         the Graph API path
     * @param parameters   parameters to pass on the API call
     * @param allowedPerms allowed permission for this call
     * @param method       Http method for this fb api.
     * @param cargo        cargo to pass to callback
     */
    public void executeApi(Activity activity, String path, Bundle parameters,
                           List<String> allowedPerms, HttpMethod method, JSONObject cargo) {

        try {
            getFacebookPlugin().executeApi(activity, path, parameters, allowedPerms, method, cargo);
        } catch (GalnofenException ex) {
            logger.e(ex);
        }
    }

    /**
     * Returns false when the plugin cannot be obtained, the same result as being logged out.
     */
    public boolean isLoggedIn() {
        try {
            return getFacebookPlugin().isLoggedIn();
        } catch (GalnofenException ex) {
            logger.e(ex);
            return false;
        }
    }

    /**
     * This method is to log in the facebook.
     *
     * @param activity the activity to login with
     * @param allowedPerms the allowed permission list
     * @param permissionType the type of permission
     */
    public void login(Activity activity, List<String> allowedPerms,
                      String permissionType) {

        try {
            getFacebookPlugin().login(activity, allowedPerms, permissionType);
        } catch (GalnofenException ex) {
            logger.e(ex);
        }
    }

    /**
     * This method is to log in the facebook for 'publish' permission.
     *
     * @param activity     The Activity Object
     * @param allowedPerms the allowed permission list
     */
    public void loginForPublish(Activity activity, List<String> allowedPerms) {

        // The login variants differ only in the permission type string passed to the plugin.
        login(activity, allowedPerms, "publish");
    }

    /**
     * This method is to log in the facebook for 'read' permission.
     *
     * @param activity the Activity Object
     */
    public void loginForRead(Activity activity) {
        // Passes a null permission list on to the plugin.
        loginForRead(activity, null);
    }

    /**
     * This method is to log in the facebook for 'read' permission.
     *
     * @param activity     the Activity Object
     * @param allowedPerms the allowed permission list
     */
    public void loginForRead(Activity activity, List<String> allowedPerms) {

        login(activity, allowedPerms, "read");
    }


    /**
     * This method is to log out the facebook.
     */
    public void logout() {
        try {
            getFacebookPlugin().logout();
        } catch (GalnofenException ex) {
            logger.e(ex);
        }
    }

    /**
     * This method is to show a Facebook dialog.
     *
     * @param parameters parameters to pass on the API call
     * @param cargo      cargo to pass to callback
     * @param activity   the activity
     * @param action     The facebook dialog action
     */
    public void showDialog(Activity activity, String action, Bundle parameters, JSONObject cargo) {

        try {
            getFacebookPlugin().showDialog(activity, action, parameters, cargo);
        } catch (GalnofenException ex) {
            logger.e(ex);
        }
    }
}
