/*
 * Closes a Closeable, ignoring null and printing, rather than throwing, any exception from close.
 */
package com.taobao.locallife.joybaselib.utils;

import java.io.Closeable;

public class FileManager {

    public static void closeFd(Closeable fd) {
        if (fd != null) {
            try {
                fd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
