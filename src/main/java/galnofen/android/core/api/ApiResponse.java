/*
 * Parses a raw response string into a root ApiPayload and, when the root has a "results" array,
 * into one ApiPayload per array element, which callers then read through the getters. The HTTP
 * status code is not taken from the payload and must be stored separately with setStatusCode.
 */
package galnofen.android.core.api;

import java.util.ArrayList;

import galnofen.android.core.api.exception.ApiException;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiResponse {

    private static final String KEY_API_ROOT_RESULTS = "results";
    private int statusCode;

    private String responsePayload;

    private Logger log = new Logger(ApiResponse.class);

    private ApiPayload apiPayload;

    private ArrayList<ApiPayload> results;

    public ApiPayload getApiPayload() {

        return apiPayload;
    }

    /**
     * @return the results
     */
    public ArrayList<ApiPayload> getResults() {
        return results;
    }

    public int getStatusCode(){
        return statusCode;
    }

    /**
     * Processes the results in the response.
     */
    public void processResults(String responsePayload) throws ApiException {
        // The field is assigned before the loop, so if an element later fails, the root payload is
        // already replaced while results still holds the previous list.
        ApiPayload apiPayload = new ApiPayload();
        apiPayload.processResponse(responsePayload);
        this.apiPayload = apiPayload;

        JSONArray resultsArray = apiPayload.getPayload().optJSONArray(
                KEY_API_ROOT_RESULTS);

        ArrayList<ApiPayload> results = new ArrayList<ApiPayload>();

        // A missing key, or a value that is not an array, leaves an empty list rather than null.
        if (resultsArray != null) {
            for (int i = 0; i < resultsArray.length(); i++) {
                try {
                    // An element that is not a JSON object fails this cast. The catch turns that
                    // into an ApiException that aborts the whole parse, so no partial list is
                    // stored.
                    JSONObject resultsObject = (JSONObject) resultsArray
                            .get(i);

                    apiPayload = new ApiPayload();
                    apiPayload.processResponse(resultsObject);
                    results.add(apiPayload);

                } catch (Exception e) {
                    throw new ApiException(
                            "Api Response Error creating payload.");
                }
            }
        }

        this.results = results;
    }

    /**
     * Sets the statusCode
     * @param statusCode the statusCode to set
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

}
