/*
 * Sends a request to the cancel-device API through RpcHelper, tagged with the session id, and
 * discards any response.
 */
package com.taobao.ecoupon.transaction;

import android.content.Context;

import com.taobao.ecoupon.GlobalConfig;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class CancelUserDeviceTransaction {
    public static void cancelUserDevice(Context context, String sid) {
        final List<NameValuePair> paramList = generateParameters(context, sid);
        RpcHelper.invokeRpcWithStatisticHeader(
                GlobalConfig.getCancelUserDeviceApiUrl(),
                paramList,
                Double.NaN,
                Double.NaN,
                sid);
    }


    /**
     * Returns a new, empty list.
     */
    private static List<NameValuePair> generateParameters(final Context context, final String sid) {
        List<NameValuePair> paramList = new ArrayList<NameValuePair>();

        return paramList;
    }

}
