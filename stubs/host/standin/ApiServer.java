// Stand-in for the SDK's API server (the code's default base https://api.sdk-service.example/v6/):
// one HTTP server on 127.0.0.1, on an ephemeral port, speaking the SDK's protocol. start() points
// Api.setUrlMap at it, the setting the SDK reads its base URL from.
//
// Protocol: POST <base><method>/ with {"api","method","id","header","params","session"?} and the
// header Authorization "Basic " + Base64 of "packageName:apiKey". A request whose key is
// not the one this server accepts (HostConfiguration's) gets a top-level UNAUTHORIZED_ACCESS error.
// Otherwise the reply is {"results":[R, ...pushed results]} where R = {"id","method","params"}
// computed by the method's handler, or R carries "error":{"type","subType","shouldRetry"} when
// the handler throws a Failure (with the Failure's params, empty unless given), or when no
// handler serves the method (METHOD_NOT_FOUND).
//
// Built-in methods: init (echoes newInstall), nop, getEnvars (the envars it holds, as full
// envars or as updates since the client's fingerprint), readMessages (the messages it was given,
// once), getDownloadFiles (the files it serves, with their MD5; it serves them too, at
// <base>files/<name>, with HTTP Range), setInstallReferrer (echoes the referral it got).
// Feature files: AppEventMethods (reportEvents), AppStateMethods (setAppState, getAppState), IapMethods
// (iapBeginTx, iapEndTx, iapAckEndTx, iapReportRestore, checkSubscriptions).
//
// For tests and feature files:
//   ApiServer.handle("method", request -> resultParams)  adds a method (one file per feature);
//   ApiServer.push(result)        adds a result {"method","params"} to the next reply;
//   ApiServer.requests("method")  the request bodies that arrived for a method;
//   ApiServer.session = {...}     a session that every reply carries (the SDK's API session);
//   ApiServer.reset()             forgets requests, pushes, envars, messages, files, the session,
//                                 what the feature files hold and the methods a test added or replaced;
//   setEnvars/updateEnvars, addMessage, serveFile (fileUrl, md5), cutNextTransferAt: what the
//   built-in methods serve.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import galnofen.android.core.api.Api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    /** Computes a result's params from the whole request body. */
    public interface Handler {
        JSONObject handle(JSONObject request) throws Exception;
    }

    /** Thrown by a handler to answer with an error result. */
    public static final class Failure extends Exception {
        final String type;
        final String subType;
        final boolean shouldRetry;
        JSONObject params = new JSONObject();

        public Failure(String type, String subType, boolean shouldRetry) {
            super(type + "/" + subType);
            this.type = type;
            this.subType = subType;
            this.shouldRetry = shouldRetry;
        }

        /** Gives the error result these params (clients read keys of their request from them). */
        public Failure with(JSONObject params) {
            this.params = params;
            return this;
        }
    }

    private static HttpServer server;
    private static final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /** The methods registered at start, which reset puts back in place of any a test added or replaced. */
    private static Map<String, Handler> builtIns;
    private static final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private static final List<JSONObject> pushed = new CopyOnWriteArrayList<>();
    private static final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Envars state: the full envars at version envarsBase, and the ops bringing them to envarsBase + ops.size(). */
    private static JSONObject envars = new JSONObject();
    private static int envarsBase = 1;
    private static final List<JSONObject> envarsOps = new ArrayList<>();
    /** When not negative, the next file transfer is cut off after this many bytes. */
    private static volatile int cutNextTransferAt = -1;
    /** The session each reply carries at its top level when set (the SDK keeps it as its API session). */
    public static volatile JSONObject session;

    private ApiServer() {
    }

    /** Starts the server once per JVM, registers the built-in methods and points the SDK at it. */
    public static synchronized void start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", ApiServer::dispatch);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            handle("init", request -> {
                JSONObject params = request.getJSONObject("params");
                return params.has("newInstall") ? new JSONObject().put("newInstall", params.get("newInstall")) : new JSONObject();
            });
            handle("nop", request -> new JSONObject());
            handle("getEnvars", ApiServer::getEnvars);
            handle("readMessages", request -> {
                return new JSONObject().put("messages", drain(messages, new JSONArray()));
            });
            handle("getDownloadFiles", request -> {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    list.put(new JSONObject().put("fileName", file.getKey()).put("url", fileUrl(file.getKey()))
                            .put("checksum", md5(file.getValue())));
                }
                return new JSONObject().put("files", list);
            });
            handle("setInstallReferrer", request -> {
                JSONObject referral = new JSONObject(request.getJSONObject("params").toString());
                referral.remove("retry");
                return referral;
            });
            FacebookPushApi.register();
            AppEventMethods.register();
            AppStateMethods.register();
            WebviewPages.start();
            IapMethods.register();
            builtIns = new HashMap<>(handlers);
        }
        HashMap<String, List<URI>> urls = new HashMap<>();
        urls.put("_", new ArrayList<>(Arrays.asList(base())));
        Api.setUrlMap(urls);
    }

    public static URI base() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/v6/");
    }

    public static void handle(String method, Handler handler) {
        handlers.put(method, handler);
    }

    public static void push(JSONObject result) {
        pushed.add(result);
    }

    public static List<JSONObject> requests(String method) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject request : requests) {
            if (method.equals(request.optString("method"))) {
                list.add(request);
            }
        }
        return list;
    }

    public static synchronized void reset() {
        handlers.clear();
        handlers.putAll(builtIns);
        requests.clear();
        pushed.clear();
        messages.clear();
        files.clear();
        setEnvars(new JSONObject());
        cutNextTransferAt = -1;
        session = null;
        AppEventMethods.reset();
        AppStateMethods.reset();
        IapMethods.reset();
    }

    /** Replaces the envars the server holds; clients get them whole on their next getEnvars. */
    public static synchronized void setEnvars(JSONObject full) {
        envars = full;
        envarsBase += envarsOps.size() + 1;
        envarsOps.clear();
    }

    /** Sets (params != null) or unsets one top-level envars entry; clients get it as an update. */
    public static synchronized void updateEnvars(String path, JSONObject params) throws JSONException {
        if (params == null) {
            envars.remove(path);
            envarsOps.add(new JSONObject().put("ops", "unsetPlugin").put("path", path).put("params", new JSONObject()));
        } else {
            envars.put(path, params);
            envarsOps.add(new JSONObject().put("ops", "setPlugin").put("path", path).put("params", params));
        }
    }

    /** Gives readMessages one more message to deliver. */
    public static void addMessage(JSONObject message) {
        messages.add(message);
    }

    /** Serves a file at fileUrl(fileName) and lists it in getDownloadFiles. */
    public static void serveFile(String fileName, byte[] content) {
        files.put(fileName, content);
    }

    public static String fileUrl(String fileName) {
        return base().resolve("files/" + fileName).toString();
    }

    /** Cuts the next file transfer off after this many bytes of its body. */
    public static void cutNextTransferAt(int bytes) {
        cutNextTransferAt = bytes;
    }

    /** Moves each item of the list into the array, in order. */
    private static JSONArray drain(List<JSONObject> list, JSONArray into) {
        for (JSONObject item : list) {
            into.put(item);
            list.remove(item);
        }
        return into;
    }

    public static String md5(byte[] content) throws NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content));
    }

    /**
     * Full envars when the client sends no fingerprint, or one from before the last replacement
     * or not given by this server; else the updates since it. "old" echoes the client's fingerprint.
     */
    private static synchronized JSONObject getEnvars(JSONObject request) throws JSONException {
        JSONObject clientFp = request.getJSONObject("header").optJSONObject("envarsFp");
        int version = envarsBase + envarsOps.size();
        JSONObject fp = new JSONObject().put("new", new JSONObject().put("v", version));
        JSONObject reply = new JSONObject().put("envarsFp", fp);
        if (clientFp == null || clientFp.optInt("v") < envarsBase || clientFp.optInt("v") > version) {
            reply.put("envars", new JSONObject(envars.toString()));
        } else {
            reply.put("updates", new JSONArray(envarsOps.subList(clientFp.optInt("v") - envarsBase, envarsOps.size())));
        }
        if (clientFp != null) {
            fp.put("old", clientFp);
        }
        return reply;
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/v6/files/")) {
                serve(exchange, path.substring("/v6/files/".length()));
            } else if (path.startsWith("/v6/") && "POST".equals(exchange.getRequestMethod())) {
                answer(exchange);
            } else {
                ExampleHosts.reply(exchange, 404, "text/plain", "unknown path " + path);
            }
        } catch (JSONException e) {
            ExampleHosts.reply(exchange, 400, "text/plain", e.toString());
        }
    }

    private static void answer(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = new JSONObject(new String(ExampleHosts.body(exchange), StandardCharsets.UTF_8));
        requests.add(request);
        String method = request.getString("method");
        JSONObject reply = new JSONObject();
        if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply.put("error", error(new Failure("UNAUTHORIZED_ACCESS", "API_KEY", false))).put("results", new JSONArray());
            ExampleHosts.reply(exchange, 401, "application/json", reply.toString());
            return;
        }
        JSONObject result = new JSONObject().put("id", request.optString("id")).put("method", method);
        Handler handler = handlers.get(method);
        try {
            if (handler == null) {
                throw new Failure("METHOD_NOT_FOUND", method, false);
            }
            JSONObject params = handler.handle(request);
            result.put("params", params == null ? new JSONObject() : params);
        } catch (Failure failure) {
            result.put("params", failure.params).put("error", error(failure));
        } catch (Exception e) {
            result.put("params", new JSONObject()).put("error", error(new Failure("SERVER_ERROR", e.toString(), false)));
        }
        JSONArray results = drain(pushed, new JSONArray().put(result));
        ExampleHosts.reply(exchange, 200, "application/json", reply.put("results", results).putOpt("session", session).toString());
    }

    private static boolean authorized(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return false;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        return credentials.endsWith(":" + HostConfiguration.API_KEY);
    }

    private static JSONObject error(Failure failure) throws JSONException {
        return new JSONObject().put("type", failure.type).put("subType", failure.subType)
                .put("shouldRetry", failure.shouldRetry).put("extraInfo", new JSONArray());
    }

    /** Serves a file's bytes, from the requested offset for a Range request. */
    private static void serve(HttpExchange exchange, String fileName) throws IOException {
        byte[] content = files.get(fileName);
        if (content == null) {
            ExampleHosts.reply(exchange, 404, "text/plain", "no file " + fileName);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, content.length - from);
        int cut = cutNextTransferAt;
        cutNextTransferAt = -1;
        OutputStream out = exchange.getResponseBody();
        out.write(content, from, cut < 0 ? content.length - from : Math.min(cut, content.length - from));
        if (cut >= 0) {
            // Failing the exchange makes the HTTP server drop the connection before the promised length.
            out.flush();
            throw new IOException("transfer cut off after " + cut + " bytes");
        }
        out.close();
    }
}
