package com.taobao.wireless.update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.IOException;
import java.util.Locale;

public class UpdateUtil {

	private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

	/**
	 * Leaves the app for the home screen.
	 */
	public static void gotoLauncher(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	/**
	 * Opens the package installer on the APK at fileUri (a file:// URI).
	 */
	public static void install(Context context, String fileUri) {
		context.startActivity(getInstallIntent(fileUri));
	}

	public static Intent getInstallIntent(String fileUri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(fileUri), APK_MIME_TYPE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Human-readable size: "512B", "1.5K", "2.3M".
	 */
	public static String size2String(int bytes) {
		if (bytes < 1024) {
			return bytes + "B";
		} else if (bytes < 1024 * 1024) {
			return String.format(Locale.US, "%.1fK", bytes / 1024f);
		}
		return String.format(Locale.US, "%.1fM", bytes / (1024f * 1024f));
	}

	/**
	 * Whether external storage is mounted; with needWritable, also whether it is writable.
	 */
	public static boolean hasStorage(boolean needWritable) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return !needWritable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Runs argv as a process and waits for it, e.g. {"chmod", "604", path}. Failures are ignored.
	 */
	public static void exec(String[] argv) {
		try {
			Process process = Runtime.getRuntime().exec(argv);
			process.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
