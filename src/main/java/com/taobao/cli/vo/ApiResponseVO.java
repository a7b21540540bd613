/*
 * Mutable, serializable ApiResponse whose payload is a string-keyed map. Its fields start as empty
 * collections, so getRet and getData return non-null values until a setter passes null.
 */
package com.taobao.cli.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiResponseVO<T> implements ApiResponse,Serializable{

    private static final long serialVersionUID = -5039237776973937561L;
    private String api;
    private String v;
    private List<String> ret = new ArrayList<String>();
    private Map<String, Object> data  = new HashMap<String, Object>();
   

    public List<String> getRet() {
        return ret;
    }
    /**
     * Narrows the interface's Object return type to the map, so callers holding this class need no
     * cast.
     */
    public Map<String, Object> getData() {
        return data;
    }
    public String getApi() {
        return api;
    }
    public void setApi(String api) {
        this.api = api;
    }
    public String getV() {
        return v;
    }
    public void setV(String v) {
        this.v = v;
    }
    
    public void setData(Map<String, Object> data) {
        this.data = data;
    }
    public void setRet(List<String> ret) {
        this.ret = ret;
    }
    
    @Override
    public String toString() {
        return "ApiResponseVO [api=" + api + ", v=" + v + ", ret=" + ret + ", data=" + data + "]";
    }
}
