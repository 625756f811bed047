/*
 * Builds and caches identifiers for the device and for this install, as single strings or as one
 * JSON object. The install id is looked up once per instance. It comes first from the Store under
 * a fixed key, then from a legacy INSTALLATION file in the app's files directory, and otherwise it
 * is newly generated. Whenever it did not come from the Store, it is saved back there. The other
 * ids are read through GalnofenContext or OpenUDID_manager on each call, while getJson captures
 * all of them on its first use.
 */
package galnofen.android.core.services;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.UUID;

import galnofen.android.core.GalnofenContext;
import galnofen.android.util.Logger;

import org.OpenUDID.OpenUDID_manager;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceId {
    private static Logger log = new Logger(Envars.class);

    private GalnofenContext context;
    private String installId;
    private JSONObject json;

    private String prefKey;
    private Store store;

    public DeviceId(Store store, GalnofenContext context) {
        this.store = store;
        this.context = context;
        // OpenUDID syncing starts here; until the manager reports it is initialized, getOpenUdid
        // gives null and getJson leaves the key out.
        OpenUDID_manager.sync(context.getContext());
    }

    private String getPrefKey() {
        // Computed once and logged only on that first call.
        if (prefKey == null) {
            prefKey = "installId";
            log.i(prefKey);
        }
        return prefKey;
    }

    private String readInstallIdFromFile() {
        String installationFile;
        File installation = new File(context.getContext().getFilesDir(), "INSTALLATION");
        try {
            log.d("searching for old installation file %s", installation.getCanonicalPath());
        } catch (IOException e) {
            log.d(e);
        }
        if (installation.exists()) {
            RandomAccessFile f = null;
            byte[] bytes = null;
            try {
                f = new RandomAccessFile(installation, "r");
                bytes = new byte[(int) f.length()];
                f.readFully(bytes);
            } catch (FileNotFoundException e) {
                log.d(e);
            } catch (IOException e) {
                log.d(e);
            } finally {
                if (f != null) {
                    try {
                        f.close();
                    } catch (IOException e) {
                        log.d(e);
                    }
                }
            }
            if (bytes != null) {
                installationFile = new String(bytes);
                String installId = null;
                JSONTokener tokenizer = new JSONTokener(installationFile);
                try {
                    // An empty file has no tokens, so null is returned without a parse error; a
                    // file without an "installId" string makes getString throw, which is logged
                    // and also gives null.
                    if (tokenizer.more()) {
                        JSONObject json = new JSONObject(tokenizer);
                        installId = json.getString("installId");
                    }
                } catch (JSONException e) {
                    log.e("Error parsing INSTALLATION file", e);
                }
                return installId;
            }
        }
        return null;
    }

    public String getAndroidId() {
        return context.getAndroidId();
    }

    public String getInstallId() {
        if (installId == null) {
            String installId = null;
            try {
                installId = store.get(getPrefKey(), this);
                if (installId == null) {
                    installId = readInstallIdFromFile();
                    if (installId == null) {
                        // A random UUID with dashes removed: 32 lowercase hex characters.
                        installId = UUID.randomUUID().toString().replace("-", "").toLowerCase();
                    }
                    // Saving an id taken from the file or newly made means later instances find it
                    // in the Store at the first step.
                    store.save(getPrefKey(), installId, this);
                }
            } catch (Exception e) {
                // If the Store read throws, the field stays null and the next call tries again; if
                // only the save throws, the id is still cached for this instance.
                log.d(e);
            }
            this.installId = installId;
        }
        return installId;
    }

    public JSONObject getJson() {
        if (json == null) {
            // Built once, and later calls return the same object, so values that change
            // afterwards, or an OpenUDID that initializes later, are not reflected; "deviceId"
            // carries the same value as "installId".
            json = new JSONObject(new HashMap<String, Object>() {{
                put("installId", getInstallId());
                put("deviceId", getInstallId());
                put("androidId", getAndroidId());
                put("phoneId", getTeleponyDeviceId());
                put("odin1", getOdin1());
                if (OpenUDID_manager.isInitialized()) {
                    put("openUdid", getOpenUdid());
                }
                put("mac", getMacAddress());
            }});
        }
        return json;
    }

    public String getMacAddress() {
        return context.getMacAddress();
    }

    public String getOdin1() {
        return context.getOdin1();
    }

    public String getOpenUdid() {
        return OpenUDID_manager.isInitialized() ? OpenUDID_manager.getOpenUDID() : null;
    }

    public String getSerialNo() {
        return context.getSerialNo();
    }

    public String getTeleponyDeviceId() {
        return context.getTeleponyId();
    }
}
