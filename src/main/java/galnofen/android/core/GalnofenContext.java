/*
 * Holds the app's Android context and configuration and answers questions about the app, device,
 * locale and network, mostly by reading Build, PackageManager and system services on each call.
 * The constructor takes its configuration from GalnofenConfiguration when none is given, creates
 * the DeviceId, and parses extra API params into JSON headers. toJson assembles app, locale,
 * network, user and agent sections and merges the extra headers in, while getDeviceJson builds a
 * separate hardware description. getNewInstallTs returns zero until checkNewInstall has run.
 */
package galnofen.android.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import galnofen.android.Constants;
import galnofen.android.Galnofen;
import galnofen.android.GalnofenException;
import galnofen.android.core.configuration.Configuration;
import galnofen.android.core.configuration.GalnofenConfiguration;
import galnofen.android.core.services.DeviceId;
import galnofen.android.core.services.NetworkStatusHandler;
import galnofen.android.core.services.Store;
import galnofen.android.network.NetworkStatus;
import galnofen.android.util.ApplicationMetadataHelper;
import galnofen.android.util.DeviceInfo;
import galnofen.android.util.JsonHelper;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.odinmobile.android.ODIN;

public class GalnofenContext {
    private static final Logger log = new Logger(GalnofenContext.class);

    private final Context context;
    private final Configuration configuration;
    private final DeviceId deviceId;
    private Constants.AppStatus appStatus = null;
    private JSONObject extraApiHeaders;
    /**
     * Holds the raw extra params string, while extraApiHeaders holds its parsed form.
     */
    private AtomicReference<String> extraApiParams = new AtomicReference<String>();
    /**
     * Set true by the constructor; in this class only deauthorizeApp changes it, to false.
     */
    private boolean isApplicationAuthorized;
    /**
     * Filled lazily by getMetadata.
     */
    private Bundle metadata;
    /**
     * Seconds since the epoch, set only by checkNewInstall and zero before that.
     */
    private long newInstallTs;
    /**
     * Store key under which the first-seen timestamp is kept.
     */
    private String KEY_INSTALLED = "newInstall";

    public GalnofenContext(Context context) throws GalnofenException {
        this(context, new GalnofenConfiguration(context).getConfiguration());
    }

    public GalnofenContext(Context context, Configuration configuration) throws GalnofenException {
        this.context = context;
        this.configuration = configuration;

        // A null configuration is only logged and construction continues, so getApiKey and
        // getExtraApiParams then return null.
        if (configuration == null) {
            log.e(new GalnofenException("Failed to initiailized Context with empty Configuration"));
        }
        // DeviceId gets a Store bound to this context. It is created before the extra headers and
        // the authorization flag are assigned.
        this.deviceId = new DeviceId(new Store(this), this);
        // Defaults to an empty object, so headers are never null. With params {"a":1} the headers
        // become {"a":1}, while with params that are not JSON the raw string is still kept in
        // extraApiParams and the headers stay empty.
        JSONObject extraApiHeaders = new JSONObject();
        if (configuration != null && configuration.getExtraApiParams() != null) {
            String extraApiParamsString = configuration.getExtraApiParams();
            if (extraApiParamsString != null) {
                extraApiParams.set(extraApiParamsString);
                try {
                    extraApiHeaders = new JSONObject(extraApiParamsString);
                } catch (Exception ex) {
                    log.d(ex);
                }
            }
        }
        setExtraApiHeaders(extraApiHeaders);
        this.isApplicationAuthorized = true;
    }

    public void checkNewInstall(Store store) {
        // The first call stores the current time in whole seconds, truncated; for example, 5999 ms
        // becomes 5.
        if (store.get(KEY_INSTALLED, this) == null) {
            newInstallTs = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime());
            store.save(KEY_INSTALLED, String.valueOf(newInstallTs), this);
        } else {
            // Later calls parse the stored string back, and a non-numeric stored value throws
            // NumberFormatException.
            newInstallTs = Long.parseLong(store.get(KEY_INSTALLED, this));
        }
    }

    public void deauthorizeApp() {
        this.isApplicationAuthorized = false;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getApiKey() {
        if (configuration != null && configuration.getApiKey() != null) {
            return configuration.getApiKey();
        } else {
            return null;
        }
    }

    public Constants.AppStatus getAppStatus() {
        // Reads the status from Galnofen, not from the appStatus field.
        return Galnofen.getAppStatus();
    }

    public ApplicationInfo getApplicationInfo() {
        return getContext().getApplicationInfo();
    }

    public Locale[] getAvaLocale() {
        return Locale.getAvailableLocales();
    }

    public String getBuildId() {
        return Build.ID;
    }

    public String getBundleConfiguration() {
        return getConfiguration().getBundleConfiguration();
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Context getContext() {
        return context;
    }

    public DeviceId getDeviceId() {
        return deviceId;
    }

    public JSONObject getDeviceJson() {
        JSONObject deviceJson = new JSONObject();
        try {

            deviceJson.put("manuf", getDeviceManufacturer());
            deviceJson.put("model", getDeviceModel());
            deviceJson.put("product", getProduct());
            deviceJson.put("osName", getOSCodename());
            deviceJson.put("osVer", getOSRelease());
            deviceJson.put("screenSize", getDeviceScreenSize());
            // Built as an anonymous JSONObject subclass filled in its instance initializer. A
            // JSONException from inside it propagates to the outer catch, which then also skips
            // meminfo and cpuinfo.
            deviceJson.put("build", new JSONObject() {
                {
                    put("id", getBuildId());
                    byte[] encodeFinger = null;
                    try {
                        encodeFinger = Base64.encode(getFingerprint().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                    } catch (NoClassDefFoundError ex) {
                        // android.util.Base64 is missing on old API levels
                        encodeFinger = util.Base64.encodeToByte(getFingerprint().getBytes(), false);
                    }
                    put("fingerprint", new String(encodeFinger));
                    // The serial key is added only when getSerialNo is non-null, which is never
                    // the case below GINGERBREAD.
                    if (getSerialNo() != null) {
                        put("serialNo", getSerialNo());
                    }
                }
            });

            try {
                // putOpt skips a null value, so a file that yields null leaves its key out.
                // Separate try blocks keep a failure on one file from dropping the other.
                deviceJson.putOpt("meminfo", DeviceInfo.getDeviceInfoFromFile("/proc/meminfo"));
            } catch (JSONException e1) {
                log.d(e1);
            }
            try {
                deviceJson.putOpt("cpuinfo", DeviceInfo.getDeviceInfoFromFile("/proc/cpuinfo"));
            } catch (JSONException e) {
                log.d(e);
            }

        } catch (JSONException e) {
            log.d(e);
        }
        return deviceJson;
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceScreenSize() {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // Formats the default display as width x height, e.g. 1080 and 1920 give "1080x1920".
        return String.format("%dx%d", display.getWidth(), display.getHeight());
    }

    public JSONObject getExtraApiHeaders() {
        return extraApiHeaders;
    }

    public String getExtraApiParams() {
        return extraApiParams.get();
    }

    public String getFingerprint() {
        return Build.FINGERPRINT;
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }

    public String getMacAddress() {
        WifiManager manager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        return info.getMacAddress();
    }

    public Bundle getMetadata() {
        // Cached after the first non-null result; a null from the helper means the lookup runs
        // again next call.
        if (metadata == null) {
            metadata = ApplicationMetadataHelper.getMetadata(getContext());
        }
        return metadata;
    }

    public NetworkStatus getNetworkStatus() {
        // A new handler is made on each call, and update runs before returning so the status
        // reflects the moment of the call.
        NetworkStatus networkStatus = new NetworkStatusHandler(context.getApplicationContext()).getNetworkStatus();
        networkStatus.update();
        return networkStatus;
    }

    public long getNewInstallTs() {
        return newInstallTs;
    }

    public String getOSCodename() {

        return Build.VERSION.CODENAME;
    }

    public String getOSIncremental() {

        return Build.VERSION.INCREMENTAL;
    }

    public String getOSRelease() {
        return Build.VERSION.RELEASE;
    }

    public String getOdin1() {
        return ODIN.getODIN1(getContext());
    }

    public String getOpenUdid() {
        return getDeviceId().getOpenUdid();
    }

    public int getOsApiVersion() {
        return Build.VERSION.SDK_INT;
    }

    public PackageInfo getPackageInfo(int flag) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), flag);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    public String getPackageName() {
        return getContext().getPackageName();
    }

    public int getPackageVersionCode() {
        // Stays 0 when the package cannot be found.
        int code = 0;
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            log.e("Failed to get Package Version");
        }
        return code;
    }

    public String getPackageVersionName() {
        // Stays null when the package cannot be found.
        String name = null;
        try {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.e("Failed to get Package Version");
        }
        return name;
    }

    public String getProduct() {
        return Build.PRODUCT;
    }

    public String getSerialNo() {
        // Build.SERIAL is read only from GINGERBREAD on, and lower levels get null.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? Build.SERIAL : null);
    }

    public String getTeleponyId() {
        String deviceId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        } catch (ClassCastException e) {
            log.d(e);
        } catch (Exception e) {
            log.d(e);
        }
        // Returns the four-letter string "null" rather than null when no id is available or any
        // exception is caught, so callers cannot test for null.
        return deviceId == null ? "null" : deviceId;
    }

    public boolean isApplicationAuthorized() {
        return this.isApplicationAuthorized;
    }

    public boolean isDebuggable() {
        // Bit test of FLAG_DEBUGGABLE in the application flags.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isOnline() {
        return getNetworkStatus().isOnline();
    }

    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }

    public void setExtraApiHeaders(JSONObject extraApiHeaders) {
        this.extraApiHeaders = extraApiHeaders;
    }

    public JSONObject toJson() {
        JSONObject contextJson = new JSONObject();
        try {
            JSONObject appJson = new JSONObject();
            appJson.put("packageName", getPackageName());
            appJson.put("ver", getPackageVersionName());
            appJson.put("verCode", getPackageVersionCode());
            // The status key is included only when Galnofen reports a non-null status.
            if (getAppStatus() != null) {
                appJson.put("status", getAppStatus().toString());
            }
            contextJson.put("app", appJson);

            JSONObject localeJson = new JSONObject();
            localeJson.put("lang", Locale.getDefault().getLanguage());
            localeJson.put("country", Locale.getDefault().getCountry());
            localeJson.put("timeZone", TimeZone.getDefault().getID());
            contextJson.put("locale", localeJson);

            JSONObject networkJson = new JSONObject();
            final NetworkStatus networkStatus = getNetworkStatus();
            final TelephonyManager telephonyManager = ((TelephonyManager) getContext().getSystemService(
                    Context.TELEPHONY_SERVICE));
            // Wifi sets type first. If WWAN is also available, the mobile type below replaces it,
            // so wifi plus LTE yields "mobile.4g".
            if (networkStatus.isWifiAvailable()) {
                networkJson.put("type", "wifi");
            }
            if (networkStatus.isWWANAvailable()) {
                int networkType = telephonyManager.getNetworkType();
                // The raw TelephonyManager network type is kept alongside the coarse label.
                networkJson.put("telephonyType", networkType);
                // UMTS, HSDPA, CDMA, EVDO_0 and EVDO_A count as 3g, LTE as 4g, and GPRS and EDGE
                // as 2g. Any other type, such as HSPA, is labeled plain "mobile".
                if (networkType == TelephonyManager.NETWORK_TYPE_UMTS || networkType == TelephonyManager.NETWORK_TYPE_HSDPA
                        || networkType == TelephonyManager.NETWORK_TYPE_CDMA || networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
                        || networkType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
                    networkJson.put("type", "mobile.3g");
                } else if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                    networkJson.put("type", "mobile.4g");
                } else if (networkType == TelephonyManager.NETWORK_TYPE_GPRS
                        || networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
                    networkJson.put("type", "mobile.2g");
                } else {
                    networkJson.put("type", "mobile");
                }
            }

            // The carrier is read whatever the connection type and added only when non-empty.
            String operatorName = telephonyManager.getNetworkOperatorName();
            if (operatorName != null && !operatorName.equals("")) {
                networkJson.put("carrier", operatorName);
            }
            contextJson.put("network", networkJson);
            contextJson.put("user", getDeviceId().getJson());
            JSONObject agentJson = new JSONObject();
            agentJson.put("name", "galnofen");
            agentJson.put("platform", "android");
            agentJson.put("ver", Constants.SDK_VERSION);

            contextJson.put("agent", agentJson);
            // Extra headers are merged only when non-empty, and the merged object replaces
            // contextJson.
            if (extraApiHeaders != null && extraApiHeaders.length() > 0) {
                contextJson = JsonHelper.mergeJSONObject(contextJson, extraApiHeaders);
            }
        } catch (JSONException e) {
            // A JSONException stops filling, and the sections added so far are still returned.
            log.d(e);
        }
        return contextJson;
    }
}
