/*
 * Integer positions 0 and 1 ordering the remote method requests.
 */
package com.taobao.locallife.joybaselib.constants;

/**
 * 
 * @desc 请求远程方法顺序标识
 */
public class MethodsOrder {

    public static final int PUSH_SIGNATURE = 0;
    public static final int ENCRYPT_SERVICE = 1;

}
