/*
 * Tests registration, message pulls, notifications, pull scheduling, service rebinding and request
 * signing against StubServer, with Robolectric's services, alarms and notifications standing in
 * for the device. runDevice is the device loop: it hands started PushService intents to the shared
 * TestECouponApplication.pushService, builds any other started service fresh, checks the wanted
 * condition, then fires the next alarm. register and notifyAndOpen build on runDevice, and the
 * tests build on those. StubServer holds tokens and device info by the device's tquid, so values
 * sent in one test can remain for the next. The default time zone is JVM-wide and is put back
 * after each test.
 */
package com.taobao.ecoupon.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.taobao.ecoupon.AppRunner;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.TestECouponApplication;
import com.taobao.ecoupon.activity.ActionViewReceiver;
import com.taobao.ecoupon.activity.BrowserActivity;
import com.taobao.ecoupon.activity.ECouponDetailActivity;
import com.taobao.ecoupon.activity.NearbyActivity;
import com.taobao.ecoupon.activity.OrderListActivity;
import com.taobao.ecoupon.activity.SplashActivity;
import com.taobao.ecoupon.model.DeviceInfo;
import com.taobao.locallife.joybaselib.constants.RpcUrls;
import com.taobao.locallife.joybaselib.httpconnector.RpcHelper;
import com.taobao.locallife.joybaselib.joyserviceproxies.PushProxy;
import com.taobao.locallife.joybaselib.joyservices.PushService;
import com.taobao.locallife.joybaselib.utils.DeviceId;
import com.taobao.locallife.joybaselib.utils.PushSignature;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.server.StubServer;

/** Device registration and push messages; Robolectric's services, alarms and notifications are the device. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final AlarmManager mAlarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager mNotes = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * The key under which StubServer keeps this device's token and info.
	 */
	private final String mTquid = DeviceInfo.getTquid(mApp);
	/**
	 * Saved so restoreZone can undo setLocalTime.
	 */
	private final TimeZone mZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(mZone);
	}

	@Test
	public void atStartTheDeviceInfoAndThePushTokenReachTheServer() {
		// Clears an old token so that register below waits for one sent in this test.
		StubServer.takePushToken(mTquid); // one that an earlier test's app sent
		// A token is 32 lowercase hex digits.
		assertTrue(register().matches("[0-9a-f]{32}"));
		// The device info can reach the server after the token, so the device runs again until it
		// is there.
		assertTrue(runDevice(() -> StubServer.device(mTquid) != null));
		Map<String, Object> device = StubServer.device(mTquid);
		assertEquals("android", device.get("deviceType"));
		assertEquals("1", device.get("sType"));
		assertTrue(((String) device.get("resolution")).matches("\\d+x\\d+"));
	}

	@Test
	public void aMessageComesDownOnAPullAndItsNotificationOpensWhereItsTypeSays() throws Exception {
		String token = register();
		// Types i and unknown types open the splash screen alone, with nothing beneath it.
		assertEquals(List.of(SplashActivity.class.getName()), screens(notifyAndOpen(token, "i", "", "")));
		// A type the app does not know counts as i.
		assertEquals(List.of(SplashActivity.class.getName()), screens(notifyAndOpen(token, "x", "", "")));

		// The others open on top of the nearby screen, where Back goes.
		List<Intent> detail = notifyAndOpen(token, "d", "1001", "330100");
		// Bottom first: index 0 is the nearby screen, index 1 the link receiver.
		assertEquals(List.of(NearbyActivity.class.getName(), ActionViewReceiver.class.getName()), screens(detail));
		// Creating the receiver is enough for it to start the coupon detail, with p as the auction
		// id.
		Robolectric.buildActivity(ActionViewReceiver.class, detail.get(1)).create();
		Intent coupon = shadowOf(mApp).getNextStartedActivity();
		assertEquals(ECouponDetailActivity.class.getName(), coupon.getComponent().getClassName());
		assertEquals("1001", coupon.getStringExtra(mApp.getString(R.string.query_store_ecoupon_extra_auctionid)));

		String url = "http://localhost:18080/h5/item.html?id=1001&from=push";
		// Type l opens the browser with p as its start URL.
		List<Intent> web = notifyAndOpen(token, "l", url, "");
		assertEquals(List.of(NearbyActivity.class.getName(), BrowserActivity.class.getName()), screens(web));
		assertEquals(url, web.get(1).getStringExtra(mApp.getString(R.string.browser_init_url)));

		assertEquals(List.of(NearbyActivity.class.getName(), OrderListActivity.class.getName()),
				screens(notifyAndOpen(token, "o", "9001", "1")));
	}

	@Test
	public void afterEachPullTheServiceSetsItsNextPull() {
		register();
		// The server answers and the screen is on: 2 to 3 minutes.
		assertNextPullIn(120000, 180000);
	}

	@Test
	public void withTheScreenOffTheNextPullIsInTwentyMinutesOrAtNightAtSix() {
		register();
		shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
		setLocalTime(12, 30);
		// At 12:30 with the screen off the next pull is 20 to 25 minutes away (1200000 to 1500000
		// ms).
		assertNextPullIn(1200000, 1500000);
		// From 04:30 to a random minute of 06:00 to 06:59.
		setLocalTime(4, 30);
		// 04:30 to 06:00 is 90 minutes and to 06:59 is 149, so 88 and 150 minutes leave slack for
		// the time the pulls take.
		assertNextPullIn(88 * 60000, 150 * 60000);
	}

	@Test
	public void whenTheServiceMovesTheAgentRegistersTheClientWithTheNewOne() throws Exception {
		String token = register();
		Intent push = new Intent().setClassName(mApp.getPackageName(), PushService.class.getName());
		PushService moved = Robolectric.buildService(PushService.class, push).create().get();
		// Later binds to this intent get the new service's binder, so clients that reconnect reach
		// it.
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(push, push.getComponent(), moved.onBind(push));
		// Destroying the old service and swapping the shared field makes runDevice send later
		// start commands to the new one.
		TestECouponApplication.pushService.onDestroy();
		TestECouponApplication.pushService = moved;
		// Only a client registered with the new service gets the message.
		assertEquals(List.of(SplashActivity.class.getName()), screens(notifyAndOpen(token, "i", "", "")));
	}

	@Test
	public void aClientBindsOnlyToAServiceSignedAsTheAppAndRegisteringAgainGetsTheTokenOnTheNewConnection() {
		assertNotEquals("02:00:00:00:00:00", DeviceId.getDeviceId(mApp)); // the MAC that newer releases give every app
		register();
		// Another package is set as the service owner; after startPushService the setting names
		// this app again, so that claim is not kept.
		Settings.System.putString(mApp.getContentResolver(), "taobao.joylab.svc.packagename", "com.example.other");
		Settings.System.putInt(mApp.getContentResolver(), "taobao.joylab.svc.version", 5);
		String[] tokens = new String[2];
		PushProxy.startPushService(mApp, onToken(tokens, 0), "client");
		assertEquals(mApp.getPackageName(), Settings.System.getString(mApp.getContentResolver(), "taobao.joylab.svc.packagename"));
		assertTrue(runDevice(() -> tokens[0] != null));
		PushProxy.startPushService(mApp, onToken(tokens, 1), "client");
		assertTrue(runDevice(() -> tokens[1] != null));
		// Registering a second time, on a new connection, gives the same token.
		assertEquals(tokens[0], tokens[1]);
	}

	@Test
	public void aClientWhoseServiceCannotBeBoundGivesUp() {
		shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, PushService.class));
		PushProxy.startPushService(mApp, null, "client");
		// Giving up leaves the setting as an empty string, not null.
		assertEquals("", Settings.System.getString(mApp.getContentResolver(), "taobao.joylab.svc.packagename"));
	}

	@Test
	public void thePushServerTakesOnlyRequestsSignedAsPushSignatureSigns() throws Exception {
		String url = RpcUrls.getPushRegisterApiUrl(), app = mApp.getPackageName();
		List<NameValuePair> form = List.of(new BasicNameValuePair("appId", app),
				new BasicNameValuePair("deviceId", "0123456789ab"), new BasicNameValuePair("deviceType", "1"));
		// RpcHelper signs its own request, and the server's answer holds a token.
		assertTrue(RpcHelper.invokeRpc(url, form, true, 1, true).contains("deviceToken"));
		// Sent in another order than signed: the server sorts the pairs as PushSignature does.
		String sig = PushSignature.getInstance().calcSignature("POST", "1700000000", "5eed", url, form);
		String[] signed = { "joyapi-nonce", "5eed", "joyapi-ts", "1700000000", "joyapi-signature", sig };
		// The body lists the pairs in another order than the signed list, yet the server accepts
		// it.
		assertEquals(200, post(url, "deviceType=1&deviceId=0123456789ab&appId=" + app, signed));
		// Unsigned, and signed for another device.
		assertEquals(401, post(url, "appId=" + app + "&deviceId=0123456789ab&deviceType=1"));
		// Headers valid for deviceId 0123456789ab are refused for ba9876543210 because the form
		// values are part of the signature.
		assertEquals(401, post(url, "appId=" + app + "&deviceId=ba9876543210&deviceType=1", signed));
	}

	private static PushProxy.PushProxyCallBack onToken(String[] tokens, int i) {
		return new PushProxy.IntentPushProxyCallBack() {
			@Override
			public void onRegisterComplete(String appToken) {
				// The slot array lets the callback hand the token back to the test, which polls it
				// in runDevice.
				tokens[i] = appToken;
			}
		};
	}

	/** The device: starts the services that the app starts and lets the push alarm go off, until done holds. */
	private boolean runDevice(BooleanSupplier done) {
		return AppRunner.idleUntil(() -> {
			// Every started service is drained before the condition is checked, so work queued by
			// the last alarm runs first.
			for (Intent intent; (intent = shadowOf(mApp).getNextStartedService()) != null; ) {
				if (intent.getComponent().getClassName().equals(PushService.class.getName())) {
					// PushService always goes to the one shared instance, so its state lasts
					// across starts; other services are built anew each time and keep nothing
					// between starts.
					TestECouponApplication.pushService.onStartCommand(intent, 0, 1);
				} else {
					try {
						Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
						Robolectric.buildService(type, intent).create().startCommand(0, 1);
					} catch (ClassNotFoundException e) {
						throw new AssertionError(e);
					}
				}
			}
			// The condition is checked before an alarm fires, so no further pull is set off once
			// it holds.
			if (done.getAsBoolean()) {
				return true;
			}
			// peekNextScheduledAlarm leaves the alarm scheduled; whatever firing it starts is
			// drained on the next round.
			ScheduledAlarm alarm = shadowOf(mAlarms).peekNextScheduledAlarm();
			try {
				if (alarm != null) {
					alarm.operation.send();
				}
			} catch (PendingIntent.CanceledException e) {
				throw new AssertionError(e);
			}
			// False makes idleUntil keep running the device until the condition holds or its limit
			// of 20000 passes.
			return false;
		}, 20000);
	}

	/** Runs the device until the app has sent the server the push token that its service registered for. */
	private String register() {
		String[] token = new String[1];
		// The assignment inside the condition keeps the token that ended the wait.
		assertTrue(runDevice(() -> (token[0] = StubServer.takePushToken(mTquid)) != null));
		return token[0];
	}

	/** Queues a message for the token, runs the device until it shows, opens it and gives the activities started, bottom first. */
	private List<Intent> notifyAndOpen(String token, String type, String p, String sp) throws Exception {
		String title = "推送 " + type;
		// The message has type t, arguments p and sp, a title and an aps alert body.
		assertTrue(StubServer.queuePush(token, new JSONObject().put("t", type).put("p", p).put("sp", sp).put("title", title)
				.put("aps", new JSONObject().put("alert", "内容")).toString()));
		// Every message uses notification id 1, so the title check tells this message apart from
		// an earlier one still shown.
		assertTrue(runDevice(() -> shadowOf(mNotes).getNotification(1) != null
				&& title.equals(String.valueOf(shadowOf(mNotes).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE)))));
		shadowOf(mNotes).getNotification(1).contentIntent.send();
		List<Intent> started = new ArrayList<>();
		// getNextStartedActivity pops the last started intent first, so inserting each at index 0
		// puts the bottom screen first.
		for (Intent intent; (intent = shadowOf(mApp).getNextStartedActivity()) != null; ) {
			started.add(0, intent);
		}
		return started;
	}

	private List<String> screens(List<Intent> intents) {
		// Implicit intents have no component and are resolved through the package manager; one
		// that resolves to nothing fails with NullPointerException.
		return intents.stream().map(i -> i.getComponent() != null ? i.getComponent().getClassName()
				: mApp.getPackageManager().resolveActivity(i, 0).activityInfo.name).collect(Collectors.toList());
	}

	/** Runs pulls until one started now sets the alarm, and checks that alarm: woken, least to most ms from now. */
	private void assertNextPullIn(long least, long most) {
		// The lower bound is measured from before the pulls run and the upper from after, so each
		// bound allows for the time the run itself takes.
		long now = SystemClock.elapsedRealtime();
		// A pull under way when the settings changed sets its alarm first.
		assertTrue(runDevice(() -> shadowOf(mAlarms).peekNextScheduledAlarm() != null));
		// The first alarm may come from a pull started under the old settings; only a different
		// alarm object set after it is checked.
		ScheduledAlarm before = shadowOf(mAlarms).peekNextScheduledAlarm();
		assertTrue(runDevice(() -> shadowOf(mAlarms).peekNextScheduledAlarm() != null
				&& shadowOf(mAlarms).peekNextScheduledAlarm() != before));
		ScheduledAlarm next = shadowOf(mAlarms).peekNextScheduledAlarm();
		// The pull must wake the device, on elapsed time rather than wall-clock time.
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.getType());
		assertTrue(next.getTriggerAtMs() - now >= least);
		assertTrue(next.getTriggerAtMs() - SystemClock.elapsedRealtime() <= most);
	}

	/** Sets the default time zone so that the local time is now hour:minute. */
	private static void setLocalTime(int hour, int minute) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Minutes between the wanted local time and UTC now; e.g. at 22:10 UTC, wanting 04:30
		// gives 270 - 1330 = -1060.
		int offset = hour * 60 + minute - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE);
		// Normalizing into -720..719 keeps the offset within twelve hours: -1060 + 720 = -340,
		// floorMod gives 1100, minus 720 is 380 minutes (+06:20), and 22:10 + 06:20 is 04:30.
		TimeZone.setDefault(new SimpleTimeZone((Math.floorMod(offset + 720, 1440) - 720) * 60000, "test"));
	}

	private static int post(String url, String body, String... headers) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Headers come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.getBytes(UTF_8));
		// getResponseCode returns 401 as a value instead of throwing, which the tests rely on.
		return connection.getResponseCode();
	}
}
