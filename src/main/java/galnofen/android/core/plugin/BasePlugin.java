/*
 * Gives plugins shared access to storage, envars, scheduling and callbacks, plus templating
 * helpers and no-op activity lifecycle hooks. setPluginContext caches the services from the plugin
 * context, and setMetadata supplies the name, version and envars namespace. Both must run before
 * the other methods, which dereference those fields. Envars lookups read the plugin's namespace,
 * and system plugins also get their default envars folded in.
 */
package galnofen.android.core.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.GalnofenServices;
import galnofen.android.core.TaskScheduler;
import galnofen.android.core.api.ApiManager;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.plugin.interfaces.Plugin;
import galnofen.android.core.plugin.interfaces.SystemPlugin;
import galnofen.android.core.services.Envars;
import galnofen.android.core.services.Store;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.StringInterpolation;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class BasePlugin implements Plugin {
	/**
	 * Matches a brace pair with no closing brace inside, such as {name}; {} is matched with an
	 * empty key.
	 */
	private static final Pattern formatPattern = Pattern.compile("(\\{[^}]*\\})");

	private ApiManager apiManager;
	private CallbackCenter callbackCenter;
	private Envars envars;
	private PluginMetadata metadata;
	private PluginContext pluginContext;
	private Store store;
	private TaskScheduler taskScheduler;

	/**
	 * Fills placeholders in the template stored under formatKey from the same pack; missing keys
	 * and the template's own key become empty. Example: {"msg":"Hi {name}{x}!","name":"Ann"} with
	 * key msg gives "Hi Ann!". An absent or empty template gives "".
	 */
	protected String formatString(final String formatKey, final JSONObject valuePack) {
		String formatString = valuePack.optString(formatKey, "");
		String ret;
		if (!formatString.equals("")) {
			int offset;
			Matcher matcher = formatPattern.matcher(formatString);
			StringBuffer sb = new StringBuffer();
			for (offset = 0; matcher.find(); offset = matcher.end()) {
				String matchKey = matcher.group(1);
				matchKey = matchKey.substring(1, matchKey.length() - 1);
				if (matchKey.equals(formatKey) || !valuePack.has(matchKey)) {
					matcher.appendReplacement(sb, "");
				} else {
					// quoteReplacement keeps $ and \ in values literal instead of reading them as
					// group references.
					matcher.appendReplacement(sb, Matcher.quoteReplacement(valuePack.optString(matchKey, "")));
				}
			}
			// Adds the text after the last placeholder, which appendReplacement alone leaves out.
			ret = sb.append(formatString.substring(offset, formatString.length())).toString();
		} else {
			ret = "";
		}
		return ret;
	}

	/**
	 * The cast is unchecked, so a wrong T fails with ClassCastException where the caller uses the
	 * result.
	 */
	protected <T> T get(String key) throws GalnofenException {
		return (T) store.get(key, this);
	}

	public CallbackCenter getCallbackCenter() {
		return callbackCenter;
	}

	/**
	 * Null or throwing defaults count as an empty object, and the result is never null.
	 */
	protected JSONObject getEnvars() {
		JSONObject envs = envars.getJson(getEnvarsNamespace());
		if (this instanceof SystemPlugin) {
			JSONObject defaultEnvars = null;
			try {
				defaultEnvars = ((SystemPlugin) this).getDefaultEnvars();
				if (defaultEnvars == null) {
					defaultEnvars = new JSONObject();
				}
			} catch (JSONException e) {
				defaultEnvars = new JSONObject();
			}
			envs = JsonHelper.mergeJSONObject(defaultEnvars, envs);
		}
		return (envs == null) ? new JSONObject() : envs;
	}

	@Override
	public String getEnvarsNamespace() {
		return getMetadata().getEnvarsNamespace();
	}

	/**
	 * Unlike stringInterpolation, adds device data under "device"; any failure returns null.
	 */
	public StringInterpolation getInterpolation() {
		StringInterpolation ret = null;
		try {
			JSONObject systemEnvars = getGalnofenContext().toJson();
			systemEnvars.put("device", getGalnofenContext().getDeviceJson());
			JSONObject userEnvars = getEnvars();
			ret = new StringInterpolation(systemEnvars, userEnvars);
		} catch (Exception e) {}
		return ret;
	}

	@Override
	public PluginMetadata getMetadata() {
		return metadata;
	}

	protected GalnofenContext getGalnofenContext() {
		return pluginContext.getGalnofenContext();
	}

	protected GalnofenServices getGalnofenServices() {
		return pluginContext.getGalnofenServices();
	}

	@Override
	public String getName() {
		return getMetadata().getPluginName();
	}

	public TaskScheduler getTaskScheduler() {
		return taskScheduler;
	}

	@Override
	public String getVersion() {
		return getMetadata().getPluginVersion();
	}

	protected boolean has(String key) {
		return store.get(key, this) != null;
	}

	@Override
	public abstract void init();

	/**
	 * System plugins count as configured even with no namespace envars, and others without them
	 * are disabled. A configured plugin is on unless "enabled" is false.
	 */
	@Override
	public boolean isEnabled() {
		boolean envarsExisted = getGalnofenServices().getEnvars().hasEnvarsWithName(getEnvarsNamespace());
		if(this instanceof SystemPlugin){
			envarsExisted = true;
		}

		if(envarsExisted){
			return getEnvars().optBoolean("enabled", true);
		}else{
			return false;
		}
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onDestroy(Activity activity) {

	}

	@Override
	public void onPause(Activity activity) {

	}

	@Override
	public void onRestart(Activity activity) {

	}

	@Override
	public void onResume(Activity activity) {

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public void onStart(Activity activity) {

	}

	@Override
	public void onStop(Activity activity) {

	}

	/**
	 * Checks presence first so the store is only asked to remove keys that exist.
	 */
	protected void remove(String key) {
		if (has(key)) {
			store.remove(key, this);
		}
	}

	protected void save(String key, String value) {
		store.save(key, value, this);
	}

	@Override
	public void setMetadata(PluginMetadata metadata) {
		this.metadata = metadata;
	}

	/**
	 * Caches the store, envars, scheduler and callback center, so the context's services must
	 * already be non-null.
	 */
	@Override
	public void setPluginContext(PluginContext pluginContext) {
		this.pluginContext = pluginContext;
		this.store = pluginContext.getStore();
		this.envars = pluginContext.getEnvars();
		this.taskScheduler = pluginContext.getTaskScheduler();
		apiManager = pluginContext.getApiManager();
		this.callbackCenter = pluginContext.getGalnofenServices().getCallbackCenter();
	}

	/**
	 * Returns null and prints the stack trace if the context or envars fail.
	 */
	public String stringInterpolation(String input) {

		String ret=null;
		try {
			JSONObject systemEnvars = getGalnofenContext().toJson();
			JSONObject userEnvars = getEnvars();
			ret = new StringInterpolation(systemEnvars, userEnvars).interpolateString(input);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
