/*
 * Loads the joyandroidbaselib native library when the class is first initialised and exposes a
 * lazily created singleton whose native methods register Java objects by type number and
 * initialise the native side.
 */
package com.taobao.locallife.joybaselib.utils;

import android.content.Context;

public class NdkHelper {
    
    static {
        System.loadLibrary("joyandroidbaselib");
    }

    static NdkHelper sNdkHelper;

    private NdkHelper() {
    }

    /**
     * 通过关键字synchronized做多线程的代码同步执行，防止sNdkHelper初始化多次。
     */
    public synchronized static NdkHelper getInstance() {
        if (sNdkHelper == null) {
            sNdkHelper = new NdkHelper();
        }
        return sNdkHelper;
    }

    public native void registerJNI(Object NdkInterface, int ndkType);

    public native void initNdk(Context applicationInst);

}
