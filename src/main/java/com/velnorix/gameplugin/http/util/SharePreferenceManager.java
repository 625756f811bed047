/*
 * Static helpers that write, read and remove SharedPreferences values in a named private file on
 * the application context. A String key works on one value, and a String[] key works on a batch
 * paired by index with an array of values. The runtime type of the value or default picks the
 * typed put or get, with String as the fallback. The methods are synchronized on the class, so
 * they never overlap, and writes use commit, which saves before returning.
 */
package com.velnorix.gameplugin.http.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceManager {

	/**
	 * 保存单个值或批量值
	 * 
	 * @param context
	 * @param prefName
	 * @param key
	 * @param v
	 */
	public synchronized static void saveBatchSharedPreference(Context context,
			String prefName, Object key, Object v) {
		SharedPreferences sp = context.getApplicationContext()
				.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Types other than Boolean, Float, Integer and Long are stored as String.valueOf text,
		// e.g. a Double 1.5 is saved as "1.5" and a null value as "null".
		if (key instanceof String) {
			if (v instanceof Boolean) {
				editor.putBoolean(String.valueOf(key), (Boolean) v);
			} else if (v instanceof Float) {
				editor.putFloat(String.valueOf(key), (Float) v);
			} else if (v instanceof Integer) {
				editor.putInt(String.valueOf(key), (Integer) v);
			} else if (v instanceof Long) {
				editor.putLong(String.valueOf(key), (Long) v);
			} else {
				editor.putString(String.valueOf(key), String.valueOf(v));
			}
		} else if (key instanceof String[]) {
			// The loops run over keys.length, so the values array must be at least as long as
			// keys; extra values are ignored.
			String[] keys = (String[]) key;
			if (v instanceof Boolean[]) {
				Boolean[] values = (Boolean[]) v;
				for (int i = 0; i < keys.length; i++) {
					editor.putBoolean(keys[i], values[i]);
				}
			} else if (v instanceof Float[]) {
				Float[] values = (Float[]) v;
				for (int i = 0; i < keys.length; i++) {
					editor.putFloat(keys[i], values[i]);
				}
			} else if (v instanceof Integer[]) {
				Integer[] values = (Integer[]) v;
				for (int i = 0; i < keys.length; i++) {
					editor.putInt(keys[i], values[i]);
				}
			} else if (v instanceof Long[]) {
				Long[] values = (Long[]) v;
				for (int i = 0; i < keys.length; i++) {
					editor.putLong(keys[i], values[i]);
				}
			} else {
				// A value that is not one of the array types above must be a String[] here.
				String[] values = (String[]) v;
				for (int i = 0; i < keys.length; i++) {
					editor.putString(keys[i], values[i]);
				}
			}
		}
		// A key that is neither a String nor a String[] writes nothing, but commit still runs.
		editor.commit();
	}

	/**
	 * @param context
	 * @param prefName
	 * @param key
	 */
	public synchronized static void removeSharedPreference(Context context,
			String prefName, Object key) {
		SharedPreferences.Editor editor = context.getApplicationContext()
				.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
		// The entry is named by the key's toString(), so a null key throws NullPointerException.
		editor.remove(key.toString());

		editor.commit();
	}

	/**
	 * 取得单个值或批量值
	 * 
	 * @param context
	 * @param prefName
	 * @param key
	 * @param v
	 * @return
	 */
	public synchronized static Object getSharePreferenceValue(Context context,
			String prefName, Object key, Object v) {
		SharedPreferences sp = context.getApplicationContext()
				.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		Object result = null;
		// The default v also picks the type to read, e.g. Integer 0 with no stored entry returns
		// 0.
		if (key instanceof String) {
			if (v instanceof Boolean) {
				result = sp.getBoolean(String.valueOf(key), (Boolean) v);
			} else if (v instanceof Float) {
				result = sp.getFloat(String.valueOf(key), (Float) v);
			} else if (v instanceof Integer) {
				result = sp.getInt(String.valueOf(key), (Integer) v);
			} else if (v instanceof Long) {
				result = sp.getLong(String.valueOf(key), (Long) v);
			} else {
				// v must be a String or null here, since it is cast to String.
				result = sp.getString(String.valueOf(key), (String) v);
			}
		} else {
			// Any key that is not a String is cast to String[].
			String[] keys = (String[]) key;
			if (v instanceof Boolean[]) {
				result = new Boolean[((Boolean[]) v).length];
				Boolean[] values = (Boolean[]) v;
				Boolean[] resultValues = ((Boolean[]) result);
				for (int i = 0; i < keys.length; i++) {
					resultValues[i] = new Boolean(sp.getBoolean(keys[i],
							values[i]));
				}
			} else if (v instanceof Float[]) {
				result = new Float[((Float[]) v).length];
				Float[] values = (Float[]) v;
				Float[] resultValues = ((Float[]) result);
				for (int i = 0; i < keys.length; i++) {
					resultValues[i] = new Float(sp.getFloat(keys[i], values[i]));
				}
			} else if (v instanceof Integer[]) {
				// The result takes the length of the defaults while the loop runs over keys; e.g.
				// keys {"a","b"}, defaults {0,5} and a stored as 3 give {3,5}.
				result = new Integer[((Integer[]) v).length];
				Integer[] values = (Integer[]) v;
				Integer[] resultValues = ((Integer[]) result);
				for (int i = 0; i < keys.length; i++) {
					resultValues[i] = new Integer(sp.getInt(keys[i], values[i]));
				}
			} else if (v instanceof Long[]) {
				result = new Long[((Long[]) v).length];
				Long[] values = (Long[]) v;
				Long[] resultValues = ((Long[]) result);
				for (int i = 0; i < keys.length; i++) {
					resultValues[i] = new Long(sp.getLong(keys[i], values[i]));
				}
			} else {
				result = new String[((String[]) v).length];
				String[] values = (String[]) v;
				String[] resultValues = ((String[]) result);
				for (int i = 0; i < keys.length; i++) {
					resultValues[i] = new String(sp.getString(keys[i],
							values[i]));
				}
			}
		}
		// The caller casts the result back to the type of v, either a boxed value or an array of
		// them.
		return result;
	}
}
