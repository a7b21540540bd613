/*
 * Tracks the device's position and city by combining a reading from the Amap and Aliyun providers,
 * a server lookup that turns coordinates into an address and city, and a city the user chose or
 * kept in CityStorage. updateLocation starts a round: it queues the caller as a listener and
 * starts both providers and a ten-second timer. The first accepted reading moves the phase from
 * QUERYINGLOCATION to QUERYINGADDRESS and starts the lookup thread. The lookup, the timer or a
 * stored city then ends the round by draining the listeners once through a Handler, and the drain
 * releases the Amap proxy.
 */
package com.taobao.ecoupon.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.aliyun.map.location.AliLocationManager;
import com.aliyun.map.location.IAliLocationListener;
import com.amap.mapapi.location.LocationManagerProxy;
import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.model.LocationInfo;
import com.taobao.ecoupon.storage.CityStorage;
import com.taobao.ecoupon.storage.CityStorage.CityInfo;
import com.taobao.ecoupon.transaction.RpcHelper;
import com.taobao.ecoupon.uihelper.UiHelper;
import com.taobao.wireless.android.utils.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class LocationManager {

    /**
     * Milliseconds slept per tick of the timeout timer, which ticks ten times.
     */
    private static final int MS_PER_SECOND = 1000;
    /**
     * Default city applied by setDefaultCity when the lookup returns no city id.
     */
    private static final String DEFAULT_CITY_NAME = "杭州";
    private static final String DEFAULT_CITY_ID = "330100";
    /**
     * Phase of the current round. The reading handlers act only in QUERYINGLOCATION, and the timer
     * and drainCallbacks read it to pick a fallback or a failure callback.
     */
    private ProgressIndicator mProgressIndicator = ProgressIndicator.DONE;

    /**
     * QUERYINGLOCATION waits for coordinates, QUERYINGADDRESS waits for the server lookup, and
     * DONE means the round ended with a result.
     */
    private enum ProgressIndicator {
        QUERYINGLOCATION, QUERYINGADDRESS, DONE
    }

    // 普通位置
    private LocationInfo mLocationInfo;
    // 用户手工定制的地址
    private LocationInfo mManualLocationInfo;
    // 是否使用手工定位
    private boolean mUseManualLocation;
    private Context mContext;
    private LocationManagerProxy mAmapLocationManager = null;
    private AliLocationManager mAliLocationManager;
    /**
     * Timeout task of the current round; setTimerKiller replaces it, and a result cancels it so it
     * never reaches onPostExecute.
     */
    private AsyncTask<Void, Void, Void> mTimerKiller;
    /**
     * Bumped on every accepted reading, stored-city apply and manual city change; a lookup
     * compares it with the value it captured to tell whether it is stale.
     */
    private int mLocationSequence = 0;
    /**
     * Listeners waiting on the current round, guarded by mListenerListLock; a drain calls each one
     * at most once and then removes it.
     */
    private List<LocationChangedListener> mLocationChangedListeners = new ArrayList<LocationChangedListener>();
    /**
     * True while a round runs. It is set by the compare-and-set in updateLocation and cleared only
     * in disableLocation, so a caller joining a running round only queues its listener.
     */
    private AtomicBoolean mIsUpdating = new AtomicBoolean(false);

    /**
     * A drained listener gets onLocationChanged with the LBS and manual info, or the failure
     * method that matches the phase, or nothing when the phase is DONE.
     */
    public static interface LocationChangedListener {
        void onLocationChanged(LocationInfo locationInfo, LocationInfo manuallocationInfo);

        void onLocationUpdateFailed();

        void onQueryAddressFailed();
    }

    public static interface CityChangeListener {
        void onCityChanged();
    }

    public LocationManager(Context context) {
        mContext = context;
    }

    /**
     * Guards mLocationChangedListeners; only its write lock is used here.
     */
    private ReentrantReadWriteLock mListenerListLock = new ReentrantReadWriteLock();

    /**
     * getBestProvider with true returns only enabled providers that match coarse accuracy, with no
     * altitude, bearing or cost.
     */
    public synchronized void updateLocation(LocationChangedListener listener) {
        Criteria cri = new Criteria();
        cri.setAccuracy(Criteria.ACCURACY_COARSE); // 粗略精度
        cri.setAltitudeRequired(false); // 不要求海拔信息
        cri.setBearingRequired(false); // 不要求方位信息
        cri.setCostAllowed(false); // 是否允许付费

        // The proxy is created lazily and dropped by disableLocation, so each round after a drain
        // gets a new instance.
        if (null == mAmapLocationManager) {
            mAmapLocationManager = LocationManagerProxy.getInstance(mContext);
        }

        if (null == mAliLocationManager) {
            mAliLocationManager = new AliLocationManager(mContext);
            mAliLocationManager.register("quanquan");
        }
        String bestProvider = mAmapLocationManager.getBestProvider(cri, true);
        // 定位改变时的监听器
        if (null != listener) {
            // The listener is queued even while a round runs, so it receives that round's result.
            addLocationChangedListener(listener);
        }
        // Only the caller that flips the flag starts the timer and the providers. For example, two
        // calls before any result give one round and two queued listeners.
        if (mIsUpdating.compareAndSet(false, true)) {
            setTimerKiller();
            mProgressIndicator = ProgressIndicator.QUERYINGLOCATION;

            // With no enabled provider nothing is requested, but the timer still runs and after
            // ten seconds forces a lookup with zero coordinates.
            if (null != bestProvider) {
                getAliLocation();
                // Asks for updates with a 2000 ms minimum interval and a 1 m minimum distance; the
                // listener stays registered until disableLocation.
                mAmapLocationManager.requestLocationUpdates(bestProvider, 2000, 1, mAmapLocationListener);
            }
        }
    }

    /**
     * When the caller accepts a manual city and one is in use, the listener is answered at once
     * with the manual info in both arguments, and no round starts.
     */
    public void updateLocation(LocationChangedListener listener, boolean useManual) {
        if (!useManual || !mUseManualLocation) {
            updateLocation(listener);
        } else {
            listener.onLocationChanged(mManualLocationInfo, mManualLocationInfo);
        }
    }

    /**
     * 获取阿里云的位置
     */
    private void getAliLocation() {
        // The Aliyun start and request run on a separate thread; any exception is swallowed, which
        // leaves Amap and the timer to finish the round.
        new Thread() {
            @Override
            public void run() {
                try {
                    mAliLocationManager.start();
                    mAliLocationManager.getCurrentLocation(mAliLocationListener);
                } catch (Exception e) {
                }
            }
        }.start();
    }

    // 超时计时器：约10秒后仍未完成则进行兜底处理
    private void setTimerKiller() {
        if (null != mTimerKiller) {
            mTimerKiller.cancel(true);
        }

        mTimerKiller = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Ten one-second ticks, with a cancellation check before each, so a cancel takes
                // effect within about a second.
                for (int i = 0; i < 10; ++i) {
                    if (this.isCancelled()) {
                        break;
                    }
                    SystemClock.sleep(MS_PER_SECOND);
                }
                return null;
            }

            @Override
            protected void onCancelled() {
            }

            // Runs on the main thread after about ten seconds if nothing cancelled the timer.
            // isCitySet is called for its side effect too: a complete stored city ends the round
            // as a success.
            protected void onPostExecute(Void result) {
                if (!isCitySet()) {
                    // 如果没定位到，从新调用该方法
                    switch (mProgressIndicator) {
                    // With no reading yet, a zero-coordinate LocationInfo moves the round to
                    // QUERYINGADDRESS and starts the lookup, and a fresh timer bounds that lookup.
                    case QUERYINGLOCATION:
                        doOnLocationChanged(new LocationInfo(0, 0, null));
                        setTimerKiller();
                        break;
                    // If the lookup is still pending after its own ten seconds, listeners get
                    // onQueryAddressFailed.
                    case QUERYINGADDRESS:
                        drainCallbacks(1);
                        break;
                    }
                    super.onPostExecute(result);
                }
            }
        };

        // On the pool: the sleeping timer would hold the app's other (serial) tasks for up to 10 s.
        mTimerKiller.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null, null });
    }

    /**
     * Needs an LBS location and a complete stored city whose id differs from the LBS id; only then
     * does isCitySet run and apply it. For example, stored 310100 against looked-up 330100 gives
     * true and the stored city wins, while equal ids give false.
     */
    private synchronized boolean isReplacedByManualCity() {
        if (null == mLocationInfo) {
            return false;
        }
        CityInfo info = CityStorage.getInstance().getCity();
        return (null != info && !TextUtils.isEmpty(info.cityId)
                && !TextUtils.isEmpty(info.cityName) && !info.cityId.equals(mLocationInfo.getCityId()) && isCitySet());
    }

    /**
     * Applies a stored city that has both id and name as the manual location with zero
     * coordinates, then ends the round as a success. It drains through the Handler, reports the
     * city, cancels the timer and sets DONE, and returns whether it did this.
     */
    private synchronized boolean isCitySet() {
        boolean isSet = false;
        CityInfo info = CityStorage.getInstance().getCity();
        if (!TextUtils.isEmpty(info.cityId) && !TextUtils.isEmpty(info.cityName)) {
            ++mLocationSequence;

            if (null == mManualLocationInfo) {
                mManualLocationInfo = new LocationInfo(0, 0, null);
            }

            else {
                mManualLocationInfo.setPosX(0);
                mManualLocationInfo.setPosY(0);
            }
            mManualLocationInfo.setCityName(info.cityName);
            mManualLocationInfo.setCityId(info.cityId);
            mUseManualLocation = true;

            // Listeners receive getLbsLocation, so a placeholder keeps it non-null.
            if (null == mLocationInfo) {
                mLocationInfo = new LocationInfo(0, 0, null);
            }

            Message msg = new Message();
            msg.arg1 = 0;
            msg.what = LocationManagerHandler.DRAIN_MSG;
            mHandler.sendMessage(msg);
            postClientCity(mManualLocationInfo);
            if (null != mTimerKiller)
                mTimerKiller.cancel(false);
            mProgressIndicator = ProgressIndicator.DONE;
            isSet = true;

        }
        return isSet;
    }

    /**
     * Fallback when the lookup gave no city id: it zeroes the coordinates and sets the default
     * city, keeping any address.
     */
    private void setDefaultCity() {
        if (null == mLocationInfo) {
            mLocationInfo = new LocationInfo(0, 0, null);
        } else {
            mLocationInfo.setPosX(0);
            mLocationInfo.setPosY(0);
        }
        mLocationInfo.setCityId(DEFAULT_CITY_ID);
        mLocationInfo.setCityName(DEFAULT_CITY_NAME);
    }

    public boolean useManualLocation() {
        return mUseManualLocation;
    }

    /**
     * The manual city while manual mode is on, else the LBS result, which can be null after a
     * failed lookup.
     */
    public LocationInfo getLocation() {
        return mUseManualLocation ? mManualLocationInfo : mLocationInfo;
    }

    public LocationInfo getManualLocation() {
        return mManualLocationInfo;
    }

    public LocationInfo getLbsLocation() {
        return mLocationInfo;
    }

    /*
     * 停止定位
     */
    public synchronized void disableLocation() {
        // Unregisters the Amap listener, destroys and drops the proxy so updateLocation recreates
        // it, and clears mIsUpdating. The Aliyun manager and the timer are left as they are.
        final LocationManagerProxy amapLocationManager = mAmapLocationManager;

        if (null != amapLocationManager) {
            final LocationListener amapLocationListener = mAmapLocationListener;

            if (null != amapLocationListener) {
                amapLocationManager.removeUpdates(amapLocationListener);
            }
            amapLocationManager.destory();
            mAmapLocationManager = null;
        }

        mIsUpdating.set(false);
    }

    public int getLocationSequence() {
        return mLocationSequence;
    }

    private void addLocationChangedListener(LocationChangedListener listener) {
        mListenerListLock.writeLock().lock();
        try {
            mLocationChangedListeners.add(listener);
        } finally {
            mListenerListLock.writeLock().unlock();
        }
    }

    /**
     * DRAIN_MSG carries the failure flag in arg1 and UPDATE_LOCATION carries a Location in obj;
     * both are handled on the handler's thread.
     */
    private class LocationManagerHandler extends Handler {
        public static final int DRAIN_MSG = 1;
        public static final int UPDATE_LOCATION = 2;

        public void handleMessage(Message msg) {

            switch (msg.what) {
            case DRAIN_MSG:
                drainCallbacks(msg.arg1);
                break;
            case UPDATE_LOCATION:
                doOnLocationChanged((Location) msg.obj);
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }

    }

    /**
     * Built with the no-arg Handler constructor when this object is created, so it binds to the
     * creating thread's Looper, which must exist.
     */
    private LocationManagerHandler mHandler = new LocationManagerHandler();

    /**
     * isFailed 0 means success; any other value picks a failure callback from the phase.
     */
    private void drainCallbacks(int isFailed) {
        List<LocationChangedListener> listeners;
        mListenerListLock.writeLock().lock();
        try {
            // The listeners are taken out of the list and the round ends (the Amap proxy is
            // released) before any is called, so a callback can call updateLocation, which takes
            // the write lock, and start a new round.
            listeners = new ArrayList<LocationChangedListener>(mLocationChangedListeners);
            mLocationChangedListeners.clear();
            disableLocation();
        } finally {
            mListenerListLock.writeLock().unlock();
        }
        // Callbacks are one-shot. Success when isFailed is 0. Otherwise the failure type
        // follows the current phase, and DONE gives no callback.
        int size = listeners.size();
        for (int i = 0; i < size; ++i) {
            if (isFailed == 0) {
                listeners.get(i).onLocationChanged(getLbsLocation(), getManualLocation());
            } else {
                switch (mProgressIndicator) {
                case QUERYINGLOCATION:
                    listeners.get(i).onLocationUpdateFailed();
                    break;
                case QUERYINGADDRESS:
                    listeners.get(i).onQueryAddressFailed();
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Amap readings reach doOnLocationChanged directly, not through the Handler; provider and
     * status changes are ignored.
     */
    private LocationListener mAmapLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            doOnLocationChanged(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * 阿里云的定位通知
     */
    private IAliLocationListener mAliLocationListener = new IAliLocationListener() {

        // Readings are posted to the Handler so they are handled on its thread. The Aliyun manager
        // is stopped after each callback, whether the location is null or not.
        @Override
        public void onLocationChanged(Location location) {
            if (null != location) {
                Message msg = new Message();
                msg.what = LocationManagerHandler.UPDATE_LOCATION;
                msg.obj = location;
                mHandler.sendMessage(msg);
            }
            mAliLocationManager.stop();
        }
    };

    /**
     * Queues the listener only while a round runs, and without taking mListenerListLock; otherwise
     * the listener is dropped and never called.
     */
    public void addListenerIfIsLocating(LocationChangedListener listener) {
        if (mIsUpdating.get()) {
            if (null != mLocationChangedListeners) {
                mLocationChangedListeners.add(listener);
            }
        }
    }

    /**
     * Makes a user-chosen city the manual location, with the city name also as the address. It
     * persists the city so isCitySet finds it in later rounds and reports it at once on the
     * calling thread.
     */
    public void updateByChangeCity(String cityId, String cityName, double posX, double posY) {
        mUseManualLocation = true;
        ++mLocationSequence;

        if (null == mManualLocationInfo) {
            mManualLocationInfo = new LocationInfo(posX, posY, cityName);
        } else {
            mManualLocationInfo.setAddress(cityName);
            mManualLocationInfo.setPosX(posX);
            mManualLocationInfo.setPosY(posY);
        }

        mManualLocationInfo.setCityId(cityId);
        mManualLocationInfo.setCityName(cityName);

        CityStorage.getInstance().setCity(new CityInfo(mManualLocationInfo.getCityId(), mManualLocationInfo.getCityName()));
        // Coordinates are sent as integers scaled by 100000 and truncated, latitude (PosY) first;
        // for example, 30.27415 becomes 3027415.
        Build.setClientCity(mContext, mManualLocationInfo.getCityId(), mManualLocationInfo.getCityName(), (int) (mManualLocationInfo.getPosY() * 100000), (int) (mManualLocationInfo.getPosX() * 100000));
    }

    /**
     * When an LBS location exists, this clears the stored city and reports the LBS city instead;
     * otherwise storage and the reported city stay as they were.
     */
    public synchronized void clearManualLocation() {
        mUseManualLocation = false;
        mManualLocationInfo = null;

        if (mLocationInfo != null) {
            CityStorage.getInstance().setCity(new CityInfo(null, null));
            Build.setClientCity(mContext, mLocationInfo.getCityId(), mLocationInfo.getCityName(), (int) (mLocationInfo.getPosY() * 100000),
                            (int) (mLocationInfo.getPosX() * 100000));
        }
    }

    /**
     * Build.setClientCity runs the city listener, which sets texts on views, so it runs on the thread
     * of mHandler (the main one) with the values of now.
     */
    private void postClientCity(LocationInfo info) {
        // Values are read now, so later changes to info don't alter what is reported.
        final String id = info.getCityId(), name = info.getCityName();
        final int y = (int) (info.getPosY() * 100000), x = (int) (info.getPosX() * 100000);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Build.setClientCity(mContext, id, name, y, x);
            }
        });
    }

    private void updateLocationAddress() {
        // A newer fix starts a newer query; this one's failure then leaves that fix's info alone.
        final int sequence = mLocationSequence;
        Thread t = new Thread(new Runnable() {

            @Override
            @SuppressLint("HandlerLeak")
            public void run() {
                // Blocking call on this thread with NaN for both coordinates; a null result counts
                // as failure.
                String jsonString = RpcHelper.invokeRpcWithStatisticHeader(GlobalConfig.getLocationApiUrl(), generateParameters(), Double.NaN,
                        Double.NaN);
                if (null == jsonString) {
                    // The phase stays QUERYINGADDRESS, so the timer later reports
                    // onQueryAddressFailed.
                    if (sequence == mLocationSequence) mLocationInfo = null;
                } else {
                    if (!parseLocationResp(jsonString)) {
                        if (sequence == mLocationSequence) mLocationInfo = null;
                        return;
                    }

                    // isCitySet has already applied and drained a differing stored city, so this
                    // result is kept but not reported.
                    if (isReplacedByManualCity()) {
                        return;
                    }

                    Message msg = new Message();
                    msg.arg1 = 0;
                    msg.what = LocationManagerHandler.DRAIN_MSG;

                    // Stops the timer so it can't report a failure or force another lookup after
                    // this success.
                    if (null != mTimerKiller)
                        mTimerKiller.cancel(true);
                    if (TextUtils.isEmpty(mLocationInfo.getCityId())) {
                        setDefaultCity();
                    }
                    mProgressIndicator = ProgressIndicator.DONE;
                    mHandler.sendMessage(msg);

                    if (!TextUtils.isEmpty(mLocationInfo.getAddress())) {
                        UiHelper.showToast("当前位置：" + mLocationInfo.getAddress(), true);
                    }
                    postClientCity(mLocationInfo);
                }
            }

            private List<NameValuePair> generateParameters() {
                List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                paramList.add(new BasicNameValuePair("needOffset", "0"));
                return paramList;
            }

            private boolean parseLocationResp(String jsonString) {
                try {
                    // A missing "detail" object throws and counts as failure. Missing fields
                    // become empty strings through optString, and an empty cityId later yields the
                    // default city.
                    JSONObject joReturn = new JSONObject(jsonString);
                    JSONObject joLocation = joReturn.getJSONObject("detail");
                    // 更新位置信息
                    mLocationInfo.setAddress(joLocation.optString("addressInfo"));
                    mLocationInfo.setCityName(joLocation.optString("cityName"));
                    mLocationInfo.setCityId(joLocation.optString("cityId"));
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        });
        t.start();
    }

    /**
     * Accepts a reading only in QUERYINGLOCATION with a nonzero latitude, storing longitude as X
     * and latitude as Y. The first accepted reading moves the round to QUERYINGADDRESS, so later
     * readings from either provider are ignored until a new round.
     */
    private synchronized void doOnLocationChanged(Location location) {
        if (mProgressIndicator == ProgressIndicator.QUERYINGLOCATION && 0 != location.getLatitude() && 0 != location.getLatitude()) {
            ++mLocationSequence;
            if (null == mLocationInfo) {
                mLocationInfo = new LocationInfo(location.getLongitude(), location.getLatitude(), null);
            } else {
                mLocationInfo.setPosX(location.getLongitude());
                mLocationInfo.setPosY(location.getLatitude());
            }
            mProgressIndicator = ProgressIndicator.QUERYINGADDRESS;
            updateLocationAddress();
        }

    }

    /**
     * Same transition without the coordinate check; the timer uses it with zero coordinates to
     * force a lookup when no reading came.
     */
    private synchronized void doOnLocationChanged(LocationInfo location) {
        if (mProgressIndicator == ProgressIndicator.QUERYINGLOCATION) {
            ++mLocationSequence;
            if (null == mLocationInfo) {
                mLocationInfo = new LocationInfo(location.getPosX(), location.getPosY(), null);
            } else {
                mLocationInfo.setPosX(location.getPosX());
                mLocationInfo.setPosY(location.getPosY());
            }
            mProgressIndicator = ProgressIndicator.QUERYINGADDRESS;
            updateLocationAddress();
        }

    }
}
