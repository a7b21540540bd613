/*
 * Shows the nearby shop list inside NearbyActivity: it hosts a NearbyShopListFragment, a city
 * button, three category buttons whose popups NearbyCategoryManager draws, and a banner header
 * that OperateActivityInitTask loads. The parent reads its selection and dismiss listeners at
 * creation and calls hideMapSwitch, showMapSwitch, getShops and getCategoryText as its map menu
 * opens and closes. Location changes reported by the fragment update the city button and reload
 * the banner when the city id changes, while selector picks relabel their button and refresh the
 * list. Activities are started through the parent, so results return via
 * NearbyActivity.onActivityResult, and mCityId keeps the shown city in step across storage,
 * location callbacks and onResume.
 */
package com.taobao.ecoupon.activity;

import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseFragmentActivity;
import com.taobao.ecoupon.fragment.NearbyShopListFragment;
import com.taobao.ecoupon.location.LocationManager;
import com.taobao.ecoupon.model.LocationInfo;
import com.taobao.ecoupon.model.NearbyShopCategory;
import com.taobao.ecoupon.model.OperateActivity;
import com.taobao.ecoupon.model.ShopInfo;
import com.taobao.ecoupon.model.UserInfo;
import com.taobao.ecoupon.storage.CityStorage;
import com.taobao.ecoupon.storage.FirstRunStorage;
import com.taobao.ecoupon.transaction.ImageDownloader;
import com.taobao.ecoupon.transaction.NearbyShopListTransaction;
import com.taobao.ecoupon.transaction.QueryOperateActivity;
import com.taobao.ecoupon.uihelper.UiHelper;
import com.taobao.ecoupon.utils.NearbyCategoryManager;
import com.taobao.ecoupon.utils.NearbyCategoryManager.CategoryIndex;
import com.taobao.ecoupon.utils.UrlChecker;
import com.taobao.wireless.android.utils.Build;

import java.util.List;

public class NearbyHomeActivity extends BaseFragmentActivity {
    public static final int REQUEST_CODE_CHANGE_CITY = 200;
    public static final int REQUEST_CODE_NEAR_BY_MAP = 210;
    public static final String GROUP_ID = "NEARBY_HOME_ACTIVITY";

    /**
     * Installed on the fragment in setShopFragment; a null location is ignored, a null city id
     * hides the banner, and a new city id reloads the banner, including the first one seen while
     * mCityId is still null.
     */
    private LocationManager.LocationChangedListener locationChangedListener = new LocationManager.LocationChangedListener() {
        @Override
        public void onQueryAddressFailed() {
        }

        @Override
        public void onLocationChanged(LocationInfo location,
                LocationInfo reportedLocation) {
            if (location != null) {
                setViewText(R.id.change_city_button, location.getCityName());
                String newCityId = location.getCityId();
                if (newCityId == null) {
                    // Relies on mShopListFragment, which setCurrentShopList creates during
                    // onCreate.
                    ImageView activityView = (ImageView) mShopListFragment
                            .getHeaderView();
                    activityView.setVisibility(View.GONE);
                } else {
                    // For example, mCityId "A" and a new id "B" start a banner reload, while "A"
                    // again skips it; mCityId is then stored either way.
                    if (mCityId == null || !newCityId.equals(mCityId)) {
                        new OperateActivityInitTask().execute();
                    }
                    mCityId = location.getCityId();
                }
            }
        }

        @Override
        public void onLocationUpdateFailed() {

        }
    };
    private NearbyShopCategory mCurrentCategory;
    private static final String ALL_SHOP_FRAG_TAG = "ALL_SHOP_FRAG_TAG";
    private static final int TRANSITION_TIME = 300;

    private ImageView mIndicator;
    private View mMaskView;
    private TransitionDrawable mMaskDrawable;

    private View mCurrentSelectedView;
    private NearbyShopListFragment mShopListFragment;
    /**
     * The base handler runs first; the button label always follows the pick, but the list reloads
     * only when interestedPoiHasBeenSelected is true, and refreshWhenCancell is only passed to the
     * base.
     */
    private NearbyCategoryManager.OnSelectedListener mSelectedListener = new NearbyCategoryManager.OnSelectedListener() {
        @Override
        public void onSelected(CategoryIndex index, String itemText,
                String itemValue, boolean interestedPoiHasBeenSelected,
                boolean refreshWhenCancell) {
            super.onSelected(index, itemText, itemValue,
                    interestedPoiHasBeenSelected, refreshWhenCancell);
            setSelectButtonText(index, itemText);
            if (interestedPoiHasBeenSelected) {
                refreshShopList();
            }
        }
    };

    /**
     * The arrow hides at once, but the mask fades back only if no selector is showing 100 ms
     * later, so a selector opened right after this dismissal keeps the mask.
     */
    private PopupWindow.OnDismissListener mDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            mIndicator.setVisibility(View.INVISIBLE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!NearbyCategoryManager.isShowing()) {
                        hidePopupMask();
                    }
                }
            }, 100);
        }
    };

    public void onSetGpsBtnClicked(View view) {
        Intent gpsOptionsIntent = new Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(gpsOptionsIntent);
    }

    @Override
    public void onSetNetworkBtnClicked(View view) {
        Intent intent = new Intent(
                android.provider.Settings.ACTION_SETTINGS);
        startActivity(intent);
    }

    /**
     * Opening the parent's menu fires NearbyActivity's onOpened handler, which hands the shop list
     * to the map.
     */
    public void onShowMapClicked(View view) {
        ((NearbyActivity) getParent()).showSlipView();
    }

    public void onRefreshBtnClicked(View view) {
        mShopListFragment.refresh();
    }

    /**
     * The switch becomes visible only when the slide-in animation ends; hideMapSwitch uses
     * INVISIBLE, so the view keeps its layout space between the two.
     */
    public void showMapSwitch() {
        final View view = findViewById(R.id.nearby_map_switcher);
        if (view != null) {
            Animation animation = AnimationUtils.loadAnimation(
                    NearbyHomeActivity.this, R.anim.slide_in_right);
            animation.setAnimationListener(new Animation.AnimationListener() {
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
            view.startAnimation(animation);
        }
    }

    public void hideMapSwitch() {
        View view = findViewById(R.id.nearby_map_switcher);
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearbyhome);
        // setCurrentShopList must precede initOperateActivityView because the banner task draws
        // into the fragment's header view, and initPopupSelector must run before any selector
        // button is tapped.
        updateCurrentCityShow();
        setCurrentShopList();
        initPopupSelector();
        setSearchLongClickListener();
        initOperateActivityView();
        initIndicators();
    }

    private void showIndicators() {
        findViewById(R.id.nearby_indicator_mask).setVisibility(View.VISIBLE);
        findViewById(R.id.nearby_map_switcher_indicator).setVisibility(
                View.VISIBLE);
        findViewById(R.id.nearby_search_btn_indicator).setVisibility(
                View.VISIBLE);
    }

    private void removeIndicators() {
        findViewById(R.id.nearby_indicator_mask).setVisibility(View.GONE);
        findViewById(R.id.nearby_map_switcher_indicator).setVisibility(
                View.GONE);
        findViewById(R.id.nearby_search_btn_indicator).setVisibility(
                View.GONE);
    }

    // the guide indicators are shown only on the first run
    private void initIndicators() {
        // get() is false on the first run; set() then records the run, so later launches remove
        // the indicators.
        boolean visiable = !FirstRunStorage.getInstance().get();
        if (visiable) {
            showIndicators();
        } else {
            removeIndicators();
        }
        FirstRunStorage.getInstance().set();
    }

    public void onRemoveIndicatorsClicked(View view) {
        removeIndicators();
    }

    public void onOperateActivityClicked(View view) {
        // Nothing happens until a banner has loaded, because mOperateActivity is set only when the
        // query returns data.
        if (mOperateActivity != null
                && !TextUtils.isEmpty(mOperateActivity.getUrl())) {
            String url = mOperateActivity.getUrl();
            url = initUrl(url);
            Intent intent = new Intent(this, BrowserActivity.class);
            intent.putExtra(getString(R.string.browser_init_url), url);
            startActivity(intent);
        }
    }

    private void initCityChangeListener() {
        // Registered again on each updateCurrentCityShow call; a city change re-reads the city
        // into the button and mCityId.
        Build.setCityChangeListener(new LocationManager.CityChangeListener() {
            @Override
            public void onCityChanged() {
                updateCurrentCityShow();
            }
        });
    }

    // appends the session id for trusted hosts and makes sure the url has a scheme
    private String initUrl(String url) {
        String retUrl = url;
        if (UrlChecker.checkUrlAuthority(url)) {
            String whichMark = url.contains("?") ? "&" : "?";
            String sid = UserInfo.getSid();
            retUrl += sid == null ? "" : whichMark + "sid=" + sid;
        }
        if (!retUrl.startsWith("http")) {
            retUrl = "http://" + retUrl;
        }
        return retUrl;
    }

    private void initOperateActivityView() {
        new OperateActivityInitTask().execute();
    }

    private void setSearchLongClickListener() {
        View searchButton = findViewById(R.id.nearby_search_button);
        searchButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(NearbyHomeActivity.this,
                        QbarScannerActivity.class);
                startActivity(intent);
                // Returning true consumes the long press, so the normal search click is not also
                // fired.
                return true;
            }
        });
    }

    @Override
    public void onBack(View view) {
        onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        cancelBackButton();
        setTitle("");
        // mBackFromMap is set by onClick when the map was opened; on return, a location city
        // differing from mCityId updates the button and id and reloads the list, while a null
        // mCityId or location skips this.
        if (mBackFromMap) {
            mBackFromMap = false;
            LocationInfo location = ((ECouponApplication) getApplication())
                    .getLocationManager().getLocation();
            if (location != null && mCityId != null
                    && !mCityId.equals(location.getCityId())) {
                setViewText(R.id.change_city_button, location.getCityName());
                mCityId = location.getCityId();
                mShopListFragment.refresh();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a changed city for the change-city request reloads the city, the loading views and
        // the banner. The base class still gets every result.
        if (requestCode == REQUEST_CODE_CHANGE_CITY
                && resultCode == ChangeCityActivity.RESULT_CODE_CITY_CHANGED) {
            updateCurrentCityShow();
            if (null != mShopListFragment) {
                mShopListFragment.showLoadingViews();
            }
            new OperateActivityInitTask().execute();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onPersonClicked(View view) {
        Intent intent = new Intent(this, PersonActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onSearchClicked(View view) {
        Intent intent = new Intent(this, SearchHomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public boolean isSkipClickAndResetState() {
        // Read-and-reset: reports whether showPopup has run since the last call, and clears the
        // flag so each popup is reported once.
        boolean ret = this.mSkipClick;
        mSkipClick = false;
        return ret;
    }

    public NearbyShopListTransaction.ShopListResult getShops(int num) {
        NearbyShopListTransaction.ShopListResult ret = null;
        if (mShopListFragment != null) {
            // Returns null when there is no fragment or no list; the result's count is the size of
            // the returned list.
            List<ShopInfo> shops = mShopListFragment.getShopInfos(num);
            if (shops != null) {
                ret = new NearbyShopListTransaction.ShopListResult(shops, shops.size());
            }
        }
        return ret;
    }

    private void initPopupSelector() {
        mIndicator = (ImageView) findViewById(R.id.nearby_selector_indicator);
        mMaskView = findViewById(R.id.nearby_fs_mask);
        // The mask's background must be a TransitionDrawable; showPopupMask and hidePopupMask fade
        // between its layers over 300 ms.
        mMaskDrawable = (TransitionDrawable) mMaskView.getBackground();
    }

    public NearbyCategoryManager.OnSelectedListener getOnselectedListener() {
        return mSelectedListener;
    }

    public PopupWindow.OnDismissListener getOnDismissLister() {
        return mDismissListener;
    }

    private void showPopupMask() {
        mMaskDrawable.startTransition(TRANSITION_TIME);
    }

    private void hidePopupMask() {
        mMaskDrawable.reverseTransition(TRANSITION_TIME);
    }

    private void setSelectButtonText(CategoryIndex index, String itemText) {
        Button button = null;
        // COUNT and any other index leave button null, so no label changes.
        switch (index) {
        case DIRECTORY:
            button = (Button) findViewById(R.id.nearby_directory_btn);
            break;
        case SORT:
            button = (Button) findViewById(R.id.nearby_sort_btn);
            break;
        case DISTANCE:
            button = (Button) findViewById(R.id.nearby_distance_btn);
            break;
        default:
            break;
        }
        if (button != null) {
            button.setText(itemText);
        }
    }

    private void refreshShopList() {
        // A fragment not attached yet keeps the refresh for its onActivityCreated.
        if (null != mShopListFragment) {
            mShopListFragment.refresh();
        }
    }

    public void updateCurrentCityShow() {
        initCityChangeListener();
        CityStorage.CityInfo cityInfo = CityStorage.getInstance().getCity();
        // A stored city is used only with both a name and an id; otherwise the current location
        // fills the button, falling back to default_city_name text, and with no location neither
        // the button nor mCityId changes.
        if (cityInfo == null || TextUtils.isEmpty(cityInfo.cityName)
                || TextUtils.isEmpty(cityInfo.cityId)) {
            LocationInfo location = ((ECouponApplication) getApplication())
                    .getLocationManager().getLocation();
            if (location != null) {
                if (!TextUtils.isEmpty(location.getCityName())) {
                    setViewText(R.id.change_city_button, location.getCityName());
                } else {
                    setViewText(R.id.change_city_button,
                            getString(R.string.default_city_name));
                }
                mCityId = location.getCityId();
            }
        } else {
            setViewText(R.id.change_city_button, cityInfo.cityName);
            mCityId = cityInfo.cityId;
        }
    }

    public void onSelectorButtonClicked(View view) {
        // Tapping the open button again closes its popup; any other button opens its own popup and
        // loads selector contents if they are not loaded yet.
        if (view == mCurrentSelectedView) {
            mCurrentSelectedView = null;
            NearbyCategoryManager.dismiss();
        } else {
            showPopup(view);
            NearbyCategoryManager.getSelectorContentsIfNotGottonContent();
            mCurrentSelectedView = view;
        }
    }

    private void setCurrentShopList() {
        // The fragment is built once and reused on later calls.
        if (mShopListFragment == null) {
            ImageView adView = (ImageView) View.inflate(this,
                    R.layout.nearby_ad_view, null);
            mShopListFragment = new NearbyShopListFragment(false, true, adView);
        }
        setShopFragment(mShopListFragment, ALL_SHOP_FRAG_TAG,
                NearbyShopCategory.ALL);
    }

    private void setShopFragment(NearbyShopListFragment frag, String tag,
            NearbyShopCategory category) {
        // Set before the replace so the fragment's location updates reach this activity from the
        // start.
        frag.setExternalLocationChangedListener(this.locationChangedListener);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.replace(
                R.id.nearby_shop_list_fragment_container, frag, tag);
        // Calls onResume directly, so the back-button and title reset and the back-from-map check
        // also run during onCreate.
        onResume();
        // commitAllowingStateLoss lets the commit go through even after the activity state has
        // been saved.
        fragmentTransaction.commitAllowingStateLoss();
        // Kept for onClick, which passes it to the map as its category.
        mCurrentCategory = category;
    }

    private boolean mBackFromMap = false;
    private class OperateActivityInitTask extends
            AsyncTask<Void, Void, OperateActivity> {

        @Override
        protected OperateActivity doInBackground(Void... params) {
            // Runs on a background thread; onPostExecute then updates the header on the main
            // thread.
            return QueryOperateActivity
                    .queryOperateActivity();
        }

        @Override
        protected void onPostExecute(OperateActivity operateActivity) {
            if (operateActivity == null) {
                // A missing banner hides the header and shrinks it to 1x1 so the list shows no
                // blank gap.
                ImageView activityView = (ImageView) mShopListFragment
                        .getHeaderView();
                activityView.setVisibility(View.GONE);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        1, 1);
                activityView.setLayoutParams(params);
            } else {
                ImageView activityView = (ImageView) mShopListFragment
                        .getHeaderView();
                DisplayMetrics dm = getDisplayMetrics();
                int width = dm.widthPixels;
                // The banner height follows the screen width: a 720 px wide screen gives 720 * 10
                // / 64 = 112 px after integer division.
                int height = width * 10 / 64;
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                        width, height);
                activityView.setLayoutParams(params);
                activityView.setVisibility(View.VISIBLE);

                ImageDownloader imageDownloader = ((ECouponApplication) getApplication())
                        .getImageDownloader();
                imageDownloader.download(operateActivity.getImageUrl(),
                        activityView);
                // Saved only here, so onOperateActivityClicked opens a url only after a banner has
                // loaded.
                mOperateActivity = operateActivity;
            }
        }
    }

    public void onClick(View view) {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 100 ms, then starts the map as a child of the parent with the current
        // category, and flags the return so onResume rechecks the city.
        vibrator.vibrate(100);

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(getString(R.string.map_view_category_input),
                mCurrentCategory);
        intent.setClass(this, MapViewActivity.class);
        ((NearbyActivity) getParent()).startChildActivity(
                MapViewActivity.GROUP_ID, intent);
        mBackFromMap = true;

    }

    public void onChangeCityClick(View view) {
        Intent intent = new Intent();
        intent.setClass(this, ChangeCityActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CHANGE_CITY);
        // The change-city result itself arrives through onActivityResult; this listener refreshes
        // the list once NearbyCategoryManager reports its contents complete.
        NearbyCategoryManager
                .setContentCompleteListener(new NearbyCategoryManager.ContentCompleteListener() {
                    @Override
                    public void onContentCompleteListener() {
                        refreshShopList();
                    }
                });
    }

    @Override
    public void startActivity(Intent intent) {
        // Launching through the parent keeps new activities above the group, and makes results
        // land in NearbyActivity, which forwards them here.
        getParent().startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        getParent().startActivityForResult(intent, requestCode);
    }

    private boolean mSkipClick = false;

    @Override
    public void onBackPressed() {
        // Order matters: an open map menu is closed first (also dismissing selectors), then an
        // open selector popup, and only then the double-press exit check.
        if (((NearbyActivity) getParent()).isSlipViewShowing()) {
            NearbyCategoryManager.dismiss();
            ((NearbyActivity) getParent()).exitSlipView();
        } else if (NearbyCategoryManager.isShowing()) {
            dismissPopup();
        } else {
            checkExit();
        }
    }

    public String getCategoryText() {
        Button button = (Button) findViewById(R.id.nearby_directory_btn);
        // Returns the directory button's label, or null when the button is not in the layout.
        return button == null ? null : button.getText().toString();
    }

    private void showPopup(View buttonView) {
        mIndicator.setVisibility(View.VISIBLE);
        showPopupMask();

        // center the indicator arrow under the clicked button
        int x = buttonView.getLeft() + buttonView.getWidth() / 2;
        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) mIndicator
                .getLayoutParams();
        layoutParams.x = x - mIndicator.getWidth() / 2;
        mIndicator.setLayoutParams(layoutParams);

        CategoryIndex categoryIndex = getCategoryIndex(buttonView);
        int xoff = (int) getResources().getDimension(
                R.dimen.nearby_radio_btn_margion);
        // The popup is anchored to the button and shifted left by the nearby_radio_btn_margion
        // dimension.
        NearbyCategoryManager.showSelector(categoryIndex, buttonView, -xoff,
                0);
        mSkipClick = true;
    }

    private CategoryIndex getCategoryIndex(View view) {
        CategoryIndex categoryIndex = null;
        int id = view.getId();
        // Any id other than the three selector buttons maps to COUNT.
        switch (id) {
        case R.id.nearby_directory_btn:
            categoryIndex = CategoryIndex.DIRECTORY;
            break;
        case R.id.nearby_sort_btn:
            categoryIndex = CategoryIndex.SORT;
            break;
        case R.id.nearby_distance_btn:
            categoryIndex = CategoryIndex.DISTANCE;
            break;
        default:
            categoryIndex = CategoryIndex.COUNT;
            break;
        }
        return categoryIndex;
    }

    private void dismissPopup() {
        NearbyCategoryManager.dismiss();
        // Clears the flag set by showPopup, so isSkipClickAndResetState reports nothing after a
        // back-dismissal.
        mSkipClick = false;
    }

    private boolean mCouldExit = false;

    @Override
    protected String getPageName() {
        return "附近列表";
    }

    // exits only when back is pressed twice within the delay
    private void checkExit() {
        if (mCouldExit) {
            // On the second press within 3500 ms, control passes to the base back handling instead
            // of finishing the process here.
            super.onBackPressed();
        } else {
            UiHelper.showToast("请再按一次退出券券", true);
            mCouldExit = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCouldExit = false;
                }
            }, 3500);
        }
    }

    private Handler mHandler = new Handler();
    /**
     * Last loaded banner; null until a query returns data, and a later empty result leaves it as
     * it was.
     */
    private OperateActivity mOperateActivity;
    /**
     * Id of the city shown on the button; null until storage or a location supplies one.
     */
    private String mCityId;
}
