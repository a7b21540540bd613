/*
 * Reports the device's connectivity and SIM/operator state through ConnectivityManager and
 * TelephonyManager, and can point the JVM-wide proxy system properties at a carrier APN proxy.
 * supportWap drives the proxy path: for each APN URI it calls getProxyInfo, which uses the string
 * built by GetNetworkType to return null, an empty map or a host/port row from the APN table, then
 * hands the result to setProxy and registers a connectivity receiver. The static proxy flag and
 * connChangedReceiver are shared state that unRegNetWorkRev resets. The remaining methods are
 * stateless lookups.
 */
package com.taobao.wireless.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.taobao.locallife.joybaselib.utils.JoyPrint;

import java.util.HashMap;

public class NetworkUtil {

    /**
     * Holds the receiver registered by supportWap so unRegNetWorkRev can remove it; each
     * supportWap call overwrites it, so only the latest receiver is reachable here.
     */
    private static BroadcastReceiver connChangedReceiver;

    /**
     * Only mobile and wifi are checked; any other connected network type makes this return false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (mobNetInfo != null && mobNetInfo.isConnected()) || (wifiNetInfo != null && wifiNetInfo.isConnected());
    }

    /**
     * Only delegates to isNetworkAvailable and shows nothing itself.
     */
    public static boolean checkNetworkAndToast(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * Returns "<type> <subtype><extra>" for the first network that is CONNECTED or CONNECTING, or
     * null when none is or the service is missing; the extra info is appended with no separator,
     * and getProxyInfo matches APN names against this whole string.
     */
    public static String GetNetworkType(Context context) {
        String strNetworkType = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
            if (networkInfos != null) {
                for (int i = 0; i < networkInfos.length; i++) {
                    if (networkInfos[i] != null) {
                        NetworkInfo.State state = networkInfos[i].getState();
                        if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                            String proxy = networkInfos[i].getExtraInfo();
                            strNetworkType = networkInfos[i].getTypeName() + " " + networkInfos[i].getSubtypeName() + proxy;
                            break;
                        }
                    }
                }
            }
        }

        return strNetworkType;
    }

    public static final int SIM_NO = -1;
    public static final int SIM_OK = 0;
    public static final int SIM_UNKNOW = -2;

    /**
     * Maps READY to SIM_OK and ABSENT to SIM_NO; every other state, such as a locked or
     * not-yet-loaded SIM, becomes SIM_UNKNOW.
     */
    public static int getSimState(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int result;
        int simState = telMgr.getSimState();
        if (simState == TelephonyManager.SIM_STATE_READY) {
            result = NetworkUtil.SIM_OK;
        } else if (simState == TelephonyManager.SIM_STATE_ABSENT) {
            result = NetworkUtil.SIM_NO;
        } else {
            result = NetworkUtil.SIM_UNKNOW;
        }
        return result;
    }

    public static final int CHINA_MOBILE = 1;
    public static final int CHINA_UNICOM = 2;
    public static final int CHINA_TELECOM = 3;

    /**
     * Returns one of the three carrier constants, SIM_NO (-1) when the SIM is not ready, or -2
     * when nothing matches; -1 and -2 thus share values with SIM_NO and SIM_UNKNOW.
     */
    public static int getNSP(Context context) {
        int result = -1;
        if (getSimState(context) != NetworkUtil.SIM_OK) {
            return NetworkUtil.SIM_NO;
        } else {
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Spaces are removed first so a name like "China Mobile" becomes "ChinaMobile" and
            // hits the case-insensitive list below, giving CHINA_MOBILE (1).
            String simOperName = telMgr.getNetworkOperatorName().replaceAll(" ", "");
            String simOper = telMgr.getNetworkOperator();
            // With no operator name, the numeric operator code is used instead, which is why the
            // lists below also hold numeric codes.
            if ((simOperName == null || "".equals(simOperName)) && null != simOper) {
                simOperName = simOper;
            }
            if (simOperName == null || simOperName.length() == 0) {
                result = -2;
            } else if (simOperName.compareToIgnoreCase("中国移动") == 0 || simOperName.compareToIgnoreCase("CMCC") == 0
                    || simOperName.compareToIgnoreCase("ChinaMobile") == 0 || simOperName.compareToIgnoreCase("46000") == 0) {
                result = NetworkUtil.CHINA_MOBILE;
            } else if (simOperName.compareToIgnoreCase("中国电信") == 0
                    || simOperName.compareToIgnoreCase("ChinaTelecom") == 0
                    || simOperName.compareToIgnoreCase("46003") == 0
                    || simOperName.compareToIgnoreCase("ChinaTelcom") == 0
                    || simOperName.compareToIgnoreCase("460003") == 0) {
                result = NetworkUtil.CHINA_TELECOM;
            } else if (simOperName.compareToIgnoreCase("中国联通") == 0
                    || simOperName.compareToIgnoreCase("ChinaUnicom") == 0
                    || simOperName.compareToIgnoreCase("46001") == 0
                    || simOperName.compareToIgnoreCase("CU-GSM") == 0
                    || simOperName.compareToIgnoreCase("CHN-CUGSM") == 0
                    || simOperName.compareToIgnoreCase("CHNUnicom") == 0) {
                result = NetworkUtil.CHINA_UNICOM;
            } else {
                // Reached only when the operator name or code matches none of the fixed lists; the
                // IMSI prefix then decides.
                String IMSI = PhoneInfo.getImsi(context);
                // IMSI号前面3位460是国家，紧接着后面2位00 02是中国移动，01是中国联通，03是中国电信。
                if (IMSI.startsWith("46000") || IMSI.startsWith("46002") || IMSI.startsWith("46007")) {
                    result = NetworkUtil.CHINA_MOBILE;
                } else if (IMSI.startsWith("46001")) {
                    result = NetworkUtil.CHINA_UNICOM;
                } else if (IMSI.startsWith("46003")) {
                    result = NetworkUtil.CHINA_TELECOM;
                } else {
                    result = -2;
                }
            }
        }
        return result;
    }

    public static void supportWap(Context context) {
        supportWap(context, new DefaultApnUriGetter());
    }

    /**
     * The URIs are tried in order and the first one that yields a non-null map wins; a wifi or
     * "MOBILE UMTS" connection yields an empty map, whose missing host makes setProxy clear the
     * proxy.
     */
    public static void supportWap(Context context, ApnUriGetter uriGetter) {
        HashMap<String, String> proxyTnstance = null;

        Uri[] uris = uriGetter.getUriList();
        for (int i = 0; i < uris.length; i++) {
            if (uris[i] != null) {
                proxyTnstance = getProxyInfo(context, uris[i]);
            }
            if (proxyTnstance != null) {
                setProxy(proxyTnstance.get("host"), proxyTnstance.get("port"));
                break;
            }
        }
        // The receiver is registered whether or not a proxy was found, and gets the same URI
        // getter.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connChangedReceiver = new ConnectionChangeReceiver(uriGetter);
        context.registerReceiver(connChangedReceiver, intentFilter);
    }

    public static void regConnectivityReceiver(Context context) {
        IntentFilter connectivityIntenFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The same singleton instance is registered here and unregistered in
        // unRegConnectivityReceiver, so the two calls must be paired on the same context.
        context.registerReceiver(ConnectivityReceiver.getInstance(), connectivityIntenFilter);
    }

    public static void unRegConnectivityReceiver(Context context) {
        context.unregisterReceiver(ConnectivityReceiver.getInstance());
    }

    public static void unRegNetWorkRev(Context context) {
        // The proxy is cleared before unregistering so the properties are reset even if
        // unregistering throws, for example when no receiver was ever registered on this context.
        NetworkUtil.setProxy(null, null);
        try {
            if (connChangedReceiver != null) {
                context.unregisterReceiver(connChangedReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    static final String TAG = "NetworkUtil";

    /**
     * Mirrors whether setProxy last installed a proxy host.
     */
    public static boolean proxy = false;

    public static void setProxy(String proxyHost, String proxyPort) {
        // A null or empty host turns the proxy off; only proxySet is reset, and proxyHost and
        // proxyPort keep their last values.
        if (proxyHost != null && proxyHost.length() != 0) {
            proxy = true;
            System.getProperties().put("proxySet", "true");
            System.getProperties().put("proxyHost", proxyHost);
            if (proxyPort != null && proxyPort.length() > 0) {
                System.getProperties().put("proxyPort", proxyPort);
            } else {
                // A missing port defaults to "80".
                System.getProperties().put("proxyPort", "80");
            }
        } else {
            System.getProperties().put("proxySet", "false");
            proxy = false;
        }
    }

    /**
     * Three outcomes: null when no network is up, no APN row matches or the query fails; an empty
     * map for wifi or an exact "MOBILE UMTS" string, which only matches when the appended extra
     * info is empty; otherwise the host and port of the matching APN row.
     */
    public static HashMap<String, String> getProxyInfo(Context context, Uri uri) {
        HashMap<String, String> proxyTnstance = null;
        String strNetworkType = GetNetworkType(context);
        HashMap<String, String> deviceProxyTnstance;
        if (strNetworkType == null) {
            return proxyTnstance;
        } else if (strNetworkType.indexOf("WIFI") == -1 && strNetworkType.compareToIgnoreCase("MOBILE UMTS") != 0) {

            deviceProxyTnstance = new HashMap<String, String>();
            Cursor proxycur = null;
            try {
                // Only APN rows whose mcc column is '460' are read.
                proxycur = context.getContentResolver().query(uri, null, "mcc ='460'", null, null);
                if (proxycur.moveToFirst())
                    do {
                        if (proxycur.getCount() > 0) {
                            String proxy = proxycur.getString(proxycur.getColumnIndex("proxy"));
                            String proxyPort = proxycur.getString(proxycur.getColumnIndex("port"));
                            String deviceName = proxycur.getString(proxycur.getColumnIndex("apn"));
                            // A row matches when its apn name appears anywhere in the
                            // GetNetworkType string, whose tail is the extra info of the active
                            // network.
                            if (strNetworkType.contains(deviceName)) {
                                deviceProxyTnstance.put("host", proxy);
                                deviceProxyTnstance.put("port", proxyPort);
                                // Returning inside the try still runs the finally block, so the
                                // cursor is closed on this path too.
                                return deviceProxyTnstance;
                            }
                        }
                    } while (proxycur.moveToNext());
            } catch (Exception e) {
                // any query failure means no proxy found; fall through and return null
            } finally {
                // A failed query leaves proxycur null, so the close is guarded.
                if (proxycur != null) {
                    proxycur.close();
                }
            }
        } else {
            deviceProxyTnstance = new HashMap<String, String>();
            return deviceProxyTnstance;
        }

        return proxyTnstance;
    }

    public final static String CONN_TYPE_WIFI = "wifi";
    public final static String CONN_TYPE_GPRS = "gprs";
    public final static String CONN_TYPE_NONE = "none";

    /**
     * Wifi is checked before mobile, so with both connected this returns "wifi"; unlike
     * GetNetworkType, a CONNECTING network counts as none.
     */
    public static String getNetConnType(Context mContext) {
        ConnectivityManager mConnectivity = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivity == null) {
            JoyPrint.e(TAG, "can not get Context.CONNECTIVITY_SERVICE");
            return CONN_TYPE_NONE;
        }

        NetworkInfo wifiInfo = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null) {
            NetworkInfo.State state = wifiInfo.getState();
            if (NetworkInfo.State.CONNECTED == state) {
                return CONN_TYPE_WIFI;
            }
        } else {
            JoyPrint.e(TAG, "can not get ConnectivityManager.TYPE_WIFI");
        }

        NetworkInfo netInfo = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (netInfo != null) {
            NetworkInfo.State state = netInfo.getState();
            if (NetworkInfo.State.CONNECTED == state) {

                // Any connected mobile network is reported as "gprs", whatever its subtype.
                return CONN_TYPE_GPRS;
            }
        } else {
            JoyPrint.e(TAG, "can not get ConnectivityManager.TYPE_MOBILE");
        }

        return CONN_TYPE_NONE;
    }

    /**
     * 返回当前活动网络的附加信息（APN名称）
     * 
     * @param context
     *            全局context
     * @return 当前的APN名称，没有活动网络时为空字符串
     */
    public static String getMobileAPN(Context context) {
        String mobileAPN = "";
        // 获取联接管理对象
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            // The extra info is returned as given, so this method only supplies the empty string
            // when there is no active network.
            mobileAPN = mNetworkInfo.getExtraInfo();
        }
        return mobileAPN;
    }
}
