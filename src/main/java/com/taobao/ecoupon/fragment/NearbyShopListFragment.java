/*
 * Shows nearby shops in a fragment whose container swaps between a loading spinner, an error page
 * and a pull-to-refresh list. initShopListContent is guarded by mIsUpdating so that only one load
 * runs at a time. It either requests the first page at once or first asks the LocationManager for
 * a fresh location through updateLocation, whose callbacks may ask the user whether to drop a
 * manual city that differs from the detected one. updateShopListContent sends the page request,
 * and its callbacks fill the adapter, show the list and clear mIsUpdating through
 * resetUpdatingState. A load that ends without clearing that flag makes every later refresh and
 * pull-to-refresh do nothing.
 */
package com.taobao.ecoupon.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.ECouponDetailActivity;
import com.taobao.ecoupon.activity.NearbyHomeActivity;
import com.taobao.ecoupon.activity.StoreActivity;
import com.taobao.ecoupon.adapter.NearbyShopListAdapter;
import com.taobao.ecoupon.location.LocationManager;
import com.taobao.ecoupon.location.LocationManager.LocationChangedListener;
import com.taobao.ecoupon.model.LocationInfo;
import com.taobao.ecoupon.model.ShopInfo;
import com.taobao.ecoupon.transaction.NearbyShopListTransaction;
import com.taobao.ecoupon.transaction.NearbyShopListTransaction.NearbyShopListTransObserver;
import com.taobao.ecoupon.transaction.NearbyShopListTransaction.NearbyShopListTransParam;
import com.taobao.ecoupon.transaction.NearbyShopListTransaction.ShopListResult;
import com.taobao.ecoupon.uihelper.UiHelper;
import com.taobao.ecoupon.utils.NearbyCategoryManager;
import com.taobao.ecoupon.utils.NearbyCategoryManager.CategoryIndex;
import com.taobao.ecoupon.utils.NearbyCategoryManager.ContentFailedListener;
import com.taobao.ecoupon.view.SlipUpdateListView;
import com.taobao.ecoupon.view.SlipUpdateListView.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("ValidFragment")
public class NearbyShopListFragment extends BaseFragment {
    /**
     * Location sequence number read from the LocationManager when a load last recorded it;
     * initShopListContent compares it with the manager's current number.
     */
    private int mLocationSequence = 0;
    private ViewGroup mContainerView;
    /**
     * Page number sent with each request; nothing here changes it, so every load asks for page 1
     * and replaces the whole list.
     */
    private int mCurrentPage = 1;
    private NearbyShopListAdapter mShopListAdapter;
    private static final int DEFAULT_SHOP_LIST_SIZE = 10;
    /**
     * Set by compareAndSet when a load or pull-to-refresh starts, and cleared by
     * resetUpdatingState or by the dialog's yes button; while it is set, new loads are ignored.
     */
    private AtomicBoolean mIsUpdating = new AtomicBoolean(false);
    /**
     * Becomes true after a page with at least one shop arrives, and refresh clears it. While it is
     * false, initShopListContent records the manager's current sequence before loading.
     */
    private AtomicBoolean mFetchContentSuccess = new AtomicBoolean(false);
    /**
     * Handed to the adapter when the adapter is created; the item click handler reads shops from
     * it by list position.
     */
    private List<ShopInfo> mShopList = new ArrayList<ShopInfo>(DEFAULT_SHOP_LIST_SIZE);
    /**
     * When false, setFailedListener registers nothing and updateLocation does nothing.
     */
    private boolean mNeedUpdateLocation = true;
    private LayoutInflater mInflater;
    private String mKeyword;
    /**
     * When true, onActivityCreated starts the first load; refresh sets it when called before the
     * fragment has an activity, so the load waits until it is attached.
     */
    private boolean mInitOnCreated = true;
    private View mHeaderView;
    /**
     * True enables pull-to-refresh and the "no coupons" page for an empty result. False skips the
     * location lookup in initShopListContent and shows the no-search-result page with the keyword
     * instead.
     */
    private boolean mNeedRefreshListener = true;
    private SlipUpdateListView mListView;
    /**
     * Receives the location results and failures that this fragment handles, so the host can
     * follow them.
     */
    private LocationChangedListener mExternalLocationChangedListener;
    
    /**
     * Until the first location arrives, a location failure replaces the page with the network
     * error page; after that it only shows a toast.
     */
    private boolean mFirstRun = true;
    /**
     * Leaves the flags at their defaults: load on creation, pull-to-refresh on, location updates
     * on.
     */
    public NearbyShopListFragment() {
    }
    
    public NearbyShopListFragment(boolean initOnCreated, boolean needRefreshListener) {
        mInitOnCreated = initOnCreated;
        mNeedRefreshListener = needRefreshListener;
    }
    
    public NearbyShopListFragment(boolean initOnCreated, boolean needRefreshListener, boolean needUpdateLocation) {
        mInitOnCreated = initOnCreated;
        mNeedRefreshListener = needRefreshListener;
        mNeedUpdateLocation = needUpdateLocation;
    }
    
    /**
     * headerView is added above the list in showListView and shifts the positions that the item
     * click handler accepts.
     */
    public NearbyShopListFragment(boolean initOnCreated, boolean needRefreshListener, View headerView) {
        mInitOnCreated = initOnCreated;
        mNeedRefreshListener = needRefreshListener;
        mHeaderView = headerView;
    }
    
    @Override
    protected String getPageName() {
        return "附近商户列表";
    }
    
    @Override
    @SuppressLint("ValidFragment")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        createPage();
        // The container view is kept across view recreation; on reuse, removeAllViews on its old
        // parent detaches it, along with any siblings, before it is returned again.
        if (mContainerView == null) {
            mContainerView = (ViewGroup) inflater.inflate(R.layout.nearby_shop_list_fragment, container, false);
        } else {
            ((ViewGroup) mContainerView.getParent()).removeAllViews();
        }

        // mInflater must be set before showLoadingHint and showErrorPage, which do nothing while
        // it is null.
        mInflater = inflater;
        showLoadingHint();
        setFailedListener();
        return mContainerView;
    }
    
    /**
     * Only a NearbyHomeActivity host is told to redraw its city display; other hosts are left
     * alone.
     */
    private void updateCurrentCityShow() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof NearbyHomeActivity) {
            ((NearbyHomeActivity) activity).updateCurrentCityShow();
        }
    };
    
    /**
     * Hooks the location lookup, through addListenerIfIsLocating, and category content loading so
     * that a failure replaces the spinner with the network error page. The success callback is
     * empty because loads are started from initShopListContent and updateLocation.
     */
    private void setFailedListener() {
        if (mNeedUpdateLocation) {
            // Relies on getActivity() being non-null, which holds when this runs from
            // onCreateView.
            ECouponApplication tempApplication = (ECouponApplication) getActivity().getApplication();
            LocationManager tempLocationManager = tempApplication.getLocationManager();
            if (tempLocationManager != null) {
                tempLocationManager.addListenerIfIsLocating(new LocationChangedListener() {
                    @Override
                    public void onLocationChanged(LocationInfo location, LocationInfo manualLocation) {
                    }

                    @Override
                    public void onLocationUpdateFailed() {
                        showErrorPage(R.layout.network_error_page);
                        updateCurrentCityShow();
                    }

                    @Override
                    public void onQueryAddressFailed() {
                        showErrorPage(R.layout.network_error_page);
                        updateCurrentCityShow();
                    }
                });
            }
            
            NearbyCategoryManager.setContentFailedListener(new ContentFailedListener() {
                @Override
                public void onContentFailed() {
                    showErrorPage(R.layout.network_error_page);
                }
            });
        }
    }
    
    public void refresh() {
        refresh(null);
    }
    
    /**
     * Before attach, the keyword is stored and mInitOnCreated is set so onActivityCreated performs
     * the load. After attach, a null keyword keeps the previous one. If a load is already running,
     * the guarded initShopListContent does nothing, so this call only shows the spinner.
     */
    public void refresh(String keyword) {
        if (getActivity() == null) {
            mInitOnCreated = true;
            mKeyword = keyword;
        } else {
            if (keyword != null) {
                mKeyword = keyword;
                if(mShopListAdapter != null){
                	mShopListAdapter.setKeyword(mKeyword);
                }
            }
            showLoadingHint();
            // Clearing this makes initShopListContent record the manager's current location
            // sequence on this load.
            mFetchContentSuccess.set(false);
            initShopListContent(getActivity(), mKeyword);
        }
    }
    
    public void setExternalLocationChangedListener(LocationChangedListener listener) {
        mExternalLocationChangedListener = listener;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (mInitOnCreated) {
            // The load starts before the superclass call, using the keyword stored by an earlier
            // refresh, if any.
            initShopListContent(getActivity(), mKeyword);
        }
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // After this, outState always holds at least one entry.
        if (outState.isEmpty()) {
            outState.putBoolean("bug:fix", true);
        }
    }

    public List<ShopInfo> getShopInfos(int num) {
        // Returns null until initShopListContent has created the adapter.
        return mShopListAdapter == null ? null : mShopListAdapter.getShops(num);
    }

    /**
     * Creates the adapter on first use, then loads at most once at a time. If there is no manager,
     * the manager already has a location with a city id, or the fragment is in search mode, it
     * clears the list and requests the page at once. Otherwise it asks for a new location and lets
     * updateLocation's callback request the page.
     */
    private void initShopListContent(Activity activity, String keyword) {
    	if(mShopListAdapter == null) {
    		mShopListAdapter = new NearbyShopListAdapter(mShopList, getActivity());
    	}
        // When another load is running, the whole body is skipped, including setting the keyword
        // on the adapter.
        if (mIsUpdating.compareAndSet(false, true)) {
            ECouponApplication tempApplication = (ECouponApplication) activity.getApplication();
            LocationManager tempLocationManager = tempApplication.getLocationManager();

            if (tempLocationManager == null
                    || (tempLocationManager.getLocation() != null 
                        && tempLocationManager.getLocation().getCityId() != null)
                    || !mNeedRefreshListener) {
                if (tempLocationManager == null
                        || mLocationSequence >= tempLocationManager.getLocationSequence() && mFetchContentSuccess.get()) {
                    mShopListAdapter.stopAppending();
                    mShopListAdapter.clear();
                    mShopListAdapter.notifyDataSetChanged();
                    updateShopListContent(
                            tempLocationManager == null ? null : tempLocationManager.getLocation(), 
                            keyword, 
                            false
                    );
                } else {
                    mLocationSequence = tempLocationManager.getLocationSequence();
                    mShopListAdapter.stopAppending();
                    mShopListAdapter.clear();
                    mShopListAdapter.notifyDataSetChanged();
                    updateShopListContent(
                            tempLocationManager.getLocation(), 
                            keyword, 
                            false
                    );
                }
            } else {
            	// The current rows stay visible while the location is looked up; only appending
            	// stops.
            	mShopListAdapter.stopAppending();
                updateLocation(tempLocationManager);
            }
            
            // The adapter gets the keyword right after the load starts, not when its result
            // arrives.
            mShopListAdapter.setKeyword(keyword);
        }
    }
    
    /**
     * Asks the manager for a new location and decides from the result which location the list is
     * loaded for.
     */
    private void updateLocation(LocationManager locationManager) {
        if (mNeedUpdateLocation) {
            locationManager.updateLocation(new LocationChangedListener() {
                @Override
                public void onLocationChanged(LocationInfo location, LocationInfo manualLocation) {
                    // Any success, whichever branch follows, ends the first run, so later failures
                    // show a toast instead of the error page.
                    mLocationSequence = locationManager.getLocationSequence();
                    mFirstRun = false;
                    // Dialog case: both the detected and the manual location have city ids and the
                    // cities differ.
                    if (location != null 
                            && manualLocation != null 
                            && manualLocation.getCityId() != null
                            && location.getCityId() != null
                            && !location.getCityId().equals(manualLocation.getCityId())) { //两个地址都已经有了并且不同一个城市
                        Activity activity = getActivity();
                        // When this activity is nested in a parent activity, the dialog is built
                        // on the parent.
                        if (activity != null && activity.getParent() != null) {
                            activity = activity.getParent();
                        }
                        
                        if (activity != null) {
                            new Builder(activity)
                            .setTitle(R.string.hint_title_ask_change_to_lbs_location)
                            .setMessage(getString(R.string.hint_message_ask_change_to_lbs_location,
                                          location.getCityName(), location.getCityName()))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Yes clears the update flag directly, sets the sort setting
                                    // to "zb" and drops the manual location. resetToLbsLocation
                                    // passes cityChanged true, so no list request is sent from
                                    // this click.
                                    mIsUpdating.set(false);
                                    NearbyCategoryManager.setCategorySetting(CategoryIndex.SORT, "zb");
                                    resetToLbsLocation(locationManager);
                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // No keeps the manual location, reports it as both arguments,
                                    // and loads the list with the stored keyword.
                                    if (mExternalLocationChangedListener != null) {
                                        mExternalLocationChangedListener.onLocationChanged(manualLocation, manualLocation);
                                    }
                                    updateShopListContent(manualLocation, mKeyword, false);
                                }
                            })
                            .setCancelable(false)
                            .create().show();
                        }
                    } else if (location != null && manualLocation != null && manualLocation.getCityId().equals(location.getCityId())){
                        // Both locations are in the same city, so the manual setting is dropped. The
                        // city stays, so no new category content reloads the list: it reloads here.
                        resetToLbsLocation(locationManager);
                        updateShopListContent(locationManager.getLocation(), mKeyword, false);
                    } else {
                        // Also taken when either location is null; the page is requested with a
                        // null keyword, not the stored one.
                        if (mExternalLocationChangedListener != null) {
                            mExternalLocationChangedListener.onLocationChanged(location, manualLocation);
                        }
                        updateShopListContent(location, null, false);
                    }
                }

                @Override
                public void onLocationUpdateFailed() {
                    // The flag is cleared first so that pull-to-refresh can start a new attempt
                    // after the error.
                    resetUpdatingState();
                    if (mFirstRun) {
                        showErrorPage(R.layout.network_error_page);
                    } else {
                        UiHelper.showToast("访问网络出错，请检查网络", true);
                    }
                    if (mExternalLocationChangedListener != null) {
                        mExternalLocationChangedListener.onLocationUpdateFailed();
                    }
                }

                @Override
                public void onQueryAddressFailed() {
                    resetUpdatingState();
                    if (mFirstRun) {
                        showErrorPage(R.layout.network_error_page);
                    } else {
                        UiHelper.showToast("访问网络出错，请检查网络", true);
                    }
                    if (mExternalLocationChangedListener != null) {
                        mExternalLocationChangedListener.onQueryAddressFailed();
                    }
                }
            });
        }
    }
    
    /**
     * Clears the manual location and reports the detected location to the external listener.
     * updateShopListContent gets cityChanged true, so this sends no page request.
     */
    private void resetToLbsLocation(LocationManager locationManager) {
        locationManager.clearManualLocation();
        LocationInfo location = locationManager.getLocation();
        if (mExternalLocationChangedListener != null) {
            mExternalLocationChangedListener.onLocationChanged(location, locationManager.getManualLocation());
        }
        updateShopListContent(location, mKeyword, true);
    }
    
    /**
     * Requests the page only when cityChanged is false; its callbacks show the list, an
     * empty-result page or the network error page, and each callback then clears the update state.
     */
    private void updateShopListContent(LocationInfo locationInfo, String keyword, boolean cityChanged) {
        if (!cityChanged){
            NearbyShopListTransParam tempTransParam = new NearbyShopListTransParam(
                    mCurrentPage,
                    GlobalConfig.getNearbyShopPageSize(),
                    keyword
                    );
            NearbyShopListTransaction.getNearbyShopList(tempTransParam, new NearbyShopListTransObserver() {
                @Override
                public void onSuccess(ShopListResult result) {
                    // Only a non-empty result replaces the list and sets mFetchContentSuccess; an
                    // empty result leaves the previous rows in the adapter but covers them with an
                    // error page.
                    if (result.shopInfoList.size() > 0) {
                        replaceShopList(result);
                        initSlipListView(mContainerView);
                        mFetchContentSuccess.set(true);
                    } else {
                        if (mNeedRefreshListener) {
                            showErrorPage(R.layout.nocoupon_error_page);
                        } else {
                            View tempView = showErrorPage(R.layout.no_search_result_error_page);
                            if (tempView != null) {
                                TextView textView = (TextView)tempView.findViewById(R.id.no_search_result_error_text);
                                // A null keyword is shown as an empty string in the no-result
                                // message.
                                String keyword = mKeyword == null ? "" : mKeyword;
                                textView.setText("搜索不到" + keyword + "有关的优惠券");
                            }
                        }
                    }
                    // Runs after both the shops and the empty-result branch, so the refresh
                    // indicator stops either way.
                    resetUpdatingState();
                }
                
                @Override
                public void onError() {
                    showErrorPage(R.layout.network_error_page);
                    resetUpdatingState();
                }

                @Override
                public void onFailed() {
                    showErrorPage(R.layout.network_error_page);
                    resetUpdatingState();
                }
            }, true);
        }
    }
    
    /**
     * Appending restarts only after the new first page is in the adapter and the list has been
     * notified.
     */
    private void replaceShopList(ShopListResult result) {
        mShopListAdapter.clear();
        mShopListAdapter.addAll(result.shopInfoList);
        mShopListAdapter.notifyDataSetChanged();
        mShopListAdapter.restartAppending();
    }

    /**
     * Runs on each showListView call, so the listeners are set again after every successful load.
     */
    private void setListViewListeners() {
        if (mNeedRefreshListener) {
            mListView.setonRefreshListener(new OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh uses the same guard as initShopListContent; with no location
                    // manager, the state is reset at once so the refresh indicator stops.
                    if (mIsUpdating.compareAndSet(false, true)) {
                        ECouponApplication tempApplication = (ECouponApplication) getActivity().getApplication();
                        LocationManager tempLocationManager = tempApplication.getLocationManager();
                        if (tempLocationManager != null) {
                        	mShopListAdapter.stopAppending();
                            updateLocation(tempLocationManager);
                        } else {
                            resetUpdatingState();
                        }
                    }
                }
            });
        }
        
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Activity activity = getActivity();
                // The click is ignored when the host is a NearbyHomeActivity whose
                // isSkipClickAndResetState returns true.
                if (activity == null 
                        || !(activity instanceof NearbyHomeActivity)
                        || !((NearbyHomeActivity) activity).isSkipClickAndResetState()) {
                    // ListView positions count header rows first. With a header and 10 shops,
                    // positions 2 to 11 pass, and position 2 maps to shop 0.
                    int headerCount = 1;
                    if (mHeaderView == null) {
                        headerCount = 0;
                    }
                    
                    // Without a header, positions 1 to 10 pass for 10 shops, and position 1 maps
                    // to shop 0; one row above any header is never treated as a shop.
                    if (position > headerCount && position < mShopList.size() + 1 + headerCount) {
                        int itemId = position - 1 - headerCount;
                        if (activity != null) {
                            String storeId = mShopList.get(itemId).getStoreId();
                            String storeName = mShopList.get(itemId).getTitle();
                            // A shop with more than one coupon opens its store page by id and
                            // name; otherwise its single coupon opens by auction id.
                            if(mShopList.get(itemId).getCouponCount() > 1){
                                
                                Intent intent = new Intent(activity, StoreActivity.class);
                                intent.putExtra(activity.getString(R.string.query_store_ecoupon_extra_storeid), storeId);
                                intent.putExtra(activity.getString(R.string.query_store_ecoupon_extra_storename), storeName);
                                activity.startActivity(intent);
                            } else {
                                Intent intent = new Intent(activity, ECouponDetailActivity.class);
                                intent.putExtra(getString(R.string.query_store_ecoupon_extra_auctionid), mShopList.get(itemId).getAuctionId());
                                activity.startActivity(intent);
                            }
                        }
                    }
                }
            }
        });
    }
    
    /**
     * The list view is inflated once and reused, so the header is added only on that first
     * inflation.
     */
    private void showListView() {
        if (mListView == null) {
            mListView = (SlipUpdateListView) mInflater.inflate(R.layout.nearby_list_view, null);
            if (mHeaderView != null) {
                mListView.addHeaderView(mHeaderView);
            }
        }
        
        // Replaces whatever the container shows, such as the spinner or an error page, with the
        // list.
        mContainerView.removeAllViews();
        mContainerView.addView(mListView);
        setListViewListeners();
    }
    
    private void initSlipListView(View view) {
        showListView();
        // The adapter is set again on each successful load, even when the list view is being
        // reused.
        mListView.setAdapter(mShopListAdapter);
        mShopListAdapter.notifyDataSetChanged();
    }

    /**
     * Stops the pull-to-refresh indicator, if the list exists, and lets the next load start.
     */
    private void resetUpdatingState() {
        if (mListView != null) {
            mListView.onRefreshComplete();
        }
        mIsUpdating.set(false);
    }
    
    /**
     * Does nothing until the adapter exists; otherwise it empties the list and shows the spinner.
     */
    public void showLoadingViews() {
        if (mShopListAdapter != null) {
            mShopListAdapter.clear();
            mShopListAdapter.notifyDataSetChanged();
            showLoadingHint();
        }
    }
    
    /**
     * Does nothing before onCreateView has stored the inflater.
     */
    private void showLoadingHint() {
        if (mInflater != null) {
            View view = mInflater.inflate(R.layout.progress_bar, null);
            FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER
                    );
            mContainerView.removeAllViews();
            mContainerView.addView(view, layoutParam);
        }
    }
    
    /**
     * Returns the inflated page so callers can fill in its text, or null before onCreateView has
     * stored the inflater; the caller in updateShopListContent checks for null.
     */
    private View showErrorPage(int id) {
        View view = null;
        if (mInflater != null) {
            view = mInflater.inflate(id, null);
            mContainerView.removeAllViews();
            mContainerView.addView(view);
        }
        
        return view;
    }

    public View getHeaderView() {
        return mHeaderView;
    }
}
