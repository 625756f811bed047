package galnofen.android;

import org.json.JSONObject;

/**
 * <p>
 * Any class implementing this interface is capable of having a JSONObject object. 
 * The JSONObject object is usually for holding additional parameters or properties about the class.
 * </p>
 */
public interface CargoSupport {
    /**
     * Returns the JSONObject holding extra parameters or properties of this object.
     */
    JSONObject getCargo();
}
