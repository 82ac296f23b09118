package com.ixmelor.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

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
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    /** The whole stream as a UTF-8 String. */
    public static String readStream(InputStream in) throws IOException {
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
        UNKNOWN(0, "UNKNOWN"),
        GPRS(1, "GPRS"),
        EDGE(2, "EDGE"),
        UMTS(3, "UMTS"),
        CDMA(4, "CDMA"),
        EVDO_0(5, "EVDO_0"),
        EVDO_A(6, "EVDO_A"),
        RTT_1X(7, "1xRTT"),
        HSDPA(8, "HSDPA"),
        HSUPA(9, "HSUPA"),
        HSPA(10, "HSPA"),
        IDEN(11, "IDEN"),
        EVDO_B(12, "EVDO_B"),
        LTE(13, "LTE"),
        EHRPD(14, "EHRPD"),
        HSPAP(15, "HSPAP"),
        GSM(16, "GSM"),
        TD_SCDMA(17, "TD_SCDMA"),
        IWLAN(18, "IWLAN"),
        NR(20, "NR");

        public final int code;
        public final String subtypeName;

        CellularNetworkType(int code, String subtypeName) {
            this.code = code;
            this.subtypeName = subtypeName;
        }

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
