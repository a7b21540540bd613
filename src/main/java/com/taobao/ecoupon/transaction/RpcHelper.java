/*
 * Performs blocking HTTP GET calls for the app's RPC endpoints, with optional retry and optional
 * client statistic headers. The invoke methods loop up to RETRY_LIMIT times over doInvokeRpc,
 * sleeping after each null result. doInvokeRpc builds a query string with buildUrl, opens an HTTP
 * or HTTPS connection, optionally adds headers from getStatisticHeaderBuilder and
 * CommonInfoBuilder, and reads the whole body as text. Header values come from shared app state:
 * GlobalConfig's context, UserInfo, DeviceInfo, AppKeyHolder and the application's
 * LocationManager.
 */
package com.taobao.ecoupon.transaction;

import android.content.Context;
import android.text.TextUtils;

import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.location.LocationManager;
import com.taobao.ecoupon.model.DeviceInfo;
import com.taobao.ecoupon.model.LocationInfo;
import com.taobao.ecoupon.model.UserInfo;
import com.taobao.ecoupon.transaction.appkey.AppKeyHolder;
import com.taobao.locallife.joybaselib.utils.FileManager;
import com.taobao.locallife.joybaselib.utils.JoyPrint;
import com.taobao.wireless.android.utils.Build;
import com.taobao.wireless.android.utils.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RpcHelper 
{
    public static final int RETRY_LIMIT = 5;
    
    /**
     * Sent as the Platform header value.
     */
    private static final String PLATFORM_ANDROID = "3";
    private static final int BUFFER_SIZE = 1024;
    
    private static final String TAG = "RpcHelper";
    
    private static final int CONNECTION_TIME_OUT = 15 * 1000;
    private static final int READ_TIME_OUT = 30 * 1000;

    /**
     * rpc 接口 
     * Retries up to RETRY_LIMIT times while no response is received.
     */
    public static String invokeRpcWithStatisticHeader(String to_url,List<NameValuePair> paramList,double use_x,double use_y,String sid){
    	// Worst case is five failed attempts with a 2000 ms sleep after each one, including the
    	// last. That adds 10 s of sleeping on top of the connect and read timeouts of every
    	// attempt.
    	for (int i = 0; i < RETRY_LIMIT; i++) {
			// Only null counts as failure. An error body read from the error stream is returned as
			// a response and is not retried.
			String resp = doInvokeRpc(to_url, paramList, true,use_x,use_y,sid);
			if (resp != null) {
				return resp;
			}
			try {
				TimeUnit.MILLISECONDS.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
    }
    
    /**
     * rpc 接口 
     * Retries up to RETRY_LIMIT times while no response is received.
     */
    public static String invokeRpcWithStatisticHeader(String to_url,List<NameValuePair> paramList,double use_x,double use_y){
    	// A null sid makes the header builder use UserInfo.getSid() instead.
    	return invokeRpcWithStatisticHeader(to_url, paramList, use_x, use_y, null);
    }
    
    /**
     * rpc 接口 
     * Retries up to RETRY_LIMIT times while no response is received.
     */
    public static String invokeRpc(String to_url,List<NameValuePair> paramList){
    	// Same retry loop as above, but doInvokeRpc is called without statistic headers.
    	for (int i = 0; i < RETRY_LIMIT; i++) {
			String resp = doInvokeRpc(to_url, paramList);
			if (resp != null) {
				return resp;
			}
			try {
				TimeUnit.MILLISECONDS.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return null;
    }
    
    public static String doInvokeRpc(String to_url,List<NameValuePair> paramList){
    	return doInvokeRpc(to_url, paramList, false, Double.NaN, Double.NaN);
    }
   /**
    * do service invoke
    */
    public static String doInvokeRpc(String to_url,List<NameValuePair> paramList,boolean addStatisicsHeader,double use_x,double use_y){
    	return doInvokeRpc(to_url, paramList, addStatisicsHeader, use_x, use_y, null);
    }
    
    /**
     * do service invoke
     */
  public static String doInvokeRpc(String to_url,List<NameValuePair> paramList,boolean addStatisicsHeader,double use_x,double use_y,String sid){
	  //try read webservice response
	  InputStreamReader isr = null;
	  try {
		  URL url = buildUrl(to_url, paramList);
		  HttpURLConnection urlConnection;
		  // Locale.ENGLISH keeps the lowercase comparison independent of the device locale.
		  if (url.getProtocol().toLowerCase(Locale.ENGLISH).equals("https")) { 
	            HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
	            // DEFAULT_VERIFIER simply delegates to the platform's default hostname check.
	            https.setHostnameVerifier(DEFAULT_VERIFIER);
	            urlConnection = https;
		  } else {
			urlConnection = (HttpURLConnection) url.openConnection();
		  }
		  if (addStatisicsHeader) {
			//add staticheaders
			  addStatisticHeader(urlConnection,use_x,use_y , sid);
		  }
		  // Asks the server to close the connection after the reply rather than keep it alive.
		  urlConnection.setRequestProperty("connection", "close");
          urlConnection.setConnectTimeout(CONNECTION_TIME_OUT);
          urlConnection.setReadTimeout(READ_TIME_OUT);
		  CharBuffer cb = CharBuffer.allocate(BUFFER_SIZE);
		  // For a 404 or 410 status, getInputStream throws FileNotFoundException, so the error
		  // body is read and returned instead. Other error statuses throw IOException, and the
		  // call ends in null. The reader uses the platform default charset.
		  try {
			  isr = new InputStreamReader(new BufferedInputStream(urlConnection.getInputStream()));
		  } catch (FileNotFoundException e) {
			  isr = new InputStreamReader(new BufferedInputStream(urlConnection.getErrorStream()));
		  }
		  StringBuilder sb = new StringBuilder();
		  // read returns -1 at end of stream. flip exposes the chars just read, and clear resets
		  // the 1024-char buffer for the next chunk.
		  while (isr.read(cb) > 0) {
		    cb.flip();
		    sb.append(cb.toString());
		    cb.clear();
		  }
		  printDebug(sb.toString());
		  return sb.toString();
	  } catch (MalformedURLException mue) {
	    mue.printStackTrace();
	  } catch (SocketException se) {
		  se.printStackTrace();
	  } catch (Exception ex) {
	    ex.printStackTrace();
	  } finally {
	    // Runs on success and failure alike; isr may still be null if the connection failed before
	    // reading began.
	    FileManager.closeFd(isr);
	  }
    return null;
  }
  
  /**
   * 构建通用header
   */
  public static CommonInfoBuilder getStatisticHeaderBuilder(double use_x,double use_y,String sid){
	  CommonInfoBuilder infoBuilder = new CommonInfoBuilder();
	  Context context = GlobalConfig.getContext();
		  infoBuilder.setDeviceId(DeviceInfo.getTquid(context))
				  .setDeviceName(Build.CLIENT_MODEL)
				  .setNetStatus(NetworkUtil.getNetConnType(context))
				  .setOsVersion(Build.CLIENT_OS)
				  .setPlatform(PLATFORM_ANDROID)
				  .setTtid(AppKeyHolder.getTtid())
				  .setUseCity(Build.CLIENT_CITY_ID)
				  .setUserId(UserInfo.getUserId())
				  .setVersion(Build.CLIENT_VERSION);
		  if (TextUtils.isEmpty(sid)) {
			sid = UserInfo.getSid();
			infoBuilder.setSid(sid);
		} else {
			infoBuilder.setSid(sid);
		}
	  // The cast requires GlobalConfig.getContext() to return the ECouponApplication instance; any
	  // other context throws ClassCastException.
	  ECouponApplication eCoupon = (ECouponApplication) context;
	  LocationManager locator = eCoupon.getLocationManager();
	  if (locator != null) {
	    LocationInfo lbsLocation = locator.getLbsLocation();
	    if (lbsLocation != null) {
		  infoBuilder.setGpsLocation(lbsLocation.getPosX(), lbsLocation.getPosY());
		  infoBuilder.setGpsCity(lbsLocation.getCityId());
	    }
	    LocationInfo locatoinInfo = locator.getLocation();
	    if (locatoinInfo != null) {
	  	  infoBuilder.setUseCity(locatoinInfo.getCityId());
	    }
	    // Example: use_x=NaN with a located position (120.1, 30.2) gives Use-X 120.1 and Use-Y
	    // 30.2. Passing (0, 30.2) sets nothing, because setUseLocation rejects zero, and the
	    // located fallback is then not tried.
	    if (!Double.isNaN(use_x) && !Double.isNaN(use_y)) {
	      infoBuilder.setUseLocation(use_x, use_y);
	    } else if (locatoinInfo != null) {
	      infoBuilder.setUseLocation(locatoinInfo.getPosX(), locatoinInfo.getPosY());
	    }
      }
	  return infoBuilder;
  }
  
  /**
   * Each pair becomes a request header through addRequestProperty, which adds a value rather than
   * replacing one. The joined string is only for debug logging.
   */
  private static void addStatisticHeader(HttpURLConnection urlConnection,double use_x,double use_y,String sid){
    CommonInfoBuilder infoBuilder = getStatisticHeaderBuilder(use_x,use_y,sid);
	List<NameValuePair> commonInfos = infoBuilder.generateCommonInfo();
	StringBuffer sb = new StringBuffer();
	for(NameValuePair nvp : commonInfos){
	  urlConnection.addRequestProperty(nvp.getName(),nvp.getValue());
	  sb.append(nvp.getName()).append("=").append(nvp.getValue()).append("&");
	}
	printDebug(sb.toString());
  }
  
  static final HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
};
  
  private static URL buildUrl(String to_url,List<NameValuePair> paramList) throws MalformedURLException, UnsupportedEncodingException{
    if (paramList == null) {
      return new URL(to_url);
    }
    StringBuilder sb = new StringBuilder();
    sb.append(to_url);
    sb.append("?");
    for (NameValuePair nvp : paramList) {
    	if (nvp.getName() == null || nvp.getValue() == null) {
			continue;
		}
      sb.append(nvp.getName()).append("=");
      sb.append(URLEncoder.encode(nvp.getValue(),"UTF-8")).append("&");
    }
    // With an empty list, or with every pair skipped, the bare to_url remains.
    sb.deleteCharAt(sb.length() - 1);//delete last '&' or '?'
    printDebug(sb.toString());
    return new URL(sb.toString());
  }
  
  private static void printDebug(String msg) {
    JoyPrint.d(TAG, msg);
  }
	
  /**
   * Collects client statistic values as strings and emits them as header name/value pairs. Each
   * setter returns this for chaining, and unset fields stay null.
   */
  public static class CommonInfoBuilder {
	  private String mVersion;
	  private String mPlatform;
	  private String mOsVersion;
	  private String mGpsX;
	  private String mGpsY;
	  private String mGpsCity;
	  private String mUseCity;
	  private String mUseX;
	  private String mUseY;
	  private String mDeviceName;
	  private String mDeviceId;
	  private String mUserId;
	  private String mSid;
	  private String mNetStatus;
	  private String mTtid;
		
	  public CommonInfoBuilder setVersion(String version) {
		mVersion = version;
		return this;
	  }
		
	  public CommonInfoBuilder setPlatform(String platform) {
		mPlatform = platform;
		return this;
	  }
		
  	  public CommonInfoBuilder setOsVersion(String osVersion) {
		mOsVersion = osVersion;
		return this;
	  }
	
	  /**
	   * A zero or NaN in either coordinate leaves the previous values untouched, so (0, 0) does
	   * not overwrite an earlier fix.
	   */
	  public CommonInfoBuilder setGpsLocation(double posX, double posY) {
		if (!Double.isNaN(posX) && !Double.isNaN(posY) && posX != 0 && posY != 0) {
		  mGpsX = String.valueOf(posX);
		  mGpsY = String.valueOf(posY);
		}
		return this;
	  }
	  
	  public CommonInfoBuilder setUseCity(String cityId) {
	    mUseCity = cityId;
	    return this;
	  }
	  
	  public CommonInfoBuilder setUseLocation(double posX, double posY) {
	    if (!Double.isNaN(posX) && !Double.isNaN(posY) && posX != 0 && posY != 0) {
		  mUseX = String.valueOf(posX);
		  mUseY = String.valueOf(posY);
	    }
		return this;
	  }
	
	  public CommonInfoBuilder setDeviceName(String deviceName) {
		mDeviceName = deviceName;
		return this;
	  }
	
	  public CommonInfoBuilder setDeviceId(String deviceId) {
		mDeviceId = deviceId;
		return this;
	  }
	
	  public CommonInfoBuilder setUserId(String userId) {
		mUserId = userId;
		return this;
	  }
	
	  public CommonInfoBuilder setSid(String sid) {
		mSid = sid;
		return this;
	  }
	
	  public CommonInfoBuilder setNetStatus(String netStatus) {
		mNetStatus = netStatus;
	    return this;
	  }
	  
	  public CommonInfoBuilder setTtid(String ttid) {
		mTtid = ttid;
		return this;
	  }
		
	  public CommonInfoBuilder setGpsCity(String gpsCity) {
	    mGpsCity = gpsCity;
	    return this;
	  }
	
	  /**
	   * Returns all 15 names in a fixed order; addParam sends null fields as empty strings.
	   */
	  public List<NameValuePair> generateCommonInfo() {
		List<NameValuePair> commonInfo = new ArrayList<NameValuePair>();
		addParam(commonInfo, "Version", mVersion)
		  .addParam(commonInfo , "Platform", mPlatform)
		  .addParam(commonInfo , "Os-Version", mOsVersion)
		  .addParam(commonInfo , "Gps-X", mGpsX)
		  .addParam(commonInfo , "Gps-Y", mGpsY)
		  .addParam(commonInfo , "Gps-City", mGpsCity)
		  .addParam(commonInfo , "Use-City" , mUseCity)
		  .addParam(commonInfo , "Use-X" , mUseX)
		  .addParam(commonInfo , "Use-Y" , mUseY)
		  .addParam(commonInfo , "Device-Name", mDeviceName)
		  .addParam(commonInfo , "Device-Id", mDeviceId)
		  .addParam(commonInfo , "User-Id", mUserId)
		  .addParam(commonInfo , "Net-Status", mNetStatus)
		  .addParam(commonInfo , "Ttid" , mTtid)
		  .addParam(commonInfo, "sid", mSid);
		return commonInfo;
	  }
	  
	  /**
	   * Holds the same 15 keys as generateCommonInfo, but unset fields map to null rather than to
	   * an empty string. HashMap iteration order is unspecified.
	   */
	  public Map<String , String> generateCommonInfoMap (){
		Map<String, String> map = new HashMap<String,String>();
		 map.put("Version", mVersion);
		  map.put("Platform", mPlatform);
		  map.put("Os-Version", mOsVersion);
		 map.put("Gps-X", mGpsX);
		 map.put("Gps-Y", mGpsY);
		 map.put("Gps-City", mGpsCity);
		 map.put("Use-City" , mUseCity);
		 map.put("Use-X" , mUseX);
		 map.put("Use-Y" , mUseY);
		 map.put("Device-Name", mDeviceName);
		 map.put("Device-Id", mDeviceId);
		 map.put("User-Id", mUserId);
		 map.put("Net-Status", mNetStatus);
		 map.put("Ttid" , mTtid);
		 map.put("sid", mSid);
		return map;
	  }
	  
	  /**
	   * Only a null list or an empty name adds nothing. A null value is still added, as an empty
	   * string.
	   */
	  private CommonInfoBuilder addParam(List<NameValuePair> paramList, String paramName, String paramValue) {
	    if (paramList == null || TextUtils.isEmpty(paramName)) {
		  return this;
	    }
	    if (paramValue == null) {
		  paramValue = "";
	    }
	    NameValuePair nvp = new BasicNameValuePair(paramName, paramValue);
	    paramList.add(nvp);
	    return this;
	  }
   }
}
