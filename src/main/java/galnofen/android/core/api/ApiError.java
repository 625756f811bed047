/*
 * Plain holder for an API error's type, subtype, retry flag and extra JSON details. Every field
 * starts null or false and changes only through the setters.
 */
package galnofen.android.core.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiError {
    private JSONObject errorInfo;
    private JSONArray extraInfo;
    private boolean shouldRetry;
    private String subtype;
    private String type;

    public JSONObject getErrorInfo() {
        return this.errorInfo;
    }

    public JSONArray getExtraInfo() {
        return this.extraInfo;
    }

    public String getSubtype() {
        return this.subtype;
    }

    public String getType() {
        return this.type;
    }

    /**
     * False unless setShouldRetry is called; Api.extractPayload creates an ApiError without
     * setting it.
     */
    public boolean isShouldRetry() {
        return this.shouldRetry;
    }

    public void setErrorInfo(JSONObject errorInfo) {
        this.errorInfo = errorInfo;
    }

    public void setExtraInfo(JSONArray extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setShouldRetry(boolean shouldRetry) {
        this.shouldRetry = shouldRetry;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public void setType(String type) {
        this.type = type;
    }
}
