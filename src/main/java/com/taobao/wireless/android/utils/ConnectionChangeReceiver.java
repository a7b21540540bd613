/*
 * On each broadcast, asks the ApnUriGetter for candidate URIs and applies the first proxy host and
 * port that NetworkUtil finds for them.
 */
package com.taobao.wireless.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

public class ConnectionChangeReceiver extends BroadcastReceiver{
	private ApnUriGetter apnUriGetter;
	
	public ConnectionChangeReceiver(ApnUriGetter getter){
		this.apnUriGetter = getter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	    Uri[] uriList= apnUriGetter.getUriList();
	    
	    HashMap<String, String> proxy = null;
	    // Null entries are skipped; the loop stops at the first non-null proxy map, so later URIs
	    // are not queried.
	    for(int i=0; i < uriList.length; i++){
	    	if(uriList[i] != null){
	    		proxy = NetworkUtil.getProxyInfo(context, uriList[i]);
	    	}
	    	if(proxy != null){
	    		NetworkUtil.setProxy(proxy.get("host"), proxy.get("port"));
	    		break;
	    	}
	    	
	    }

		
	}

}
