/*
 * Signs requests with an HTTP Basic Authorization header built from the context's package name and
 * API key joined by a colon, then Base64-encoded.
 */
package galnofen.android.core.api.security;

import android.util.Base64;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.ApiRequest;

public class HTTPBasicApiCredential implements ApiCredential{

    private static final String basic = "Basic %s";
    private GalnofenContext env;
    private String authHeader;
        
    public HTTPBasicApiCredential(GalnofenContext env){
        this.env = env;
    }


    public String getAuthHeader(){
        // The header is built on first use and cached, so later changes to the package name or key
        // are not picked up.
        if (authHeader == null){
            String credentials =String.format("%s:%s",env.getPackageName() ,env.getApiKey());
            try{
                authHeader = String.format(basic,new String ( Base64.encode(credentials.getBytes(), Base64.NO_WRAP) ) );
            }catch (NoClassDefFoundError e){
                authHeader = String.format(basic, util.Base64.encodeToString(credentials.getBytes(), false));
            }

        }
        return authHeader;
    }
	@Override
	public void signApiRequest(ApiRequest request) {
        // A request without an HTTP request object is left unsigned.
        if (request.getApiHttpRequest() != null) {
            request.getApiHttpRequest().setHeader("Authorization", getAuthHeader());
        }
	}
}
