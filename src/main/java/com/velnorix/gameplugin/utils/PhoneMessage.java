/*
 * Collects screen, device and app details into public static fields shared across the process.
 * getPhoneInfo reads the display size and density, then getSysInfo and then getAppInfo. getSysInfo
 * fills imei with an MD5 hash of concatenated telephony, network, Bluetooth and build identifiers,
 * and getAppInfo fills the package name and version. The fields keep their defaults until
 * getPhoneInfo runs, and each call overwrites them.
 */
package com.velnorix.gameplugin.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.velnorix.gameplugin.http.util.Loger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PhoneMessage {

    public static int ScreenWidth;
    public static int ScreenHeight;

    public static String appVersonName = "";
    public static int versionCode;
    public static String productor = "";
    public static String model = "";
    public static String imei = "";
    public static float density;
    public static float densityDpi;
    public static String packageName = "";
    public static String modelId = "";
    /**
     * A fixed value that is only logged here; nothing in this class assigns it.
     */
    public static String channelId = "7723box_pjz";

    public static void getAppInfo(Context ctx) {
        packageName = ctx.getApplicationContext().getPackageName();
        PackageManager pm = ctx.getPackageManager();
        // If the package lookup fails, the version fields keep their previous values, which are
        // still the defaults on a first call.
        try {
            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            appVersonName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Loger.i("plugin", "channelId=" + channelId + ",appversion=" + appVersonName);
    }


    public static void getSysInfo(Context context) {
        // imei holds the hex digest returned by getDeviceId, not the raw telephony device id.
        imei = getUniqueID(context);
        productor = Build.MANUFACTURER;
        model = Build.MODEL;
        Loger.d("sysinfo", "imei=" + imei + ",model=" + model + ",productor=" + productor);

    }

    public static String getUniqueID(Context context) {

        return getDeviceId(context);

    }

    public static String getDeviceId(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String deviId = telephonyManager.getDeviceId();
        // A null or empty telephony id is replaced by a fixed fallback, so the concatenation never
        // begins with a null.
        if (deviId == null || "".equals(deviId)) {
            deviId = "0000000000000000";
        }
        StringBuffer sbDeviceId = new StringBuffer();
        sbDeviceId.append(deviId);
        // android id
        String deviAndroidId = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Parts are appended with no separator, and a null string is appended as the text "null".
        // The hash therefore changes whenever any single part changes.
        sbDeviceId.append(deviAndroidId);
        // WI-FI MAC address
        String deviceWifiMac;
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        deviceWifiMac = wifiInfo.getMacAddress();
        sbDeviceId.append(deviceWifiMac);
        // BT
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            String deviceBTMac = bluetoothAdapter.getAddress();
            sbDeviceId.append(deviceBTMac);
        } catch (Exception e) {
            String noBT = "00:00:00:00:00:00";
            sbDeviceId.append(noBT);
        }
        // 其他一些信息
        sbDeviceId.append(Build.BOARD).append(Build.BRAND)
                .append(Build.CPU_ABI).append(Build.DEVICE);
        sbDeviceId.append(Build.DISPLAY).append(Build.HOST).append(Build.ID)
                .append(Build.MANUFACTURER);
        sbDeviceId.append(Build.MODEL).append(Build.PRODUCT)
                .append(Build.TAGS).append(Build.TYPE).append(Build.USER);


        // The result is 32 uppercase hex characters, because MD5 yields 16 bytes and getMD5Str
        // writes each byte as two digits.
        return getMD5Str(sbDeviceId.toString());

    }

    public static String getMD5Str(String str) {
        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // getBytes uses the platform default charset, which is UTF-8 on Android.
        messageDigest.update(str.getBytes());

        byte[] byteArray = messageDigest.digest();

        StringBuffer md5StrBuff = new StringBuffer();

        for (int i = 0; i < byteArray.length; i++) {
            // Masking with 0xFF stops negative bytes from sign-extending, so -1 gives "ff" rather
            // than "ffffffff". toHexString drops leading zeros, so 0x0A gives "a", which is padded
            // to "0a".
            if (Integer.toHexString(0xFF & byteArray[i]).length() <= 1)
                md5StrBuff.append("0").append(
                        Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        return md5StrBuff.toString().toUpperCase();
    }

    public static void getPhoneInfo(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        ScreenWidth = display.getWidth();
        ScreenHeight = display.getHeight();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.density;
        densityDpi = dm.densityDpi;
        // Sys and app info are read after the display metrics, so every field is set before the
        // log line below.
        getSysInfo(context);
        getAppInfo(context);
        Loger.w("plugin", "ScreenWidth=" + ScreenWidth + "  ScreenHeight=" + ScreenHeight + "  densityDpi="
                + densityDpi);
    }
}
