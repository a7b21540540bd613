/*
 * Shows nearby shops on the map and reloads them around the new centre after the user drags the
 * map far enough. Touches go through mapTouchListener, which detects a drag and posts a delayed
 * QueryRunnable. The runnable checks a TagHolder tag and the distance from the last load before it
 * starts a request. Replies arrive through MapDragNearbyTransObserver at onQuerySuccess, where a
 * sequence counter discards outdated ones. The class also acts as the popup creator: makeContent
 * fills a summary view for a shop, and onClick opens either the store's list or a coupon detail.
 */
package com.taobao.ecoupon.model.map;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.ECouponDetailActivity;
import com.taobao.ecoupon.activity.StoreActivity;
import com.taobao.ecoupon.activity.baseactivities.BackableActivityGroup;
import com.taobao.ecoupon.location.LocationManager;
import com.taobao.ecoupon.model.DiscountFormatStrategy;
import com.taobao.ecoupon.model.NearbyShopCategory;
import com.taobao.ecoupon.model.ShopInfo;
import com.taobao.ecoupon.transaction.NearbyShopListTransaction;
import com.taobao.ecoupon.uihelper.UiHelper;
import com.taobao.wireless.android.utils.Build;

public class NearbyShopsOverlayOp extends OverlayOp implements ShopInfoPoiOverlay.PopupContentCreator, View.OnClickListener {

    private BackableActivityGroup mGroup;
    /**
     * ALL is turned into a null category for ShopInfosData in onQuerySuccess, so no category
     * filter is applied.
     */
    private NearbyShopCategory    mCategory             = NearbyShopCategory.ALL;

    /**
     * Assigned in prepareViews, which runs inside the base constructor; because this field has no
     * initializer, that value survives the rest of construction.
     */
    private View lightProgress;
	

    
    public NearbyShopsOverlayOp(View content, BackableActivityGroup group, GeoPoint geo, String cityId) {
        super(content, geo, cityId);
        mGroup = group;
        // Field initializers such as mapTouchListener have run by this point, so the listener is
        // non-null here, although it was not yet set during prepareViews.
        mMapView.setOnTouchListener(this.mapTouchListener);
        
        getContext().getResources().getColor(R.color.nearby_top_btn_checked_shadow_color);
        getContext().getResources().getColor(R.color.white);
        
        curTagHolder = new MapDragNearbyTransObserver.TagHolder();
        handler = new Handler();
    }
    
    /**
     * A drag triggers a query only after 618 ms, and only if the centre has moved more than 1000
     * metres since the last load.
     */
    private final int TIME_MAP_DRAG_LOAD_DELAY = 618; // ms
    private final double DISTANCE_DRAG_LOAD_THRESHOLD = 1000; // M
    
    private Handler handler;
    
    private View.OnTouchListener mapTouchListener = new View.OnTouchListener() {
    	
    	// Copy of the ACTION_DOWN event, used as the origin for the drag threshold and dropped
    	// once the pointer moves beyond it.
    	MotionEvent lastMotionEvent ;
    	// Pixels the pointer may move in x or y before the gesture counts as a drag.
    	final int THRESHOLD = 20;
    	
    	boolean drag = false;
    	
		@Override
		public boolean onTouch(View v, MotionEvent event) {
	    	switch ((event.getAction() & MotionEvent.ACTION_MASK)) {
	    	// A new tag makes any QueryRunnable still waiting from an earlier drag return without
	    	// querying; the small progress view is hidden as well.
	    	case MotionEvent.ACTION_DOWN:
	    		lastMotionEvent = MotionEvent.obtain(event);
	    		curTagHolder.setCurrentTag();
	    		lightProgress.setVisibility(View.GONE);
	    		break;
	    	case MotionEvent.ACTION_MOVE:
	    		// For example, a move from x=100 to x=125 exceeds 20 and marks a drag, while a
	    		// move to x=115 does not.
	    		if(lastMotionEvent!=null){
		    		// if moving out of threshold
	    			if(Math.abs(event.getX()-lastMotionEvent.getX()) > THRESHOLD 
		    			|| Math.abs(event.getY()-lastMotionEvent.getY()) > THRESHOLD){
	    				lastMotionEvent.recycle();
	    				lastMotionEvent = null;	    				

	    				// mark as drag; the query is performed on ACTION_UP
	    				drag = true;
	    			}
	    			
	    		}
	    		break;
	    	case MotionEvent.ACTION_UP:
	    		// if drag action done
	    		if(drag){
	    			// map drag delay
	    			handler.postDelayed(new QueryRunnable(curTagHolder.setCurrentTag()), TIME_MAP_DRAG_LOAD_DELAY);
	    			drag = false;
	    		}
	    		break;
	    	}
			// false to allow other touch event
			return false;
		}
	};
	
	/**
	 * Runs on the handler after the drag delay and, when still wanted, starts a non-fitting query
	 * at the current centre.
	 */
	class QueryRunnable implements Runnable{
		
		long curTag;
		
		QueryRunnable(long curTag){
			this.curTag = curTag;
		}
		
		@Override
		public void run() {
			// lastLoadPoint is set only in onQuerySuccess; before the first load any drag loads.
			// Distance is in metres, compared against the 1000 threshold.
			double distance = lastLoadPoint == null ? Double.MAX_VALUE : MapController.calculateDistance(lastLoadPoint, getMapCenter());
			// For example, a drag that leaves the centre 800 m from the last load does nothing,
			// while one of 1500 m sends a request; the tag check fails if another touch has
			// started since the drag ended.
			if(!curTagHolder.isTagVaild(curTag) || distance <= DISTANCE_DRAG_LOAD_THRESHOLD){
				// outdated tag or moved too little
				return;
			}
        	
        	// The small progress view stays up until notifyProgressComplete hides it on success,
        	// failure or error.
        	lightProgress.setVisibility(View.VISIBLE);
        	
        	GeoPoint center = getMapCenter();
    		// E6 coordinates are divided by 1E6 to get degrees, so 30250000 becomes 30.25. The
    		// sequence is bumped so earlier replies are discarded, and fitPos false keeps the map
    		// where the user dragged it.
    		NearbyShopListTransaction.getNearbyShopList(new NearbyShopListTransaction.NearbyShopListTransParam(1, 30,
    				center.getLongitudeE6() / 1E6, center.getLatitudeE6() / 1E6, true), new MapDragNearbyTransObserver(NearbyShopsOverlayOp.this,
    						++mSequence, false), true);
		}
	};
	
    private MapDragNearbyTransObserver.TagHolder curTagHolder ;
    /**
     * Map centre at the last accepted load; it stays null until the first onQuerySuccess.
     */
    private GeoPoint lastLoadPoint;

    @Override
    public void prepareViews() {
        // Called from the base constructor, so only fields without initializers, such as
        // lightProgress, keep what is set here.
        super.prepareViews();
        lightProgress = findViewById(R.id.light_progress);
        mMapView = (MapView) findViewById(R.id.map_view);
        mMapController = mMapView.getController();
    }
    
    @Override
    public void initData(Intent intent) {
        // Loads nothing; it only removes any shops already shown.
        clearShopInfoPois();
    }
    
    @Override
    public void executeTransaction(GeoPoint geo) {
    	// Unlike the drag query, this one shows progress through the callback, queries at the map
    	// centre instead of the passed point, and fits the map to the results.
    	notifyProgressBegin();
		NearbyShopListTransaction.getNearbyShopList(new NearbyShopListTransaction.NearbyShopListTransParam(1, 30,
				getMapCenter().getLongitudeE6() / 1E6, getMapCenter().getLatitudeE6() / 1E6, true), new MapDragNearbyTransObserver(NearbyShopsOverlayOp.this,
						++mSequence, true), true);
    }
    
    @Override
    public void clearShopInfoPois() {
        super.clearShopInfoPois();
    }
    
    /**
     * Incremented for every request and for directShowShops; onQuerySuccess accepts only replies
     * that carry the latest value.
     */
    private int mSequence = 0;
    
    public void setShowDistance(boolean show){
    }
    
    /**
     * Distance is shown only when a location manager exists and manual location is off; without a
     * manager the result is false.
     */
    private boolean isShowDistance(){
        LocationManager locMgr = ((ECouponApplication) mGroup.getApplication()).getLocationManager();
        return locMgr != null ? !locMgr.useManualLocation() : false; 
    }
    
    private void bindData(ViewHolder holder, ShopInfo shopInfo) {
    	holder.title.setText(shopInfo.getTitle());
        
    	if(isShowDistance()){
        	holder.distance.setText(shopInfo.getDistanceText());
    	}else{
        	holder.distance.setText("");
    	}
    	
    	holder.productTitle.setText(shopInfo.getProductTitle());
    	holder.price.setText(shopInfo.getLowPriceText());
    	holder.origPrice.setText(DiscountFormatStrategy.getFaceValue(shopInfo.getDiscount(), shopInfo.getOriginalPriceText()));
        holder.origPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        holder.discount.setText(DiscountFormatStrategy.getFormatedDiscount(shopInfo.getDiscount()));

		// This block sets the final distance text: the shop's distance in automatic-location mode,
		// otherwise a fixed prefix followed by the month-sold text. It overrides the value set
		// above.
		ECouponApplication tempApplication = (ECouponApplication) mGroup.getApplication();
        LocationManager locationManager = tempApplication.getLocationManager();
        if (locationManager != null && !locationManager.useManualLocation()) {
        	holder.distance.setText(shopInfo.getDistanceText());
        } else {
        	holder.distance.setText("\u5df2\u552e" + shopInfo.getMonthSoldText());
        }
        
    	// The shop icon shows only when the shop has more than one coupon; INVISIBLE keeps its
    	// layout space.
    	if (shopInfo.getCouponCount() > 1) {
    		holder.shopHint.setVisibility(View.VISIBLE);
        } else {
        	holder.shopHint.setVisibility(View.INVISIBLE);
        }
    	
    	// A null or empty URL puts the default picture in place; otherwise the image downloader
    	// loads the picture into the view.
    	String picUrl = shopInfo.getPicUrl();
    	if (picUrl != null && !picUrl.equals("")) {
    		if (tempApplication != null) {
    			tempApplication.getImageDownloader().download(picUrl, holder.shopImage);
    		}
		} else if (holder.shopImage != null) {
			holder.shopImage.setImageResource(R.drawable.nearby_shop_list_pic_default);
		}
    }

    @Override
    public void onClick(View v) {
        // Only views carrying a ViewHolder with data, as set up by makeContent, lead to a new
        // screen.
        Object tag = v.getTag();
        if (tag == null || !(tag instanceof ViewHolder)) {
            return;
        }

        ViewHolder holder = (ViewHolder) tag;
        if (holder.data == null) {
            return;
        }

        PoiItem item = holder.data;
        if (item == null || !(item instanceof ShopInfoPoiItem)) {
            return;
        }
        // The shop is read from the overlay's currently popped-up item.
        ShopInfoPoiItem shopPoiItem = (ShopInfoPoiItem) shopInfoPoiOverlay.getCurrentPopupedItem();
        ShopInfo shopInfo = shopPoiItem.getShopInfo();
        String storeId = shopInfo.getStoreId();
        String storeName = shopInfo.getTitle();
        int couponNum = shopInfo.getCouponCount();
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The current map centre goes along under the view-position key, and SINGLE_TOP is set on
        // the intent.
        intent.putExtra(getContext().getString(R.string.query_store_ecoupon_view_pos), getMapCenter());
        // More than one coupon opens the store's coupon list by id and name; one or none opens the
        // detail for the shop's auction id.
        if (couponNum > 1) {
            intent.setClass(getContext(), StoreActivity.class);
            intent.putExtra(getContext().getString(R.string.query_store_ecoupon_extra_storeid), storeId);
            intent.putExtra(getContext().getString(R.string.query_store_ecoupon_extra_storename), storeName);
        } else {
        	intent.setClass(getContext(), ECouponDetailActivity.class);
        	intent.putExtra(getContext().getString(R.string.query_store_ecoupon_extra_auctionid), shopInfo.getAuctionId());
        }
        mGroup.startActivity(intent);
    }
    
    public void directShowShops(final NearbyShopListTransaction.ShopListResult result, final boolean fitPois) {
        // Taking a new sequence makes any reply still pending be dropped, so these results are not
        // overwritten.
        onQuerySuccess(result, fitPois, ++mSequence);
    }

    public void onQuerySuccess(final NearbyShopListTransaction.ShopListResult result, final boolean fitPois, int sequence) {
        // Drops a reply from a request older than the latest one, leaving the shops shown.
        if (sequence < mSequence) {
            return;
        } else {
            clearShopInfoPois();
            if (result != null && result.shopInfoList != null && !result.shopInfoList.isEmpty()) {
                // Both the POI items and the fit points come from ShopInfosData, and the popup
                // markers are looked up by category.
                ShopInfosData shopInfosData = ShopInfosData.createShopInfosDataFromShopInfos(getContext().getResources(), result.shopInfoList, mCategory == NearbyShopCategory.ALL ? null : mCategory);
                shopInfoPoiOverlay = ShopInfoPoiOverlay.createAuctionsPoiOverlay(getContext(), shopInfosData.shopInfoPoiItems, ShopInfosData.getCategoryPopupMarkerMap(getContext().getResources()));
                shopInfoPoiOverlay.setPopupCreator(this);
                // Drag loads pass false here, so the map stays where the user left it.
                if (fitPois) {
                    mMapController.setFitView(shopInfosData.shopInfoPoints);
                }
            } else {
                // A null or empty result still clears the old shops and shows a no-coupon toast.
                UiHelper.showToast(getContext().getString(R.string.nocoupon_error_title), true);
            }
            refreshOverlays();
            notifyProgressComplete();
            
            // Recorded after every accepted reply, even an empty one, so the next drag measures
            // its 1000 m from this point.
            lastLoadPoint = getMapCenter();
        }
    }
    @Override
    public void notifyProgressComplete() {
    	
        // Also hides the small drag-load view, so failure and error replies from the observer
        // clear both indicators.
        super.notifyProgressComplete();
        lightProgress.setVisibility(View.GONE);
    }
    
    /**
     * Caches the popup's child views and the POI item shown, and is stored as the popup view's
     * tag.
     */
    static class ViewHolder {
        TextView         title;
        TextView         distance;
        TextView price;
        TextView         origPrice;
        TextView discount;
        TextView         productTitle;
        ImageView  shopImage;
        View shopHint;

        ShopInfoPoiItem  data;

        void init(View parent) {
        	title = (TextView) parent.findViewById(R.id.nearby_shop_list_title);
            distance = (TextView) parent.findViewById(R.id.nearby_shop_list_image_hint);
            price = (TextView) parent.findViewById(R.id.nearby_shop_list_price_text);
            origPrice = (TextView) parent.findViewById(R.id.nearby_shop_list_original_price);
            discount = (TextView) parent.findViewById(R.id.nearby_shop_list_discount);
            productTitle = (TextView) parent.findViewById(R.id.nearby_shop_list_product_title);
            shopImage = (ImageView) parent.findViewById(R.id.nearby_shop_list_image);
            shopHint = parent.findViewById(R.id.nearby_shop_list_shop_icon);
        }
    }
	
	@Override
	protected View.OnTouchListener getOnTouchListener() {
		// refreshOverlays attaches this listener to the location marker overlay, so touches on the
		// marker also pass through drag detection.
		return mapTouchListener;
	}

	@Override
	public int getLayoutResource() {
		return R.layout.popup_store_summary;
	}

	@Override
	public void makeContent(View view, PoiItem item) {
		if (view == null || item == null) {
		    return;
		}

		// The first child is set to the screen width minus a default margin.
		if (view instanceof ViewGroup) {
		    View contentParent = ((ViewGroup) view).getChildAt(0);
		    contentParent.getLayoutParams().width = (Build.CLIENT_SCREEN_W - getContext().getResources().getDimensionPixelSize(R.dimen.login_margin_default));
		}

		view.setOnClickListener(this);

		// The holder is built once per popup view and then reused from the view's tag on later
		// calls.
		ViewHolder viewHolder;
		if (view.getTag() == null) {
		    viewHolder = new ViewHolder();
		    viewHolder.init(view);
		    view.setTag(viewHolder);
		} else
		    viewHolder = (ViewHolder) view.getTag();

		if (item == null || !(item instanceof ShopInfoPoiItem)) {
		    return;
		}
		// An item that is not a ShopInfoPoiItem returns earlier, leaving the holder and click
		// listener set but the view unbound.
		viewHolder.data = (ShopInfoPoiItem) item;

		ShopInfo shopInfo = viewHolder.data.getShopInfo();

		bindData(viewHolder, shopInfo);

	}

}
