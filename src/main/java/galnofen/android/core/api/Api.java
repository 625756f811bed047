/*
 * Performs one JSON API call over Apache HttpClient and reports the outcome to registered
 * listeners. run picks a server URI from the shared static urlMap, keyed by API method with "_" as
 * the default. It attaches the session manager's session to the payload when the payload has none,
 * sends the request and parses the body into an ApiResponse. Any exception ends in fallback, which
 * runs the request again while the URI selector reports another URI, and otherwise records the
 * error and notifies listeners of failure. Callbacks go through the Handler when one is set;
 * otherwise they run on the thread that called run.
 */
package galnofen.android.core.api;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.api.exception.ApiFailedException;
import galnofen.android.core.api.exception.ApiTimeoutException;
import galnofen.android.util.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Api implements Runnable {
    public static final String AGENT_VERSION = "3.2.1";
    /**
     * Connection timeout in milliseconds, applied only when getDefaultHttpClient builds its own
     * parameters.
     */
    public static final int CONN_TIMEOUT = 3000;
    public static final String DEBUG_SERVER = "http://test.sdk-service.example/api/v6/";
    /**
     * Upper bound that failCallback keeps on the exceptions list.
     */
    public static final int MAX_ERROR_HISTORY_SIZE = 3;
    public static final String PRODUCTION_SERVER = "https://api.sdk-service.example/v6/";
    /**
     * Socket read timeout in milliseconds; it is also passed as the SSL handshake timeout to the
     * socket factory.
     */
    public static final int SOCK_TIMEOUT = 5000;
    public static final String VERSION = "6";
    private static Logger log;
    /**
     * Shared by every Api instance. setUrlMap swaps the whole map, and getUrlMap hands out the
     * live map rather than a copy.
     */
    private static AtomicReference<HashMap<String, List<URI>>> urlMap;
    private ApiRequest apiRequest;
    private ApiResponse apiResponse;
    private ApiSessionManager apiSessionManager;
    private Handler handler;
    private HttpClient httpClient;
    private HttpParams httpParams;
    private ArrayList<ApiListener> listeners;
    private HashMap<String, Object> objectTags;
    /**
     * Failures recorded by failCallback, oldest first.
     */
    private ArrayList<GalnofenException> exceptions;
    private GalnofenContext galnofenContext;

    // Notifies each listener of the failure once; listeners are removed as they are called.
    class FailCallbackRunnable implements Runnable {
        FailCallbackRunnable() {
        }

        public void run() {
            Iterator<ApiListener> iterator = Api.this.listeners.iterator();
            while (iterator.hasNext()) {
                ApiListener listener = iterator.next();
                // Removal happens before the call, so a listener that throws is dropped too.
                iterator.remove();
                // An exception from one listener is logged and does not stop the others.
                try {
                    listener.apiFailed(Api.this, Api.this.exceptions);
                } catch (Exception e) {
                    Api.log.d(e);
                }
            }
        }
    }

    class SuccessCallbackRunnable implements Runnable {
        SuccessCallbackRunnable() {
        }

        /**
         * Unlike the failure path, listeners are kept after a success, so a later run of the same
         * Api notifies them again.
         */
        public void run() {
            Iterator<ApiListener> iterator = Api.this.listeners.iterator();
            while (iterator.hasNext()) {
                ApiListener listener = iterator.next();
                try {
                    listener.apiSuccess(Api.this);
                } catch (Exception e) {
                    Api.log.d(e);
                }
            }
        }
    }

    static {
        log = new Logger(Api.class);
        urlMap = new AtomicReference<HashMap<String, List<URI>>>(new HashMap<String, List<URI>>());
        // The default entry under "_" is a one-element list holding the production server, used
        // for any method without its own entry.
        urlMap.get().put("_", new ArrayList<URI>() {
            {
                add(URI.create(Api.PRODUCTION_SERVER));
            }
        });
    }

    public Api() {
        this.listeners = new ArrayList<ApiListener>();
        this.objectTags = new HashMap<String, Object>();
        this.exceptions = new ArrayList<GalnofenException>(MAX_ERROR_HISTORY_SIZE);
    }

    public Api(GalnofenContext context) {
        this.listeners = new ArrayList<ApiListener>();
        this.objectTags = new HashMap<String, Object>();
        this.exceptions = new ArrayList<GalnofenException>(MAX_ERROR_HISTORY_SIZE);
        this.galnofenContext = context;
    }

    public static final HttpClient getDefaultHttpClient(HttpParams params, Context context) {
        // An SSLSessionCache is attached only when a Context is supplied; with a null Context none
        // is attached.
        SSLSocketFactory sslSocketFactory = SSLCertificateSocketFactory.getHttpSocketFactory(SOCK_TIMEOUT, context == null ? null : new SSLSessionCache(context));
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        // Caller-supplied params are used exactly as given, so none of the defaults below apply to
        // them.
        if (params != null) {
            return new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
        }
        HttpParams newParams = new BasicHttpParams();
        // Defaults are no stale-connection check, 3000 ms to connect, 5000 ms per socket read and
        // an 8192-byte socket buffer.
        HttpConnectionParams.setStaleCheckingEnabled(newParams, false);
        HttpConnectionParams.setConnectionTimeout(newParams, CONN_TIMEOUT);
        HttpConnectionParams.setSoTimeout(newParams, SOCK_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(newParams, 8192);
        return new DefaultHttpClient(new ThreadSafeClientConnManager(newParams, schemeRegistry), newParams);
    }

    public static HashMap<String, List<URI>> getUrlMap() {
        return urlMap.get();
    }

    public static void setUrlMap(HashMap<String, List<URI>> map) {
        urlMap.set(map);
    }

    public void addListener(ApiListener listener) {
        if (listener == null) {
            log.d("Listeners cannot be null");
        } else if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * Reads the body line by line and joins the lines without separators, so a body with the lines
     * "a" and "b" comes back as "ab". A null content stream yields an empty string.
     */
    public String extractPayload(HttpResponse apiResponse) throws ApiException {
        try {
            HttpEntity resEntity = apiResponse.getEntity();
            String res = "";
            InputStream is = resEntity.getContent();
            if (is != null) {
                InputStream inputStream;
                Header contentEncoding = resEntity.getContentEncoding();
                // Decompresses only when a Content-Encoding header is present and its value
                // contains gzip; otherwise the raw stream is read.
                if (contentEncoding == null || !contentEncoding.getValue().contains("gzip")) {
                    inputStream = is;
                } else {
                    inputStream = new GZIPInputStream(is);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    sb.append(line);
                }
                res = sb.toString();
                reader.close();
            }
            return res;
        } catch (IOException e) {
            // Read failures become an ApiFailedException with the status code and an empty
            // ApiError, labelled POST whatever the request method was.
            throw new ApiFailedException(e, "POST", apiResponse.getStatusLine().getStatusCode(), new ApiError());
        }
    }

    public void failCallback(GalnofenException payload) {
        // Drops the oldest entry before adding, so after failures A, B, C and D the list holds B,
        // C and D.
        if (this.exceptions.size() >= MAX_ERROR_HISTORY_SIZE) {
            this.exceptions.remove(0);
        }
        this.exceptions.add(payload);
        Runnable runnable = new FailCallbackRunnable();
        if (this.handler != null) {
            this.handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    // Retries with the next server URI, if any, before reporting the failure.
    public void fallback(GalnofenException payload) {
        if (this.apiRequest.getUri().hasNext()) {
            // The retry calls run on the same thread, so each further URI adds one nested run
            // call. The exception passed here is not recorded when a retry happens.
            run();
        } else {
            failCallback(payload);
        }
    }

    public ApiRequest getApiRequest() {
        // Created lazily, so this never returns null; toString goes through here too and may
        // create an empty request.
        if (this.apiRequest == null) {
            this.apiRequest = new ApiRequest();
        }
        return this.apiRequest;
    }

    public ApiResponse getApiResponse() {
        return this.apiResponse;
    }

    public ApiSessionManager getApiSessionManager() {
        return this.apiSessionManager;
    }

    public ArrayList<GalnofenException> getExceptions() {
        return this.exceptions;
    }

    Handler getHandler() {
        return this.handler;
    }

    public HttpClient getHttpClient() {
        if (this.httpClient == null) {
            // Built from the GalnofenContext, so an Api created with the no-argument constructor
            // needs setHttpClient before run.
            this.httpClient = getDefaultHttpClient(null, getGalnofenContext().getContext());
        }
        return this.httpClient;
    }

    public GalnofenContext getGalnofenContext() {
        return this.galnofenContext;
    }

    public Object getTag(String key) {
        // Returns null both for a missing key and for a key stored with a null value.
        return this.objectTags.containsKey(key) ? this.objectTags.get(key) : null;
    }

    public void removeAllListeners() {
        this.listeners.clear();
    }

    public void run() {
        try {
            ApiRequest request = getApiRequest();
            // The session is filled in only when the payload exists, has no session of its own and
            // the session manager has one; a session already on the payload is kept.
            if (!(request.getApiPayload() == null || request.getApiPayload().getApiSession() != null || this.apiSessionManager == null || this.apiSessionManager.getApiSession() == null)) {
                request.getApiPayload().setApiSession(this.apiSessionManager.getApiSession());
            }
            // A request without a URI gets an ApiURISelector over the method's server list, given
            // the method name followed by "/". For a method "login" with no entry in urlMap, the
            // list under "_" is used.
            if (request.getUri() == null) {
                String method = request.getApiPayload().getApiMethod();
                HashMap<String, List<URI>> map = getUrlMap();
                List<URI> uris = map.containsKey(method) ? map.get(method) : map.get("_");
                request.setUri(new ApiURISelector(uris, method + "/"));
            }
            // A fresh ApiResponse is made on each attempt, so a retry does not see the previous
            // attempt's status or payload.
            this.apiResponse = new ApiResponse();
            HttpClient httpclient = getHttpClient();
            HttpEntityEnclosingRequestBase httpPost = request.prepareHttpApiRequest();
            try {
                log.d("API START %s %s method: %s ", httpPost.getURI(), httpPost.getMethod(), request.getApiPayload().getApiMethod());
                log.v("API x %s %s \n method: %s \n %s \n %s", httpPost.getURI(), httpPost.getMethod(), request.getApiPayload().getApiMethod(), Arrays.toString(httpPost.getAllHeaders()), EntityUtils.toString(httpPost.getEntity()));
                HttpResponse response = httpclient.execute(httpPost);
                this.apiResponse.setStatusCode(response.getStatusLine().getStatusCode());
                String payload = extractPayload(response);
                log.v("API RESPONSE: \n%s", payload);
                this.apiResponse.processResults(payload);
                // An error object inside the response payload counts as a failure even with a 2xx
                // status, and goes to fallback like any other exception.
                if (this.apiResponse.getApiPayload() != null && this.apiResponse.getApiPayload().getApiError() != null) {
                    throw new ApiException("Cannot parse api payload");
                }
                switch (this.apiResponse.getStatusCode()) {
                    // Only these five status codes count as success. Any other, such as 404 or
                    // 500, raises ApiFailedException carrying the payload's ApiError when there is
                    // one.
                    case 200:
                    case 201:
                    case 202:
                    case 301:
                    case 302:
                        successCallback(this.apiResponse);
                        break;
                    default:
                        log.d("API ERROR %s %s \n", httpPost.getMethod(), response.getStatusLine());
                        throw new ApiFailedException("Server Error", httpPost.getMethod(), response.getStatusLine().getStatusCode(), this.apiResponse.getApiPayload() == null ? null : this.apiResponse.getApiPayload().getApiError());
                }
            } catch (ClientProtocolException e) {
                throw new ApiTimeoutException(e);
            } catch (IOException e) {
                throw new ApiTimeoutException(e);
            }
        } catch (Throwable e) {
            fallback(new ApiException(e));
            log.d(e);
        }
    }

    public Api setApiRequest(ApiRequest request) {
        this.apiRequest = request;
        return this;
    }

    public void setApiSessionManager(ApiSessionManager manager) {
        this.apiSessionManager = manager;
    }

    void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public void successCallback(ApiResponse payload) {
        Runnable runnable = new SuccessCallbackRunnable();
        // When a Handler is set, listeners run later on that Handler's thread, and run returns
        // before they are called.
        if (this.handler != null) {
            this.handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    public String toString() {
        return getApiRequest() != null ? getApiRequest().toString() : super.toString();
    }

    /**
     * Goes through addListener, so nulls are skipped and listeners already present are not added
     * twice.
     */
    public Api withListeners(ApiListener... listeners) {
        for (ApiListener listener : listeners) {
            addListener(listener);
        }
        return this;
    }

    /**
     * A later call with the same tag replaces the earlier object.
     */
    public Api withTag(String tag, Object obj) {
        this.objectTags.put(tag, obj);
        return this;
    }
}
