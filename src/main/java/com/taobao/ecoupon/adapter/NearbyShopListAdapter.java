/*
 * Shows a paged list of nearby shops that grows as more pages are fetched. The outer adapter does
 * the fetching. cacheInBackground gets the current position from the application's location
 * manager and requests page mCurrentPage with the configured page size and keyword. The result
 * waits in mRetList until appendCachedData hands it to the inner adapter and clears it. The inner
 * adapter owns the shop list and binds each ShopInfo to a row. clear resets paging to
 * START_PAGE_NUM and drops any pending result.
 */
package com.taobao.ecoupon.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.adapter.endlessadapter.EndlessListAdapter;
import com.taobao.ecoupon.location.LocationManager;
import com.taobao.ecoupon.model.DiscountFormatStrategy;
import com.taobao.ecoupon.model.LocationInfo;
import com.taobao.ecoupon.model.ShopInfo;
import com.taobao.ecoupon.transaction.ImageDownloader;
import com.taobao.ecoupon.transaction.NearbyShopListTransaction;
import com.taobao.ecoupon.uihelper.UiHelper;
import com.taobao.ecoupon.utils.NearbyCategoryManager;
import com.taobao.ecoupon.view.RoundRectImageProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近商家列表的adapter
 * 将业务处理封装在外层的NearbyShopListAdapter中
 * 将UI设置部分封装到内部的wrapped包装类中
 */
public class NearbyShopListAdapter extends EndlessListAdapter {

	/**
	 * Paging begins at 2 here, and clear returns to it; the more-data test in cacheInBackground
	 * counts mCurrentPage-1 pages as already fetched.
	 */
	public static final int START_PAGE_NUM = 2;
	
	/**
	 * Shared by all instances and filled in by the first constructor that finds it still 0: 5 dp
	 * converted to pixels, e.g. 7.5 at density 1.5.
	 */
	private static float sExtraTextSizeDelta = 0;
	private static final float EXTRA_TEXT_SIZE_DELTA = 5;
	/**
	 * One processor instance is shared by every row's image download, across all adapters.
	 */
	private static ImageDownloader.ImageProcessor sItemImageProcessor = new RoundRectImageProcessor();
	
	private int mCurrentPage = START_PAGE_NUM;
	/**
	 * Result of the latest fetch, held until appendCachedData moves it into the inner adapter;
	 * null means nothing is pending or the fetch failed.
	 */
	private List<ShopInfo> mRetList;
	private List<ShopInfo> mShopList;
	/**
	 * Total shop count reported by the server with the latest page; reset to 0 once that page is
	 * appended or the list is cleared.
	 */
	private int mTotalShops;
	
	private Activity mActivity;
	private String mKeyword;
	
	public NearbyShopListAdapter(List<ShopInfo> shopList, Activity activity){
		super(new NearbyShopListWrappedAdapter(shopList, activity));
		mShopList = shopList;
		mActivity = activity;
		if (sExtraTextSizeDelta == 0) {
			DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
			sExtraTextSizeDelta = EXTRA_TEXT_SIZE_DELTA * dm.density;
		}
	}
	
	/**
	 * Returns a window of up to num shops around the row last bound by the inner adapter; see the
	 * inner getShops for how the window is clipped.
	 */
	public List<ShopInfo> getShops(int num) {
		NearbyShopListWrappedAdapter wrappedAdapter = (NearbyShopListWrappedAdapter)getWrappedAdapter();
		return wrappedAdapter.getShops(num);
	}
	
    @Override
    public int getCount() {
    	// A base count of exactly 1 is reported as 0, so the list reads as empty; a count of 0, or
    	// of 2 and above, passes through unchanged.
    	return super.getCount() == 1 ? 0 : super.getCount(); //判断当前list里面数据是否为0
    }
	/**
	 * 以下完成数据类无关的业务逻辑
	 * @see com.taobao.ecoupon.adapter.endlessadapter.EndlessListAdapter#getPendingView(android.view.ViewGroup)
	 * 加载更多view的UI设置，和具体的业务数据无关
	 */
	@Override
	protected View getPendingView(ViewGroup parent) {
		return LayoutInflater.from(parent.getContext())
				.inflate(R.layout.pending_view, null);
	}

	/**
	 * When the last fetch set the error flag, the footer reloads on click and a toast is shown
	 * each time this footer is built; otherwise the plain finished layout is used.
	 */
	@Override
	protected View getFinishedView(ViewGroup parent) {
		View row;
		if(isErrorOccured()){
			row = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.finished_error_view, null);
			row.setOnClickListener(getOnReloadClickListener());
			UiHelper.showToast("网络不给力,请稍后重试", true);
		}else{
			row = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.finished_view, null);
		}
		
		return row;
	}
	
	/*
	 * 具体的decorate方法实现
	 * 根据不同的页面，获取的数据是不同的，
	 * 在预读取的过程中，要根据每个不同页面的具体数据来进行读取，
	 * 每个页面的网络通讯和view data的结合是有差异的，因此这里的代码不能通用化。
	 * @see com.taobao.ecoupon.adapter.endlessadapter.EndlessAdapter#cacheMore()
	 */
    @Override  
    protected boolean cacheInBackground() {
		// A retried page starts clean, so only a page that fails again ends on the error footer.
		clearErrorOccured();
		//当前附近页面获取数据时需要用GPS数据，在此处获取，如有需要可改为传参的方式
		//获取坐标需通过application。
		if (mActivity != null) {
			// A request is made only if the application has a location manager and a current
			// location; otherwise mRetList is left as it was and no error flag is set.
			LocationManager locationManager = ((ECouponApplication)mActivity.getApplication()).getLocationManager();
			if (locationManager != null) {
				LocationInfo locationInfo = locationManager.getLocation(); 
				//当获取坐标成功时
				if (locationInfo != null) {
					// Requests page mCurrentPage with the configured page size, filtered by
					// mKeyword, which stays null until setKeyword is called.
					NearbyShopListTransaction.NearbyShopListTransParam tempParam = new NearbyShopListTransaction.NearbyShopListTransParam(mCurrentPage, GlobalConfig.getNearbyShopPageSize(), mKeyword);
					NearbyShopListTransaction.getNearbyShopList(tempParam, new NearbyShopListTransaction.NearbyShopListTransObserver() {
						
						@Override
						public void onSuccess(NearbyShopListTransaction.ShopListResult list) {
							mRetList = list.shopInfoList;
							//totalShopNum是服务端返回的，
							//判断当前父类是否还有更多数据是根据返回的总数与目前的公式判断，
							//要确保该属性是全局的。
							mTotalShops = list.totalShopNum; 
							// The page advances only on success, so a failed page is requested
							// again on the next call.
							mCurrentPage++;
						}
						
						@Override
						public void onFailed() {
							mRetList = null;
							setErrorOccured();
						}

						/*
						 * @see com.taobao.ecoupon.transaction.NearbyShopListTransaction.NearbyShopListTransObserver#onError()
						 * 未知错误
						 */
						@Override
						public void onError() {
							mRetList = null;
							setErrorOccured();
						}
							}, false);	
						}
		}
		}
		// More pages remain while a result is held and the pages fetched so far do not cover the
		// total: with page size 20, after page 2 succeeds mCurrentPage is 3, so 20*2=40 is
		// compared with the total, giving true for 45 and false for 40.
		return mRetList != null && GlobalConfig.getNearbyShopPageSize()*(mCurrentPage-1)<mTotalShops;
    }
    
    @Override  
	protected synchronized void appendCachedData() {  
		// Does nothing when the last fetch failed or made no request, so the shown rows stay as
		// they were.
		if (mRetList != null) {
			@SuppressWarnings("unchecked")
			NearbyShopListWrappedAdapter wrappedAdapter = (NearbyShopListWrappedAdapter) getWrappedAdapter();
			wrappedAdapter.addAll(mRetList);
			mRetList = null;
			mTotalShops = 0;
		}
	}

	@Override
	protected Context getContext() {
		return mActivity;
	}
	
	//当前adapter的操作，具体实现在wrapped包装的adapter中具体实现。
	public void add(int lastDisplayPos, ShopInfo item) {
		@SuppressWarnings("unchecked")
		NearbyShopListWrappedAdapter wrappedAdapter = (NearbyShopListWrappedAdapter) getWrappedAdapter();
		wrappedAdapter.add(lastDisplayPos, item);
		//列表数据更新后最后一项的view状态也要更新，此方法处理即可
		super.notifyDataSetChanged();
	}

	public void addAll(List<ShopInfo> items) {
		@SuppressWarnings("unchecked")
		NearbyShopListWrappedAdapter wrappedAdapter = (NearbyShopListWrappedAdapter) getWrappedAdapter();
		// Unlike add, this does not notify a data-set change.
		wrappedAdapter.addAll(items);
	}

	public void clear() {
		@SuppressWarnings("unchecked")
		NearbyShopListWrappedAdapter wrappedAdapter = (NearbyShopListWrappedAdapter) getWrappedAdapter();
		wrappedAdapter.clear();
		// Paging, any pending result and the total are reset together, so the next fetch starts
		// again at START_PAGE_NUM.
		mCurrentPage = START_PAGE_NUM;
		//清空之后继续获取下一页时重新走一遍逻辑
		mRetList = null;
		mTotalShops = 0;
	}
	
	public void setKeyword(String keyword) {
		this.mKeyword = keyword;
	}
	
	/*
	 * 完成和数据类息息相关的view的对应，这一部分逻辑主要是对view进行操作和view中数据的展示
	 */
    private static class NearbyShopListWrappedAdapter extends BaseAdapter{
    	/**
    	 * Fetched lazily from the application by getImageDownloader, then reused for every row.
    	 */
    	private ImageDownloader mImageDownloader;
    	/**
    	 * Recomputed by setShowDistance on construction and whenever items are added: true unless
    	 * the location manager uses a manual location.
    	 */
    	private boolean mShowDistance = true;
    	/**
    	 * The same list object the outer adapter was given; add, addAll and clear change it in
    	 * place.
    	 */
    	private List<ShopInfo> mItemList;
    	private Activity mActivity;
    	/**
    	 * Position of the row most recently bound in getView; getShops centres its window on it.
    	 */
    	private int mCurrentItemPos;
    	
    	public NearbyShopListWrappedAdapter(List<ShopInfo> itemList, Activity activity){
    		mItemList = itemList;
    		mActivity = activity;

    		// The activity must be non-null here, since setShowDistance reads its application.
    		setShowDistance();
    	}
    	
    	public List<ShopInfo> getShops(int num) {
    		List<ShopInfo> retList;
    		if (mItemList == null) {
    			retList = null;
    		} else {
				retList = new ArrayList<ShopInfo>(num);
				// The window starts num/2 before the current row, with a floor of 0. The end is
				// clipped to the list size without moving the start back, so near the end fewer
				// than num shops come back. E.g. size 12, current 10, num 6: start 7, end 12, five
				// shops; current 1: start 0, end 6.
				int startPos = (mCurrentItemPos - num/2);
				startPos = (startPos > 0 ? startPos : 0);
				int endPos = (startPos + num > mItemList.size() ? mItemList.size() : startPos + num);
				for (int pos = startPos; pos < endPos; pos++) {
					retList.add(mItemList.get(pos));
				}
    		}
    		
    		return retList;
    	}

		@Override
		public int getCount() {
			return mItemList.size();
		}

		@Override
		public Object getItem(int pos) {
			return mItemList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Recorded before binding so that getShops follows the rows being shown.
			mCurrentItemPos = pos;
			View retView;
    		// Recycled rows are rebound in full below, background included, so no state from an
    		// earlier shop remains.
    		if( convertView != null ){
				retView = convertView;
			} else {
				retView = LayoutInflater.from(parent.getContext()).inflate(R.layout.nearby_shop_list_item, null);
			}
    		
    		if( null != retView ){
    			ShopInfo shopInfo = mItemList.get(pos);
    			initViewContent(retView, shopInfo);
    			// 设置背景
        		if (pos%2 == 0) {
        			retView.setBackgroundResource(R.drawable.nearby_item_bg_even);
        		} else {
        			retView.setBackgroundResource(R.drawable.nearby_item_bg_odd);
        		}
    		}
			return retView;
		}
		
    	private void initViewContent(View view, ShopInfo shopInfo) {
    		// setViewText parses each string as HTML, so markup in these fields is rendered, not
    		// shown as text.
    		setViewText(view, R.id.nearby_shop_list_title, shopInfo
    				.getTitle());
    		setViewText(view, R.id.nearby_shop_list_product_title, shopInfo
    				.getProductTitle());
    		setViewText(view, R.id.nearby_shop_list_price_text, shopInfo
    				.getLowPriceText());
    		setViewText(view, R.id.nearby_shop_list_original_price,
    				DiscountFormatStrategy.getFaceValue(shopInfo.getDiscount(), 
    						shopInfo.getOriginalPriceText()));
    		setViewText(view, R.id.nearby_shop_list_discount, 
    				DiscountFormatStrategy.getFormatedDiscount(shopInfo.getDiscount()));
    		
    		((TextView)view.findViewById(R.id.nearby_shop_list_original_price)).getPaint().setFlags(TextPaint.STRIKE_THRU_TEXT_FLAG);
    		// The sort setting picks the hint under the image: the distance when it is "zb",
    		// otherwise the monthly sold count with a prefix.
    		String categorySetting = NearbyCategoryManager.getCategorySetting(NearbyCategoryManager.CategoryIndex.SORT);
    		if("zb".equals(categorySetting)){
        		setViewText(view, R.id.nearby_shop_list_image_hint, shopInfo
        				.getDistanceText());
    		}else{
        		setViewText(view, R.id.nearby_shop_list_image_hint, "已售"+shopInfo
        				.getMonthSoldText());
    		}
    		
    		View shopIcon = view.findViewById(R.id.nearby_shop_list_shop_icon);
    		// The icon shows only for more than one coupon; INVISIBLE keeps its space in the
    		// layout so rows line up.
    		if( shopInfo.getCouponCount() > 1 ){
    			shopIcon.setVisibility(View.VISIBLE);
    		} else {
    			shopIcon.setVisibility(View.INVISIBLE);
    		}
    		

    		String picUrl  = shopInfo.getPicUrl();
    		ImageView tempImageView = (ImageView)view.findViewById(R.id.nearby_shop_list_image);
    		
    		//若先清空，再抓取的话，会有留空状态
    		if (picUrl == null || picUrl.equals("")) {
    			if (tempImageView != null) {
    				tempImageView.setImageResource(R.drawable.nearby_shop_list_pic_default);
    			}
    		} else {
    			if (tempImageView != null) {
    				// If no downloader is available, the image view keeps whatever it showed
    				// before.
    				ImageDownloader downloader = getImageDownloader();
    				if (downloader != null) {
    					downloader.download(picUrl, tempImageView, sItemImageProcessor);
    				}
    			}
    		}
		}
    	
    	private ImageDownloader getImageDownloader() {
    		Activity tempActivity;
    		// Stays null while mActivity is null and is retried on the next call; once set it is
    		// cached.
    		if (mImageDownloader == null) {
    			tempActivity = mActivity;
    			if (tempActivity != null) {
    				ECouponApplication tempApplication = (ECouponApplication)tempActivity.getApplication();
    				mImageDownloader = tempApplication.getImageDownloader();
    			}
    		}
    		return mImageDownloader;
    	}

		private void setViewText(View view, int viewId, String text) {
			TextView tempTextView = (TextView) view.findViewById(viewId);
			if (tempTextView != null) {
				tempTextView.setText(Html.fromHtml(text));
			}
		}
		
	    public void addAll(List<ShopInfo> items) {
	        mItemList.addAll(items);
	        // Every insert recomputes the distance flag; clear does not.
	        setShowDistance();
	    }
	    
	    public void add(int pos, ShopInfo item ){
	    	mItemList.add(pos, item);
	    	setShowDistance();
	    }

	    public void clear() {
	        mItemList.clear();
	    }
	    
	    private void setShowDistance() {
	    	// Requires the application's location manager to be non-null, or this throws.
	    	mShowDistance = 
	    		(! ((ECouponApplication) mActivity.getApplication()).getLocationManager().useManualLocation());
	    }
    }




	
}
