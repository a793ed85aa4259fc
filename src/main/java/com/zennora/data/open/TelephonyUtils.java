/*
 * Static helpers that read the UI language, the network operator and GSM cell data. Each returns a
 * string, and the operator and cell lookups return "" instead of null or throwing. Cell lookups
 * need coarse location permission.
 */
package com.zennora.data.open;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import java.util.Locale;

public class TelephonyUtils {


    /**
     * 获取TelephonyManager
     */
    public static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }


    /**
     * 获取语言
     */
    public static String getLanguage(){
        // Chinese, or an empty language code, gives "cn"; any other language gives "en", so "fr"
        // maps to "en".
        String s = "";
        String language = Locale.getDefault().getLanguage(); // "zh","en"
        if (TextUtils.isEmpty(language)) {
            return "cn";
        } else {
            if(language.equalsIgnoreCase("zh")) {
                s = "cn";
            } else {
                s = "en";
            }
        }
        return s;
    }

    /**
     * 获取运营商
     */
    public static String getNetworkOperator(Context context) {
        // Returns the numeric operator code from TelephonyManager. An empty value or any
        // exception, such as a missing service, gives "".
        try {
            TelephonyManager telephoneManager = getTelephonyManager(context);
            String netOpe = telephoneManager.getNetworkOperator();

            if (!TextUtils.isEmpty(netOpe)) {
                return netOpe;
            }
            return "";
        } catch (Exception e) {
            return "";
        }

    }


    /**
     * 获取位置区域码(lac), GSM信号时有效
     */
    public static String getLac(Context context) {

        // Without coarse location permission it returns "" before touching TelephonyManager. Only
        // a GsmCellLocation yields a value, and other location types give "". The value is the int
        // LAC as text, so an unknown LAC comes back as "-1".
        if (!PermissionUtils.hasCoarseLocationPermission(context)) {
            return "";
        }
        try {
            TelephonyManager telephoneManager = getTelephonyManager(context);
            CellLocation cellLocation = telephoneManager.getCellLocation();
            if (cellLocation == null) {
                return "";
            }
            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                return gsmCellLocation.getLac() + "";
            }else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same permission check and GSM-only rule as getLac, returning the cell id as text instead of
     * the area code.
     */
    public static String getCid(Context context) {

        if (!PermissionUtils.hasCoarseLocationPermission(context)) {
            return "";
        }
        try {
            TelephonyManager telephoneManager = getTelephonyManager(context);
            CellLocation cellLocation = telephoneManager.getCellLocation();
            if (cellLocation == null) {
                return "";
            }
            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                return gsmCellLocation.getCid() + "";
            }  else {
                return "";
            }

        } catch (Exception e) {
            return "";
        }

    }
}
