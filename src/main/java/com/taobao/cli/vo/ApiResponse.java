/*
 * Read-only view of an API reply: result codes, payload, API name and v.
 */
package com.taobao.cli.vo;

import java.util.List;

public interface ApiResponse {

    public List<String> getRet();
    public Object getData();
    public String getApi();
    public String getV();
}
