/*
 * Runs a background push client that keeps a table of registered clients, gets each one a device
 * token from a push server and polls that server for their messages. Clients send register,
 * unregister and migrate requests through the binder's Messenger, and PushServiceHandler handles
 * them on the main thread. Network calls run on the two-thread executor. An alarm restarts the
 * service, each start queues mTimerTask, and each pull schedules the next alarm. The shared flag
 * sIsServerAvailable gates the network calls. A failed call clears it, and the next pull checks
 * the status URL before trying again.
 */
package com.taobao.locallife.joybaselib.joyservices;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;

import com.taobao.locallife.joybaselib.constants.GlobalKeys;
import com.taobao.locallife.joybaselib.constants.RpcUrls;
import com.taobao.locallife.joybaselib.httpconnector.RpcHelper;
import com.taobao.locallife.joybaselib.utils.DeviceId;
import com.taobao.locallife.joybaselib.utils.NdkHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service {

	private static final int EXECUTOR_POOL_NUM = 2;

	private static final int RETRY_TIMES = 1;

	private static final int MSG_REGISTER_CLIENT = 1;

	private static final int MSG_UNREGISTER_CLIENT = 2;

	private static final int MSG_PUSH_TO_CLIENT = 3;

	private static final int MSG_MIGRATE = 4;

	private static final int MSG_IDENTIFY_SERVICE_MIGRATED = 5;

	private static final int MSG_REGISTER_TO_CLIENT = 6;

	private static final String MSG_REGISTER_CLIENT_KEY = "MSG_REGISTER_CLIENT_KEY";

	private static final String MSG_PUSH_TO_CLIENT_KEY = "MSG_PUSH_TO_CLIENT_KEY";

	private static final String PUSH_INFO_KEY = "EXTRA_PUSH_INFO_KEY";

	private static final String EXTRA_REGISTER_PENDING_INTENT_KEY = "EXTRA_REGISTER_PENDING_INTNT_KEY";

	private static final String EXTRA_AGENT_PENDING_INTENT_KEY = "EXTRA_AGENT_PENDING_INTENT_KEY";

	private static final String EXTRA_PUSH_INTENT_AGENT_MESSAGEID_KEY = "EXTRA_PUSH_INTENT_AGENT_MESSAGEID_KEY";

	private static final String EXTRA_DEVICE_TOKEN_KEY = "EXTRA_DEVICE_TOKEN_KEY";

	private static final String KEY_APP_ID = "appId";

	private static final String KEY_DEVICE_ID = "deviceId";

	private static final String KEY_DEVICE_TYPE = "deviceType";

	private static final String DEVICE_TYPE_ANDROID = "1";

	private static final String JSON_DEVICE_TOKEN_KEY = "deviceToken";

	private static final String APP_ID_FOR_DEBUG = "test.android";

	/**
	 * Only the status check in onPullTimerTrigged sets this true, and any null RPC response sets
	 * it false. It is volatile because the executor threads write it and the alarm scheduling
	 * reads it.
	 */
	private static volatile boolean sIsServerAvailable = false;

	private static boolean sIsNdkInited = false;

	/**
	 * The handler thread and the executor threads both change this map, and loops remove entries
	 * while iterating over it, which ConcurrentHashMap permits.
	 */
	private final Map<String, Client> mClients = new ConcurrentHashMap<String, Client>();
	@SuppressLint("HandlerLeak")
	private final Messenger mMessenger = new Messenger(new PushServiceHandler());
	private AlarmManager mAlarmManager;
	private PendingIntent mTimerOperateIntent;
	/**
	 * This runs on the executor, not on a Timer. The compareAndSet lets only one pull run at a
	 * time, so a start command that arrives during a pull is dropped rather than queued. The alarm
	 * is set again after every pull that runs.
	 */
	private final TimerTask mTimerTask = new TimerTask() {

		@Override
		public void run() {
			if (mIsPulling.compareAndSet(false, true)) {
				onPullTimerTrigged();
				setAlarm();
				mIsPulling.set(false);
			}
		}
	};

	private final ExecutorService mExecutorService = Executors
			.newFixedThreadPool(EXECUTOR_POOL_NUM);

	private AtomicBoolean mIsPulling = new AtomicBoolean(false);

	@Override
	public void onCreate() {
		// Scheduling here lets the polling cycle start even if no start command ever arrives.
		setAlarm();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Only this package's registration is cleared; another package may have taken it over.
		if (getPackageName().equals(Settings.System.getString(getContentResolver(),
				GlobalKeys.SERVICE_PACKAGE_NAME))) {
			clearServicePackage(this);
		}
		migrateCurrentClients();
		if (mAlarmManager != null) {
			mAlarmManager.cancel(mTimerOperateIntent);
			mAlarmManager = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This is a static flag, so the native setup runs once per process, not once per service
		// instance.
		if (!sIsNdkInited) {
			NdkHelper.getInstance().initNdk(this);
			sIsNdkInited = true;
		}

		// Start commands fired by the alarm's PendingIntent land here as well, so each alarm
		// triggers one pull.
		mExecutorService.execute(mTimerTask);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	@SuppressLint("NewApi")
	public void onTaskRemoved(Intent rootIntent) {
		migrateCurrentClients();
	}

	@SuppressLint("HandlerLeak")
	class PushServiceHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// This handler accepts only register, unregister and migrate requests. Every other
			// code goes to the default Handler.
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				processRegister(msg);
				break;
			case MSG_UNREGISTER_CLIENT:
				processUnregister(msg);
				break;
			case MSG_MIGRATE:
				processMigrate(msg);
				break;
			default:
				super.handleMessage(msg);
			}
		}

	}

	private void clearServicePackage(Context context) {
		Settings.System.putString(context.getContentResolver(),
				"taobao.joylab.svc.packagename", "");
		Settings.System.putLong(context.getContentResolver(),
				"taobao.joylab.svc.version", 0);
	}

	private void processRegister(Message msg) {
		Bundle data = msg.getData();
		if (data != null) {
			addClient(data, msg.replyTo);
		}
	}

	private void processUnregister(Message msg) {
		removeClient(msg.getData());
	}

	/**
	 * All clients are told about the migration first, and then the requester gets the same
	 * MSG_IDENTIFY_SERVICE_MIGRATED code back.
	 */
	private void processMigrate(Message msg) {
		Message message = Message
				.obtain(null, MSG_IDENTIFY_SERVICE_MIGRATED, 0, 0);
		migrateCurrentClients();
		Messenger replyMessenger = msg.replyTo;
		try {
			replyMessenger.send(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	// Tells every client that the service is going away, through its agent
	// intent if it has one, otherwise through its messenger.
	private void migrateCurrentClients() {
		Message message = Message
				.obtain(null, MSG_IDENTIFY_SERVICE_MIGRATED, 0, 0);
		for (Map.Entry<String, Client> entry : mClients.entrySet()) {
			Client client = entry.getValue();
			// The agent gets the client's own PendingIntent together with the message id, so it
			// can pass the notice on to that client. A cancelled intent or a dead messenger
			// removes that client.
			if (client.agentIntent != null) {
				Intent agentIntent = new Intent();
				agentIntent.putExtra(EXTRA_REGISTER_PENDING_INTENT_KEY,
						client.clientIntent);
				agentIntent.putExtra(EXTRA_PUSH_INTENT_AGENT_MESSAGEID_KEY,
						MSG_IDENTIFY_SERVICE_MIGRATED);
				try {
					client.agentIntent.send(this, 0, agentIntent);
				} catch (PendingIntent.CanceledException e) {
					mClients.remove(entry.getKey());
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					client.messenger.send(message);
				} catch (RemoteException e) {
					mClients.remove(entry.getKey());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * On a repeat registration the stored client keeps its token and any intents not sent again,
	 * and only its messenger is replaced. For example, if key "a" already has a token, the token
	 * is sent back at once and no network call is made. When the key is empty a Client is built
	 * but never stored or subscribed.
	 */
	private void addClient(Bundle data, Messenger replyTo) {
		String clientKey = data.getString(MSG_REGISTER_CLIENT_KEY);
		Client client = null;
		if (!TextUtils.isEmpty(clientKey)) {
			client = mClients.get(clientKey);
		}
		if (client == null) {
			client = new Client(replyTo);
		} else {
			client.messenger = replyTo;
		}
		Object obj = data.get(EXTRA_REGISTER_PENDING_INTENT_KEY);
		if (obj instanceof PendingIntent) {
			client.clientIntent = (PendingIntent) obj;
		}
		obj = data.get(EXTRA_AGENT_PENDING_INTENT_KEY);
		if (obj instanceof PendingIntent) {
			client.agentIntent = (PendingIntent) obj;
		}
		if (!TextUtils.isEmpty(clientKey)) {
			mClients.put(clientKey, client);
			if (TextUtils.isEmpty(client.deviceToken)) {
				subscribePush(clientKey);
			} else {
				replyRegisterToClient(client.messenger, client.deviceToken);
			}
		}
	}

	/**
	 * The subscription RPC blocks, so it runs on the executor and not on the handler thread.
	 */
	private void subscribePush(final String clientKey) {
		mExecutorService.execute(new Runnable() {

			@Override
			public void run() {
				subscribeClient(DeviceId.getDeviceId(PushService.this), clientKey);
			}
		});
	}

	/**
	 * Removing the last client stops the service and cancels its pending alarm.
	 */
	private void removeClient(Bundle data) {
		if (data != null) {
			mClients.remove(data.getString(MSG_REGISTER_CLIENT_KEY));
			if (mClients.size() == 0) {
				exitService();
			}
		}
	}

	private void exitService() {
		if (mAlarmManager != null && mTimerOperateIntent != null) {
			mAlarmManager.cancel(mTimerOperateIntent);
		}
		stopSelf();
	}

	/**
	 * The clientIntent path is tried first, with the messages in an Intent extra. The messenger is
	 * used only when there is no intent. A failed send, or a null client, removes the key from the
	 * table.
	 */
	private void replyToClient(String clientKey, Client client,
			ArrayList<String> msgs) {
		if (client != null) {
			Messenger messenger = client.messenger;
			PendingIntent intent = client.clientIntent;
			if (intent != null) {
				Intent pendingIntent = new Intent();
				pendingIntent.putExtra(PUSH_INFO_KEY, msgs);
				try {
					intent.send(this, 0, pendingIntent);
				} catch (PendingIntent.CanceledException e) {
					mClients.remove(clientKey);
					e.printStackTrace();
				}
			} else if (messenger != null) {
				Bundle bundle = new Bundle();
				bundle.putStringArrayList(MSG_PUSH_TO_CLIENT_KEY, msgs);
				Message message = Message.obtain(null, MSG_PUSH_TO_CLIENT, 0, 0);
				message.setData(bundle);
				try {
					messenger.send(message);
				} catch (RemoteException e) {
					mClients.remove(clientKey);
					e.printStackTrace();
				}
			}
		} else {
			mClients.remove(clientKey);
		}
	}

	/**
	 * The client key is sent as the appId. Nothing is sent while the server is marked unavailable,
	 * and the pull loop tries again for clients still without a token.
	 */
	private void subscribeClient(String deviceKey, String appid) {
		if (sIsServerAvailable) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair(KEY_APP_ID, appid));
			nameValuePairs.add(new BasicNameValuePair(KEY_DEVICE_ID, deviceKey));
			nameValuePairs.add(new BasicNameValuePair(KEY_DEVICE_TYPE,
					DEVICE_TYPE_ANDROID));
			String resp = RpcHelper.invokeRpc(RpcUrls.getPushRegisterApiUrl(),
					nameValuePairs, true, RETRY_TIMES, true);
			processRegister(appid, resp);
		}
	}

	/**
	 * A null response means the RPC failed, so the server is marked down. If the client
	 * unregistered while the call was running, the token is dropped. A token that cannot be parsed
	 * is stored and sent back as null.
	 */
	private void processRegister(String appId, String resp) {
		if (resp == null) {
			sIsServerAvailable = false;
		} else {
			String deviceToken = getDeviceToken(resp);
			Client client = mClients.get(appId);
			if (client != null) {
				client.deviceToken = deviceToken;
				mClients.put(appId, client);
				replyRegisterToClient(client.messenger, deviceToken);
			}
		}
	}

	private void replyRegisterToClient(Messenger replyTo, String deviceToken) {
		if (replyTo != null) {
			Message msg = Message.obtain(null, MSG_REGISTER_TO_CLIENT);
			Bundle bundle = new Bundle();
			bundle.putCharSequence(EXTRA_DEVICE_TOKEN_KEY, deviceToken);
			msg.setData(bundle);
			try {
				replyTo.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The PendingIntent restarts this same service. Cancelling before setting leaves only one
	 * pending alarm, and ELAPSED_REALTIME_WAKEUP wakes the device when it fires.
	 */
	private void setAlarm() {
		if (mAlarmManager == null) {
			mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		}
		if (mTimerOperateIntent == null) {
			Intent intent = new Intent(this, getClass());
			mTimerOperateIntent = PendingIntent.getService(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		mAlarmManager.cancel(mTimerOperateIntent);
		mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime()
						+ PullTrigerTimeStrategy.getNextPullTriggerTimeMillis(this),
				mTimerOperateIntent);
	}

	private String getDeviceToken(String rawData) {
		String deviceToken = null;
		if (rawData != null) {
			try {
				// The response is passed through Html.fromHtml to turn HTML entities back into
				// plain text before JSON parsing. A missing deviceToken key throws JSONException,
				// and the method then returns null.
				String respOriHtml = Html.fromHtml(rawData).toString();
				JSONObject rootJsonObject = new JSONObject(respOriHtml);
				deviceToken = rootJsonObject.getString(JSON_DEVICE_TOKEN_KEY);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return deviceToken;
	}

	/**
	 * One pull request carries the fixed appId plus one deviceToken pair for each client that has
	 * a token. Clients without a token are subscribed synchronously on this thread first. For
	 * example, with A holding token t1 and B holding none, B is subscribed and the request carries
	 * appId and deviceToken=t1. If no client has a token, no pull is sent.
	 */
	private void onPullTimerTrigged() {
		if (sIsServerAvailable) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			boolean isClientSubscribed = false;
			nameValuePairs.add(new BasicNameValuePair("appId", APP_ID_FOR_DEBUG));
			for (Map.Entry<String, Client> entry : mClients.entrySet()) {
				Client client = entry.getValue();
				if (!TextUtils.isEmpty(client.deviceToken)) {
					nameValuePairs.add(new BasicNameValuePair("deviceToken",
							client.deviceToken));
					isClientSubscribed = true;
				} else {
					subscribeClient(DeviceId.getDeviceId(this), entry.getKey());
				}
			}

			if (isClientSubscribed) {
				String rawData = RpcHelper.invokeRpc(RpcUrls.getPushPullApiUrl(),
						nameValuePairs, true, RETRY_TIMES, true);
				processPull(rawData);
			}
		} else {
			sIsServerAvailable = RpcHelper.isRpcAvailable(RpcUrls
					.getPushStatusUrl());
			// When the status check succeeds, the method calls itself again to do the pull now
			// instead of waiting for the next alarm.
			if (sIsServerAvailable) {
				onPullTimerTrigged();
			}
		}

	}

	/**
	 * The response is treated as a JSON object that maps each device token to an array of message
	 * strings. Each client with an array gets its own list, and a JSONException stops delivery to
	 * the clients after it.
	 */
	private void processPull(String rawData) {
		if (rawData == null) {
			sIsServerAvailable = false;
		} else {
			try {
				String respOriHtml = Html.fromHtml(rawData).toString();
				JSONObject rootJsonObject = new JSONObject(respOriHtml);
				for (Map.Entry<String, Client> clientEntry : mClients.entrySet()) {
					JSONArray clientMessageJsonArray = rootJsonObject
							.optJSONArray(clientEntry.getValue().deviceToken);
					if (clientMessageJsonArray != null) {
						int num = clientMessageJsonArray.length();
						ArrayList<String> msgList = new ArrayList<String>();
						for (int i = 0; i < num; i++) {
							String msg = clientMessageJsonArray.getString(i);
							msgList.add(msg);
						}
						replyToClient(clientEntry.getKey(), clientEntry.getValue(),
								msgList);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Works out the delay until the next pull from the screen state, the server state and the
	 * local hour.
	 */
	private static class PullTrigerTimeStrategy {

		private static final int LONG_SECOND_RAND = 300;

		private static final int SHORT_SECOND_RAND = 60;

		private static final int LONG_TRIGGER_MILLIS = 1200000;

		private static final int SHORT_TRIGGER_MILLIS = 120000;

		private static final int MILLI_PER_SECOND = 1000;

		private static final int MIN_ASLEEP_HOUR = 2;

		private static final int MAX_ASLEEP_HOUR = 6;

		private static final Random sRand = new Random();

		/**
		 * With the screen on and the server up, the delay is 120000 + 60 × rand(0..999) ms, so
		 * about 2 to 3 minutes. Otherwise the delay is 1200000 + 300 × rand(0..999) ms, so about
		 * 20 to 25 minutes, unless it is night.
		 */
		private static long getNextPullTriggerTimeMillis(Context context) {
			long nextPullTriggerMillis = 0;
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			if (pm == null) {
				nextPullTriggerMillis = LONG_TRIGGER_MILLIS
						+ LONG_SECOND_RAND * sRand.nextInt(MILLI_PER_SECOND);
			} else {
				if (sIsServerAvailable && pm.isScreenOn()) {
					nextPullTriggerMillis = SHORT_TRIGGER_MILLIS
							+ sRand.nextInt(MILLI_PER_SECOND) * SHORT_SECOND_RAND;
				} else {
					Calendar cal = Calendar.getInstance();
					int currHour = cal.get(Calendar.HOUR_OF_DAY);
					// Only hours 3, 4 and 5 count as night, because both bounds are excluded. For
					// example, at 04:30 the next pull lands between 06:00 and 06:59 the same day.
					if (currHour > MIN_ASLEEP_HOUR && currHour < MAX_ASLEEP_HOUR) {
						nextPullTriggerMillis = calNextTimeInterval(cal);
					} else {
						nextPullTriggerMillis = LONG_TRIGGER_MILLIS
								+ LONG_SECOND_RAND * sRand.nextInt(MILLI_PER_SECOND);
					}
				}
			}
			return nextPullTriggerMillis;
		}

		// Interval until a random minute and second of today's MAX_ASLEEP_HOUR.
		private static long calNextTimeInterval(Calendar cal) {
			// The current hour is between 3 and 5, so this time is always later on the same day
			// and the result is positive. For example, from 03:10:00 to 06:20:05 the result is
			// 11405000 ms.
			Calendar sixDalCal = new GregorianCalendar(cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
					MAX_ASLEEP_HOUR, sRand.nextInt(60), sRand.nextInt(60));
			return sixDalCal.getTimeInMillis() - cal.getTimeInMillis();
		}

	}

	/**
	 * Holds one registered client: the messenger for replies, the token from the server, the
	 * intent for delivering pushes and the agent intent for migration notices.
	 */
	private static class Client {
		Messenger messenger;
		String deviceToken;
		PendingIntent clientIntent;
		PendingIntent agentIntent;

		Client(Messenger m) {
			messenger = m;
		}
	}
}
