package com.taobao.locallife.joybaselib.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class ProcessInfo {

	/**
	 * The name of the process this code runs in: the running-process entry whose pid is ours, else
	 * the first field of /proc/self/cmdline. Null when neither is available.
	 */
	public static String getCurrentProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null) {
			List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			if (processes != null) {
				for (RunningAppProcessInfo info : processes) {
					if (info.pid == pid) {
						return info.processName;
					}
				}
			}
		}
		return readCmdline();
	}

	private static String readCmdline() {
		FileInputStream in = null;
		try {
			in = new FileInputStream("/proc/self/cmdline");
			byte[] buffer = new byte[256];
			int len = in.read(buffer);
			if (len <= 0) {
				return null;
			}
			int end = 0;
			while (end < len && buffer[end] != 0) {
				end++;
			}
			return new String(buffer, 0, end, "UTF-8").trim();
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}
}
