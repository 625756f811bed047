/*
 * Keeps name/value state per owner in three layers: an in-memory cache of changes, a database
 * journal written by saveChanges, and the server, reached through the setAppState and getAppState
 * APIs. Backups run one at a time from a queue. A backup is claimed under the lock in
 * startNextBackup and released through handleNextBackup, which then starts the next one. A restore
 * sets restoreRunning through onRestoreStart and clears it through onRestoreFinish; meanwhile
 * reads and writes block in waitForRestore, and no new backup starts. init must run first, because
 * it builds the database helper that every other method uses.
 */
package galnofen.android.plugins;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import galnofen.android.GalnofenException;
import galnofen.android.appstate.AppState;
import galnofen.android.appstate.AppStateCallback;
import galnofen.android.appstate.AppStateConflict;
import galnofen.android.appstate.AppStateException;
import galnofen.android.appstate.impl.AppStateSQLiteOpenHelper;
import galnofen.android.appstate.impl.AppStateStatusCallback;
import galnofen.android.appstate.impl.Journal;
import galnofen.android.appstate.impl.Key;
import galnofen.android.appstate.impl.SetAppStateApiHandler;
import galnofen.android.appstate.impl.ValueHolder;
import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiHandler;
import galnofen.android.core.api.ApiPayload;
import galnofen.android.core.api.handlers.BaseApiHandler;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.plugin.BaseSystemPlugin;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.core.services.Encryptor;
import galnofen.android.core.services.PlainEncryptor;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AppState Plugin: per-owner name/value state. Changes are kept in memory until saved, saved
 * changes wait in the database's journal until a backup syncs them with the server (setAppState),
 * and a restore fetches the server's state (getAppState) as an AppStateConflict for the app to
 * resolve. One backup is out at a time; backups wait while a restore runs, and so do reads and
 * writes, up to RESTORE_WAIT_MILLIS.
 */
@Plugin(version = "1.0")
public class AppstatePlugin extends BaseSystemPlugin implements AppStateStatusCallback,
        galnofen.android.core.plugin.interfaces.Plugin, SystemPlugin {

    private static final Logger log = new Logger(AppstatePlugin.class);

    /**
     * This is the longest a read or write waits for a running restore before it gives up with a
     * TimeoutException.
     */
    private static final long RESTORE_WAIT_MILLIS = 10000;

    /**
     * Values read or changed since boot; a changed value not saved yet is dirty, a removed one
     * holds null.
     */
    private final ConcurrentHashMap<Key, ValueHolder> cache = new ConcurrentHashMap<Key, ValueHolder>();
    /**
     * The same encryptor is shared by the cache holders, the database helper and both API
     * handlers, so values written by one can be read by the others.
     */
    private final Encryptor encryptor = new PlainEncryptor();
    private AppStateSQLiteOpenHelper openHelper;

    /** Guards the backup queue and both flags. */
    private final Object lock = new Object();
    private final LinkedList<String> backupQueue = new LinkedList<String>();
    private boolean backupRunning;
    /**
     * Both flags are read and written only while holding lock.
     */
    private boolean restoreRunning;

    /**
     * Asks the callback center for an AppStateCallback, passing the owner's channel together with
     * the default and system channels.
     */
    private AppStateCallback getCallback(String owner) {
        CallbackCenter callbackCenter = getCallbackCenter();
        return callbackCenter.getCallback(AppStateCallback.class, callbackCenter.getChannel(owner),
                callbackCenter.getChannelManager().getDefaultChannel(), callbackCenter.getChannelManager().getSystemChannel());
    }

    @Override
    public JSONObject getDefaultEnvars() throws JSONException {
        return new JSONObject();
    }

    @Override
    public void init() {
        // Every other method relies on openHelper, which is null until this line runs.
        openHelper = new AppStateSQLiteOpenHelper(getGalnofenContext(), encryptor);
        // The setAppState handler gets the same database helper and encryptor, so it works on the
        // journals that saveChanges writes.
        getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new SetAppStateApiHandler(getCallbackCenter(), openHelper, encryptor));
        getGalnofenServices().getApiHandlerRegistry().registerApiHandler(new GetAppStateApiHandler());
    }

    /**
     * Blocks while a restore runs and is woken by the notifyAll in onRestoreFinish.
     */
    private void waitForRestore() throws TimeoutException {
        synchronized (lock) {
            // The deadline is fixed once, so wakeups do not extend the wait. If a waiter is woken
            // after 4000 ms while a restore still runs, it waits at most 6000 ms more.
            long deadline = System.currentTimeMillis() + RESTORE_WAIT_MILLIS;
            while (restoreRunning) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new TimeoutException("An app state restore is running");
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the interruption is reported as a
                    // TimeoutException.
                    Thread.currentThread().interrupt();
                    throw new TimeoutException("Interrupted while an app state restore runs");
                }
            }
        }
    }

    /**
     * The cached value, else the saved one, which is then cached.
     */
    private ValueHolder lookup(Key key) {
        ValueHolder holder = cache.get(key);
        if (holder == null) {
            // Loads all of the owner's saved values and picks out this key. A key absent from both
            // cache and database gives null.
            holder = openHelper.getValues(key.getOwner()).get(key);
            if (holder != null) {
                // putIfAbsent lets a value cached in the meantime, such as a change made by
                // another thread, win over the database copy.
                ValueHolder cached = cache.putIfAbsent(key, holder);
                holder = cached == null ? holder : cached;
            }
        }
        return holder;
    }

    private void change(String owner, String name, String value) throws TimeoutException {
        waitForRestore();
        // Each change is a new dirty holder that replaces any cached one. It stays in memory only
        // until saveChanges journals it.
        ValueHolder holder = new ValueHolder(value, encryptor, false);
        holder.dirty = true;
        cache.put(new Key(owner, name), holder);
    }

    public void setState(String owner, String name, String value) throws TimeoutException {
        change(owner, name, value);
    }

    public void removeState(String owner, String name) throws TimeoutException {
        // A removal is cached as a null value, so it hides any saved value until it is saved.
        change(owner, name, null);
    }

    public String getState(String owner, String name) throws TimeoutException {
        waitForRestore();
        ValueHolder holder = lookup(new Key(owner, name));
        return holder == null ? null : holder.getValue();
    }

    public boolean containsName(String owner, String name) throws TimeoutException {
        // A removed or never-set name gives false.
        return getState(owner, name) != null;
    }

    public Iterator<String> getNames(String owner) {
        // Saved values are read first and cached entries are then laid over them, so an unsaved
        // change or removal of the same key wins.
        Map<Key, ValueHolder> values = openHelper.getValues(owner);
        for (Map.Entry<Key, ValueHolder> entry : cache.entrySet()) {
            if (entry.getKey().getOwner().equals(owner)) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        List<String> names = new LinkedList<String>();
        for (Map.Entry<Key, ValueHolder> entry : values.entrySet()) {
            // Names whose value is null, that is removed names, are left out.
            if (entry.getValue().getValue() != null) {
                names.add(entry.getKey().getKey());
            }
        }
        return names.iterator();
    }

    /**
     * Writes the owner's unsaved changes to the journal.
     */
    public void saveChanges(String owner) throws GalnofenException {
        List<Journal> changes = new LinkedList<Journal>();
        for (Map.Entry<Key, ValueHolder> entry : cache.entrySet()) {
            // Only this owner's unsaved entries are collected; other owners' changes stay dirty.
            if (entry.getValue().dirty && entry.getKey().getOwner().equals(owner)) {
                changes.add(new Journal(entry.getKey(), entry.getValue()));
            }
        }
        // The journal is written before the flags are cleared. If addJournals throws, the changes
        // stay dirty and a later save picks them up again.
        openHelper.addJournals(changes);
        for (Journal change : changes) {
            change.getValue().dirty = false;
        }
    }

    /**
     * Queues a backup of the owner's saved changes; SetAppStateApiHandler reports its outcome.
     */
    public void backupChanges(String owner) {
        synchronized (lock) {
            // An owner asked for twice while waiting is queued twice.
            backupQueue.add(owner);
        }
        startNextBackup();
    }

    private void startNextBackup() {
        String owner;
        synchronized (lock) {
            // Claims the next backup under the lock. It returns without doing anything when a
            // backup is already out, a restore runs or nothing is queued.
            if (backupRunning || restoreRunning || backupQueue.isEmpty()) {
                return;
            }
            owner = backupQueue.removeFirst();
            backupRunning = true;
        }
        try {
            // The packet sent looks like {"owner": o, "appState": {"data": journals},
            // "appChecksum": c, "replace": false}. An owner with no journals sends empty data.
            JSONObject data = openHelper.getJournals(owner);
            JSONObject packet = new JSONObject();
            // Blank or anonymous owners leave out the owner key.
            if (owner.trim().length() > 0) {
                packet.put("owner", owner);
            }
            packet.put("appState", new JSONObject().put("data", data == null ? new JSONObject() : data));
            packet.put("appChecksum", openHelper.getLastBackupChecksum(owner));
            packet.put("replace", false);
            // On success backupRunning stays set until handleNextBackup is called through
            // AppStateStatusCallback.
            getGalnofenServices().getApiManager().execute("setAppState", packet);
        } catch (Exception e) {
            log.d(e);
            // Any failure while building or sending is reported to the owner's callback.
            // handleNextBackup then releases the claim, so the queue keeps moving.
            getCallback(owner).onAppStateBackupFail(owner, new AppStateException(e));
            handleNextBackup();
        }
    }

    /**
     * Fetches the owner's state from the server, which reaches the app as a conflict.
     */
    public void restore(String owner) throws GalnofenException {
        JSONObject params = new JSONObject();
        try {
            // As in startNextBackup, a blank owner sends no "owner" key.
            if (owner.trim().length() > 0) {
                params.put("owner", owner);
            }
        } catch (JSONException e) {
            throw new AppStateException(e);
        }
        // The outcome reaches GetAppStateApiHandler, which init registered for "getAppState".
        getGalnofenServices().getApiManager().execute("getAppState", params);
    }

    @Override
    public void onRestoreStart() {
        synchronized (lock) {
            restoreRunning = true;
        }
    }

    @Override
    public void onRestoreFinish() {
        synchronized (lock) {
            restoreRunning = false;
            // Wakes every reader and writer blocked in waitForRestore.
            lock.notifyAll();
        }
    }

    @Override
    public void handleNextBackup() {
        synchronized (lock) {
            // The flag is cleared before startNextBackup runs, so that call can claim the next
            // queued owner.
            backupRunning = false;
        }
        startNextBackup();
    }

    /**
     * Hands the server's state of an owner to the app as an AppStateConflict.
     */
    private class GetAppStateApiHandler extends BaseApiHandler implements ApiHandler {

        @Override
        public String getApiMethod() {
            return "getAppState";
        }

        @Override
        public void handleFailure(Api api, ApiPayload payload) {
            // The owner is taken from the request's params. A missing owner, or missing params,
            // falls back to AppState.AnonymousOwner.
            JSONObject params = payload.getApiParams() == null ? null : payload.getApiParams().getParams();
            String owner = params == null ? AppState.AnonymousOwner : params.optString("owner", AppState.AnonymousOwner);
            getCallback(owner).onAppStateRestoreFail(owner, new AppStateException("Restore Fail"));
        }

        @Override
        public void handleResponse(Api api, ApiPayload payload) {
            JSONObject appstate = payload.getApiParams() == null ? null : payload.getApiParams().getParams();
            // The payload's params are handed over as the server state, and the owner is read from
            // them with the same anonymous fallback.
            String owner = appstate == null ? AppState.AnonymousOwner : appstate.optString("owner", AppState.AnonymousOwner);
            getCallback(owner).onAppStateConflict(owner, new AppStateConflict(appstate, getCallbackCenter(), openHelper,
                    getGalnofenServices().getApiManager(), cache, encryptor));
        }
    }
}
