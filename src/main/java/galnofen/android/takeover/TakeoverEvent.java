/*
 * Holds the data that travels with one takeover request: an event name, a JSON cargo, the hosting
 * Activity, the exceptions gathered along the way and first/last flags. TakeoverRequest creates
 * one in its init, and TakeoverMediation passes it on to the caller's TakeoverCallback methods.
 */
package galnofen.android.takeover;

import android.app.Activity;

import java.util.ArrayList;

import galnofen.android.GalnofenException;

import org.json.JSONObject;

public class TakeoverEvent {

    private Activity activity;
    private JSONObject cargo;
    private String event;
    private ArrayList<GalnofenException> exceptions;
    private boolean isFirst = false;
    private boolean isLast = false;

    /**
     * A null cargo is replaced with an empty JSONObject, so getCargo is non-null until setCargo is
     * called. The exception list also starts empty rather than null, which addException depends
     * on.
     */
    public TakeoverEvent(String event, JSONObject cargo) {
        this.event = event;
        if (cargo == null) {
            cargo = new JSONObject();
        }
        this.cargo = cargo;
        setExceptions(new ArrayList<GalnofenException>());
    }

    public void addException(Exception exception) {
        // Other exception types are wrapped, so the list holds only GalnofenException and the cast
        // below cannot fail.
        if (!(exception instanceof GalnofenException)) {
            exception = new GalnofenException(exception);
        }
        exceptions.add((GalnofenException) exception);
    }

    /**
     * Activity container for this Takeover
     */
    public Activity getActivity() {
        return activity;
    }

    public JSONObject getCargo() {
        return cargo;
    }

    public String getEvent() {
        return event;
    }

    /**
     * Returns the live list, not a copy, so anything a caller adds to it changes this event.
     */
    public ArrayList<GalnofenException> getExceptions() {
        return exceptions;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public boolean isLast() {
        return isLast;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setCargo(JSONObject cargo) {
        this.cargo = cargo;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setExceptions(ArrayList<GalnofenException> exceptions) {
        this.exceptions = exceptions;
    }

    public void setFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }

    public void setLast(boolean isLast) {
        this.isLast = isLast;
    }

}
