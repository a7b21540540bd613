/*
 * Holds the last preview size chosen by CamLayer in a shared static instance; reads return a copy
 * so width and height come from the same write, and both read as 0 until the first set.
 */
package com.taobao.locallife.joybaselib.qbarscanner;

public class CurrentCameraInfo {

    private static CurrentCameraInfo sCurrentCameraInfo = new CurrentCameraInfo();

    public static synchronized void setCurrentCameraInfo(int width, int height) {

        sCurrentCameraInfo.mHeight = height;
        sCurrentCameraInfo.mWidth = width;
    }

    public static synchronized CurrentCameraInfo getCurrentCameraInfo() {

        // The copy is made under the class lock, so a concurrent set cannot mix an old width with
        // a new height.
        CurrentCameraInfo currentCameraInfo = new CurrentCameraInfo();
        currentCameraInfo.mHeight = sCurrentCameraInfo.mHeight;
        currentCameraInfo.mWidth = sCurrentCameraInfo.mWidth;
        return currentCameraInfo;
    }

    private int mHeight;

    private int mWidth;

    public int getHeight() {

        return this.mHeight;
    }

    public int getWidth() {

        return this.mWidth;
    }
}
