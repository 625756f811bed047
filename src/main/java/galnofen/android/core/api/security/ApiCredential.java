/*
 * Contract for adding credentials to an API request.
 */
package galnofen.android.core.api.security;

import galnofen.android.core.api.ApiRequest;

public interface ApiCredential {

	public void signApiRequest(ApiRequest request);
}
