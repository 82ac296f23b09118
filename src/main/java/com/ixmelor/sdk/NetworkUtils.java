/*
 * Collects the network lookups the SDK needs: the active NetworkInfo, which never throws, and a
 * stream-to-String reader. Two enums map platform integer codes to the labels sent as net_type and
 * net_sub_type. Both enums search by code and fall back to UNKNOWN.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Network facts: the active network, its connectivity type and cellular subtype, and a reader for
 * response bodies.
 */
public class NetworkUtils {

    /** The platform's active network, or null when there is none or it can't be read. */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        try {
            // A missing service or any exception, such as a denied permission, yields null, so
            // callers must treat null as no active network.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    /** The whole stream as a UTF-8 String. */
    public static String readStream(InputStream in) throws IOException {
        // Reads 4096-byte chunks until read returns -1, keeps the whole body in memory and decodes
        // only at the end. This way a multibyte UTF-8 character split across two reads stays
        // intact. The stream is left open for the caller to close.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** ConnectivityManager.TYPE_* values; label is sent as net_type. */
    public enum ConnectivityType {
        /**
         * -1 matches none of the ConnectivityManager constants listed here, so fromCode(-1) and
         * any unlisted code both give UNKNOWN.
         */
        UNKNOWN(-1, "unknown"),
        MOBILE(ConnectivityManager.TYPE_MOBILE, "mobile"),
        WIFI(ConnectivityManager.TYPE_WIFI, "wifi"),
        MOBILE_MMS(ConnectivityManager.TYPE_MOBILE_MMS, "mobile_mms"),
        MOBILE_SUPL(ConnectivityManager.TYPE_MOBILE_SUPL, "mobile_supl"),
        MOBILE_DUN(ConnectivityManager.TYPE_MOBILE_DUN, "mobile_dun"),
        MOBILE_HIPRI(ConnectivityManager.TYPE_MOBILE_HIPRI, "mobile_hipri"),
        WIMAX(ConnectivityManager.TYPE_WIMAX, "wimax"),
        BLUETOOTH(ConnectivityManager.TYPE_BLUETOOTH, "bluetooth"),
        DUMMY(ConnectivityManager.TYPE_DUMMY, "dummy"),
        ETHERNET(ConnectivityManager.TYPE_ETHERNET, "ethernet"),
        VPN(ConnectivityManager.TYPE_VPN, "vpn");

        public final int code;
        public final String label;

        ConnectivityType(int code, String label) {
            this.code = code;
            this.label = label;
        }

        /**
         * Linear scan of values(): fromCode(ConnectivityManager.TYPE_WIFI) returns WIFI with the
         * label wifi, and an unlisted code returns UNKNOWN.
         */
        public static ConnectivityType fromCode(int code) {
            for (ConnectivityType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /** TelephonyManager.NETWORK_TYPE_* values; subtypeName is sent as net_sub_type. */
    public enum CellularNetworkType {
        /**
         * Shares its code with NETWORK_TYPE_UNKNOWN, so fromCode gives UNKNOWN both for that code
         * and for any unlisted one.
         */
        UNKNOWN(TelephonyManager.NETWORK_TYPE_UNKNOWN, "UNKNOWN"),
        GPRS(TelephonyManager.NETWORK_TYPE_GPRS, "GPRS"),
        EDGE(TelephonyManager.NETWORK_TYPE_EDGE, "EDGE"),
        UMTS(TelephonyManager.NETWORK_TYPE_UMTS, "UMTS"),
        CDMA(TelephonyManager.NETWORK_TYPE_CDMA, "CDMA"),
        EVDO_0(TelephonyManager.NETWORK_TYPE_EVDO_0, "EVDO_0"),
        EVDO_A(TelephonyManager.NETWORK_TYPE_EVDO_A, "EVDO_A"),
        /**
         * Named RTT_1X because a Java identifier can't start with a digit; the name that is sent
         * keeps 1xRTT.
         */
        RTT_1X(TelephonyManager.NETWORK_TYPE_1xRTT, "1xRTT"),
        HSDPA(TelephonyManager.NETWORK_TYPE_HSDPA, "HSDPA"),
        HSUPA(TelephonyManager.NETWORK_TYPE_HSUPA, "HSUPA"),
        HSPA(TelephonyManager.NETWORK_TYPE_HSPA, "HSPA"),
        IDEN(TelephonyManager.NETWORK_TYPE_IDEN, "IDEN"),
        EVDO_B(TelephonyManager.NETWORK_TYPE_EVDO_B, "EVDO_B"),
        LTE(TelephonyManager.NETWORK_TYPE_LTE, "LTE"),
        EHRPD(TelephonyManager.NETWORK_TYPE_EHRPD, "EHRPD"),
        HSPAP(TelephonyManager.NETWORK_TYPE_HSPAP, "HSPAP"),
        GSM(TelephonyManager.NETWORK_TYPE_GSM, "GSM"),
        TD_SCDMA(TelephonyManager.NETWORK_TYPE_TD_SCDMA, "TD_SCDMA"),
        IWLAN(TelephonyManager.NETWORK_TYPE_IWLAN, "IWLAN"),
        NR(TelephonyManager.NETWORK_TYPE_NR, "NR");

        public final int code;
        public final String subtypeName;

        CellularNetworkType(int code, String subtypeName) {
            this.code = code;
            this.subtypeName = subtypeName;
        }

        /**
         * Same scan as ConnectivityType.fromCode; TelephonyManager.NETWORK_TYPE_LTE gives LTE.
         */
        public static CellularNetworkType fromCode(int code) {
            for (CellularNetworkType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }
}
