/*
 * Wraps an ApiPayload, a credential and a URI selector, and turns them into a JSON POST.
 * prepareHttpApiRequest signs the request, takes the next URI from the selector and sets a UTF-8
 * JSON body from the payload. Each call moves on to the selector's next address until the selector
 * runs out.
 */
package galnofen.android.core.api;

import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.api.security.ApiCredential;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class ApiRequest {
	private HttpEntityEnclosingRequestBase httpRequest;
	private ApiPayload apiPayload;
	private ApiURISelector uri;
	private ApiCredential credential;

	public ApiRequest() {
		this.httpRequest = new HttpPost();
		this.apiPayload = new ApiPayload();
	}

	/**
	 * Shares the same credential and payload objects with the source but clones the URI selector,
	 * so the copy walks the addresses on its own. With a null source the payload stays null.
	 */
	public ApiRequest(ApiRequest apiRequest) {
		this.httpRequest = new HttpPost();
		if (apiRequest != null) {
			this.credential = apiRequest.getCredential();
			this.apiPayload = apiRequest.getApiPayload();
			this.uri = apiRequest.uri == null ? null : apiRequest.uri.clone();
		}
	}

	public HttpEntityEnclosingRequestBase getApiHttpRequest() {
		return this.httpRequest;
	}

	public ApiPayload getApiPayload() {
		return apiPayload;
	}

	public ApiCredential getCredential() {
		return credential;
	}

	public ApiURISelector getUri() {
		return uri;
	}

	public HttpEntityEnclosingRequestBase prepareHttpApiRequest()
			throws ApiException {

		// Signing runs before the URI is set and before the body is generated.
		if (credential != null) {
			credential.signApiRequest(this);
		}

		// Each call takes one address from the selector; once none remain, preparation fails.
		if (uri == null || !uri.hasNext()) {
			throw new ApiException("Api Url has exhausted!");
		}
		this.httpRequest.setURI(uri.next());

		/*
		 * Generate the api payload
		 */
		try {
			if (this.apiPayload == null) {
				throw new ApiException("Api payload missing, while preparing http request");
			}

			this.apiPayload.setApiVersion(Api.VERSION);
			StringEntity entity = new StringEntity(
					this.apiPayload.generateRequestPayload(), "UTF-8");
			entity.setContentType("application/json");
			this.httpRequest.addHeader("Accept-Encoding", "gzip");
			this.httpRequest.addHeader("Accept", "application/json");
			this.httpRequest.setEntity(entity);

		} catch (Exception e) {
			throw new ApiException(e);
		}

		return httpRequest;
	}

	public void setApiPayload(ApiPayload apiPayload) {
		this.apiPayload = apiPayload;
	}

	public void setCredential(ApiCredential credential) {
		this.credential = credential;
	}

	public void setUri(ApiURISelector uri) {
		this.uri = uri;
	}

	@Override
	public String toString() {
		return String.format("Api request \nuri: %s, \npayload: %s", uri,
				apiPayload);
	}
}
