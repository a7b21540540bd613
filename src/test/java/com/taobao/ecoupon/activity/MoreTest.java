/*
 * Robolectric tests of the more page: its version line and picture-quality switch, the update
 * check, the download that resumes after a cancel and ends in an install intent, the package
 * check, feedback and the about pages. The stub server is set up per test with offerUpdate and
 * holdDownloads and put back after each test. The helpers read the latest dialog, notification or
 * toast from Robolectric's shadows, and checkForUpdate compares the newest dialog with the one
 * shown before the tap, so an old dialog is never taken for the answer. updateNow builds on
 * checkForUpdate, and the download test waits on file sizes while the server stalls and resumes.
 */
package com.taobao.ecoupon.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.taobao.ecoupon.AppRunner;
import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.R;
import com.taobao.wireless.update.UpdateUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** The more page (the my page's setting entry), the update check and download, feedback and the about pages. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	@After
	public void serverAsInItsData() {
		StubServer.offerUpdate(null);
		StubServer.holdDownloads(-1);
	}

	@Test
	public void morePageShowsTheVersionAndKeepsThePictureSwitchWhileTheAppRuns() {
		MoreActivity more = openMore();
		ECouponApplication app = (ECouponApplication) more.getApplication();
		assertEquals("版本：1.2.0", text(more, R.id.more_version));
		// Robolectric's network is mobile data: small pictures (PicUrlProcessor asks the app) until the switch is on.
		assertEquals(View.VISIBLE, more.findViewById(R.id.more_indicator_off).getVisibility());
		// With the switch off the app asks for no HD pictures.
		assertFalse(app.needDownloadHDImage());
		more.findViewById(R.id.more_switch).performClick();
		assertEquals(View.VISIBLE, more.findViewById(R.id.more_indicator_on).getVisibility());
		assertEquals(View.GONE, more.findViewById(R.id.more_indicator_off).getVisibility());
		assertTrue(app.needDownloadHDImage());
		// A fresh more page still shows the switch on, so the choice lives on in the app, not in
		// the page.
		assertEquals(View.VISIBLE, openMore().findViewById(R.id.more_indicator_on).getVisibility());
	}

	@Test
	public void noUpdateWhenTheServersVersionIsTheApps() {
		AlertDialog dialog = checkForUpdate(openMore());
		// The server's version equals the app's, so the answer is the no-new-version message.
		assertEquals("没有发现新版本", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void optionalUpdateAtStartShowsItsDetailsAndLaterClosesIt() throws Exception {
		// The update is offered at start, so the dialog shows once the nearby page has started.
		StubServer.offerUpdate("1.3.0");
		NearbyActivity nearby = AppRunner.startToNearby();
		assertTrue(AppRunner.idleUntil(() -> updateDialog() != null, 15000));
		final AlertDialog dialog = updateDialog();
		assertEquals("新增意见反馈，下载更新可断点续传", text(dialog, R.id.update_message));
		assertEquals("1.3.0", text(dialog, R.id.update_version));
		// The size is the one of the package that the download counts up to.
		assertEquals(UpdateUtil.size2String((int) Files.size(Paths.get("target/resources.ap_"))), text(dialog, R.id.update_size));
		assertEquals("2013-05-20", text(dialog, R.id.update_date));
		// An optional update hides the notice block that a forced update shows.
		assertEquals(View.GONE, dialog.findViewById(R.id.update_declare_bolck).getVisibility());
		assertEquals("以后再说", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(AppRunner.idleUntil(() -> !dialog.isShowing(), 5000));
		// Later only closes the dialog; the nearby page stays open.
		assertFalse(nearby.isFinishing());
	}

	@Test
	public void forcedUpdateShowsItsNoticeAndExitClosesThePage() {
		// The offer of 2.0.0 is treated as a forced update: its notice is shown and the negative
		// button reads exit.
		StubServer.offerUpdate("2.0.0");
		MoreActivity more = openMore();
		AlertDialog dialog = checkForUpdate(more);
		assertEquals("2.0.0", text(dialog, R.id.update_version));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.update_declare_bolck).getVisibility());
		assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(AppRunner.idleUntil(more::isFinishing, 5000));
	}

	@Test
	public void updateNowDownloadsThePackageResumesAfterACancelAndAsksToInstallIt() throws Exception {
		StubServer.offerUpdate("1.3.0");
		final byte[] apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
		// Integer division, so a third is rounded down.
		final int third = apk.length / 3;
		final MoreActivity more = openMore();
		// With a memory card present too, the package goes to the app's own cache folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The first try: the answer stalls after a third, and the user cancels.
		StubServer.holdDownloads(third);
		// The server stalls after a third, so progress starts but the file stays partial.
		AlertDialog download = updateNow(more);
		final ProgressBar bar = download.findViewById(R.id.dialog_progressbar);
		assertTrue(AppRunner.idleUntil(() -> bar.getProgress() > 0, 10000));
		// The progress bar's maximum is the package's full length.
		assertEquals(apk.length, bar.getMax());
		assertTrue(text(download, R.id.dialog_precent).endsWith("%"));
		assertTrue(text(download, R.id.dialog_downsize).contains("/"));
		assertTrue(notification().tickerText.toString().startsWith("正在下载:"));
		// The partial package is the first file ending in .apk in the app's cache folder.
		final File file = more.getCacheDir().listFiles((dir, name) -> name.endsWith(".apk"))[0];
		// The signatures are set before the download ends, so the final check passes.
		signedLikeTheApp(more, file);
		assertEquals("取消", download.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		download.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		StubServer.holdDownloads(-1);
		// The cancel removes the download's notification.
		assertTrue(AppRunner.idleUntil(() -> notification() == null, 10000));
		final long kept = file.length();
		// The partial file is kept after the cancel, longer than nothing and shorter than the
		// package.
		assertTrue(kept > 0 && kept < apk.length);

		// The second try asks for the rest only: stalled a third further on, the file holds both parts.
		StubServer.holdDownloads(third);
		updateNow(more);
		// The second download begins at the kept bytes, so a stall a third further on leaves
		// exactly kept plus a third.
		assertTrue(AppRunner.idleUntil(() -> file.length() == kept + third, 10000));
		StubServer.holdDownloads(-1);
		// Once the server stops stalling, the download completes and the install activity is
		// started.
		assertTrue(AppRunner.idleUntil(() -> shadowOf(more).peekNextStartedActivity() != null, 10000));
		Intent install = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + file.getPath(), install.getDataString());
		// The resumed file matches the whole package byte for byte.
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertEquals("下载完成，点击安装", notification().tickerText.toString());
		// The more page finishes once the install is started.
		assertTrue(more.isFinishing());
	}

	@Test
	public void aPackageThatFailsItsCheckClosesTheDialogAndTheNotificationSaysItFailed() {
		StubServer.offerUpdate("1.3.0");
		MoreActivity more = openMore();
		// Not signed like the app: the downloaded package fails the check.
		AlertDialog download = updateNow(more);
		assertTrue(AppRunner.idleUntil(() -> !download.isShowing(), 10000));
		// The notification's ticker is the failure text from the resources.
		assertEquals(more.getString(R.string.finish_error_text), notification().tickerText.toString());
		// The page stays open after the failure.
		assertFalse(more.isFinishing());
	}

	@Test
	public void feedbackPostsTheTextWithItsDigestAndTheServersOkClosesThePage() {
		MoreActivity more = openMore();
		more.findViewById(R.id.more_feedback).performClick();
		final FeedbackActivity feedback = (FeedbackActivity) AppRunner.next(more);
		assertEquals("意见反馈", text(feedback, R.id.title));
		assertEquals("500字", text(feedback, R.id.feedback_content_left_letters));
		feedback.findViewById(R.id.feedback_post).performClick();
		assertTrue(AppRunner.idleUntil(() -> "请输入反馈内容".equals(toast()), 5000));

		EditText content = feedback.findViewById(R.id.feedback_main_content);
		// new char[501] is 501 NUL characters, replaced with one character each, so the text is
		// one over the limit.
		content.setText(new String(new char[501]).replace('\0', '慢'));
		// The field keeps only 500 characters, leaving a count of 0.
		assertEquals(500, content.length());
		assertEquals("0字", text(feedback, R.id.feedback_content_left_letters));
		content.setText("附近列表加载有点慢");
		// Nine characters leave 491.
		assertEquals("491字", text(feedback, R.id.feedback_content_left_letters));
		((EditText) feedback.findViewById(R.id.feedback_contact)).setText("13800000000");
		feedback.findViewById(R.id.feedback_post).performClick();
		assertTrue(AppRunner.idleUntil(feedback::isFinishing, 10000));
		assertTrue(AppRunner.idleUntil(() -> "提交成功，谢谢您的反馈".equals(toast()), 5000));
	}

	@Test
	public void recommendedAppsShowTheTitledPageOfRecommendUrl() {
		MoreActivity more = openMore();
		more.findViewById(R.id.more_applications).performClick();
		SimpleWebActivity web = (SimpleWebActivity) AppRunner.next(more);
		assertEquals("推荐应用", text(web, R.id.title));
		// The page loads the stub server's recommend page.
		assertEquals("http://localhost:18080/recommend.html",
				shadowOf((WebView) web.findViewById(R.id.recommend_webview)).getLastLoadedUrl());
	}

	@Test
	public void introductionCopyrightAndLicenceAreStaticPagesOfTheirTexts() {
		MoreActivity more = openMore();
		// Each row holds the block to tap and the text view of the page it opens; the licence page
		// uses a different view.
		int[][] pages = { { R.id.about_introduce_block, R.id.text_content_textview },
				{ R.id.about_copyright_block, R.id.text_content_textview },
				{ R.id.about_license_block, R.id.show_legal_text_content } };
		for (int[] page : pages) {
			more.findViewById(page[0]).performClick();
			Activity shown = AppRunner.next(more);
			// A page's title is the label of the block that opened it.
			assertEquals(text(more, page[0]), text(shown, R.id.title));
			assertFalse(text(shown, page[1]).isEmpty());
		}
	}

	/** The more page, started by the intent the my page's setting entry builds. */
	private static MoreActivity openMore() {
		Context app = RuntimeEnvironment.getApplication();
		return Robolectric.buildActivity(MoreActivity.class, new Intent(app, MoreActivity.class)).setup().get();
	}

	/** Taps "check for update" and waits for the answer's dialog. */
	private static AlertDialog checkForUpdate(MoreActivity more) {
		// The dialog from before the tap, so a dialog already open is not taken for the answer.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		more.findViewById(R.id.more_checkversion).performClick();
		assertTrue(AppRunner.idleUntil(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// The progress dialog shown while checking is skipped; only a new dialog that is
			// showing counts.
			return latest != before && !(latest instanceof ProgressDialog) && latest.isShowing();
		}, 15000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Checks, taps "update now" on the offer and gives the download's dialog. */
	private static AlertDialog updateNow(MoreActivity more) {
		checkForUpdate(more).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The download's dialog is the first one that holds a progress bar.
		assertTrue(AppRunner.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_progressbar) != null, 5000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static AlertDialog updateDialog() {
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// The update offer is recognised by its message view, and only while it shows.
		return latest != null && latest.isShowing() && latest.findViewById(R.id.update_message) != null ? latest : null;
	}

	/**
	 * Robolectric reads no signing certificate, of the installed app or of a package file: these are the answers a
	 * device gives for a package signed like the app.
	 */
	private static void signedLikeTheApp(Context context, File apk) {
		// The same signature goes on the installed app and on the package file, so they match.
		Signature[] key = { new Signature("30820122300d06092a864886f70d0101") };
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		pm.getInternalMutablePackageInfo(context.getPackageName()).signatures = key;
		PackageInfo archive = new PackageInfo();
		archive.packageName = context.getPackageName();
		archive.signatures = key;
		pm.setPackageArchiveInfo(apk.getPath(), archive);
	}

	private static Notification notification() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// The newest notification is the last, or null when there is none.
		return all.isEmpty() ? null : all.get(all.size() - 1);
	}

	private static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		// The app's toasts use a custom view, so the text is read from its toast_text view.
		return toast == null ? null : text(toast.getView(), R.id.toast_text);
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
