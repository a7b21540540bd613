/*
 * Robolectric tests for the login screen, the splash's automatic login and the my page, run
 * against the stub server. The submit helper types name and password, taps login and waits until
 * the screen finishes or a new toast shows with no progress dialog left; it returns null for a
 * login that went through and the toast text otherwise. Before and after each test the user, the
 * security info's ecode and the stored user are cleared and the server started, so a test begins
 * logged out with nothing remembered. The logout check asks the server with the old session id
 * through knowsNoSession, so it covers the server side as well as the local state.
 */
package com.taobao.ecoupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.taobao.cli.util.SecurityInfo;
import com.taobao.ecoupon.AppRunner;
import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.model.UserInfo;
import com.taobao.ecoupon.storage.UserSharedPrefStorage;
import com.taobao.ecoupon.storage.UserStorage.User;
import com.taobao.ecoupon.transaction.RpcHelper;

import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

/** Login (password, check code, remember me), the auto login at start, and the my page with logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	@After
	public void logout() throws Exception {
		UserInfo.clearUserInfo();
		SecurityInfo.getSecurityInfo().setEcode(null);
		// The app's storage is set up once a sandbox, so the stored user outlives a test.
		new UserSharedPrefStorage().saveUser(new User(null, null, null, false));
		StubServer.start();
	}

	@Test
	public void aRightPairLogsInAndWrongInputShowsItsMessage() {
		LoginActivity login = openLogin();
		assertEquals("登录", text(login, R.id.title));
		assertEquals("请输入用户名/密码", submit(login, "tester", ""));
		assertEquals("您输入的密码和账户名不匹配。", submit(login, "tester", "wrong"));
		// An unknown user gets the generic failure, not the mismatch message a wrong password
		// gets.
		assertEquals("登陆失败，请稍后重试。", submit(login, "nobody", "test1234"));
		assertFalse(UserInfo.isValid());
		assertNull(submit(login, "tester", "test1234"));
		// A successful login finishes with result code 1.
		assertEquals(1, shadowOf(login).getResultCode());
		assertTrue(UserInfo.isValid());
		assertEquals("tester", UserInfo.getUserName());
		assertEquals("10001", UserInfo.getUserId());
		UserSharedPrefStorage stored = new UserSharedPrefStorage();
		assertEquals("tester", stored.getUsername());
		// The name and a token are stored once the login succeeds.
		assertNotNull(stored.getToken());
	}

	@Test
	public void afterThreeWrongPasswordsOnlyTheIssuedCheckCodeLetsTheLoginThrough() {
		LoginActivity login = openLogin();
		View block = login.findViewById(R.id.login_checkcode_block);
		ImageView image = login.findViewById(R.id.login_check_code_image);
		// The check code block stays hidden through the first three wrong passwords.
		for (int i = 0; i < 3; i++) {
			assertEquals(View.GONE, block.getVisibility());
			assertEquals("您输入的密码和账户名不匹配。", submit(login, "checker", "wrong" + i));
		}
		// After the third failure the block shows and its image has loaded a picture.
		assertTrue(AppRunner.idleUntil(() -> block.getVisibility() == View.VISIBLE && loaded(image, null), 10000));

		// A tap on the image fetches a new code, silently.
		int toasts = ShadowToast.shownToastCount();
		Drawable first = image.getDrawable();
		image.performClick();
		assertTrue(AppRunner.idleUntil(() -> loaded(image, first), 10000));
		assertEquals(toasts, ShadowToast.shownToastCount());

		assertEquals("请输入用户名/密码/验证码", submit(login, "checker", "check5678"));
		type(login, R.id.login_check_code, "x");
		assertEquals("验证码错误，请重新输入。", submit(login, "checker", "check5678"));
		// The stub server reports the code it issued for this user.
		type(login, R.id.login_check_code, StubServer.checkCode("checker"));
		assertNull(submit(login, "checker", "check5678"));
		assertEquals(1, shadowOf(login).getResultCode());
		assertEquals("checker", UserInfo.getUserName());
	}

	@Test
	public void rememberedUserLogsInWithItsTokenAndARefusedTokenClearsTheFlag() {
		assertNull(submit(openLogin(), "tester", "test1234"));
		UserInfo.clearUserInfo();
		LoginActivity again = openLogin();
		assertEquals("tester", text(again, R.id.login_username));
		// A remembered user's password field shows a fixed mask.
		assertEquals("******", text(again, R.id.login_password));
		assertTrue(((CheckBox) again.findViewById(R.id.login_remember_pw)).isChecked());
		// Nothing typed: the stored token is used for the login.
		assertNull(submit(again, null, null));
		assertEquals(1, shadowOf(again).getResultCode());
		assertTrue(UserInfo.isValid());

		UserInfo.clearUserInfo();
		// Stored as remembered with a token the server refuses.
		new UserSharedPrefStorage().saveUser(new User("tester", "forged", "10001", true));
		LoginActivity refused = openLogin();
		assertEquals("好长时间没来了吧，重新登录一下吧。", submit(refused, null, null));
		assertFalse(((CheckBox) refused.findViewById(R.id.login_remember_pw)).isChecked());
		assertFalse(UserInfo.isValid());
		// The next login sends the password.
		assertNull(submit(refused, null, "test1234"));
		assertTrue(UserInfo.isValid());
	}

	@Test
	public void theSplashLogsInAStoredUserMarkedForItAndNoOtherwise() {
		assertNull(submit(openLogin(), "tester", "test1234"));
		// Kept to store the same user again below, this time not marked.
		String token = new UserSharedPrefStorage().getToken();
		UserInfo.clearUserInfo();
		// The splash logs in a stored user marked for remembering and then finishes.
		Activity splash = AppRunner.launch();
		assertTrue(AppRunner.idleUntil(UserInfo::isValid, 10000));
		assertEquals("tester", UserInfo.getUserName());
		assertTrue(AppRunner.idleUntil(splash::isFinishing, 10000));

		UserInfo.clearUserInfo();
		// Same token but the flag is false: the splash finishes without logging in.
		new UserSharedPrefStorage().saveUser(new User("tester", token, "10001", false));
		Activity unmarked = AppRunner.launch();
		assertTrue(AppRunner.idleUntil(unmarked::isFinishing, 10000));
		assertFalse(UserInfo.isValid());
	}

	@Test
	public void myPageLogsInShowsTheUserOpensItsEntriesAndLogsOut() {
		// Four orders for the user; the page counts two waiting for payment and one usable.
		StubServer.orders("tester").clear();
		for (int status : new int[] { 1, 1, 2, 3 }) {
			StubServer.orders("tester").add(Map.<String, Object>of("status", status));
		}
		ActivityController<PersonActivity> controller = openMyPage();
		PersonActivity page = controller.get();
		assertEquals("我的", text(page, R.id.title));
		assertEquals("您还没有登录", text(page, R.id.my_main_user_nick));
		assertEquals(View.GONE, page.findViewById(R.id.my_main_buyer_info_block).getVisibility());
		page.findViewById(R.id.my_main_login_button).performClick();
		IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
		// The request code comes from GlobalConfig.
		assertEquals(GlobalConfig.getLoginRID(), asked.requestCode);
		// Paused while the login is in front and resumed after its result, as when the login
		// covers the page.
		controller.pause();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
		assertNull(submit(login, "tester", "test1234"));
		shadowOf(page).receiveResult(asked.intent, shadowOf(login).getResultCode(), null);
		controller.resume();

		assertTrue(AppRunner.idleUntil(() -> "待付款(2)".equals(text(page, R.id.my_main_waitpay_text)), 10000));
		assertEquals("可使用(1)", text(page, R.id.my_main_available_text));
		assertEquals("tester", text(page, R.id.my_main_user_nick));
		assertEquals("买家信用：128", text(page, R.id.my_main_buyer_info_block));
		assertEquals("退出登录", text(page, R.id.my_main_login_button));
		ImageView avatar = page.findViewById(R.id.my_main_avatar);
		// The avatar must end up a downloaded picture, not the default drawable.
		Drawable noPicture = page.getDrawable(R.drawable.my_main_default_avatar);
		assertTrue(AppRunner.idleUntil(() -> loaded(avatar, noPicture), 10000));
		// The image under R.id.content shows a picture and opens the credit page in the browser.
		ImageView credit = page.findViewById(R.id.content);
		assertTrue(AppRunner.idleUntil(() -> loaded(credit, null), 10000));
		assertEquals("http://localhost:18080/h5/credit.html",
				clicked(page, R.id.content, BrowserActivity.class).getStringExtra(page.getString(R.string.browser_init_url)));

		int[] entries = { R.id.my_main_waitpay_coupons, R.id.my_main_available_coupons, R.id.my_main_used_coupons,
				R.id.my_main_invalid_coupons };
		String[] titles = { "待付款的券", "可使用", "已使用", "已失效" };
		// Each order list entry passes status 1 to 4 in this order, with its title.
		for (int i = 0; i < entries.length; i++) {
			Intent list = clicked(page, entries[i], OrderListActivity.class);
			assertEquals(i + 1, list.getIntExtra(page.getString(R.string.my_order_list_extra_status), 0));
			assertEquals(titles[i], list.getStringExtra(page.getString(R.string.my_order_list_extra_title)));
		}
		clicked(page, R.id.my_main_saved_coupons, SavedECouponActivity.class);
		clicked(page, R.id.my_main_setting, MoreActivity.class);

		// Logout forgets the user and the token here and the session on the server.
		String sid = UserInfo.getSid();
		// The session is still known to the server before logout.
		assertFalse(knowsNoSession(sid));
		page.findViewById(R.id.my_main_login_button).performClick();
		assertFalse(UserInfo.isValid());
		assertNull(new UserSharedPrefStorage().getToken());
		assertEquals("您还没有登录", text(page, R.id.my_main_user_nick));
		assertEquals("登录", text(page, R.id.my_main_login_button));
		assertEquals(View.GONE, page.findViewById(R.id.content).getVisibility());
		// The server forgets the session asynchronously, hence the wait.
		assertTrue(AppRunner.idleUntil(() -> knowsNoSession(sid), 10000));
	}

	@Test
	public void aSessionTheServerNoLongerKnowsAsksForLoginAgain() {
		// Logged in locally with a session the server does not know; loading the page ends that
		// login.
		UserInfo.resetUserInfo("tester", "10001", "ecode", "stale-sid");
		PersonActivity page = openMyPage().get();
		assertTrue(AppRunner.idleUntil(() -> "您还没有登录".equals(text(page, R.id.my_main_user_nick)), 10000));
		assertFalse(UserInfo.isValid());
		assertEquals("登录", text(page, R.id.my_main_login_button));
	}

	/** LoginActivity as requestLogin starts it. */
	private static LoginActivity openLogin() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	/** The my page as the nearby screen's person button starts it. */
	private static ActivityController<PersonActivity> openMyPage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return Robolectric.buildActivity(PersonActivity.class, intent).setup();
	}

	/** Types name and password (null leaves a field as it is) and taps login: the toast it shows, or null when the login went through. */
	private static String submit(LoginActivity login, String name, String password) {
		// A null value leaves the field as it is.
		if (name != null) type(login, R.id.login_username, name);
		if (password != null) type(login, R.id.login_password, password);
		// Counted before the tap, so only a toast this tap causes ends the wait.
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.login_button).performClick();
		// Done when it finished, or when its toast has shown and its progress dialog is gone.
		assertTrue(AppRunner.idleUntil(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts
				&& (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()), 20000));
		return login.isFinishing() ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** The image shows a downloaded picture, another than before. */
	private static boolean loaded(ImageView image, Drawable before) {
		Drawable shown = image.getDrawable();
		// Requires exactly BitmapDrawable; a placeholder of another type does not count, and with
		// before null any picture does.
		return shown != null && shown.getClass() == BitmapDrawable.class
				&& (before == null || shown.getConstantState() != before.getConstantState());
	}

	/** Clicks the view and gives the intent it started for type. */
	private static Intent clicked(Activity activity, int id, Class<? extends Activity> type) {
		activity.findViewById(id).performClick();
		// Read from the activity's shadow, so only activities this activity started are seen.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static boolean knowsNoSession(String sid) {
		// Calls the user info API with an empty parameter list and NaN coordinates; an "error"
		// field in the reply means the server no longer knows the session.
		return RpcHelper.invokeRpcWithStatisticHeader(GlobalConfig.getQueryUserInfoApiUrl(), new ArrayList<>(), Double.NaN,
				Double.NaN, sid).contains("\"error\"");
	}

	private static String text(Activity activity, int id) {
		TextView view = activity.findViewById(id);
		// Null when the activity has no such view.
		return view == null ? null : view.getText().toString();
	}
}
