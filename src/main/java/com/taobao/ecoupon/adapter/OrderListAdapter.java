/*
 * Shows the user's orders of one fixed status as a list that loads page by page. cacheInBackground
 * queries the server for page mCurrentPage of that status and keeps the result in mRetList.
 * appendCachedData appends that result to the inner adapter and only then advances the page. The
 * inner adapter binds each OrderInfo with the layout for the adapter's status. For unpaid orders
 * it also wires a pay button, which fetches a trade number and pay URL off the UI thread before
 * payment starts.
 */
package com.taobao.ecoupon.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseChildActivity;
import com.taobao.ecoupon.adapter.endlessadapter.EndlessListAdapter;
import com.taobao.ecoupon.alipay.PayECoupon;
import com.taobao.ecoupon.model.OrderInfo;
import com.taobao.ecoupon.model.UserInfo;
import com.taobao.ecoupon.transaction.CreateOrderTransaction;
import com.taobao.ecoupon.transaction.QueryOrderListTransaction;
import com.taobao.ecoupon.uihelper.UiHelper;

import java.util.ArrayList;
import java.util.List;

public class OrderListAdapter extends EndlessListAdapter {
	/**
	 * Order pages are counted from 1, and clear returns to it.
	 */
	public static final int START_PAGE_NUM = 1;

	private int mCurrentPage = START_PAGE_NUM;
	/**
	 * Index into OrderInfo.ECouponStatus.values(); it is passed both to the query and to the inner
	 * adapter, which uses it to choose the row layout.
	 */
	private int mStatus;
	/**
	 * Total reported with the latest page; cleared once that page is appended.
	 */
	private int mTotalCoupons;

	private List<OrderInfo> mRetList;
	private BaseChildActivity mActivity;

	public OrderListAdapter(int status, BaseChildActivity activity) {
		super(new OrderListWrappedAdapter(activity, status));
		mStatus = status;
		mActivity = activity;
	}

	/*
	 * @see
	 * com.taobao.ecoupon.adapter.endlessadapter.EndlessListAdapter#getFinishedView
	 * (android.view.ViewGroup) 当无数据时，显示的view
	 */
	@Override
	protected View getFinishedView(ViewGroup parent) {
		View view;
		// A count of exactly 1 with no error shows the no-data page, with a minimum height of
		// getEndViewSize(); any other case falls back to the base finished view.
		if (getCount() == 1 && !isErrorOccured()) {
			view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.nocoupon_error_page, null);
			setViewText(view, R.id.nocoupon_error_title, "暂无数据");
			view.setMinimumHeight(getEndViewSize());
		} else {
			view = super.getFinishedView(parent);
		}
		return view;
	}

	/*
	 * @see
	 * com.taobao.ecoupon.adapter.endlessadapter.EndlessListAdapter#cacheInBackground
	 * () 此方法请求服务端数据
	 */
	@Override
	protected boolean cacheInBackground() {
		boolean moreToLoad = false;
		clearErrorOccured();

		QueryOrderListTransaction.QueryOderListTransParam param = new QueryOrderListTransaction.QueryOderListTransParam(
				mCurrentPage, mStatus);
		// The query returns its result directly; a null result counts as a failed fetch and sets
		// the error flag.
		QueryOrderListTransaction.QueryOrderListResult result = QueryOrderListTransaction
				.queryOrderList(param);

		if (result == null) {
			mRetList = null;
			setErrorOccured();
		} else {
			mRetList = result.orderInfoList;
			mTotalCoupons = result.totalOrderCount;
			// More remains when the total exceeds the rows already shown plus this page: with 10
			// shown and 10 fetched, a total of 25 gives true and a total of 20 gives false.
			if (mRetList != null
					&& mTotalCoupons > (getWrappedAdapter().getCount() + mRetList
							.size())) {// 此判断条件在子类中不同
				moreToLoad = true;
			}
		}

		return moreToLoad;
	}

	@Override
	protected synchronized void appendCachedData() {
		if (mRetList != null) {
			@SuppressWarnings("unchecked")
			OrderListWrappedAdapter wrappedAdapter = (OrderListWrappedAdapter) getWrappedAdapter();
			wrappedAdapter.addAll(mRetList);
			mRetList = null;
			// The page advances only when a result is appended, so a failed fetch retries the same
			// page.
			mCurrentPage++;
			mTotalCoupons = 0;
		}
	}

	@Override
	protected Context getContext() {
		return mActivity;
	}

	public void add(int lastDisplayPos, OrderInfo item) {
		@SuppressWarnings("unchecked")
		OrderListWrappedAdapter wrappedAdapter = (OrderListWrappedAdapter) getWrappedAdapter();
		wrappedAdapter.add(lastDisplayPos, item);
		super.notifyDataSetChanged();
	}

	public void addAll(List<OrderInfo> items) {
		@SuppressWarnings("unchecked")
		OrderListWrappedAdapter wrappedAdapter = (OrderListWrappedAdapter) getWrappedAdapter();
		// Unlike add, this does not notify a data-set change.
		wrappedAdapter.addAll(items);
	}

	public void clear() {
		@SuppressWarnings("unchecked")
		OrderListWrappedAdapter wrappedAdapter = (OrderListWrappedAdapter) getWrappedAdapter();
		wrappedAdapter.clear();
		// Paging, any pending result and the total are reset so the next fetch starts again from
		// page 1.
		mCurrentPage = START_PAGE_NUM;
		mRetList = null;
		mTotalCoupons = 0;
	}

	private static class OrderListWrappedAdapter extends BaseAdapter {

		/**
		 * The enum values are read once; mStatus indexes this array, so a status outside its range
		 * throws in getView.
		 */
		private static final OrderInfo.ECouponStatus ecouponStatus[] = OrderInfo.ECouponStatus
				.values();

		/**
		 * One listener serves every pay button; it reads the order id from the tag that
		 * setPayBtnOnClickListener put on the clicked view.
		 */
		private View.OnClickListener mOnPayClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String orderId = (String) v.getTag();
				doPay(orderId);
			}

		};
		private List<OrderInfo> mItemList;
		private BaseChildActivity mActivity;
		private int mStatus;

		public OrderListWrappedAdapter(BaseChildActivity activity, int status) {
			this.mStatus = status;
			this.mActivity = activity;
			mItemList = new ArrayList<OrderInfo>();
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

			OrderInfo orderInfo = mItemList.get(pos);

			View retView = null;

			// The status is fixed for the adapter's life, so every recycled convertView was
			// inflated from the same layout this branch expects.
			switch (ecouponStatus[mStatus]) {
			case AVAILABLE:
				retView = initAvailableViewContent(pos, convertView, orderInfo,
						parent);
				break;
			case NOTPAY:
				retView = initNotPayViewContent(pos, convertView, orderInfo,
						parent);
				break;
			case USED:
				retView = initUsedViewContent(pos, convertView, orderInfo,
						parent);
				break;
			case INVALIDATED:
				retView = initInvalidatedViewContent(pos, convertView,
						orderInfo, parent);
				break;
			}

			return retView;
		}

		private View initUsedViewContent(int pos, View convertView,
				OrderInfo orderInfo, ViewGroup parent) {
			View view;
			if (convertView != null) {
				view = convertView;
			} else {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.order_list_used_item, null);
			}
			if (null == view) {
				return null;
			} else {
				// 设置背景
				if ((pos >> 1) << 1 == pos) {
					// (pos >> 1) << 1 clears the lowest bit, so it equals pos only for even rows:
					// 4 stays 4 and gets the gray background, 5 becomes 4 and gets the plain one.
					view.setBackgroundResource(R.drawable.my_main_list_item_graybg);
				} else {
					view.setBackgroundResource(R.drawable.my_main_list_item_bg);
				}
				setViewText(view, R.id.order_list_used_amount,
						orderInfo.getVerified() + "份");
				setViewText(view, R.id.order_list_used_list_title,
						orderInfo.getTitle());

				setViewImage(view, orderInfo.getPicUrl(),
						R.id.order_list_used_item_image);
			}
			return view;
		}

		private View initInvalidatedViewContent(int pos, View convertView,
				OrderInfo orderInfo, ViewGroup parent) {
			View view;
			if (convertView != null) {
				view = convertView;
			} else {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.order_list_invalidated_item, null);
			}
			if (null == view) {
				return null;
			} else {
				// 设置背景
				if ((pos >> 1) << 1 == pos) {
					view.setBackgroundResource(R.drawable.my_main_list_item_graybg);
				} else {
					view.setBackgroundResource(R.drawable.my_main_list_item_bg);
				}
				setViewText(view, R.id.order_list_invalidated_amount,
						orderInfo.getInvalidatedAmount() + "份");
				setViewText(view, R.id.order_list_invalidated_list_title,
						orderInfo.getTitle());
				setViewImage(view, orderInfo.getPicUrl(),
						R.id.order_list_invalidated_item_image);
			}
			return view;
		}

		/**
		 * 设置支付按钮对应的事件
		 * 
		 * @param view
		 */
		private void setPayBtnOnClickListener(View view, String orderId) {
			TextView payButton = (TextView) view
					.findViewById(R.id.order_list_notpay_pay_btn);
			if (payButton != null) {
				// The tag is reset on every bind, so a recycled row pays for the order it
				// currently shows.
				payButton.setTag(orderId);
				payButton.setOnClickListener(mOnPayClickListener);
				// Keeping the button out of focus lets the list row still receive its own clicks.
				payButton.setFocusable(false);
				payButton.setFocusableInTouchMode(false);
			}
		}

		private View initNotPayViewContent(int pos, View convertView,
				OrderInfo orderInfo, ViewGroup parent) {
			View view;
			if (convertView != null) {
				view = convertView;
			} else {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.order_list_notpay_item, null);
			}
			if (null == view) {
				return null;
			} else {
				// 设置背景
				if ((pos >> 1) << 1 == pos) {
					view.setBackgroundResource(R.drawable.my_main_list_item_graybg);
				} else {
					view.setBackgroundResource(R.drawable.my_main_list_item_bg);
				}
				setViewText(view, R.id.order_list_notpay_amount, "("
						+ orderInfo.getBuyAmount() + "份)");
				setViewText(view, R.id.order_list_notpay_price, "￥"
						+ orderInfo.getActualPaidFee());
				setViewText(view, R.id.order_list_notpay_mobile,
						"手机：" + orderInfo.getMobile());
				setViewText(view, R.id.order_list_notpay_list_title,
						orderInfo.getTitle());

				setViewImage(view, orderInfo.getPicUrl(),
						R.id.order_list_notpay_item_image);
				setPayBtnOnClickListener(view, orderInfo.getBizOrderId());
			}
			return view;
		}

		private View initAvailableViewContent(int pos, View convertView,
				OrderInfo orderInfo, ViewGroup parent) {
			View view;
			if (convertView != null) {
				view = convertView;
			} else {
				view = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.order_list_available_item, null);
			}
			if (null == view) {
				return null;
			} else {
				// 设置背景
				if ((pos >> 1) << 1 == pos) {
					view.setBackgroundResource(R.drawable.my_main_list_item_graybg);
				} else {
					view.setBackgroundResource(R.drawable.my_main_list_item_bg);
				}
				setViewText(view, R.id.order_list_available_list_title,
						orderInfo.getTitle());
				setViewText(view, R.id.order_list_available_amount,
						orderInfo.getAvailableNumString());
				setViewText(view, R.id.order_list_available_date,
						orderInfo.getAvailableDateString());
				setViewImage(view, orderInfo.getPicUrl(),
						R.id.order_list_available_item_image);
			}
			return view;
		}

		private void setViewImage(View view, final String picUrl, int viewId) {
			// Without a URL the image view is left unchanged.
			if (picUrl == null || picUrl.equals(""))
				return;
			ImageView tempImageView = (ImageView) view.findViewById(viewId);
			if (tempImageView != null) {
				ECouponApplication tempApplication;
				if (mActivity != null) {
					tempApplication = (ECouponApplication) mActivity
							.getApplication();
					if (tempApplication != null) {
						tempApplication.getImageDownloader().download(picUrl,
								tempImageView);
					}

				}
			}
		}

		private void setViewText(View view, int viewId, String text) {
			TextView tempTextView = (TextView) view.findViewById(viewId);
			if (tempTextView != null) {
				tempTextView.setText(text);
			}
		}

		public void addAll(List<OrderInfo> items) {
			mItemList.addAll(items);
		}

		public void add(int pos, OrderInfo item) {
			mItemList.add(pos, item);
		}

		public void clear() {
			mItemList.clear();
		}

		/**
		 * 支付操作
		 * 
		 * @param orderId
		 */
		public void doPay(final String orderId) {

			AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
				private String tradeNo;
				private String payUrl;

				@Override
				protected Void doInBackground(String... params) {
					// Both network calls run in doInBackground, off the UI thread; onPostExecute
					// reads their results back on the UI thread.
					tradeNo = CreateOrderTransaction.getAlipayTradeNo(orderId);
					payUrl = CreateOrderTransaction.getPayUrl(orderId);
					return null;
				}

				@Override
				protected void onPostExecute(Void params) {

					// The relogin check on payUrl comes first; payment starts only when the trade
					// number and the pay URL are both non-empty, otherwise a toast asks the user
					// to retry.
					if (CreateOrderTransaction.needRelogin(payUrl)) {
						mActivity.requestLogin();
					} else {
						if (isStringValid(tradeNo) && isStringValid(payUrl)) {
							// The current session id is passed along with the order to start
							// payment.
							String sid = UserInfo.getSid();
							PayECoupon.pay(mActivity, sid, tradeNo, orderId,
									payUrl, false);

						} else {
							UiHelper.showToast("获取订单信息失败，请稍侯重试", true);
						}

					}

				};
			};

			task.execute(orderId);
		}

		private boolean isStringValid(String str) {
			return str != null && !str.equals("");
		}

	}
}
