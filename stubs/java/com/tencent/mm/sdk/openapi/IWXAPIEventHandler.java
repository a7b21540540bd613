/* Stand-in for the WeChat open SDK: plain replacement with only the members this app calls. */
package com.tencent.mm.sdk.openapi;

/**
 * Receives what IWXAPI.handleIntent finds in an Intent from WeChat.
 */
public interface IWXAPIEventHandler {
	void onReq(BaseReq req);

	void onResp(BaseResp resp);
}
