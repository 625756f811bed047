/*
 * Records app events in a local SQLite table, tags each with a session id, sends stored events in
 * batches through the "reportEvents" API, and routes configured events to methods listed in the
 * "events" envar. One background HandlerThread runs database writes, session changes and uploads
 * one at a time, in the order they are posted. init must run first, because its posted task
 * creates the provider, session and uploader that every later task uses. Envar load and update
 * rebuild the registry of routable events, which leaves out any event whose reportEvent chain runs
 * into a cycle.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.GalnofenException;
import galnofen.android.appevent.AppEventCallback;
import galnofen.android.appevent.impl.AppSessionCallback;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.method.MethodRouter;
import galnofen.android.core.plugin.BaseSystemPlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.callbacks.ActivityLifecycleCallback;
import galnofen.android.core.plugin.callbacks.EnvarsLifecycleCallback;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;
import galnofen.android.util.StringInterpolation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppEvent Plugin
 * 
 */
@Plugin(version = "1.0", preload = true)
public class AppeventPlugin extends BaseSystemPlugin implements AppEventCallback, EnvarsLifecycleCallback,
        ActivityLifecycleCallback, galnofen.android.core.plugin.interfaces.Plugin, SystemPlugin {

    /**
     * Key of the row id in each uploaded event object; it matches the PRIMARY_KEY entry that
     * AppeventData.toMap writes, so response and failure handlers can find the rows they sent.
     */
    private static final String KEY_ID = "id";

    /* Envar Keys */
    private static final String KEY_LOGSIZE = "logSize";
    private static final String KEY_UPLOADSCHEDULE = "uploadIntervalSecs";
    /**
     * Seconds an app may stay stopped and still keep its session; init reads it with a default of
     * 60, and EventSession turns it into milliseconds.
     */
    private static final String KEY_CONTINUESECS = "continueSessionSecs";

    private static Logger log = new Logger(AppeventPlugin.class);

    /**
     * Set only inside init's posted task, so only tasks posted to handler after init can rely on
     * it being non-null.
     */
    private AppeventsDataProvider provider;
    private EventSession session;
    private EventUploader uploader;
    /**
     * The instance initializer starts the thread at once, so the looper exists when the handler
     * field below is built; field initializers run in text order, so this field must stay above
     * handler.
     */
    private final HandlerThread handlerThread = new HandlerThread("galnofen_appevents") {
        {
            // Logs any throwable that escapes a posted task instead of letting it go unrecorded.
            this.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                @Override
                public void uncaughtException(final Thread thread, final Throwable throwable) {
                    log.e(new GalnofenException(throwable));
                }
            });
            this.start();
        }
    };
    /**
     * getLooper waits until the started thread has prepared its looper; every Runnable posted here
     * runs on that one thread in post order.
     */
    private final Handler handler = new Handler(handlerThread.getLooper());

    // Cache for valid event names as defined in the events envar
    private ArrayList<String> validEventRegistry = new ArrayList<String>();

    /**
     * Maps each event name to an array of {method, params} entries; returns null when the envar
     * has no "events" object.
     */
    private JSONObject getEvents() {
        return this.getEnvars().optJSONObject("events");
    }

    /**
     * Recursively do string interpolation on a JSONArray
     * 
     * @param si
     *            string interpolation
     * @param content
     *            json array
     */
    private void interpolate(final StringInterpolation si, final JSONArray content) {
        // Replaces each string element in place with its interpolated form and recurses into
        // nested objects and arrays; other values such as numbers are left alone.
        for (int i = 0; i < content.length(); i++) {
            try {
                final Object o = content.opt(i);
                if (o instanceof String) {
                    content.put(i, si.interpolateString((String) o));
                } else if (o instanceof JSONObject) {
                    this.interpolate(si, (JSONObject) o);
                } else if (o instanceof JSONArray) {
                    this.interpolate(si, (JSONArray) o);
                }
            } catch (final Exception e) {
                // A failure on one element is logged and the loop goes on with the next one.
                log.d(e);
            }
        }
    }

    /**
     * Recursively do string interpolation on a JSONObject
     * 
     * @param si
     *            string interpolation
     * @param content
     *            json object
     */
    private void interpolate(final StringInterpolation si, final JSONObject content) {
        // Walks every key and rewrites string values in place, recursing into nested containers
        // the same way as the array overload.
        for (final Iterator<String> i = content.keys(); i.hasNext();) {
            try {
                final String key = i.next();
                final Object json = content.opt(key);
                // opt gives null for a missing key; JSONObject.NULL is not null but matches none
                // of the branches, so it stays as it is.
                if (json != null) {
                    if (json instanceof String) {
                        content.put(key, si.interpolateString((String) json));
                    } else if (json instanceof JSONObject) {
                        this.interpolate(si, (JSONObject) json);
                    } else if (json instanceof JSONArray) {
                        this.interpolate(si, (JSONArray) json);
                    }
                }
            } catch (final Exception e) {
                log.d(e);
            }

        }
    }

    private boolean isValidEvent(final String eventName) {
        return this.validEventRegistry.contains(eventName);
    }

    /**
     * Route the event to the methods defined for it in the events envar.
     * 
     * @param eventName
     *            event name
     * @param cargo
     *            parameter
     */
    private void routeEmi(final String eventName, final Map<String, String> cargo) {
        // Only names that updateRegistry accepted are routed, so events in a reportEvent cycle
        // never reach MethodRouter.
        final boolean validEvent = this.isValidEvent(eventName);
        if (!validEvent) {
            return;
        }

        // A null result means no array is configured for this name, so nothing is routed.
        final JSONArray emis = JsonHelper.traverse(this.getEvents(), eventName).asJSONArray();
        if (emis == null) {
            return;
        }
        for (int i = 0; i < emis.length(); i++) {
            // Entries that are not JSON objects are skipped.
            final JSONObject emi = emis.optJSONObject(i);
            if (emi == null) {
                continue;
            }
            final String method = emi.optString("method");
            JSONObject params = emi.optJSONObject("params");
            // With cargo, each "${...}"-style string in params is filled from the cargo values and
            // the whole cargo is added under "cargo"; without cargo, params goes out as
            // configured, possibly null.
            if (cargo != null) {
                try {
                    final JSONObject cargoJson = JsonHelper.getJSON((Map) cargo);
                    if (cargoJson != null) {
                        // A new object is made when the entry has no params, so the cargo still
                        // reaches the method.
                        if (params == null) {
                            params = new JSONObject();
                        }
                        try {
                            this.interpolate(new StringInterpolation(cargoJson), params);
                        } catch (final Exception e) {
                            log.d(e);
                        }
                        params.put("cargo", cargoJson);
                    }
                } catch (final Exception e) {
                    log.d(e);
                }
            }
            // Called once for each entry, in array order, with the event name passed along.
            MethodRouter.routeEmi(method, params, this.getGalnofenServices().getMethodHandlerRegistry(), eventName);
        }

    }

    /**
     * Update and re-validate the valid event registry
     */
    private void updateRegistry() {
        // The registry is rebuilt from scratch, so a name removed from the envar stops being
        // routed.
        this.validEventRegistry.clear();

        final JSONObject events = this.getEvents();
        // One Artifact per event name, shared across entries, so every edge to the same name
        // points at the same node.
        final HashMap<String, Artifact> artifactHashMap = new HashMap<String, Artifact>();
        if (events != null && events.length() > 0) {
            for (final Iterator<String> i = events.keys(); i.hasNext();) {
                final String eventName = i.next();
                final JSONArray eventSrcArr = events.optJSONArray(eventName);
                if (eventSrcArr.length() > 0) {
                    Artifact eventArtifact = artifactHashMap.get(eventName);
                    if (eventArtifact == null) {
                        eventArtifact = new Artifact(eventName);
                        artifactHashMap.put(eventName, eventArtifact);
                    }

                    for (int j = 0; j < eventSrcArr.length(); j++) {
                        final JSONObject eventSrc = eventSrcArr.optJSONObject(j);
                        final String method = eventSrc.optString("method");
                        // Only reportEvent entries add edges: the event depends on the event named
                        // in params.eventName. A referenced name with no entry of its own still
                        // gets a node with no edges, so it resolves and becomes valid.
                        if ("reportEvent".equals(method)) {
                            final String refEventName = JsonHelper.traverse(eventSrc, "params",
                                    "eventName").asString();

                            if (refEventName != null) {
                                Artifact ref = artifactHashMap.get(refEventName);
                                if (ref == null) {
                                    ref = new Artifact(refEventName);
                                    artifactHashMap.put(refEventName, ref);
                                }
                                eventArtifact.dependsOn(ref);
                            }
                        }
                    }
                }
            }
        }

        // Each artifact is resolved on its own. Example: a reports b, b reports a, d reports a,
        // and c has a plain method: a and b fail on the cycle, d fails because its walk d, a, b
        // meets a again, and only c is added.
        for (final Iterator<String> i = artifactHashMap.keySet().iterator(); i.hasNext();) {
            final String eventName = i.next();
            if (!this.validEventRegistry.contains(eventName)) {
                final Artifact eventArtifact = artifactHashMap.get(eventName);
                if (eventArtifact != null) {
                    final boolean valid = eventArtifact.resolve();
                    if (valid) {
                        this.validEventRegistry.add(eventName);
                    }
                }
            }
        }

    }

    /**
     * Computes the dependency relationship between events
     */
    private class Artifact {
        /**
         * Events this one reports through reportEvent.
         */
        private ArrayList<Artifact> deps = new ArrayList<Artifact>();
        private String name;

        public Artifact(final String name) {
            this.name = name;
        }

        /**
         * Depth-first walk over dependencies. Pass holds the artifacts on the current path, so
         * meeting one of them again means a cycle. Resolved holds finished artifacts, so a shared
         * dependency is walked only once. Example: A reports B and B reports A, which throws, so
         * neither A nor B is valid.
         */
        private void resolve(final Artifact artifact, final ArrayList<Artifact> resolved, final ArrayList<Artifact> pass)
                throws GalnofenException {
            // The artifact joins the current path before its dependencies are walked.
            pass.add(artifact);

            for (final Artifact a : artifact.deps) {
                if (!resolved.contains(a)) {
                    if (pass.contains(a)) {
                        AppeventPlugin.log.i("Circular reference detected: " + artifact.name + " <-> " + a.name);
                        throw new GalnofenException("Circular reference detected: " + artifact.name + " <-> " + a.name);
                    }
                    this.resolve(a, resolved, pass);
                }
            }

            // The starting artifact is not recorded; the resolved list is local to one public
            // resolve call and is dropped afterwards.
            if (!(artifact == this)) {
                resolved.add(artifact);
            }
            // Taking the artifact off the path when done keeps pass equal to the current path
            // only.
            pass.remove(artifact);
        }

        public void dependsOn(final Artifact artifact) {
            this.deps.add(artifact);
        }

        /**
         * True when no cycle can be reached from this artifact; the cycle exception is turned into
         * false.
         */
        public boolean resolve() {
            final ArrayList<Artifact> resolved = new ArrayList<Artifact>();

            try {
                this.resolve(this, resolved, new ArrayList<Artifact>());
                return true;
            } catch (final GalnofenException e) {
                return false;
            }
        }
    }

    /**
     * Stopping runs on the background thread, in order with saves and uploads.
     */
    public void endSession(final Context context) {
        if (this.isEnabled()) {
            this.handler.post(new Runnable() {

                @Override
                public void run() {
                    AppeventPlugin.this.session.stop();

                }
            });
        }

    }

    /**
     * Only logSize has a default here; upload falls back to 10 and init to 60 seconds when a key
     * is missing.
     */
    @Override
    public JSONObject getDefaultEnvars() throws JSONException {
        return (new JSONObject()).put(KEY_LOGSIZE, 100);
    }

    /**
     * Opening the database and building the session and uploader happen on the background thread;
     * registering the uploader lets the API manager hand "reportEvents" results back to it.
     */
    @Override
    public void init() {
        this.handler.post(new Runnable() {

            @Override
            public void run() {
                AppeventPlugin.this.provider = new AppeventsDataProvider(AppeventPlugin.this.getGalnofenContext());
                AppeventPlugin.this.session = new EventSession(AppeventPlugin.this.getEnvars().optInt(
                        KEY_CONTINUESECS, 60), AppeventPlugin.this.provider);
                AppeventPlugin.this.uploader = new EventUploader(AppeventPlugin.this.provider);
                AppeventPlugin.this.getGalnofenServices().getApiHandlerRegistry()
                        .registerApiHandler(AppeventPlugin.this.uploader);

                // Sends rows left over from earlier runs; the upload task is posted behind this
                // one, so the uploader exists when it runs.
                AppeventPlugin.this.upload();
            }
        });

    }

    @Override
    public void onEnvarsLoaded() {
        this.updateRegistry();
    }

    @Override
    public void onEnvarsUpdate() {
        this.updateRegistry();
    }

    /**
     * Saving is posted to the background thread, while routing runs at once on the caller's
     * thread.
     */
    @Override
    public void onEvent(final String eventName, final Map<String, String> cargo, final Activity currentActivity) {
        this.handler.post(new Runnable() {

            @Override
            public void run() {
                // getSessionId is evaluated before the record is built; if it starts a session,
                // the posted "sess.start" save runs after this task, so the triggering event's row
                // is inserted first.
                AppeventPlugin.this.provider.save(new AppeventData(eventName, cargo, AppeventPlugin.this.session
                        .getSessionId()));
                // Every saved event triggers an upload attempt; rows already in flight are skipped
                // there.
                AppeventPlugin.this.upload();
            }
        });

        final boolean valid = this.isValidEvent(eventName);
        if (!valid) {
            return;
        }
        this.routeEmi(eventName, cargo);

    }

    @Override
    public void onStart(final Activity activity) {
        if (this.isEnabled()) {
            this.startSession(activity);
        }
    }

    @Override
    public void onStop(final Activity activity) {
        if (this.isEnabled()) {
            this.endSession(activity);
        }

    }

    public void startSession(final Context context) {
        if (this.isEnabled()) {
            this.handler.post(new Runnable() {

                @Override
                public void run() {
                    AppeventPlugin.this.session.start();
                }
            });
        }
    }

    /**
     * Trigger the upload process.
     */
    public void upload() {
        // Each call posts its own task; logSize caps how many events one request carries, with 10
        // used when the key is missing.
        this.handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    AppeventPlugin.this.uploader.uploadData(AppeventPlugin.this.getEnvars().optInt(KEY_LOGSIZE, 10));
                } catch (final Exception e) {
                    // Errors are logged so the background thread keeps running for later tasks.
                    AppeventPlugin.log.d(e);
                }
            }
        });
    }

    /* Internal Classes */

    /**
     * Handles uploading of event data to server
     */
    private class EventUploader extends BaseApiHandler implements ApiHandler {
        /**
         * Ids of rows sent but not yet confirmed or failed; uploadData skips them, so overlapping
         * uploads never send the same row twice.
         */
        private AtomicReference<HashMap<String, AppeventData>> dataUploading = new AtomicReference<HashMap<String, AppeventData>>() {

            {
                this.set(new HashMap<String, AppeventData>());
            }
        };

        private AppeventsDataProvider provider;

        public EventUploader(final AppeventsDataProvider provider) {
            this.provider = provider;
        }

        @Override
        public String getApiMethod() {
            return "reportEvents";
        }

        @Override
        public void handleFailure(final Api api, final ApiPayload payload) {
            // On failure the ids leave the in-flight map but the rows stay stored, and the next
            // upload picks them up again.
            final JSONArray events = payload.getApiParams().getParams().optJSONArray("events");
            final String[] eventIds = new String[events.length()];
            for (int i = 0; i < events.length(); i++) {
                final JSONObject event = events.optJSONObject(i);
                // A non-object entry leaves a null id, and removing null from the map changes
                // nothing.
                if (event != null) {
                    eventIds[i] = event.optString(KEY_ID);
                }
                this.dataUploading.get().remove(eventIds[i]);
            }
            AppeventPlugin.this.upload();
        }

        @Override
        public void handleResponse(final Api api, final ApiPayload payload) {

            // On success the sent rows are dropped from the in-flight map and deleted in one
            // transaction, then another upload drains what remains.
            final JSONArray events = payload.getApiParams().getParams().optJSONArray("events");
            final String[] eventIds = new String[events.length()];
            for (int i = 0; i < events.length(); i++) {
                eventIds[i] = events.optJSONObject(i).optString(KEY_ID);
                this.dataUploading.get().remove(eventIds[i]);
            }
            this.provider.batchRemove(eventIds);
            AppeventPlugin.this.upload();
        }

        /**
         * Uploads up to {@code limit} stored events that are not already being uploaded.
         */
        public void uploadData(final int limit) {
            // Reads every stored row in query order. Example: 250 rows, limit 100, none in flight:
            // the first 100 are marked and sent; a second call before a response skips those and
            // sends the next 100.
            final Cursor cursor = this.provider.find(COLUMNS);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                final LinkedList<HashMap<String, Object>> eventList = new LinkedList<HashMap<String, Object>>();
                final HashMap<String, AppeventData> datas = new HashMap<String, AppeventData>();
                try {
                    // The limit counts only rows newly taken, so rows already in flight do not use
                    // up the batch; a limit of zero or less sends nothing.
                    while (!cursor.isAfterLast() && eventList.size() < limit) {
                        final AppeventData eventData = new AppeventData(cursor);
                        if (!this.dataUploading.get().containsKey(eventData.id)) {
                            this.dataUploading.get().put(eventData.id, eventData);
                            datas.put(eventData.id, eventData);
                            final HashMap<String, Object> data = eventData.toMap();
                            eventList.add(data);
                        }
                        cursor.moveToNext();
                    }
                } catch (final Exception e) {
                    AppeventPlugin.log.d(e);
                }

                if (eventList.size() > 0) {
                    try {
                        final JSONArray eventArray = JsonHelper.getJSON(eventList);
                        final JSONObject params = new JSONObject();
                        params.put("events", eventArray);
                        AppeventPlugin.this.getGalnofenServices().getApiManager().execute(this.getApiMethod(), params);

                    } catch (final Exception e) {
                        final Set<String> keySet = datas.keySet();
                        for (final String key : keySet) {
                            this.dataUploading.get().remove(key);
                        }
                        AppeventPlugin.log.d(e);
                    }

                }
            }
            cursor.close();
        }
    }

    /**
     * Manage event session
     */
    public class EventSession {
        // timeout time in milli seconds for continuing sessions
        private int continueMillis = 3000;
        /**
         * Null until the first session starts; getSessionId fills it lazily.
         */
        private final AtomicReference<String> sessionId = new AtomicReference<String>();
        /**
         * SystemClock.elapsedRealtime of the last stop, in ms since boot; zero before any stop.
         */
        private final AtomicLong lastSessionStopTime = new AtomicLong();
        private final AppeventsDataProvider provider;

        /**
         * Example: 60 seconds becomes 60000 ms.
         */
        public EventSession(final int continueSecs, final AppeventsDataProvider provider) {
            this.continueMillis = continueSecs * 1000;
            this.provider = provider;
        }

        private void forceNewSession() {
            // A random UUID per session; the stop time is reset too, so a start soon after does
            // not open yet another session.
            this.sessionId.set(UUID.randomUUID().toString());
            this.lastSessionStopTime.set(SystemClock.elapsedRealtime());
            // fire new session events
            if (this.provider != null) {
                // Posts a "sess.start" event, which is saved and routed like any other.
                AppeventPlugin.this.onEvent("sess.start", null, null);
            }
            final AppSessionCallback appSessionCallback = AppeventPlugin.this
                    .getCallbackCenter().getCallbackOnSystemChannel(AppSessionCallback.class);
            appSessionCallback.onNewSessionStart();
        }

        public String getSessionId() {

            // Creates a session on first use, so every saved event gets a non-null id, which the
            // table's not-null sid column needs.
            if (this.sessionId.get() == null) {
                this.forceNewSession();
            }

            return this.sessionId.get();
        }

        /**
         * Example with 60000 ms: stop at 100000 and start at 150000 gives 50000, same session;
         * start at 170000 gives 70000, new session. Before any stop the gap is time since boot, so
         * a start within the window right after boot keeps the lazy path instead.
         */
        public void start() {
            final long now = SystemClock.elapsedRealtime();
            final long diff = now - this.lastSessionStopTime.get();
            if (diff > this.continueMillis) {
                this.forceNewSession();
            }

        }

        /**
         * Stop time is recorded first, so the next start measures its gap from here.
         */
        public void stop() {
            final long now = SystemClock.elapsedRealtime();
            this.lastSessionStopTime.set(now);

            if (this.provider != null) {
                // update the existing session end event or report a new one
                final int eventCount = this.provider.hasEvent(this.getSessionId(), "sess.end");

                // One "sess.end" row per session: repeated stops move its timestamp forward
                // instead of adding rows.
                if (eventCount > 0) {
                    this.provider.updateEventTs(this.getSessionId(), "sess.end", SystemClock.elapsedRealtime());
                } else {
                    AppeventPlugin.this.onEvent("sess.end", null, null);
                }
            }
        }
    }

    /* Internal Classes */
    /**
     * A single app event record.
     */
    public class AppeventData implements Serializable {

        /**
         * Empty for new events; the table assigns the real id on insert, so only records read from
         * a Cursor carry one.
         */
        private String id = "";
        private final String eventName;
        private final String sessionId;
        /**
         * ms since boot from elapsedRealtime, not wall-clock time; set when the record is built.
         */
        private long ts = SystemClock.elapsedRealtime();
        private Map<String, String> parameter;

        /**
         * Column indexes follow the order of COLUMNS: id, sid, ev, params, ts.
         */
        public AppeventData(final Cursor c) {
            this.id = c.getString(0);
            this.sessionId = c.getString(1);
            this.eventName = c.getString(2);
            this.setParameter(c.getBlob(3));
            this.ts = c.getLong(4);
        }

        /**
         * Creates an event to be saved later.
         * 
         * @param eventName
         * @param parameter
         */
        public AppeventData(final String eventName, final Map<String, String> parameter, final String sessionId) {
            this.eventName = eventName;
            this.sessionId = sessionId;
            this.parameter = parameter;
        }

        /**
         * @return ContentValues for inserting the event
         * @throws IOException
         * @throws GalnofenException
         */
        private ContentValues toContentValues() throws IOException, GalnofenException {
            // A null event name throws, and save then logs it and skips the insert.
            final ContentValues cv = new ContentValues();
            if (this.eventName == null) {
                throw new GalnofenException("event name null");
            }
            cv.put(AppeventsDataProvider.EVENT_NAME, this.eventName);

            // Parameters are copied into a HashMap and stored as a Java-serialized blob; with no
            // parameters the column stays null.
            if (this.parameter != null) {
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final ObjectOutputStream os = new ObjectOutputStream(bos);
                final HashMap<String, String> data = new HashMap<String, String>(this.parameter);
                os.writeObject(data);
                os.close();
                bos.close();

                cv.put(AppeventsDataProvider.PARAMETER, bos.toByteArray());
            }
            // No id is put, so the autoincrement key assigns one.
            cv.put(AppeventsDataProvider.SESSION_ID, this.sessionId);
            cv.put(AppeventsDataProvider.TIMESTAMP, this.ts);

            return cv;
        }

        /**
         * Get HashMap of event object. This is used to create the JSONObject to upload
         */
        private HashMap<String, Object> toMap() {
            // Keys match the column names, so the server gets ev, params, sid, ts and id; a null
            // event name makes the method return null.
            HashMap<String, Object> data;

            try {
                data = new HashMap<String, Object>();
                if (this.eventName == null) {
                    throw new GalnofenException("eventNameCannotBeNull");
                }
                data.put(AppeventsDataProvider.EVENT_NAME, this.eventName);
                if (this.parameter != null) {

                    data.put(AppeventsDataProvider.PARAMETER, this.parameter);
                }
                data.put(AppeventsDataProvider.SESSION_ID, this.sessionId);
                data.put(AppeventsDataProvider.TIMESTAMP, this.ts);
                data.put(AppeventsDataProvider.PRIMARY_KEY, this.id);
            } catch (final Exception e) {
                data = null;
                log.d(e);
            }

            return data;
        }

        /**
         * Reverses the serialization in toContentValues; on any read error the parameters stay as
         * they were, null for a Cursor-built record.
         */
        public void setParameter(final byte[] data) {
            if (data != null) {
                ByteArrayInputStream bis = null;
                ObjectInputStream is = null;
                try {
                    bis = new ByteArrayInputStream(data);
                    is = new ObjectInputStream(bis);
                    @SuppressWarnings("unchecked")
                    final Map<String, String> cp = (Map<String, String>) is.readObject();
                    this.parameter = new HashMap<String, String>();
                    this.parameter.putAll(cp);

                } catch (final Exception e) {
                    log.d(e);
                } finally {
                    // Both streams are closed even when reading fails, and close errors are only
                    // logged.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (final IOException e) {
                            log.d(e);
                        }
                    }
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (final IOException e) {
                            log.d(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * This is the event local data storage. This initialize the sql table and will handle all database tracsaction
     * 
     */
    public class AppeventsDataProvider {
        /**
         * Opened writable once, in the constructor, which init's task calls on the background
         * thread.
         */
        private SQLiteDatabase db;

        public AppeventsDataProvider(final GalnofenContext context) {
            final AppeventSQLiteOpenHelper dbOpenHelper = new AppeventSQLiteOpenHelper(context);
            this.db = dbOpenHelper.getWritableDatabase();
        }

        public void batchRemove(final String[] eventIds) {
            // All deletes commit together; if one throws, endTransaction runs without success and
            // none of them are kept.
            this.db.beginTransaction();
            try {
                for (int i = 0; i < eventIds.length; i++) {
                    this.db.delete(TABLE, AppeventSQLiteOpenHelper.PRIMARY_KEY + " = ?", new String[] { eventIds[i] });

                }
                this.db.setTransactionSuccessful();
            } finally {
                this.db.endTransaction();
            }
        }

        /**
         * No filter and no ordering, so rows come back in whatever order SQLite returns them.
         */
        public Cursor find(final String[] columns) {
            return this.db.query(TABLE, columns, null, null, null, null, null);
        }

        /**
         * Count the events of the given name in the given session
         */
        public int hasEvent(final String sessionId, final String eventName) {
            // Only the row count is used, so no columns are requested.
            final Cursor c = this.db.query(TABLE, new String[] {}, SESSION_ID + " = ? AND " + EVENT_NAME + " = ?",
                    new String[] { sessionId, eventName }, null, null, null);
            final int count = c.getCount();
            c.close();
            return count;
        }

        public void save(final AppeventData eventData) {
            try {
                // The empty nullColumnHack is never needed, since the values always hold the event
                // name.
                this.db.insertOrThrow(TABLE, "", eventData.toContentValues());
            } catch (final IOException e) {
                AppeventPlugin.log.e(e);
            } catch (final GalnofenException e) {
                AppeventPlugin.log.e(e);
            }
        }

        /**
         * Rewrites ts on every row matching both the session and the name.
         */
        public void updateEventTs(final String sessionId, final String eventName, final long ts) {
            final ContentValues cv = new ContentValues();
            cv.put(AppeventsDataProvider.TIMESTAMP, ts);
            this.db.update(AppeventsDataProvider.TABLE, cv, AppeventsDataProvider.SESSION_ID + " = ? AND "
                    + AppeventsDataProvider.EVENT_NAME + " = ?", new String[] { sessionId, eventName });
        }

        /**
         * Column names shared by the table schema, the insert values and the upload map.
         */
        protected static final String EVENT_NAME = "ev";
        protected static final String PARAMETER = "params";
        protected static final String SESSION_ID = "sid";
        protected static final String TIMESTAMP = "ts";
        private static final String PRIMARY_KEY = "id";
        private static final String TABLE = "appevent";
    }

    /**
     * Database file name includes the app package name; version stays 1.
     */
    private class AppeventSQLiteOpenHelper extends SQLiteOpenHelper {
        public static final String PRIMARY_KEY = "id";
        public static final String TABLE = "appevent";
        /**
         * Placeholders in order: table, id, sid, ev, params, ts; only params may be null.
         */
        private static final String DATABASE_CREATE = "create table  %s (  %s integer primary key autoincrement,  %s text not null,  %s text not null, %s blob, %s integer not null );";

        protected AppeventSQLiteOpenHelper(final GalnofenContext context) {
            super(context.getContext(), "GalnofenAppEvent-" + context.getPackageName() + ".db", null, 1);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            db.execSQL(String.format(DATABASE_CREATE, TABLE, PRIMARY_KEY, AppeventsDataProvider.SESSION_ID,
                    AppeventsDataProvider.EVENT_NAME, AppeventsDataProvider.PARAMETER,
                    AppeventsDataProvider.TIMESTAMP));
        }

        /**
         * Only logs, so a version change leaves the existing table as it is.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            AppeventPlugin.log.d("Upgrading database from version " + oldVersion + " to " + newVersion + ".");
        }

    }

    /**
     * Order must match the indexes read in AppeventData(Cursor).
     */
    private static final String[] COLUMNS = new String[] { AppeventsDataProvider.PRIMARY_KEY,
            AppeventsDataProvider.SESSION_ID, AppeventsDataProvider.EVENT_NAME, AppeventsDataProvider.PARAMETER,
            AppeventsDataProvider.TIMESTAMP };
}
