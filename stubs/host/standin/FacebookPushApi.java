// Stand-in for the API server's account links (part of standin.ApiServer, registered from its start):
// setFb links the player's Facebook token and answers with the linked Facebook user id (the profile's
// id) and the token's expiry; setPushToken and unsetPushToken add and remove the device's push token
// and answer with the token they took. The requests that arrived are in ApiServer.requests(method).
package standin;

import org.json.JSONObject;

final class FacebookPushApi {
    private FacebookPushApi() {
    }

    static void register() {
        ApiServer.handle("setFb", request -> {
            JSONObject params = request.getJSONObject("params");
            return new JSONObject().put("fbId", params.getJSONObject("profile").getString("id")).put("expires", params.getLong("expires"));
        });
        ApiServer.handle("setPushToken", FacebookPushApi::pushToken);
        ApiServer.handle("unsetPushToken", FacebookPushApi::pushToken);
    }

    private static JSONObject pushToken(JSONObject request) throws Exception {
        return new JSONObject().put("pushToken", request.getJSONObject("params").getString("pushToken"));
    }
}
