/*
 * Holds one eagerly created instance whose constructor registers it with NdkHelper under
 * ENCRYPT_SERVICE, after which its native encrypt and decrypt methods are called.
 */
package com.taobao.locallife.joybaselib.utils;

import com.taobao.locallife.joybaselib.constants.MethodsOrder;

public class EncryptService {
    static EncryptService sEncryptService = new EncryptService();
    
    public static EncryptService getInstance() {
        return sEncryptService;
    }

    private EncryptService() {
        NdkHelper.getInstance().registerJNI(this, MethodsOrder.ENCRYPT_SERVICE);
    }

    public native String encrypt(byte[] value);

    public native byte[] decrypt(byte[] value);


    public byte[] decrypt(String value) {
        // Converts the string with the platform default charset.
        return decrypt(value.getBytes());
    }
}
