/*
 * Reads device and network facts straight from Android system services, resources and Build
 * constants, with nothing cached, so each call asks the framework again. Connection state and
 * connection type both start from the active NetworkInfo. The two operator-code getters split the
 * same TelephonyManager network operator string at index 3, so they always agree on what counts as
 * unknown. Unknown or refused values come back as an empty string or as a fallback enum constant
 * instead of an exception.
 */
package com.opera.android.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Facts about the device and its network, read from the framework.
 */
public class DeviceInfoUtils {
    /**
     * The values getConnectionType can return: TYPE_CELL_UNKNOWN is a mobile link whose subtype is
     * not in its switch, and OTHER is any link that is neither WiFi nor mobile, or no link at all.
     */
    public enum ConnectionType {
        WIFI, TYPE_2G, TYPE_3G, TYPE_4G, TYPE_CELL_UNKNOWN, OTHER
    }

    /**
     * Null when the device has no active network, so every caller checks for null before use.
     */
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * True only when an active network exists and reports itself connected; no network gives
     * false, not an exception.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Cellular links are told apart by their subtype; a link that is neither WiFi nor cellular,
     * or none at all, gives OTHER.
     */
    public static ConnectionType getConnectionType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // WiFi is tested first, so a WiFi link never reaches the subtype switch.
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            return ConnectionType.WIFI;
        }
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return ConnectionType.OTHER;
        }
        // Example: a mobile link of subtype NETWORK_TYPE_HSPA gives TYPE_3G. Any subtype not
        // listed, NETWORK_TYPE_UNKNOWN included, falls to TYPE_CELL_UNKNOWN.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return ConnectionType.TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return ConnectionType.TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return ConnectionType.TYPE_4G;
            default:
                return ConnectionType.TYPE_CELL_UNKNOWN;
        }
    }

    /**
     * The first three digits of the network operator ("46001" gives "460"); empty when unknown.
     */
    public static String getMcc(Context context) {
        String operator = getTelephonyManager(context).getNetworkOperator();
        // Text shorter than three characters, such as an empty operator string, gives the empty
        // result instead of a substring exception.
        return operator == null || operator.length() < 3 ? "" : operator.substring(0, 3);
    }

    /**
     * The digits of the network operator after the MCC ("46001" gives "01"); empty when unknown.
     */
    public static String getMnc(Context context) {
        String operator = getTelephonyManager(context).getNetworkOperator();
        // Uses the same length guard as getMcc, so both are empty for the same input. An operator
        // of exactly three characters gives an empty MNC.
        return operator == null || operator.length() < 3 ? "" : operator.substring(3);
    }

    /**
     * Looks up the versionName of this app's own package; a NameNotFoundException gives the empty
     * string.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * Reads ANDROID_ID from secure settings as is; nothing is derived or stored here.
     */
    public static String getUniqueId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Android refuses the IMEI to ordinary apps; that refusal gives an empty value.
     */
    public static String getImei(Context context) {
        // Only SecurityException is caught; any other failure from TelephonyManager reaches the
        // caller.
        try {
            return getTelephonyManager(context).getImei();
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getDeviceType() {
        return Build.MODEL;
    }

    /**
     * Width in pixels for the current configuration, so it swaps with the height when the screen
     * rotates.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
