/*
 * Runs the app from splash to the screen the splash opens, waiting a fixed time so that screen can
 * fill, then hands each screen to show. show draws the window's decor view into a bitmap, writes
 * it as PNG, and prints the visible texts found by a depth-first walk of the view tree in child
 * order.
 */
package com.taobao.ecoupon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs the app from its launcher icon, with the stand-in server, and writes a PNG of each
 * screen it reaches to target/screens/, printing the texts shown. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws IOException {
		Activity splash = AppRunner.launch();
		show("1-splash", splash);
		Activity nearby = AppRunner.next(splash);
		// The condition never holds, so this runs the main looper for the full 4000 ms and returns
		// false; the result is ignored because the wait is only meant to let the nearby screen
		// load its content.
		AppRunner.idleUntil(() -> false, 4000);
		show("2-nearby", nearby);
	}

	static void show(String name, Activity activity) throws IOException {
		View root = activity.getWindow().getDecorView();
		// Bitmap.createBitmap rejects a zero width or height, which a decor view that was never
		// laid out would report, so each side is at least 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "):" + texts);
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// isShown is false when the view or any ancestor is not visible, so returning here skips a
		// whole hidden branch.
		if (!view.isShown()) {
			return;
		}
		// TextViews with empty text are left out, so the printed line lists only texts a user
		// would see.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
