/*
 * Fetches one order's detail. queryOrderDetail builds the request parameters, posts them with
 * RpcHelper to the configured order-detail endpoint and builds an OrderDetail from the response's
 * "detail" object. It returns null on a null response, on malformed JSON and on a response with no
 * "detail" object, so callers cannot tell these cases apart.
 */
package com.taobao.ecoupon.transaction;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.model.OrderDetail;
import com.taobao.ecoupon.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 查询流程:
 * 
 * 1. 读取配置文件，获取查询订单详情的接口URL <br/>
 * 2. 拼装查询订单详情的请求参数<br/>
 * 3. 发送请求 <br/>
 * 4. 解析查询结果，返回给调用者 <br/>
 * 
 */
public class QueryOrderDetailTransaction {

    /**
     * Component API
     * 
     * @return
     */
    public static OrderDetail queryOrderDetail(
            final String orderId,
            final String posx,
            final String posy,
            final String pageNo,
            final String pageSize) {

        // The session id is read from UserInfo at call time and passed along with the position
        // values, but generateParameters puts only orderId, pageNo and pageSize into the list.
        final List<NameValuePair> paramList = generateParameters(
                orderId, UserInfo.getSid(), posx, posy, pageNo, pageSize);

        final String result = RpcHelper.invokeRpcWithStatisticHeader(
                GlobalConfig.getQueryOrderDetailApiUrl(),
                paramList,
                Double.NaN, Double.NaN);

        if (result == null) {
            return null;
        }

        OrderDetail res = null;

        // A missing "detail" object or malformed JSON leaves res null, the same result a failed
        // request gives.
        try {

            final JSONObject jsonObj = new JSONObject(result);
            res = OrderDetail.createFromJson(jsonObj.getJSONObject("detail"));

        } catch (JSONException e) {
            // Ignore  
        }

        return res;
    }

    /**
     * 构造接口调用参数
     * 
     * @param orderId 订单id
     * @param sid taobao sid
     * @param posx 经度
     * @param posy 纬度
     * @param pageNo 请求页码
     * @param pageSize 每页请求的数量
     * @return
     */
    private static List<NameValuePair> generateParameters(
            final String orderId,
            final String sid,
            final String posx,
            final String posy,
            final String pageNo,
            final String pageSize) {

        // Parameters go out in the order they are added: orderId, pageNo, pageSize.
        final List<NameValuePair> paramList = new ArrayList<NameValuePair>();

        paramList.add(new BasicNameValuePair("orderId", orderId));
        paramList.add(new BasicNameValuePair("pageNo", pageNo));
        paramList.add(new BasicNameValuePair("pageSize", pageSize));

        return paramList;
    }
}
