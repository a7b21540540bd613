package com.taobao.ecoupon.alipay;

public interface SecurePayListener {
	/**
	 * 支付 结束
	 * 
	 * @param ret
	 *            支付结果
	 */
	public void onPayFinish(String ret);
	
	
	
	public void onPayFailed(String result);
}
