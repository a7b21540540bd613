/*
 * Shows a map of shops in one of three modes read from the launch intent: nearby shops, one shop's
 * address, or the stores a shop applies to. On startup it sets up the progress fades. It then
 * takes a location from the application's LocationManager, asking for a fresh one when none is
 * cached, and builds the OverlayOp subclass that matches the mode. That operator runs the shop
 * queries on the map and reports back through onProgressBegin and onProgressComplete. mGeoPoint
 * and mCityId hold the current position used by the paths that recenter or requery, and the page
 * name chosen while building the operator feeds the statistics calls in the lifecycle methods.
 */
package com.taobao.ecoupon.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapActivity;
import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BackableActivityGroup;
import com.taobao.ecoupon.location.LocationManager;
import com.taobao.ecoupon.model.LocationInfo;
import com.taobao.ecoupon.model.map.DetailAddressOverlayOp;
import com.taobao.ecoupon.model.map.MoreStoresOverlayOp;
import com.taobao.ecoupon.model.map.NearbyShopsOverlayOp;
import com.taobao.ecoupon.model.map.OverlayOp;
import com.taobao.ecoupon.transaction.NearbyShopListTransaction;
import com.taobao.ecoupon.uihelper.UiHelper;
import com.taobao.ecoupon.utils.NearbyCategoryManager;
import com.taobao.statistic.TBS;
import com.taobao.wireless.android.utils.NetworkUtil;

public class MapViewActivity extends MapActivity implements OverlayOp.ProgressCallback{
    public static final String GROUP_ID = "MAP_VIEW_ACTIVITY";
    //当该模式启动时，将显示商铺的详细地址信息
    public static final int MODE_DETAIL_ADDRESS = 1;
    //当该模式启动时，将显示一家商铺，同时显示该商铺的适用商铺信息
    public static final int MODE_MORE_STORE = 2;
    //正常启动模式，显示附近的商铺，同时更新当前位置
    public static final int MODE_NEAR_BY = 0;

    public static final int REQUEST_CODE_CHANGE_CITY = 300;
    static final long PROGRESS_ANIM_DURATION = 200;
    static final long PROGRESS_SHOW_TIME = 2000;

    /**
     * Map app packages that showRoute tries in this order before it falls back to web directions.
     */
    static final String[] MAP_PACKAGES = {"com.google.android.apps.maps", "com.autonavi.minimap"};

    /**
     * Launch mode of the last operator build: MODE_NEAR_BY, MODE_DETAIL_ADDRESS or
     * MODE_MORE_STORE, with any unknown value treated as MODE_NEAR_BY.
     */
    private int mWorkMode;

    private GeoPoint mGeoPoint;
    private String mCityId;


    /**
     * Latest intent, replaced by onNewIntent; initOperator reads the launch mode from it each time
     * it runs.
     */
    private Intent inputIntent;

    private String pageName;

    private LocationManager locMgr;
    /**
     * Mode-specific map worker; it is replaced only when the mode needs a different OverlayOp
     * subclass.
     */
    private OverlayOp operator;

    /**
     * Shared listener for location updates the user asks for; unlike the startup listener, it asks
     * before switching cities and queries shops once the location arrives.
     */
    private LocationManager.LocationChangedListener locationUpdateListener = new MapViewLocationListener(false);

    private View progressTip;
    /**
     * Time the current progress tip was shown, used to keep it up for at least PROGRESS_SHOW_TIME.
     */
    private long startTime;
    private Handler handler;

    private Animation fadeIn;
    private Animation fadeOut;

    public void onBack(View view) {
        //为了确保NearbyActivity中onBackPressed方法的统一调用，调用ActivityGroup的onBackPressed
        Activity parentActivity = getParent();
        if((parentActivity != null) && (parentActivity instanceof NearbyActivity)) {
            //就优惠券 附近MapView而言
           getParent().onBackPressed();
        }else {
            onBackPressed();
        }
    }

    public void onShowNearbyClicked(View view) {
        onBackPressed();
    }

    private Button mPopupButton;
    private View mNavibar;

    /**
     * Fades the screen mask in, then opens the category selector anchored to the back button view;
     * mDismissListener fades the mask out again.
     */
    public void onSelectorButtonClicked(View view) {
        showPopupMask();
        NearbyCategoryManager.showMapSelector(findViewById(R.id.map_back));
    }

    private void showPopupMask() {
        mMaskDrawable.startTransition(TRANSITION_TIME);
    }

    private void hidePopupMask() {
        mMaskDrawable.reverseTransition(TRANSITION_TIME);
    }

    /**
     * Mask fade length in milliseconds, used for both directions.
     */
    private static final int TRANSITION_TIME = 1000;

    public NearbyCategoryManager.OnSelectedListener getOnSelectedListener() {
        return mSelectedListener;
    }

    /**
     * Category choice from the selector: the popup button takes the chosen name, and when refresh
     * is set, shops are queried again around mGeoPoint rather than around the map center.
     */
    private NearbyCategoryManager.OnSelectedListener mSelectedListener = new NearbyCategoryManager.OnSelectedListener() {
        @Override
        public void onSelected(NearbyCategoryManager.CategoryIndex type, String name, String categoryId,
                               boolean refresh, boolean hotareaMode) {
            super.onSelected(type, name, categoryId, refresh, hotareaMode);

            if (mPopupButton != null) mPopupButton.setText(name);

            //请求重新选择时，需重新请求商铺列表
            if (refresh) {
                operator.executeTransaction(mGeoPoint);
            }
        }
    };
    
    /**
     * Slides the switcher in from the left and marks it visible once the animation ends.
     */
    public void showNearbySwitch() {
    	final View view = findViewById(R.id.map_nearby_switcher);
    	if(view != null) {
    		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
    		anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.VISIBLE);
				}
			});
    		view.startAnimation(anim);
    	}
    }
    
    /**
     * Hides the switcher without animation; INVISIBLE keeps the space it takes in the layout.
     */
    public void hideNearbySwitch() {
    	View view = findViewById(R.id.map_nearby_switcher);
    	if(view != null) {
    		view.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Null text leaves the button label unchanged.
     */
    public void setCategoryText(String text) {
    	Button view = (Button)findViewById(R.id.map_directory_btn);
    	if((view != null) && (text != null)) {
    		view.setText(text);
    	}
    }

    @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_view);
		handler = new Handler();

		progressTip = findViewById(R.id.progress_layer);

		// The fade-in makes the tip visible as it starts and the fade-out sets it GONE as it ends,
		// so the visibility checks in onProgressBegin and onProgressComplete treat the tip as
		// shown for the whole time between.
		fadeIn = new AlphaAnimation(0, 1);
		fadeIn.setDuration(PROGRESS_ANIM_DURATION);
		fadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				progressTip.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		
		fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(PROGRESS_ANIM_DURATION);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				progressTip.setVisibility(View.GONE);
			}
		});
		
		// The title bar is set up first, then the location; initLocation may build the operator
		// right away or only after a location comes back.
		inputIntent = getIntent();
		initTitleBar(inputIntent);
		
		initLocation();
		
		mNavibar = findViewById(R.id.map_navibar);
		if (mNavibar != null){
		    mPopupButton = (Button) mNavibar.findViewById(R.id.map_directory_btn);
		}

        // Looked up after initLocation; the mask view's background must be a TransitionDrawable
        // for the show and hide fades.
        mMaskDrawable = (TransitionDrawable) findViewById(R.id.mapview_fs_mask).getBackground();
	}

	private TransitionDrawable mMaskDrawable;
	
	private void initTitleBar(Intent intent){
    	// Modes 1 and 2 show the title bar; MODE_NEAR_BY and any unknown value hide it.
    	int intentMode = intent.getIntExtra(getString(R.string.map_launch_mode),
                MODE_NEAR_BY);
        switch (intentMode) {
            case MODE_MORE_STORE:
            case MODE_DETAIL_ADDRESS:
            	showTitleBar(true);
            	break;
            case MODE_NEAR_BY:
            default:
            	showTitleBar(false);
            	break;
    	}
    }
	
	private void showTitleBar(Boolean showFlag){
		View titlebarView = findViewById(R.id.map_view_titlebar);
		if (titlebarView != null) {
			if(showFlag) {
				titlebarView.setVisibility(View.VISIBLE);
			} else {
				titlebarView.setVisibility(View.GONE);
			}
		}
	}
	
	private void initOperator(Intent intent){
        View targetView = findViewById(android.R.id.content);
        OverlayOp oldOperator = operator;

        mWorkMode = intent.getIntExtra(getString(R.string.map_launch_mode),
                MODE_NEAR_BY);

        // The city id stays empty when no location is cached yet.
        String cityid = "";
        if(locMgr.getLocation() != null) {
        	cityid = locMgr.getLocation().getCityId();	
        }

        switch (mWorkMode) {
            case MODE_MORE_STORE:
            	// An operator of the right type is kept. A new one is built only when the type
            	// changes, and that build also sets the navigation bar and nearby switcher for the
            	// mode.
            	if((operator == null) || (operator instanceof MoreStoresOverlayOp == false)) {
	                operator = new MoreStoresOverlayOp(targetView, this, mGeoPoint, cityid);
                    findViewById(R.id.map_navibar).setVisibility(View.GONE);
	                findViewById(R.id.map_nearby_switcher).setVisibility(View.VISIBLE);
            	}
                pageName = "地图界面_适用店铺";
                break;
            case MODE_DETAIL_ADDRESS:
            	if((operator == null) || (operator instanceof DetailAddressOverlayOp == false)) {
	                operator = new DetailAddressOverlayOp(this, targetView, mGeoPoint, cityid);
                    findViewById(R.id.map_navibar).setVisibility(View.GONE);
	                findViewById(R.id.map_nearby_switcher).setVisibility(View.GONE);
            	}
                pageName = "地图界面_店铺地址";
                break;
            case MODE_NEAR_BY:
            default:
            	if((operator == null) || (operator instanceof NearbyShopsOverlayOp == false)) {
                	// Refreshes mGeoPoint and mCityId from the cached location before the new
                	// operator takes them.
                	updateCurrentCityShow();
                	// Nearby mode expects the parent activity to be a BackableActivityGroup, or
                	// the cast fails.
                	operator = new NearbyShopsOverlayOp(targetView, (BackableActivityGroup)getParent(), mGeoPoint, cityid);
                    findViewById(R.id.map_navibar).setVisibility(View.VISIBLE);
            	}

                pageName = "地图界面_附近地图模式";
                break;
        }
        
        // When the operator was kept, it only gets the refreshed location and is recentered; a
        // newly built operator already received mGeoPoint and cityid through its constructor.
        if((oldOperator != null) && (oldOperator.equals(operator))) {
        	updateCurrentCityShow();
        	operator.setMyLocation(mGeoPoint, cityid);
        	operator.moveCenterToMyLocation();
        }
        
        // Each call registers the statistics page under the name just chosen for the mode.
        TBS.Page.create(getPageName());
        
        operator.setProgressCallback(this);
        
        if(NetworkUtil.isNetworkAvailable(getContext())) {
            // 无网络的时候不初始化商铺列表和地图数据
        	operator.initData(intent);
        }
	}
	
	/**
	 * Only the nearby operator can take a ready shop list; in other modes the result is dropped.
	 */
	public void showShopList(NearbyShopListTransaction.ShopListResult result) {
		if((operator != null) && (operator instanceof NearbyShopsOverlayOp)) {
			((NearbyShopsOverlayOp) operator).directShowShops(result, true);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		OverlayOp oldOperator = operator;
		// Marks the intent as delivered through onNewIntent before it becomes inputIntent.
		intent.putExtra(getString(R.string.map_launch_by_new_intent), true);
		
		inputIntent = intent;
		initLocation();
		// A new mode builds a new operator: the old one's shops leave the map.
		if(oldOperator != null && operator != oldOperator) {
			oldOperator.clearShopInfoPois();
		}
	}
	
	private void initLocation() {
        // With a cached location, the operator is built at once. With none and a network, the
        // build waits for the startup listener's callback. With none and no network, the operator
        // is built with an empty city id and the progress tip is hidden.
        locMgr = ((ECouponApplication) getApplication()).getLocationManager();
        LocationInfo locInfo = locMgr.getLocation();
        if (locInfo == null) {
        	if(NetworkUtil.checkNetworkAndToast(getContext())) {
                locMgr.updateLocation(new MapViewLocationListener(true));
        	} else {
        		initOperator(inputIntent);
        		
        		// 无网络时，取消progress
        		if(!NetworkUtil.checkNetworkAndToast(getContext())) {
        			onProgressComplete();
        		}
        	}
        } else {
        	initByLocationInfo(locInfo);
    		initOperator(inputIntent);
    		
    		// 无网络时，取消progress
    		if(!NetworkUtil.checkNetworkAndToast(getContext())) {
    			onProgressComplete();
    		}
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Started through the parent in onChangeCityClick.
		if(requestCode == REQUEST_CODE_CHANGE_CITY && resultCode == ChangeCityActivity.RESULT_CODE_CITY_CHANGED) {
			// Recenters on the stored position, then replays the current intent through
			// onNewIntent so the screen is rebuilt for the newly chosen city.
			operator.setMyLocation(mGeoPoint, mCityId);
			operator.moveCenterToMyLocation();
            this.onNewIntent(inputIntent);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Distance labels are shown only when the location was not set by hand; a null cached location
	 * leaves everything unchanged.
	 */
	private void updateCurrentCityShow() {
		LocationManager locationManager = ((ECouponApplication) getApplication()).getLocationManager();
        LocationInfo locInfo = locationManager.getLocation();
        if(locInfo != null) {
        	initByLocationInfo(locInfo);
            if((operator != null) && (operator instanceof NearbyShopsOverlayOp)) {
            	((NearbyShopsOverlayOp) operator).setShowDistance(!locationManager.useManualLocation());
            }
        }
	}
	
	private void initByLocationInfo(LocationInfo locInfo) {
		if(locInfo != null) {
            // GeoPoint takes posY first and posX second; a null locInfo keeps the previous
            // mGeoPoint and mCityId.
            mGeoPoint = new GeoPoint(locInfo.getPosY(),
                    locInfo.getPosX(), true);
            mCityId = locInfo.getCityId();
		}
	}
	
	/**
	 * Clears the manual location so getLocation returns the located one, rebuilds the operator for
	 * the current intent and queries shops around the new point.
	 */
	private void resetToLbsLocation(LocationManager locMgr) {
		locMgr.clearManualLocation();
		LocationInfo locInfo = locMgr.getLocation();
        initByLocationInfo(locInfo);
        initOperator(inputIntent);
        operator.executeTransaction(mGeoPoint);
	}

    /**
     * The progress tip starts here; the listener's failure callbacks and the dialog's No button
     * end it directly. Nothing happens without an operator.
     */
    public void onUpdateLocationClicked(View view) {
        if (!NetworkUtil.checkNetworkAndToast(getContext())) {
            return;
        }

        if (operator != null) {
            operator.notifyProgressBegin();
            locMgr.updateLocation(locationUpdateListener);
        }
    }
    
    public void onUpdateShopInfoClicked(View view) {
        if (!NetworkUtil.checkNetworkAndToast(getContext())) {
            return;
        }
        
        if (operator != null) {
        	operator.notifyProgressBegin();
            // Queries around wherever the map is centered now, not around the user's own position.
            operator.executeTransaction(operator.getMapCenter());
        }
    }
    
    public void onChangeCityClick(View view) {
    	Intent intent = new Intent();
		intent.setClass(this, ChangeCityActivity.class);
		getParent().startActivityForResult(intent, REQUEST_CODE_CHANGE_CITY);
    }
    
    public void onShowRouteClick(View view) {
    	// Only the detail-address mode has a store point to route to.
    	if((operator != null) && (operator instanceof DetailAddressOverlayOp)) {
    		DetailAddressOverlayOp op = (DetailAddressOverlayOp)operator;
    		GeoPoint myLoc = op.getMyLocationPoint();
    		GeoPoint storeLoc = op.getStorePoint();
    		String storeNameStr = op.getStoreName();
    		showRoute(myLoc, storeLoc, storeNameStr);
    	}
    }
    
    @SuppressLint("NewApi")
    private void showRoute(GeoPoint startPt, GeoPoint endPt, String endName) {
		// Coordinates are stored as millionths of a degree, so 31230400 becomes 31.230400; the
		// store point serves as both the map center and the labelled query.
		String pStr = "geo:%.6f,%.6f?q=%.6f,%.6f(%s)";
		String transStr = String.format(pStr,
				endPt.getLatitudeE6()/1E6, 
				endPt.getLongitudeE6()/1E6,
				endPt.getLatitudeE6()/1E6, 
				endPt.getLongitudeE6()/1E6,
				endName);
		Uri uri = Uri.parse(transStr);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Each listed package is tried in order. The first one that is installed and accepts the
        // intent wins, and an ActivityNotFoundException moves on to the next.
        for(String pakageStr : MAP_PACKAGES) {
        	if(findPackage(pakageStr)) {
        		intent.setPackage(pakageStr);
		        try {
		        	startActivity(intent);
		        	return;
		        } catch (ActivityNotFoundException e) {
		        	// ignore
		        }
        	}
        }
        
        // Reached only when no listed app opened the route; unlike the geo URI, the web fallback
        // also uses the start point.
        showRouteInMapWap(startPt, endPt);
    }
    
    /**
     * Returns true when the package manager knows the package; a missing one throws
     * NameNotFoundException and yields false.
     */
    private boolean findPackage(String packageName) {
    	try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
			return (packageInfo != null);
		} catch (PackageManager.NameNotFoundException e) {
		}
    	return false;
    }
    
    private void showRouteInMapWap(GeoPoint startPt, GeoPoint endPt) {
		// Directions request from the start point to the end point, both converted from millionths
		// of a degree; if no app can open it, only the stack trace is printed.
		String pStr = "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f&hl=zh&dirflg=w";
		String transStr = String.format(pStr,
				startPt.getLatitudeE6()/1E6, 
				startPt.getLongitudeE6()/1E6, 
				endPt.getLatitudeE6()/1E6, 
				endPt.getLongitudeE6()/1E6);
		Uri uri = Uri.parse(transStr);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

	protected Context getContext(){
		return this;
	}

	/**
	 * Null until initOperator has picked a mode.
	 */
	protected String getPageName(){
		return pageName;
	}

	/**
	 * Empty hook that onDestroy runs before the superclass tears down.
	 */
	protected void onPreDestroy(){}

	@Override
	protected void onResume() {
		super.onResume();
		// Statistics page lifecycle: created in initOperator, entered here, left in onPause and
		// destroyed in onDestroy, each time under the current pageName.
		TBS.Page.enter(this.getPageName());
	}

	@Override
	protected void onPause() {
		TBS.Page.leave(this.getPageName());
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		TBS.Page.destroy(this.getPageName());
		
		onPreDestroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
        // Closes any open category selector first. Inside NearbyActivity the map view is slid out
        // instead of finishing; otherwise the activity finishes with a slide-right exit.
        NearbyCategoryManager.dismiss();

		TBS.Page.goBack();
		Context context = getParent();
		if(context instanceof NearbyActivity) {
			 ((NearbyActivity)context).exitSlipView();
		} else {
			 super.onBackPressed();
			 setFinishAnimation();
		}
 	}
	
	/**
	 * mIsInit marks the listener used for the first location at startup: it neither asks about a
	 * city mismatch nor queries shops afterwards, leaving data loading to the initData call in
	 * initOperator.
	 */
	class MapViewLocationListener implements LocationManager.LocationChangedListener{

		private final boolean mIsInit;

		public MapViewLocationListener(Boolean isInit){
			mIsInit = isInit;
		}
		
		@Override
		public void onLocationChanged(LocationInfo gpsInfo, LocationInfo lbsInfo) {
          // Counts as a mismatch only when both results and both city ids are non-null and the ids
          // differ.
          if((gpsInfo != null) && (lbsInfo != null) && (gpsInfo.getCityId() != null) && (lbsInfo.getCityId() != null) && (gpsInfo.getCityId().equals(lbsInfo.getCityId()) == false)) {
              //如果GPS定位得到的cityId与Lbs定位得到的cityId不相同，则需要向用户请求切换到Lbs定位
              Activity activity = MapViewActivity.this;
              // Walks up getParent to the outermost activity, which then hosts the dialog.
              Activity tempActivity = activity;
              while(tempActivity != null) {
            	  activity = tempActivity;
            	  tempActivity = tempActivity.getParent();
              }
              
              if(!mIsInit) {
            	  new AlertDialog.Builder(activity).setTitle(R.string.hint_title_ask_change_to_lbs_location)
            	  .setMessage(getString(R.string.hint_message_ask_change_to_lbs_location, gpsInfo.getCityName(), gpsInfo.getCityName()))
            	  .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            		  
            		  @Override
            		  public void onClick(DialogInterface dialog, int which) {
            			  // Yes switches to the network-based location and queries shops again.
            			  resetToLbsLocation(locMgr);
            		  }
            	  })
            	  .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            		  
            		  @Override
            		  public void onClick(DialogInterface dialog, int which) {
            			  // No keeps the current location and only ends the progress tip.
            			  operator.notifyProgressComplete();
            		  }
            	  }).setCancelable(false).create().show();
            	  return;
              } else if((gpsInfo != null) && (lbsInfo != null) && (gpsInfo.getCityId() != null) && (lbsInfo.getCityId() != null) && (gpsInfo.getCityId().equals(lbsInfo.getCityId())) != false) {
            	  //GPS定位与Lbs定位结果相同时，直接切换到Lbs定位
            	  resetToLbsLocation(locMgr);
            	  return;
              }
          }

          // For matching cities, a missing result or startup, gpsInfo (when not null) becomes the
          // current position and the operator is rebuilt.
          initByLocationInfo(gpsInfo);
          initOperator(inputIntent);

          if(!mIsInit) {
        		operator.executeTransaction(mGeoPoint);
          }
		}
		
		@Override
		public void onQueryAddressFailed() {
			// Both failure callbacks hide the progress tip and show an error toast.
			onProgressComplete();
			UiHelper.showToast(getContext().getString(R.string.gps_error_title), true);
		}
		
		@Override
		public void onLocationUpdateFailed() {
			onProgressComplete();
			UiHelper.showToast(getContext().getString(R.string.gps_error_check_hint), true);
		}
	}

	/**
	 * Posted by onProgressComplete to fade the tip out once its minimum display time has passed.
	 */
	private Runnable dismissRunnable = new Runnable() {

		@Override
		public void run() {
			progressTip.startAnimation(fadeOut);
		}
	};

	@Override
	public void onProgressBegin() {
		// A tip that is already visible or fading in is left alone and keeps its original start
		// time.
		if(progressTip.getVisibility() != View.VISIBLE) {
			startTime = System.currentTimeMillis();
			progressTip.startAnimation(fadeIn);
		}
	}

	@Override
	public void onProgressComplete() {
		// Keeps the tip up for at least PROGRESS_SHOW_TIME. Work that finishes after 500 ms posts
		// the fade-out 1500 ms later; after 2500 ms the tip fades at once. A tip that is already
		// GONE is ignored.
		if(progressTip.getVisibility() != View.GONE) {
			long workTime = System.currentTimeMillis() - startTime;
			if(PROGRESS_SHOW_TIME > workTime) {
				handler.postDelayed(dismissRunnable, PROGRESS_SHOW_TIME - workTime);
			} else {
				progressTip.startAnimation(fadeOut);
			}
		}

	}

    protected void setFinishAnimation() {
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private Handler mHandler  = new Handler();

    /**
     * After a popup closes, waits 100 ms and fades the mask out only if the map selector is not
     * showing by then, so a selector that is open again keeps the mask.
     */
    private PopupWindow.OnDismissListener mDismissListener = new PopupWindow.OnDismissListener() {
        public void onDismiss() {

            mHandler.postDelayed(new Runnable(){
                public void run(){
                    if (!NearbyCategoryManager.isMapSelectorShowing()) {
                        hidePopupMask();
                    }
                }
            }, 100);
        }
    };

    public PopupWindow.OnDismissListener getDismissListener() {
        return mDismissListener;
    }
}
