/*
 * Keeps every section in one in-memory JSON object, keyed by the caller's simple class name, and
 * writes each section to a file named after it. The constructor picks an Encryptor from the policy
 * and then loads all section files. If the folder holds no files, it migrates the legacy
 * SharedPreferences instead. Reads come only from memory. save and remove change memory first and,
 * when autoSave is true, rewrite only that caller's file. Most methods synchronize on this Store.
 */
package galnofen.android.core.services;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import galnofen.android.GalnofenException;
import galnofen.android.core.GalnofenContext;
import galnofen.android.core.configuration.Configuration;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-class key/value store. It keeps one JSON section per caller's simple class name in memory,
 * and persists each section to its own file under files/galnofen/persistentStore.
 */
public class Store implements Service {

	/**
	 * Only these two policy names are accepted. Any other value leaves no encryptor, and the
	 * constructor then throws.
	 */
	public static final String ENCRYPTION_POLICY_AES = "AES";
	public static final String ENCRYPTION_POLICY_PLAIN = "PLAIN";
	
	/**
	 * These are the two keys of each file's outer JSON wrapper. A file is loaded only when its
	 * version value equals currentVersion.
	 */
	private static final String KEY_DATA = "GalnofenStoreData";
	private static final String KEY_VERSION = "GalnofenStoreVersion";
	private static final String GALNOFEN_FOLDER = "galnofen";
	private static final String GALNOFEN_STORE_FOLDER = "persistentStore";
	private static final String currentVersion = "1.0";
	
	
	private File persistStoreDir;
	
	/**
	 * These are read only when the store folder has no files, and each maps to a section named
	 * after its last dotted part.
	 */
	private final String[] DEPRECATED_STORES = 
		{ 
		  "galnofen.android.core.services.InstallationTracker",
		  "galnofen.android.core.services.DeviceId",
		  "galnofen.android.core.services.Envars",
		  "galnofen.android.plugins.VersionPlugin"
		};
	
	private Logger logger = new Logger(Store.class);
	
	private Context context;
	/**
	 * Maps each section name to a JSONObject of that section's keys. Every file write serialises
	 * from here.
	 */
	private JSONObject cacheData;
	private Encryptor encryptor;
	private String encryptionPolicy;
	
	public Store(Context ctx,Configuration config,String encryptionPolicy) throws GalnofenException {
		context = ctx;
		cacheData = new JSONObject();
		encryptor = getEncryptor(config, encryptionPolicy);
		this.encryptionPolicy = encryptionPolicy;
		if ( encryptor == null ) {
			throw new GalnofenException("Failed to create store with encrpytion policy \""+encryptionPolicy+"\"");
		}
		// Loading must follow encryptor setup, because loadFromFile decrypts according to the
		// encryptor's type.
		load();
	} 
	
	public Store (GalnofenContext galnofenContext) throws GalnofenException {
		this(galnofenContext.getContext(),galnofenContext.getConfiguration(),ENCRYPTION_POLICY_AES);
	} 
	
	/**
	 * A missing section is created and inserted, so even a read leaves an empty section in
	 * cacheData.
	 */
	private JSONObject getClzData(Object o) {
		JSONObject clzData = cacheData.optJSONObject(getClzName(o));
		if ( clzData == null ) {
			clzData = new JSONObject();
			try {
				cacheData.put(getClzName(o), clzData);
			} catch (JSONException e) {
				logger.w(e);
			}
		}
		return clzData;
	}
	
	/**
	 * Sections use the simple name, so two classes with the same name in different packages share
	 * one section.
	 */
	private String getClzName(Object o) {
		return o.getClass().getSimpleName();
	}
	
	/**
	 * An AES setup failure is swallowed here and yields null, which the constructor turns into a
	 * GalnofenException.
	 */
	private Encryptor getEncryptor(Configuration config,String encryptionPolicy) {
		Encryptor ret = null; 
		try {
			// Only AES construction is inside the try, so its failure leaves ret null. The PLAIN
			// check below runs either way.
			if ( encryptionPolicy.equals(ENCRYPTION_POLICY_AES) ) {
				ret = new AESEncryptor(config.getApiKey());
			}
		} catch (GalnofenException e) {}
		if ( encryptionPolicy.equals(ENCRYPTION_POLICY_PLAIN) ) {
			ret = new PlainEncryptor();
		}
		return ret;
	}
	
	private FileInputStream getFileInputStream(File file) {
		FileInputStream ret = null;
		try {
			ret = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			logger.w("file not found:%s",file);
		}
		return ret;
	}
	
	/**
	 * Creates files/galnofen/persistentStore once and caches the File for later calls.
	 */
	private synchronized File getPersistStoreDir() {
		if ( persistStoreDir == null ) {
			File galnofenFolder = new File(context.getFilesDir(),GALNOFEN_FOLDER);
			galnofenFolder.mkdir();
			persistStoreDir = new File(galnofenFolder,GALNOFEN_STORE_FOLDER);
			persistStoreDir.mkdirs();
		}
		return persistStoreDir;
	}
	
	private FileOutputStream getStoreFileOutputStream(String fileName) {
		File storeFile = new File(getPersistStoreDir(),fileName); 
		FileOutputStream ret = null;
		try {
			ret = new FileOutputStream(storeFile);
		} catch (FileNotFoundException e) {
			logger.w(e);
		}
		return ret;
	}


	private synchronized void load() {
		// Each file name is taken as a section name, matching writeToFile, which names files after
		// sections.
		String[] files = getPersistStoreDir().list();
		if ( files.length > 0 ) {
			for ( String file : files ) {
				loadFromFile(file); 
			}
		} else {
			//for deprecated
			migrateFromPre217();
		}
		
	}
	
	private synchronized void loadFromFile(String fileName) {
		try {
			FileInputStream in = getFileInputStream(new File(getPersistStoreDir(),fileName));
			byte[] buffer = new byte[in.available()];
			while ( in.read(buffer) > 0 ) {} 
			in.close();
			String content = new String(buffer);
			JSONObject jsonContent = new JSONObject(content);
			// A file without a version yields null here. The exception from equals is caught
			// below, so that file is skipped.
			String version = jsonContent.optString(KEY_VERSION,null);
			if ( version.equals(currentVersion) ) {
				String data = null;
				if ( encryptor instanceof PlainEncryptor )  {
					data = jsonContent.optString(KEY_DATA);
				} else if ( encryptor instanceof AESEncryptor ) {
					String encData = jsonContent.optString(KEY_DATA);
					data = encryptor.decrypt(encData);
				}
				// A section is put only when data was obtained, so an unreadable file leaves any
				// cached section unchanged.
				if ( data != null ) {
					cacheData.put(fileName, new JSONObject(data));
				}
				
			}
		} catch (Exception e)  {
			logger.w("failed to load file for class:%s in mode:%s",fileName,encryptionPolicy);
		}
	}
	
	/**
	 * Copies each non-empty legacy SharedPreferences file into a section named after the last
	 * dotted part of its name, e.g. "galnofen.android.core.services.DeviceId" becomes "DeviceId".
	 * It then clears the old prefs and writes every section to disk.
	 */
	private void migrateFromPre217() {
		for ( String deprecated : DEPRECATED_STORES ) {
			try {
				SharedPreferences store = context.getSharedPreferences(deprecated, Context.MODE_PRIVATE);
				if ( !store.getAll().isEmpty() ) {
					Iterator<String> it = store.getAll().keySet().iterator();
					JSONObject newSection = new JSONObject();
					while ( it.hasNext() ) {
						String key = it.next();
						Object value = store.getAll().get(key);
						// Only String values are carried over; values of other types are left out
						// of the new section.
						if ( value instanceof String ) {
							newSection.put(key, value);
						}
						
					}
					String[] tokens = deprecated.split("\\.");
					String clzName = tokens[tokens.length-1];
					cacheData.put(clzName, newSection);
					// The old prefs are cleared only after their section is in cacheData.
					store.edit().clear().commit();
				}
			} catch (JSONException e) {
				logger.w(e);
			}
		}
		// This writes every cached section, so the folder is no longer empty and the next load
		// skips migration. That holds only if at least one section exists.
		writeToDisk();
	}
	
	private synchronized void writeToDisk() {
		Iterator<String> clzNames = cacheData.keys();
		while ( clzNames.hasNext() ) {
			String clzName = clzNames.next();
			writeToFile(clzName);
		}
	}
	
	/**
	 * Writes {"GalnofenStoreVersion":"1.0","GalnofenStoreData":<section JSON, AES-encrypted under
	 * that policy>}. Errors are logged, not thrown.
	 */
	private synchronized void writeToFile(String fileName) {
		try {
			// Opening the stream truncates any existing file for this section before the new
			// content is written.
			FileOutputStream fileOutput = getStoreFileOutputStream(fileName);
			JSONObject fileContent = new JSONObject();
			String dataContent = null;
			if ( encryptor instanceof PlainEncryptor ) {
				dataContent = cacheData.optJSONObject(fileName).toString();
			} else if ( encryptor instanceof AESEncryptor ) {
				dataContent = encryptor.encrypt(cacheData.optJSONObject(fileName).toString());
			}
			fileContent.put(KEY_VERSION, currentVersion);
			fileContent.put(KEY_DATA, dataContent);
			fileOutput.write(fileContent.toString().getBytes());
			fileOutput.close();
		} catch (Exception e) {
			logger.w(e);
		}
	}
	
	/**
	 * The cast is unchecked, so a T that doesn't match the stored type fails at the caller's
	 * assignment, not here. A missing key returns null.
	 */
	public synchronized <T> T get(String key,Object o) {
		Object ret = getClzData(o).opt(key);
		return ret == null ? null : (T)ret;
	}
	
	public List<String> getKeys(Object o) {
		List<String> ret = new ArrayList<String>();
		try {
			// Checking has first avoids creating an empty section for a caller that has none. An
			// absent section gives an empty list.
			if ( cacheData.has(getClzName(o)) ) {
				synchronized (this) {
					Iterator<String> it = getClzData(o).keys();
					while ( it.hasNext() ) {
						ret.add(it.next());
					}
				}
			} 
		} catch (Exception e) {
			logger.w(e);
		}
		return ret;
	}
	@Override
	public void init() {
		
	}
	
	public void remove(String key,Object o) {
		remove(key, o, true);
	}
	
	/**
	 * With autoSave false, the removal stays in memory until save(o) or another autosaving call
	 * writes the section.
	 */
	public void remove(String key,Object o,boolean autoSave) {
		synchronized (this) {
			try {
				synchronized (this) {
					getClzData(o).remove(key);
					if ( autoSave ) {
						writeToFile(getClzName(o));
					}
				}
			} catch (Exception e) {
				logger.w(e);
			}
		}
		
	}
	
	
	
	
	public void save(Object o) {
		synchronized (this) {
			writeToFile(getClzName(o));
		}
	}
	
	/**
	 * The value is stored as a plain String, not parsed as JSON.
	 */
	public void save(String key,String valueJsonString,Object o) {
		save(key, valueJsonString, o, true);
	}
	
	public void save(String key,String valueJsonString,Object o,boolean autoSave) {
		synchronized (this) {
			try {
				synchronized (this) {
					getClzData(o).put(key, valueJsonString);
					if ( autoSave ) {
						writeToFile(getClzName(o));
					}
				}
			} catch (JSONException e) {
				logger.w(e);
			}
		}
	}
	
	/**
	 * Re-reads the caller's file into its section, replacing the cached copy. If the file is
	 * missing or unreadable, the cache is left unchanged.
	 */
	public void updateFromFile(Object o) {
		loadFromFile(getClzName(o));
	}
	
}
