/*
 * Application object that owns shared services: an image downloader built on demand, a location
 * manager created only in the main process, and a flag that decides whether high-definition images
 * load over mobile data. onCreate sets these up and then hands the rest of startup to
 * EcouponInitializer.
 */
package com.taobao.ecoupon;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.taobao.ecoupon.location.LocationManager;
import com.taobao.ecoupon.transaction.ImageDownloader;
import com.taobao.locallife.joybaselib.utils.ProcessInfo;

@SuppressWarnings("unused")
public class ECouponApplication extends Application {
    private ImageDownloader mImageDownloader;
    private ConnectivityManager mConnectivityManager;
    private LocationManager mLocationManager;

    private boolean mDownloadPicViaGprs;

    public ECouponApplication() {
        super();
    }

    /**
     * Built on the first call and reused afterwards; the check is not synchronized.
     */
    public ImageDownloader getImageDownloader() {
        if (mImageDownloader == null) {
            mImageDownloader = new ImageDownloader(this);
        }

        return mImageDownloader;
    }

    /**
     * Returns false when there is no active network, or on a mobile connection while the flag is
     * off. It returns true otherwise, including on Wi-Fi and when the connectivity service cannot
     * be obtained. For example, mobile with the flag false gives false, and mobile with the flag
     * true gives true.
     */
    public boolean needDownloadHDImage() {
        if (mConnectivityManager == null) {
            mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        if (mConnectivityManager != null) {
            NetworkInfo net = mConnectivityManager.getActiveNetworkInfo();

            if (net == null) {
                return false;
            }

            if (net.getType() == ConnectivityManager.TYPE_MOBILE && !isDownloadHDPicViaGprs()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Null in any process other than the main one, because onCreate creates it only there.
     */
    public LocationManager getLocationManager() {
        return mLocationManager;
    }

    public boolean isDownloadHDPicViaGprs() {
        return mDownloadPicViaGprs;
    }

    public void setDownloadPicViaGprs(boolean status) {
        mDownloadPicViaGprs = status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Location and the flag are set only in the main process; the initializer below runs in
        // every process and does its own process check.
        if (isInApp()) {
            mLocationManager = new LocationManager(getApplicationContext());
            mLocationManager.updateLocation(null);
            setDownloadPicViaGprs(false);
        }
        EcouponInitializer.initialize(getApplicationContext(), this);
    }

    /**
     * True when the current process name equals the package name, which is the app's default
     * process.
     */
    private boolean isInApp() {
        return getPackageName().equals(
                ProcessInfo.getCurrentProcessName(this));
    }

}
