package com.taobao.locallife.joybaselib;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
