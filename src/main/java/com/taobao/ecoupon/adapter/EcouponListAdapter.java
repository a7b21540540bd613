/*
 * Abstract endless list of coupon summaries, whose rows come from the nested ECouponWrappedAdapter
 * that holds the list. mCurrentPage and mTotalECoupons are paging state for subclasses, and
 * clear() resets them with the list. A row is filled either by the ViewIniter passed in or, when
 * that is null, by initViewContent, which sets title, prices, discount, sales count and picture.
 * Every row, either way, gets an alternating background.
 */
package com.taobao.ecoupon.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.adapter.endlessadapter.EndlessListAdapter;
import com.taobao.ecoupon.model.DiscountFormatStrategy;
import com.taobao.ecoupon.model.ECouponSummary;
import com.taobao.ecoupon.transaction.ImageDownloader;
import com.taobao.ecoupon.view.RoundRectImageProcessor;

import java.util.List;

public abstract class EcouponListAdapter extends EndlessListAdapter {
	private Activity mActivity;
	
	/**
	 * Starts at START_PAGE_NUM, 1; only clear() sets it back here, together with a total of 0.
	 */
	protected int mCurrentPage = START_PAGE_NUM;
	protected int mTotalECoupons = 0;
	public static final int START_PAGE_NUM = 1;

	public EcouponListAdapter(List<ECouponSummary> list, Activity activity, ViewIniter viewIniter) {
		// The list is kept by reference, so add, addAll and clear change the caller's list.
		super(new ECouponWrappedAdapter(list, activity, viewIniter));
		mActivity = activity;
	}

	@Override
	protected Context getContext() {
		return mActivity;
	}

	/**
	 * Only this method notifies; after addAll or clear the caller must call notifyDataSetChanged.
	 */
	public void add(int index, ECouponSummary item) {
		ECouponWrappedAdapter adapter = (ECouponWrappedAdapter) this.getWrappedAdapter();
		adapter.add(index, item);
		super.notifyDataSetChanged();
	}

	public void addAll(List<ECouponSummary> items) {
		ECouponWrappedAdapter adapter = (ECouponWrappedAdapter) this.getWrappedAdapter();
		adapter.addAll(items);
	}

	public void clear() {
		ECouponWrappedAdapter adapter = (ECouponWrappedAdapter) getWrappedAdapter();
		adapter.clear();
		mCurrentPage = START_PAGE_NUM;
		mTotalECoupons = 0;
	}

	/**
	 * One static processor is shared by every row of every instance and passed to each picture
	 * download.
	 */
	private static ImageDownloader.ImageProcessor sItemImageProcessor = new RoundRectImageProcessor();

	@Override
	protected boolean cacheInBackground() throws Exception {
		return false;
	}

	/**
	 * When one is given, it replaces initViewContent entirely, pictures included.
	 */
	interface ViewIniter {
		void initView(View view, ECouponSummary ecouponSummary, int position);
	}

	protected static class ECouponWrappedAdapter extends BaseAdapter {
		private List<ECouponSummary> mItemList;
		private Activity mActivity;
		private ViewIniter mViewIniter;

		public ECouponWrappedAdapter(List<ECouponSummary> itemList, Activity activity, ViewIniter viewIniter) {
			mItemList = itemList;
			mActivity = activity;
			mViewIniter = viewIniter;
		}

		@Override
		public int getCount() {
			return mItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return mItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retView = null;
			if (convertView != null) {
				retView = convertView;
			} else {
				retView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ecoupon_list_item, null);
			}

			if (retView != null) {
				ECouponSummary ecouponSummary = mItemList.get(position);

				if (mViewIniter != null) {
					mViewIniter.initView(retView, ecouponSummary, position);
				} else {
					initViewContent(retView, ecouponSummary);
				}

				// 奇偶行交替背景色
				if (position % 2 == 0) {
					retView.setBackgroundColor(0xffffffff);
				} else {
					retView.setBackgroundColor(0xfffafafa);
				}

			}

			return retView;
		}

		private void initViewContent(View view, ECouponSummary ecouponSummary) {
			setViewText(view, R.id.ecoupon_list_title, ecouponSummary.getTitle());
			setViewText(view, R.id.ecoupon_list_price_text, ecouponSummary.getPriceString());
			setViewText(view, R.id.ecoupon_list_original_price, ecouponSummary.getFaceValueString());
			setViewText(view, R.id.ecoupon_list_discount, DiscountFormatStrategy.getFormatedDiscount(ecouponSummary.getDiscount()));
			setViewText(view, R.id.ecoupon_list_image_hint, "已售"+ecouponSummary.getSaleVolumn());
			TextView originTextView = (TextView) view.findViewById(R.id.ecoupon_list_original_price);
			
			//加中划线
			originTextView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

			// 下载商店图片
			String picUrl = ecouponSummary.getPicUrl();
			ImageView tempImageView = (ImageView) view.findViewById(R.id.ecoupon_list_image);
			if (mActivity != null) {
				ECouponApplication tempApplication = (ECouponApplication) mActivity.getApplication();

				// 设置商店图片
				if (picUrl == null || picUrl.equals("")) {
					if (tempImageView != null) {
						tempImageView.setImageResource(R.drawable.nearby_shop_list_pic_default);
					}
				} else {
					if ((tempImageView != null) && (tempApplication.getImageDownloader() != null)) {
						tempApplication.getImageDownloader().download(picUrl, tempImageView, sItemImageProcessor);
					}
				}
			}
		}

		private void setViewText(View view, int id, String text) {
			TextView tempTextView = (TextView) view.findViewById(id);
			if (tempTextView != null) {
				// Text is parsed as HTML, so markup in titles or price strings is shown as
				// formatting, and an entity such as &amp; appears as &.
				tempTextView.setText(Html.fromHtml(text));
			}
		}

		/**
		 * Like clear and add, this changes the list without notifying the adapter.
		 */
		public void addAll(List<ECouponSummary> items) {
			mItemList.addAll(items);
		}

		public void add(int position, ECouponSummary item) {
			mItemList.add(position, item);
		}

		public void clear() {
			mItemList.clear();
		}
	}
}
