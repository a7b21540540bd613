/*
 * Holds process-wide client facts as static fields: device ids, screen size, app version, market
 * channel and the chosen city. init fills them once from the Context, reading config.properties
 * from assets and the city from the KBPrefsFile preferences, which setClientCity and
 * clearClientCity also write. Fields keep their defaults until init runs. setClientCity also
 * notifies the city listener and refreshes nearby categories when the city id changes.
 */
package com.taobao.wireless.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.taobao.ecoupon.location.LocationManager;
import com.taobao.ecoupon.utils.NearbyCategoryManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

// 项目的常量
public class Build {
	private final static String assetFileName = "config.properties";
    public final static String CITY_INFO_PREFERENCES = "KBPrefsFile"; // 纪录客户端信息
    private final static String KEY_CITYID = "client_cityId";
    private final static String KEY_CITYNAME = "client_cityName";
    private final static String KEY_CITYCODE = "client_cityCode";
    /**
     * Shared by init, setClientCity and clearClientCity; the latter two create it themselves when
     * init has not run.
     */
    private static SharedPreferences prefs;
	/**
	 * Default for both city coordinates when none is saved.
	 */
	final static int POS_INVAILD_VALUE = 181000000;
	private static final String KEY_CITY_POSX = "client_city_posx";
	private static final String KEY_CITY_POSY = "client_city_posy";
	
    public static String CLIENT_OS = "android_" + android.os.Build.VERSION.SDK_INT; // android_10
    public static String CLIENT_MODEL = android.os.Build.MODEL+android.os.Build.VERSION.RELEASE; // Nexus One2.3
    public static String CLIENT_VERSION = "1.0";// 本程序的版本号
    /**
     * These defaults remain until init replaces them with the TelephonyManager values.
     */
    public static String CLIENT_IMEI="000000000000000";
    public static String CLIENT_IMSI="000000000000000";
    public static String CLIENT_APP_NAME; // 包名
    public static String CLIENT_SCREEN_SIZE="480*800";//屏宽*屏高
    public static String CLIENT_SOURCE="ecoupon";//APK渠道号
    
    public static int CLIENT_SCREEN_W;
    public static int CLIENT_SCREEN_H;
    
	public static String CHANNEL_ID="";//渠道标示
	
	public static String CLIENT_CITY_ID=null;
	public static String CLIENT_CITY_NAME=null;
	public static String CLIENT_CITY_CODE;
	public static int CLIENT_CITY_LOCATION_X=POS_INVAILD_VALUE;
	public static int CLIENT_CITY_LOCATION_Y=POS_INVAILD_VALUE;
	
	/**
	 * The flag is set before the work starts, so only the first init call runs, and later calls,
	 * even with another Context, do nothing.
	 */
	private static boolean mHasInited = false;
	public static void init(Context context){
		if(!mHasInited){
			mHasInited = true;
			prefs = context.getSharedPreferences(CITY_INFO_PREFERENCES, Context.MODE_PRIVATE);
			getIMEI(context);
			getScreenSize(context);
			Build.getClientSource(Build.assetFileName, context);
			// Needs prefs, which is opened at the start of init.
			getClientCity(prefs);
			getPackVersion(context);
		}
		
	}
	
	private static void getPackVersion(Context context) {
		PackageManager manager = context.getPackageManager();
		 PackageInfo info;
		// If the package lookup fails, CLIENT_VERSION keeps "1.0" and CLIENT_APP_NAME stays null.
		try {
			 info = manager.getPackageInfo(context.getPackageName(), 0);
			 CLIENT_VERSION=info.versionName;
			 CLIENT_APP_NAME=context.getPackageName();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
    private static void getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        CLIENT_IMEI=tm.getDeviceId();
        CLIENT_IMSI=tm.getSubscriberId();
    }
	/**
	 * 获取市场渠道标示
	 */
	private static void getClientSource(String  assetFileName,Context context){
		AssetManager assetManager = context.getAssets();

		
		InputStream inputstream;
		try {
			Properties mProperties=new Properties();
			inputstream = assetManager.open(assetFileName);
			mProperties.load(inputstream);
			// Each key overrides its default only when present in the file; a missing asset or
			// read error leaves CLIENT_SOURCE as "ecoupon" and CHANNEL_ID empty.
			if(mProperties.containsKey("CLIENT_SOURCE")){
				CLIENT_SOURCE = mProperties.getProperty("CLIENT_SOURCE");
			}
			if(mProperties.containsKey("CHANNEL_ID")){
				CHANNEL_ID  = mProperties.getProperty("CHANNEL_ID");
			}
			inputstream.close();
		} catch (IOException e) {

		}

	
	}
	/**
	 * 获取屏幕宽高
	 * @param context
	 */
	private static void getScreenSize(Context context) {
		// With no Context or no default display, CLIENT_SCREEN_SIZE stays "480*800" and the width
		// and height stay 0.
		if(context!=null){
			WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);  

			DisplayMetrics metrics = new DisplayMetrics();  
			Display display = manager.getDefaultDisplay(); 
			if(display!=null){
				display.getMetrics(metrics);
				CLIENT_SCREEN_W=metrics.widthPixels;
				CLIENT_SCREEN_H=metrics.heightPixels;
				// Gives text such as "480*800", width first.
				CLIENT_SCREEN_SIZE=CLIENT_SCREEN_W+"*"+CLIENT_SCREEN_H;
			}

        } 
	}
	
	private static void getClientCity(SharedPreferences prefs){
	    if (prefs!=null) {
	    	CLIENT_CITY_ID=prefs.getString(KEY_CITYID, null);
	    	CLIENT_CITY_NAME=prefs.getString(KEY_CITYNAME, null);
	    	// The city code is only read here; setClientCity never writes it.
	    	CLIENT_CITY_CODE = prefs.getString(KEY_CITYCODE, null);
	    	CLIENT_CITY_LOCATION_X= prefs.getInt(KEY_CITY_POSX, POS_INVAILD_VALUE);
	    	CLIENT_CITY_LOCATION_Y= prefs.getInt(KEY_CITY_POSY, POS_INVAILD_VALUE);
	    }
	}
	
	/**
	 * Note the y-before-x parameter order. An empty name skips updating the fields and prefs, yet
	 * the id comparison below still runs against the unchanged CLIENT_CITY_ID.
	 */
	public static void setClientCity(Context context, String id, String name, int y, int x){
		String pre = CLIENT_CITY_ID;
	    if(!TextUtils.isEmpty(name)){
	    	CLIENT_CITY_ID = id;
	    	CLIENT_CITY_NAME = name;
	    	CLIENT_CITY_LOCATION_X=x;
	    	CLIENT_CITY_LOCATION_Y=y;
		    if(prefs == null)
		    	prefs = context.getSharedPreferences(CITY_INFO_PREFERENCES, Context.MODE_PRIVATE);        
		    SharedPreferences.Editor edit = prefs.edit();
		    edit.putString(KEY_CITYID, id);
		    edit.putString(KEY_CITYNAME, name);
		    edit.putInt(KEY_CITY_POSX, x);
		    edit.putInt(KEY_CITY_POSY, y);
		    edit.commit();
	    }
	    
	    // A first city (no previous id) or a different id notifies the listener and reloads
	    // selector contents; the same id only loads them if they have not been fetched yet.
	    if(TextUtils.isEmpty(pre) || !pre.equals(id)){
	    	
	    	if(sCityChangeListener != null){
	    		sCityChangeListener.onCityChanged();
	    	}
	    	
	    	NearbyCategoryManager.getSelectorContents();
	    }else{
	    	NearbyCategoryManager.getSelectorContentsIfNotGottonContent();
	    }
	}
	
    public static LocationManager.CityChangeListener sCityChangeListener;
    public static void setCityChangeListener(LocationManager.CityChangeListener listener){
    	sCityChangeListener = listener;
    }
    
    public static void clearClientCity(Context context){
        if(prefs == null)
        	prefs = context.getSharedPreferences(CITY_INFO_PREFERENCES, Context.MODE_PRIVATE);        
        SharedPreferences.Editor edit = prefs.edit();
        // Empties the whole preferences file, not just the city keys; the static CLIENT_CITY_*
        // fields keep their current values.
        edit.clear();
        edit.commit();
    }
}
