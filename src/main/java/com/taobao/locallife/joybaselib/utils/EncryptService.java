package com.taobao.locallife.joybaselib.utils;

public class EncryptService {
    /**
     * Created eagerly on class load. The constructor registers it with the native library.
     */
    static EncryptService sEncryptService = new EncryptService();
    
    public static EncryptService getInstance() {
        return sEncryptService;
    }

    private EncryptService() {
        // 1: encrypt service type in the native library
        NdkHelper.getInstance().registerJNI(this, 1);
    }

    public native String encrypt(byte[] value);

    public native byte[] decrypt(byte[] value);


    /**
     * Uses the platform default charset.
     */
    public byte[] decrypt(String value) {
        return decrypt(value.getBytes());
    }
}
