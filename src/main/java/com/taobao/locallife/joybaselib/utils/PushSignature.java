/*
 * Builds a canonical request string and passes its bytes to a native routine that returns the
 * signature. calcSignature copies the caller's parameters, adds the nonce and timestamp, sorts
 * them, then joins the uppercased method, encoded path and encoded query with "&". The constructor
 * of the eagerly created singleton registers it with NdkHelper under PUSH_SIGNATURE before calcSig
 * is used.
 */
package com.taobao.locallife.joybaselib.utils;

import android.annotation.SuppressLint;

import com.taobao.locallife.joybaselib.constants.MethodsOrder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PushSignature {
    private static PushSignature sPushSignature = new PushSignature();

    public static PushSignature getInstance() {
        return sPushSignature;
    }

    private PushSignature() {
        NdkHelper.getInstance().registerJNI(this, MethodsOrder.PUSH_SIGNATURE);
    }

    public String calcSignature(String httpMethod, String ts, String nonce, String path,
            List<NameValuePair> reqs) {

        String normalizedStr = getNormalizedStr(httpMethod, ts, nonce, path, reqs);
        // getBytes uses the platform default charset.
        return calcSig(normalizedStr.getBytes());
    }

    @SuppressLint("DefaultLocale")
    private String getNormalizedStr(String httpMethod, String ts, String nonce, String path,
            List<NameValuePair> reqs) {
        StringBuilder normalized = new StringBuilder();

        // Works on a copy, so adding the nonce and timestamp and sorting leave the caller's list
        // unchanged.
        List<NameValuePair> reqsParams = new ArrayList<NameValuePair>(reqs.size() + 2);
        for (NameValuePair nvp : reqs) {
            reqsParams.add(nvp);
        }

        reqsParams.add(new BasicNameValuePair("joyapi-nonce", nonce));
        reqsParams.add(new BasicNameValuePair("joyapi-ts", ts));

        normalized.append(httpMethod.toUpperCase(Locale.ENGLISH)).append("&").append(encode(path));

        // Sorting by name, then by value, makes the result independent of the caller's order; a
        // null name or value throws here.
        Collections.sort(reqsParams, new Comparator<Object>() {

            @Override
            public int compare(Object o1, Object o2) {
                NameValuePair nvp1 = (NameValuePair) o1;
                NameValuePair nvp2 = (NameValuePair) o2;
                int res = nvp1.getName().compareTo(nvp2.getName());
                if (res == 0) {
                    res = nvp1.getValue().compareTo(nvp2.getValue());
                }
                return res;
            }
        });

        StringBuilder queryString = new StringBuilder();
        for (NameValuePair nvp : reqsParams) {
            queryString.append(nvp.getName()).append("=").append(nvp.getValue()).append("&");
        }
        // Drops the trailing "&"; the two added pairs mean the list is never empty here.
        queryString.deleteCharAt(queryString.length() - 1);
        // The query is encoded as one string, not per value: for GET, path /a and params b=2, a=1
        // with nonce n and ts t, the result is
        // GET&%2Fa&a%3D1%26b%3D2%26joyapi-nonce%3Dn%26joyapi-ts%3Dt.
        normalized.append("&").append(encode(queryString.toString()));

        return normalized.toString();
    }

    private String encode(String value) {
        String encoded = null;
        try {
            encoded = URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return encoded;
    }

    private native String calcSig(byte[] value);

}
