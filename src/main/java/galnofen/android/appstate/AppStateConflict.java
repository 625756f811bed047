/*
 * Wraps a server app state payload for one owner and offers two ways to act on it. restore()
 * rebuilds the shared in-memory cache and the local database from the payload's data, or clears
 * the owner's journal when the payload has no data. replace() merges the locally stored state with
 * the journal entries and sends the result through the setAppState API with a replace flag. Both
 * methods first signal restore start on the system channel, and they call onRestoreFinish and
 * handleNextBackup once their outcome is reported.
 */
package galnofen.android.appstate;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import galnofen.android.appstate.impl.AppStateSQLiteOpenHelper;
import galnofen.android.appstate.impl.AppStateStatusCallback;
import galnofen.android.appstate.impl.Key;
import galnofen.android.appstate.impl.ValueHolder;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.api.exception.ApiException;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.callback.Channel;
import galnofen.android.core.services.Encryptor;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStateConflict
{
  private final static Logger log = new Logger(AppStateConflict.class);
  private final ApiManager apiManager;
  private final AppStateSQLiteOpenHelper openHelper;
  private final CallbackCenter callbackCenter;
  private final Encryptor encryptor;
  /**
   * The cache map belongs to the caller. restore clears and refills it in place, so every other
   * holder of the same map sees the change.
   */
  private final ConcurrentHashMap<Key, ValueHolder> cache;
  private final String owner;
  private final JSONObject appstate;

  public AppStateConflict(JSONObject appstate, CallbackCenter callbackCenter, AppStateSQLiteOpenHelper openHelper, ApiManager apiManager, ConcurrentHashMap<Key, ValueHolder> cache, Encryptor encryptor)
  {
    this.appstate = appstate;
    this.openHelper = openHelper;
    this.cache = cache;
    this.apiManager = apiManager;
    this.callbackCenter = callbackCenter;
    this.encryptor = encryptor;
    if(appstate != null)
    {
      // The owner comes from the payload's top-level owner key. It falls back to the anonymous
      // owner when that key, or the whole payload, is missing.
      this.owner = appstate.optString("owner", AppState.AnonymousOwner);
    }
    else
    {
      this.owner = AppState.AnonymousOwner;
    }
  }

  /**
   * Builds each owner's channel followed by the default and system channels. For example, one
   * owner "a" gives three channels: a, default, system.
   */
  private AppStateCallback getCallback(String... owners)
  {
    Channel[] channels = new Channel[owners.length + 2];
    int i;
    for (i = 0; i < owners.length; i++)
    {
      channels[i] = callbackCenter.getChannel(owners[i]);
    }
    channels[i] = callbackCenter.getChannelManager().getDefaultChannel();
    channels[i + 1] = callbackCenter.getChannelManager().getSystemChannel();
    return callbackCenter.getCallback(AppStateCallback.class, channels);
  }

  public JSONObject getData()
  {
    return JsonHelper.traverse(appstate, "appState", "data").asJSONObject();
  }

  public String getDeviceName()
  {
    return JsonHelper.traverse(appstate, "appState", "header", "deviceName").asString("");
  }

  public Date getLastModified()
  {
    // A missing or non-positive lastModified, such as 0, yields null instead of a Date at the
    // epoch.
    long lastModified = JsonHelper.traverse(appstate, "appState", "header", "lastModified").asLong(0);
    return lastModified > 0 ? new Date(lastModified) : null;
  }

  public boolean hasData()
  {
    return JsonHelper.traverse(appstate, "appState", "data").asJSONObject() != null;
  }

  public void replace()
  {
    AppStateStatusCallback backupCallback = this.callbackCenter.getCallback(AppStateStatusCallback.class, callbackCenter.getChannelManager().getSystemChannel());
    backupCallback.onRestoreStart();


    // Sends only when the server payload has data. Otherwise it reports restore complete at once
    // without calling the API.
    if (hasData() == true)
    {

      JSONObject replaceData = openHelper.getAppState(owner);
      JSONObject journals = openHelper.getJournals(owner);
      
      // Stored state and journals are merged when both exist. Otherwise whichever one exists is
      // sent, and if neither exists an empty object is sent.
      if(replaceData != null && journals != null) {
        replaceData = JsonHelper.mergeJSONObject(replaceData, journals);
      }else if(replaceData != null) {
        replaceData = replaceData;
      }else if(journals != null) {
        replaceData = journals;
      }else {
        replaceData = new JSONObject();
      }
      
      
      try
      {
        final JSONObject finalReplaceData  = replaceData;
        JSONObject packet = new JSONObject();
        // A null or blank owner is left out of the packet.
        if ((owner != null) && (owner.trim().length() > 0))
        {
          packet.put("owner", owner);
        }

        packet.put("appState", new JSONObject()
        {
          {
            put("data", finalReplaceData);
          }
        });
        packet.put("appChecksum", openHelper.getLastBackupChecksum(owner));
  
        packet.put("replace", true);
  
        // After a successful execute, nothing here reports an outcome or calls onRestoreFinish or
        // handleNextBackup. Those run here only on the two failure paths and on the no-data path.
        apiManager.execute("setAppState", packet);
      }
      catch (JSONException e)
      {
        log.d(e);
        getCallback(new String[] { owner }).onAppStateRestoreFail(owner, new AppStateException(e));
        backupCallback.onRestoreFinish();
        backupCallback.handleNextBackup();
      }
      catch (ApiException e)
      {
        log.d(e);
        getCallback(new String[] { owner }).onAppStateRestoreFail(owner, new AppStateException(e));
        backupCallback.onRestoreFinish();
        backupCallback.handleNextBackup();
      }
    }
    else
    {
      getCallback(new String[] { owner }).onAppStateRestoreComplete(owner);
      backupCallback.onRestoreFinish();
      backupCallback.handleNextBackup();
    }
  }

  public void restore()
  {
    AppStateStatusCallback backupCallback = callbackCenter.getCallback(AppStateStatusCallback.class, callbackCenter.getChannelManager().getSystemChannel());
    backupCallback.onRestoreStart();
    boolean result = false;
    try
    {
      // The cache is cleared before the data check, so the no-data path also leaves it empty.
      this.cache.clear();
      if (hasData() == true)
      {
        JSONObject data = getData();
        Iterator<String> keys = data.keys();
        HashMap<Key, ValueHolder> writeCache = new HashMap<Key, ValueHolder>();
        // Entries are first collected in a separate map. They are then copied into the cache and
        // written to the database in a single replace call.
        while (keys.hasNext())
        {
          String key = keys.next();
          // Values are read with optString, so non-string data arrives in its string form before
          // being wrapped with the encryptor.
          String value = data.optString(key);
          writeCache.put(new Key(owner, key), new ValueHolder(value, encryptor, false));
        }
        this.cache.putAll(writeCache);
        result = this.openHelper.replaceAppState(owner, writeCache);
      }
      else
      {
        // With no data, the owner's journal is cleared, and that call's result decides success or
        // failure.
        result = this.openHelper.clearJournal(owner);
      }
    }
    catch (AppStateException e)
    {
      log.d(e);
    }
    if (result)
    {
      getCallback(new String[] { owner }).onAppStateRestoreComplete(owner);
    }
    else
    {
      getCallback(new String[] { owner }).onAppStateRestoreFail(owner, new AppStateException("Restore Fail"));
    }
    // Finish and the next backup run after either outcome.
    backupCallback.onRestoreFinish();
    backupCallback.handleNextBackup();
  }
}
