/*
 * An IntentService that, on a worker thread, receives a MSG_MIGRATE_TO_CLIENT message id together
 * with a PendingIntent extra. It restarts the push connection through PushProxy.startPushService,
 * passing that PendingIntent, a null callback (so PushProxy uses its no-op one) and a null client
 * id (so PushProxy uses this app's package name). Intents with any other message id are ignored.
 */
package com.taobao.locallife.joybaselib.joyserviceproxies;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import com.taobao.locallife.joybaselib.constants.MessageIds;

public class PushMigrateIntentAgent extends IntentService {
	
	private final static String EXTRA_PUSH_INTENT_AGENT_MESSAGEID_KEY = "EXTRA_PUSH_INTENT_AGENT_MESSAGEID_KEY";
	private final static String EXTRA_REGISTER_PENDING_INTNT_KEY = "EXTRA_REGISTER_PENDING_INTNT_KEY";
	
	public PushMigrateIntentAgent(String name) {
		super(name);
	}
	
	/**
	 * A service needs a no-argument constructor so the system can instantiate it.
	 */
	public PushMigrateIntentAgent() {
		this("PushMigrateIntentAgent");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int msgId = intent.getIntExtra(EXTRA_PUSH_INTENT_AGENT_MESSAGEID_KEY, MessageIds.MSG_INVALID);
		switch(msgId) {
		case MessageIds.MSG_MIGRATE_TO_CLIENT:
			processMigrateIntent(intent);
		}
	}

	private void processMigrateIntent(Intent intent) {
		PendingIntent clientIntent = 
				(PendingIntent) intent.getParcelableExtra(EXTRA_REGISTER_PENDING_INTNT_KEY);
		if (clientIntent != null) {
			// Replaces any existing PushProxy singleton with one bound for registration.
			PushProxy.startPushService(this, null,  clientIntent, null);
		}
	}

}
