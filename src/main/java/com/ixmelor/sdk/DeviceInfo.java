/*
 * Gives the SDK a per-install device id and a readable device model name. initDeviceId loads a
 * random UUID from private preferences, creating and saving it on first use, and keeps it in a
 * static field that getDeviceId returns. The model name is built from the Build manufacturer and
 * model strings. Failures are reported to SdkManager and fall back to "Unknown" or an empty
 * string.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceInfo {

    private static final String TAG = DeviceInfo.class.getSimpleName();

    /**
     * Stays "Unknown" until initDeviceId succeeds, and is set back to it if that call fails.
     */
    private static String deviceId = "Unknown";

    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static void initDeviceId(Context context) {
        try {
            SharedPreferences internalPrefs = context.getSharedPreferences("com.ixmelor.NMDeviceId", Context.MODE_PRIVATE);
            String savedDeviceId = internalPrefs.getString("NMDeviceId", "Unknown");

            // "Unknown" is also the default for a missing key, so the first run creates and saves
            // a UUID and later runs reuse it.
            if (savedDeviceId.equals("Unknown")) {

                // Generate a random UUID for the Device ID and store it.
                String uuid = UUID.randomUUID().toString();

                internalPrefs.edit().putString("NMDeviceId", uuid).apply();
                savedDeviceId = uuid;
            }

            deviceId = savedDeviceId;

        } catch (Exception e) {
            deviceId = "Unknown";
            SdkManager.getInstance().reportError(DeviceInfo.class, e);
        }
    }

    public static String getDeviceModel() {
        try {
            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            // The check is case-sensitive, so manufacturer "samsung" with model "SM-G991B" falls
            // through and gives "Samsung SM-G991B".
            if (model.startsWith(manufacturer)) {
                return capitalizeWords(model);
            }

            // Skips capitalizeWords, which would turn "htc" into "Htc".
            if (manufacturer.equalsIgnoreCase("HTC")) {
                return "HTC " + model;
            }

            return capitalizeWords(manufacturer) + " " + model;
        } catch (Exception e) {
            SdkManager.getInstance().reportError(DeviceInfo.class, e);
            return "";
        }

    }

    private static String capitalizeWords(String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                return str;
            }

            char[] arr = str.toCharArray();
            boolean capitalizeNext = true;

            String phrase = "";
            for (char c : arr) {
                // Only the first letter after whitespace is uppercased, and digits don't reset the
                // flag: "x 9pro" becomes "X 9Pro". Other letters keep their case.
                if (capitalizeNext && Character.isLetter(c)) {
                    phrase += Character.toUpperCase(c);
                    capitalizeNext = false;
                    continue;
                } else if (Character.isWhitespace(c)) {
                    capitalizeNext = true;
                }
                phrase += c;
            }

            return phrase;
        } catch (Exception e) {
            SdkManager.getInstance().reportError(DeviceInfo.class, e);
            return "";
        }
    }

    public static String getDeviceId() {
        return deviceId;
    }

}
