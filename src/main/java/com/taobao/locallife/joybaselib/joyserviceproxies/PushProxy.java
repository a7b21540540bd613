/*
 * A client-side proxy that binds to a push service and talks to it through Messengers. The package
 * that hosts the service is chosen from a shared system setting. Binding sends a register, migrate
 * or unregister message from onServiceConnected, and replies come back to PushProxyHandler, which
 * forwards pushes and registration tokens to a PushProxyCallBack. The static startPushService and
 * stopPushService methods manage a single sPushProxy instance, and each constructor starts binding
 * right away. findServicePackageName keeps the stored package name and service version up to date,
 * and it sets mShouldMigrate when the stored version is older than GlobalConfig.SERVICE_VERSION.
 */
package com.taobao.locallife.joybaselib.joyserviceproxies;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import com.taobao.locallife.joybaselib.constants.GlobalConfig;
import com.taobao.locallife.joybaselib.constants.MessageIds;
import com.taobao.locallife.joybaselib.joyservices.RequiredPermissions;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class PushProxy {
	
	/**
	 * Builds the shared no-op callback on first use and reuses it after that. It stands in
	 * whenever a caller passes null, so mCallBack is set for any instance created with a non-null
	 * context.
	 */
	static private PushProxyCallBack getDummyCallBack() {
		if (sDummyCallBack == null)
			sDummyCallBack = new PushProxyCallBack() {

				@Override
				public void onPushMessage(ArrayList<String> pushMsg) {
				}

				@Override
				public void onRegisterComplete(String appToken) {
				}
			};
		return sDummyCallBack;
	}
	
	static private PushProxyCallBack sDummyCallBack;
	static private PushProxy sPushProxy;
	
	private Context mContext;
	private PushProxyCallBack mCallBack;
	private Messenger mService = null;
	/**
	 * Sent as replyTo on every outgoing message so the service can answer into PushProxyHandler.
	 * The handler uses the Looper of the thread that builds the PushProxy.
	 */
	private final Messenger mMessenger = new Messenger(new PushProxyHandler());
	private String mClientId;
	private boolean mIsBound = false;
	private PendingIntent mPendingIntent;
	/**
	 * Set by findServicePackageName and used up by the next registering connection, which then
	 * sends MSG_MIGRATE_TO_SERVER instead.
	 */
	private boolean mShouldMigrate = false;
	private PushProxyServiceConnection mConnection = new PushProxyServiceConnection();
	/**
	 * When this connection connects, it sends MSG_UNREGISTER_CLIENT and unbinds itself;
	 * mConnection instead registers and stays bound.
	 */
	private PushProxyServiceConnection mDisConnection = new  PushProxyServiceConnection(MessageIds.MSG_UNREGISTER_CLIENT);
	
	class PushProxyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MessageIds.MSG_PUSH_TO_CLIENT:
				processPush(msg.getData());
				break;
			case MessageIds.MSG_SUBSCRIBED:
				processSubscribed(msg.getData());
				break;
			case MessageIds.MSG_MIGRATE_TO_CLIENT: 
				processMigrate(msg);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	}

	class PushProxyServiceConnection implements ServiceConnection {
		private int mOnConnectMsg = MessageIds.MSG_REGISTER_CLIENT;
		
		private PushProxyServiceConnection() {}
		private PushProxyServiceConnection(int onConnectMsg) {
			mOnConnectMsg = onConnectMsg;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = new Messenger(service);
			Message msg = Message.obtain(null, mOnConnectMsg);
			// For example, after a version upgrade the register message becomes a migrate message
			// and the flag is cleared, so the next connect registers normally. Unregister
			// connections are never rewritten.
			if (mShouldMigrate && mOnConnectMsg == MessageIds.MSG_REGISTER_CLIENT) {
				msg.what = MessageIds.MSG_MIGRATE_TO_SERVER;
				mShouldMigrate = false;
			}
			msg.replyTo = mMessenger;
			Bundle bundle = new Bundle();
			bundle.putString("MSG_REGISTER_CLIENT_KEY", mClientId);
			// The PendingIntents ride only on a plain register message, never on a migrate or
			// unregister message.
			if (mPendingIntent != null && msg.what == MessageIds.MSG_REGISTER_CLIENT) {
				bundle.putParcelable("EXTRA_REGISTER_PENDING_INTNT_KEY",mPendingIntent);
				Intent intent = new Intent(mContext, PushMigrateIntentAgent.class);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses a single agent PendingIntent and
				// refreshes its extras.
				PendingIntent agentIntent = PendingIntent.getService
						(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				bundle.putParcelable("EXTRA_AGENT_PENDING_INTENT_KEY", agentIntent);
			}
			msg.setData(bundle);
			try {
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// This makes the unregister connection one-shot: it sends the message, then drops its
			// own binding.
			if (msg.what == MessageIds.MSG_UNREGISTER_CLIENT)
				mContext.unbindService(mDisConnection);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

	}
	
	 private PushProxy(Context context, PushProxyCallBack callBack, boolean isDisconnection) {
		 this(context, callBack, (PendingIntent) null, isDisconnection);
	 }
	 
	 private PushProxy(Context context, PushProxyCallBack callBack, PendingIntent intent, boolean isDisconnection) {
		 this(context, callBack, intent, null, isDisconnection);
	 }

	
	private PushProxy(Context context, PushProxyCallBack callBack, String clientId, boolean isDisconnection) {
		this(context, callBack, null, clientId, isDisconnection);
	}
	
	//the main constructor
	private PushProxy(Context context, PushProxyCallBack callBack, PendingIntent intent,
			String clientId, boolean isDisconnect) {
		// With a null context nothing is set and nothing is bound. The permission check throws
		// before any binding happens.
		if (context != null) {
			mContext = context.getApplicationContext();
			if (callBack != null)
				mCallBack = callBack;
			else
				mCallBack = getDummyCallBack();
			mClientId = (clientId == null ? mContext.getPackageName() : clientId);
			mPendingIntent = intent;
			if (!RequiredPermissions.checkPermissions(mContext)) {
				throw new RuntimeException("permission not required");
			}
			if (isDisconnect)
				doBindService(mContext, mDisConnection);
			else
				doBindService(mContext, mConnection);
		}
	}
	
	
	static public void startPushService(Context context, PushProxyCallBack callBack,
			PendingIntent intent, String clientId) {
		// Drops the old binding without sending an unregister, then binds a fresh instance.
		if (sPushProxy != null)
			sPushProxy.unbindService();
		sPushProxy = new PushProxy(context, callBack, intent, clientId, false);
	}
	
	static public void startPushService(Context context, PushProxyCallBack callBack,
			String clientId) {
		startPushService(context, callBack, null, clientId);
	}
	
	static public void stopPushService(Context context, String clientId) {
		if (sPushProxy != null) {
			// doUnBindService returns false when there is no live Messenger or the send fails. In
			// that case, a new instance bound through mDisConnection delivers the unregister once
			// it connects.
			if (!sPushProxy.doUnBindService(true))
				sPushProxy = new PushProxy(context, getDummyCallBack(), 
						(PendingIntent) null, clientId, true);
		} else {
			sPushProxy = new PushProxy(context, getDummyCallBack(), 
					(PendingIntent) null, clientId, true);
		}
	}
	
	public void disConnectService() {
		doUnBindService(false);
	}
	
	
	private void processMigrate(Message msg) {
		// Sends an unregister and unbinds, then binds again; rebinding re-reads the settings, so
		// it follows a service package that has changed.
		doUnBindService(false);
		doBindService(mContext, mConnection);
	}

	private void processPush(Bundle bundle) {
		if (mCallBack != null) {
			mCallBack.onPushMessage(bundle.getStringArrayList("MSG_PUSH_TO_CLIENT_KEY"));
		}
	}

	private void processSubscribed(Bundle bundle) {
		String appToken = bundle.getString("EXTRA_DEVICE_TOKEN_KEY");
		// When a PendingIntent was supplied, the connection is dropped once the token arrives.
		if (mPendingIntent != null){
			unbindService();
		}
		mCallBack.onRegisterComplete(appToken);
	}
	
	private void unbindService() {
		// The mIsBound guard keeps unbindService from running twice on the same connection.
		if (mIsBound && mContext != null) {
			mContext.unbindService(mConnection);
			mIsBound = false;
		}
	}
	
	private String findServicePackageName(Context context) {
		String pkgName = 
				Settings.System.getString(context.getContentResolver(), "taobao.joylab.svc.packagename");
		// A package signed otherwise than this app is not trusted with its clients.
		if (pkgName == null || pkgName.equals("") || (!pkgName.equals(context.getPackageName())
				&& context.getPackageManager().checkSignatures(context.getPackageName(), pkgName) != PackageManager.SIGNATURE_MATCH)) {
			pkgName = setServicePackage(context);
		} else {
			int serviceVersion = 0;
			try {
				serviceVersion = Settings.System.getInt(context.getContentResolver(), "taobao.joylab.svc.version");
			} catch (Settings.SettingNotFoundException e) {
			}
			// A missing version counts as 0. If the stored version is older, the current app is
			// recorded as the host, but the old package name is still returned, so this bind
			// reaches the old service and sends it a migrate message.
			if (serviceVersion < GlobalConfig.SERVICE_VERSION) {
				setServicePackage(context);
				mShouldMigrate = true;
			} 
		}
		return pkgName;
	}
	
	private String setServicePackage(Context context) {
		String pkgName = context.getPackageName();
		Settings.System.putString(context.getContentResolver(), "taobao.joylab.svc.packagename", pkgName);
		Settings.System.putLong(context.getContentResolver(), "taobao.joylab.svc.version", GlobalConfig.SERVICE_VERSION);
		// Returns what the setting now holds, not the local package name.
		return Settings.System.getString(context.getContentResolver(), "taobao.joylab.svc.packagename");
	}
	
	private void clearServicePackage(Context context) {
		// An empty name makes the next findServicePackageName fall back to this app's package.
		Settings.System.putString(context.getContentResolver(), "taobao.joylab.svc.packagename", "");
		Settings.System.putLong(context.getContentResolver(), "taobao.joylab.svc.version", 0);
	}

	private void doBindService(Context context, ServiceConnection conn) {
		Intent intent = new Intent();
		String svcPkgName = findServicePackageName(context);
		intent.setClassName(svcPkgName, "com.taobao.locallife.joybaselib.joyservices.PushService");
		try {
			// The service is started before binding so that it keeps running after the binding
			// ends.
			context.startService(intent);
			mIsBound = context.bindService(intent, conn, Context.BIND_IMPORTANT);
			// On a failed bind, the settings are cleared and the bind is retried, and the retry
			// resolves to this app's own package.
			if (!mIsBound) {
				doUnBindService(true);
				clearServicePackage(context);
				// The retry binds this app's own service; when that fails too, there is none to try.
				if (!context.getPackageName().equals(svcPkgName))
					doBindService(context, conn);
			}
		} catch (Exception e) {
			// Exceptions such as a SecurityException are only printed, and mIsBound keeps its
			// earlier value.
			e.printStackTrace();
		}
	}

	/**
	 * Returns false only when there is no Messenger or the send fails. It returns true both after
	 * a successful unregister and when it was neither bound nor forced. An
	 * IllegalArgumentException from unbinding mConnection, when that connection was never bound,
	 * is ignored.
	 */
	private boolean doUnBindService(boolean forceUnbind) {
		if (mIsBound || forceUnbind) {
			if (mService == null) {
				return false;
			}
			try {
				Message msg = Message.obtain(null, MessageIds.MSG_UNREGISTER_CLIENT);
				msg.replyTo = mMessenger;
				Bundle bundle = new Bundle();
				bundle.putString("MSG_REGISTER_CLIENT_KEY", mClientId);
				msg.setData(bundle);
				mService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
			if (mContext != null) {
				try {
					mContext.unbindService(mConnection);
				} catch (IllegalArgumentException e) {}
				mIsBound = false;
			}
		}
		return true;
	}
	
	/**
	 * Called on the Looper thread of PushProxyHandler.
	 */
	public interface PushProxyCallBack {
		void onPushMessage(ArrayList<String> pushMsg);

		void onRegisterComplete(String appToken);
	}
	
	/**
	 * For callers that want only the registration token; push messages are ignored.
	 */
	public static abstract class IntentPushProxyCallBack implements PushProxyCallBack {
		public void onPushMessage(ArrayList<String> pushMsg) {}
		public abstract void onRegisterComplete(String appToken);
	}
	

}
