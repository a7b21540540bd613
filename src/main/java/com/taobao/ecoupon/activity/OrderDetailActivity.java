/*
 * Shows one order on an Android screen. The header is filled from the OrderInfo passed in the
 * intent. Depending on intent flags, the screen either first loads the available coupon codes with
 * GetAvailableCoupon or goes straight to OrderDetailQuerier. Both paths of GetAvailableCoupon end
 * in initOrderDetail, so mIsAvailableListExist is always set before the order-detail result
 * decides which blocks stay. The order detail supplies used-coupon records, store info and refund
 * or reminder rows, and sections are shown or dropped through BaseActivity's showView and
 * removeView. A tap on the title block runs a product-detail query behind a progress overlay that
 * fades out when the query returns.
 */
package com.taobao.ecoupon.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;
import com.taobao.ecoupon.location.LocationManager;
import com.taobao.ecoupon.model.CodeInfo;
import com.taobao.ecoupon.model.ECouponDetail;
import com.taobao.ecoupon.model.ECouponDetailSnapshot;
import com.taobao.ecoupon.model.LocationInfo;
import com.taobao.ecoupon.model.OrderDetail;
import com.taobao.ecoupon.model.OrderInfo;
import com.taobao.ecoupon.model.StoreDetail;
import com.taobao.ecoupon.model.UserInfo;
import com.taobao.ecoupon.transaction.QueryCouponListTransaction;
import com.taobao.ecoupon.transaction.QueryECouponDetailTransaction;
import com.taobao.ecoupon.transaction.QueryOrderDetailTransaction;
import com.taobao.ecoupon.transaction.ResendCodeTransaction;
import com.taobao.ecoupon.uihelper.UiHelper;

import java.util.List;

/**
 * 订单详情界面。分为三部分，头部订单简述，中间可使用的券号，下面已经核销的券号。
 *
 */
public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {
	/** 加载进度条淡出效果时间 */
	private static final int PROGRESS_ANIM_DURATION = 300;
	/** 查询核销列表分页，每页限制默认页数 */
	private static final int DEFAULT_VERIFIED_AMOUNT_LIMIT = 20;
	/** 详情界面的做使用提示文字的位置偏移 */
	private static final int ORDER_DETAIL_REFUND_TEXT_OFFSET = 2;
	/** 订单 */
	private OrderInfo mOrderInfo;
	/** 加载指示层的View实例 */
	private View progress;
	/** 加载指示层的淡出效果 */
	private Animation fadeOut;
	/** 已经核销的券的列表 */
	private List<OrderDetail.VerifiedDetail> mUsedList;
	/** 当前消费券对应的商店信息 */
	private StoreDetail mStoreDetail;
	/**
	 * 商品详情的查询响应函数
	 * 成功之后，跳转到商品详情界面
	 */
	private QueryECouponDetailTransaction.QueryECouponDetailTransObserver orderDetailObserver = new QueryECouponDetailTransaction
			.QueryECouponDetailTransObserver() {
		// A null detail is treated like a failed query. A snapshot opens the snapshot screen with
		// the detail only, and any other detail opens the detail screen along with the order's
		// auction id.
		@Override
		public void onSuccess(ECouponDetail eCouponDetail) {
			// Every callback of this observer hides the overlay first, so it never stays up once
			// the query has answered.
			dismissProgress();
			if (eCouponDetail == null) {
				UiHelper.showToast(getString(R.string.order_detail_load_fail), true);
			} else {
				Intent intent = new Intent();
				intent.putExtra(getString(R.string.product_detail_extra_ecoupon_detail), eCouponDetail);
				// The subtype check decides which screen opens, so ECouponDetailSnapshot must be
				// tested before falling back to the plain detail screen.
				if (eCouponDetail instanceof ECouponDetailSnapshot) {
					intent.setClass(OrderDetailActivity.this, ECouponSnapshotActivity.class);
				} else {
					intent.putExtra(getString(R.string.query_store_ecoupon_extra_auctionid),
							mOrderInfo.getAuctionId());
					intent.setClass(OrderDetailActivity.this, ECouponDetailActivity.class);
				}
				startActivity(intent);
			}
		}

		@Override
		public void onError() {
			dismissProgress();
			UiHelper.showToast(getString(R.string.order_detail_load_fail), true);
		}

		@Override
		public void onFailed() {
			dismissProgress();
			UiHelper.showToast(getString(R.string.order_detail_load_fail), true);
		}

		// Nothing has to be prepared before the request is posted.
		@Override
		public void beforePost(ECouponDetail eCouponDetail) {
		}
	};

	/** 是否展开已使用的消费券 */
	private boolean mShowUsed = false;
	/** 是否显示可使用的消费券 */
	private boolean mShowAvailable = false;
	/** 消费券是否已过期 */
	private boolean mOverdue = false;
	/** 可用消费券列表是否存在 */
	private boolean mIsAvailableListExist = false;

	/**
	 * The available-list flag defaults to true and the overdue flag to false when the intent does
	 * not carry them. Without an OrderInfo extra, only the title is set and the inflated layout
	 * stays without data or listeners.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_order_detail);

		mOrderInfo = (OrderInfo) getIntent().getSerializableExtra(getString(R.string.order_detail_extra_order_info));
		mShowAvailable = getIntent().getBooleanExtra(getString(R.string.order_detail_extra_show_available), true);
		mOverdue = getIntent().getBooleanExtra(getString(R.string.order_detail_extra_show_overdue), false);
		// The same screen serves both the "order detail" title, which shows usable codes, and the
		// plain "order" title.
		if (mShowAvailable) {
			setTitle(getString(R.string.order_detail_title));
		} else {
			setTitle(getString(R.string.order_title));
		}

		if (mOrderInfo != null) {
			initDetailHeader(mOrderInfo);

			initValidationHeader(mOrderInfo);

			// This call starts the asynchronous loading, so the header and validity date are
			// filled first and stay correct whatever the network does.
			initAvailableCouponList(mOrderInfo);

			// A tap on the title block goes to onClick, which queries the product detail.
			findViewById(R.id.order_detail_title_block).setOnClickListener(this);

			// showProgress and dismissProgress dereference progress and fadeOut, so this must run
			// before the title block can be tapped.
			initProgressDialog();
		}
	}

	@Override
	protected String getPageName() {
		return "订单详情";
	}

	/**
	 * 在地图上显示商店地址
	 *
	 * @param v
	 */
	public void onShowAddressMapClicked(View v) {
		Intent intent = new Intent(this, MapViewActivity.class);
		intent.putExtra(getString(R.string.product_detail_extra_ecoupon_detail), mStoreDetail);
		intent.putExtra(getString(R.string.map_launch_mode), MapViewActivity.MODE_DETAIL_ADDRESS);
		// SINGLE_TOP reuses an instance of the map screen that is already on top instead of
		// stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * 显示更多可消费商家列表
	 *
	 * @param v
	 */
	public void onShowMoreStoreClicked(View v) {
		Intent intent = new Intent(this, ECouponMoreStoreActivity.class);
		intent.putExtra(getString(R.string.query_more_store_extra_auctionid), mOrderInfo.getAuctionId());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		showProgress();
		QueryECouponDetailTransaction.queryEcouponDetailFromOrder(mOrderInfo.getBizOrderId(),
				new QueryECouponDetailTransaction.QueryECouponDetailTransParam(mOrderInfo.getAuctionId(), 0, 0),
				orderDetailObserver, true);
	}

	/**
	 * The device vibrates for 100 ms as feedback, then the resend request runs off the UI thread.
	 * Its return value is dropped, so the screen does not change afterwards.
	 */
	public void onResendCodeClicked(View v) {
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(100);

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				ResendCodeTransaction.resendCode(UserInfo.getSid(), mOrderInfo.getBizOrderId());
				return null;
			}
		}.execute(null, null);
	}

	/**
	 * 拨打电话
	 *
	 * @param v
	 */
	public void onDialClicked(View v) {
		// Dialing is skipped when the store has no mobile number or an empty one.
		if (mStoreDetail.getMobile() != null && mStoreDetail.getMobile().length() > 0) {
			dial(mStoreDetail.getMobile());
		}
	}

	/**
	 * 拨打电话
	 *
	 * @param phoneNum
	 */
	private void dial(String phoneNum) {
		// ACTION_VIEW with a tel: URI opens the dialer with the number filled in, rather than
		// placing the call.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phoneNum)));
	}

	/**
	 * 显示核销过的券号列表
	 *
	 * @param v
	 */
	public void onUsedCodeShowSwitch(View v) {
		if (mShowUsed) {
			mShowUsed = false;
			ImageView usedBtn = (ImageView) findViewById(R.id.order_detail_available_used_btn);
			setImageViewDrawable(usedBtn, R.drawable.order_detail_available_used_btn_expanded);
			View listView = findViewById(R.id.order_detail_used_list);
			if (listView != null) {
				listView.setVisibility(View.GONE);
			}
			// On collapse, the separator line goes together with the list.
			removeView(R.id.order_detail_used_hline);
		} else {
			mShowUsed = true;
			ImageView usedBtn = (ImageView) findViewById(R.id.order_detail_available_used_btn);
			setImageViewDrawable(usedBtn, R.drawable.order_detail_available_used_btn_unexpanded);
			if (mUsedList != null) {
				LinearLayout listView = (LinearLayout) findViewById(R.id.order_detail_used_list);
				showView(R.id.order_detail_used_hline);
				if (listView != null) {
					listView.setVisibility(View.VISIBLE);
					listView.removeAllViews();
					setUsedListViewContent(listView);
				}
			}
		}
	}

	/**
	 * 生成已经核销的券号列表项的View实例
	 *
	 * @param title
	 * @param subtitle
	 * @return view
	 */
	private View createUsedView(String title, String subtitle) {
		// The row is inflated without a parent, so it takes its layout params from the later
		// addView call.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.order_detail_used_coupon_item, null);
		if (view != null) {
			setViewText(view, R.id.order_detail_used_item_date, title);
			setViewText(view, R.id.order_detail_used_item_amount, subtitle);
		}
		return view;
	}

	/**
	 * 设置ImageView的背景图
	 *
	 * @param v
	 * @param imageResource
	 */
	private void setImageViewDrawable(ImageView v, int imageResource) {
		// A null ImageView is ignored, so a layout without this button does not crash the toggle.
		if (v != null) {
			Drawable drawable = getResources().getDrawable(imageResource);
			v.setImageDrawable(drawable);
		}
	}

	/**
	 * 设置已核销券号列表view实例
	 *
	 * @param listView
	 */
	private void setUsedListViewContent(ViewGroup listView) {
		// Each verified record becomes one row, showing the verification time and "份数：" followed
		// by its count.
		if (mUsedList != null) {
			for (OrderDetail.VerifiedDetail detail : mUsedList) {
				View view = createUsedView(detail.getVerifiedDateTimeString(),
						"份数：" + detail.getVerifiedCount());
				if (listView != null) {
					listView.addView(view);
				}
			}
		}
	}

	/**
	 * 初始化详情头部的有效时间
	 *
	 * @param orderInfo
	 */
	private void initValidationHeader(OrderInfo orderInfo) {
		setViewText(R.id.order_detail_validation_date, orderInfo.getAvailableDateString());
	}

	/**
	 * 初始化加载提示条的进度条和淡出效果
	 */
	private void initProgressDialog() {
		// fadeOut animates alpha from 1 to 0 over 300 ms. Its end listener sets the layer to GONE,
		// since an alpha animation alone would leave the layer in place and still covering the
		// screen.
		progress = findViewById(R.id.progress_layer);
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
				progress.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 显示查找进度条
	 */
	public void showProgress() {
		// The layer appears at once, with no fade-in.
		if (progress.getVisibility() != View.VISIBLE) {
			progress.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 消失查找进度条，开启淡出效果
	 */
	public void dismissProgress() {
		// An overlay that is already GONE is not animated again.
		if (progress.getVisibility() != View.GONE) {
			progress.startAnimation(fadeOut);
		}
	}

	/**
	 * 初始化窗口头部的数据
	 *
	 * @param orderInfo
	 */
	private void initDetailHeader(OrderInfo orderInfo) {
		setViewText(R.id.order_detail_header_title, orderInfo.getTitle());
		// The paid fee is shown with a "￥" prefix and no other formatting.
		setViewText(R.id.order_detail_header_price, "￥" + orderInfo.getActualPaidFee());
		setViewText(R.id.order_detail_header_amount, String.valueOf(orderInfo.getBuyAmount()));
		setViewImage(R.id.order_detail_header_image, orderInfo.getPicUrl());
	}

	/**
	 * 填充可用消费券列表
	 *
	 * @param orderInfo
	 */
	private void initAvailableCouponList(OrderInfo orderInfo) {
		// The flag is reset and the store block hidden until OrderDetailQuerier provides store
		// data.
		mIsAvailableListExist = false;
		removeView(R.id.order_detail_store_info_block);
		if (orderInfo != null) {
			setViewText(R.id.order_detail_available_title, "可使用（" + mOrderInfo.getAvailableNum() + "）");
		}
		// In available mode, the codes are fetched first and the detail query follows. Otherwise
		// the code-list sections are dropped and the detail is fetched directly. An overdue order
		// also loses the whole available block, while a non-overdue one keeps it for the used
		// records.
		if (mShowAvailable) {
			removeView(R.id.order_detail_available_title);
			// The biz order id arrives in doInBackground as params[0].
			new GetAvailableCoupon().execute(orderInfo.getBizOrderId());
		} else {
			if (mOverdue) {
				removeView(R.id.order_detail_available_title);
				removeView(R.id.order_detail_available_progressbar);
				removeView(R.id.order_detail_available_block);
			} else {
				removeView(R.id.order_detail_available_title);
			}
			removeView(R.id.order_detail_available_coupon_list);
			removeView(R.id.order_detail_available_caption_block);
			initOrderDetail(mOrderInfo);
		}
	}

	/**
	 * 初始化查询订单详细信息的类，并启动查询动作
	 *
	 * @param orderInfo
	 */
	private void initOrderDetail(OrderInfo orderInfo) {
		// This requests the first page with a page size of "20", plus the current position as
		// strings, or "0.0" for both coordinates when there is no location fix. The query starts
		// only when both the application and its location manager are present.
		GetOrderDetailParam param = new GetOrderDetailParam();
		if (orderInfo != null) {
			param.orderId = orderInfo.getBizOrderId();
			param.pageNo = "1";
			param.pageSize = Integer.valueOf(DEFAULT_VERIFIED_AMOUNT_LIMIT).toString();

			ECouponApplication app = (ECouponApplication) getApplication();
			if (app != null) {
				LocationManager locationManager = app.getLocationManager();
				if (locationManager != null) {
					LocationInfo location = locationManager.getLocation();
					if (location != null) {
						param.posx = Double.valueOf(location.getPosX()).toString();
						param.posy = Double.valueOf(location.getPosY()).toString();
					} else {
						param.posx = "0.0";
						param.posy = "0.0";
					}
					new OrderDetailQuerier().execute(param);
				}
			}
		}
	}

	/**
	 * 设置view中的文字
	 *
	 * @param parent view
	 * @param id
	 * @param text
	 */
	private void setViewText(View parent, int id, String text) {
		// The lookup is scoped to the given view, which lets inflated rows be filled before they
		// are attached. A missing id is silently ignored.
		TextView tempTextView = (TextView) parent.findViewById(id);
		if (tempTextView != null) {
			tempTextView.setText(text);
		}
	}

	/**
	 * 填充商店信息
	 *
	 * @param detail
	 */
	private void setStoreAddressViews(StoreDetail detail) {
		// An empty distance text removes the phone block and centres the address vertically. The
		// phone icon switches depending on whether a mobile number is present, and a null detail
		// hides the whole store block.
		if (detail != null) {
			showView(R.id.order_detail_store_info_block);
			setViewText(R.id.ecoupon_detail_store_address, "地址:" + detail.getAddress());
			setViewText(R.id.ecoupon_detail_store_distance, detail.getDistanceText());
			if (detail.getDistanceText() == null || detail.getDistanceText().length() == 0) {
				removeView(R.id.ecoupon_detail_store_phone_block);
				RelativeLayout addressContainer = (RelativeLayout) findViewById(R.id.ecoupon_detail_store_address_block);
				addressContainer.setGravity(Gravity.CENTER_VERTICAL);
			} else {
				showView(R.id.ecoupon_detail_store_phone_block);
			}
			setViewText(R.id.ecoupon_detail_store_name, detail.getStoreName());
			setViewText(R.id.ecoupon_detail_store_phone, "电话:" + detail.getMobile());
			if (detail.getMobile() == null || detail.getMobile().length() == 0) {
				setViewImage(R.id.order_detail_store_adressInfo_block_ic_phone, R.drawable.order_detail_store_info_ic_nophone);
			} else {
				setViewImage(R.id.order_detail_store_adressInfo_block_ic_phone, R.drawable.order_detail_store_info_ic_phone);
			}
		} else {
			removeView(R.id.order_detail_store_info_block);
		}
	}

	/**
	 * 填充门店数量
	 *
	 * @param storeNum
	 */
	private void setMoreStoreBtn(long storeNum) {
		// A storeNum of 0 or 1 hides the "more stores" entry and its line; for example, 2 shows
		// them.
		if (storeNum <= 1) {
			removeView(R.id.order_detail_store_hline1);
			removeView(R.id.ecoupon_detail_more_stores);
		} else {
			showView(R.id.order_detail_store_hline1);
			showView(R.id.ecoupon_detail_more_stores);
		}
	}

	/**
	 * 获取可消费的消费券的异步调用类，获取完毕后才进行操作
	 */
	private class GetAvailableCoupon extends AsyncTask<String, Void, QueryCouponListTransaction.QueryCouponListResult> {
		/**
		 * This runs the code-list query off the UI thread, then lays out the results. Both
		 * outcomes end by starting the order-detail query, which reads mIsAvailableListExist.
		 */
		@Override
		protected QueryCouponListTransaction.QueryCouponListResult doInBackground(String... params) {
			return QueryCouponListTransaction.queryCodeListInfo(params[0]);
		}

		@Override
		protected void onPostExecute(QueryCouponListTransaction.QueryCouponListResult result) {
			super.onPostExecute(result);
			// A failed code query strips every code-list section, marks the list as absent and
			// still goes on to load the order detail.
			if (result == null) {
				removeView(R.id.order_detail_available_coupon_list);
				removeView(R.id.order_detail_available_used_dotline);
				removeView(R.id.order_detail_available_caption_block);
				removeView(R.id.order_detail_available_used_stub);
				mIsAvailableListExist = false;
				initOrderDetail(mOrderInfo);
			} else {
				// On success, the spinner is removed, the hint is cleared and the resend button
				// hidden, until the checks below decide otherwise.
				removeView(R.id.order_detail_available_progressbar);
				showView(R.id.order_detail_available_used_stub);
				setViewText(R.id.order_detail_available_item_hint, "");
				removeView(R.id.order_detail_available_item_resend);
				showView(R.id.order_detail_available_coupon_list);
				showView(R.id.order_detail_available_used_dotline);
				showView(R.id.order_detail_available_caption_block);
				setViewText(R.id.order_detail_available_item_caption, getString(R.string.order_detail_item_caption));
				// The multi-use hint appears only for exactly one code that can be used more than
				// once, for example a single code with availableNum 3.
				if (result.totalCount == 1 && result.codeList != null && result.codeList.size() == 1
						&& result.codeList.get(0).getAvailableNum() > 1) {
					setViewText(R.id.order_detail_available_item_hint, getString(R.string.order_detail_coupon_item_multi_use_hint, result.codeList.get(0).getAvailableNum()));
				}
				LinearLayout listView = (LinearLayout) findViewById(R.id.order_detail_available_coupon_list);

				int index = 0;
				// index counts from 1 in list order and is used for the row numbering.
				for (CodeInfo info : result.codeList) {
					index++;
					String code = info.getCode();
					if (code != null) {
						// 每四位券号后插入一个空格
						StringBuilder sb = new StringBuilder(code.length());
						for (int i = 0; i < code.length(); ++i) {
							sb.append(code.charAt(i));
							// Shifting right then left by 2 clears the low two bits, so the test
							// holds only when i+1 is a multiple of 4. For example, "12345678"
							// becomes "1234 5678 ", with a trailing space when the length is a
							// multiple of 4.
							if ((((i + 1) >> 2) << 2) == (i + 1)) {
								sb.append(' ');
							}
						}
						code = sb.toString();
					}
					View itemView;
					// When totalCount is at most 1, index 0 is passed, and createView labels that
					// row "1." as well.
					if (result.totalCount <= 1) {
						itemView = createView(code, 0);
					} else {
						itemView = createView(code, index);
					}
					if (itemView != null) {
						listView.addView(itemView, new ViewGroup.LayoutParams
								(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
				}
				// With an empty code list, the list and its dotted line go away, and the caption
				// block shows the no-coupon hint with the resend button.
				if (result.codeList.size() == 0) {
					//没有可用数量填充的hint信息
					removeView(R.id.order_detail_available_coupon_list);
					removeView(R.id.order_detail_available_used_dotline);
					showView(R.id.order_detail_available_caption_block);
					setViewText(R.id.order_detail_available_item_caption, getString(R.string.order_detail_item_caption));
					setViewText(R.id.order_detail_available_item_hint, getString(R.string.order_detail_nocoupon_text));
					showView(R.id.order_detail_available_item_resend);
				}
				// The flag is set even when the list is empty, which keeps the available block
				// alive when OrderDetailQuerier finds no used records.
				mIsAvailableListExist = true;
				initOrderDetail(mOrderInfo);
			}
		}

		/**
		 * 生成可消费列表的view
		 *
		 * @param text
		 * @param index
		 * @return 列表项view
		 */
		private View createView(String text, int index) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.order_detail_available_coupon_list_item, null);
			if (view != null) {
				String tempString;
				if (index > 0) {
					tempString = index + ".";
				} else {
					tempString = "1.";
				}
				setViewText(view, R.id.order_detail_available_coupon_item_title, tempString);
				setViewText(view, R.id.order_detail_available_coupon_item_coupon, text);
			}
			return view;
		}
	}

	/**
	 * 调用异步类获取已消费券列表和消费信息，列表将在已消费券的可折叠列表中显示
	 */
	private class OrderDetailQuerier extends AsyncTask<GetOrderDetailParam, Void, OrderDetail> {
		@Override
		protected OrderDetail doInBackground(GetOrderDetailParam... params) {
			GetOrderDetailParam param = params[0];
			return QueryOrderDetailTransaction.queryOrderDetail(param.orderId, param.posx,
					param.posy, param.pageNo, param.pageSize);
		}

		@Override
		protected void onPostExecute(OrderDetail result) {
			super.onPostExecute(result);
			// The spinner is removed here too, because in the non-available path
			// GetAvailableCoupon never ran to remove it.
			removeView(R.id.order_detail_available_progressbar);
			// Without a detail, the used, store and refund sections are removed, and the available
			// block survives only if the code list was shown.
			if (result == null) {
				if (!mIsAvailableListExist) {
					removeView(R.id.order_detail_available_block);
				}
				removeView(R.id.order_detail_available_used_block);
				removeView(R.id.order_detail_store_info_block);
				removeView(R.id.order_detail_refund_block);
			} else {
				setViewText(R.id.order_detail_available_used_coupon_title, "使用记录：" + result.getVerified());
				mUsedList = result.getVerifiedList();
				// With zero verified records, the whole block goes when there is no code list;
				// otherwise only the used-records stub is removed.
				if (result.getVerified() == 0) {
					if (!mIsAvailableListExist) {
						removeView(R.id.order_detail_available_block);
					} else {
						removeView(R.id.order_detail_available_used_stub);
					}
				} else {
					showView(R.id.order_detail_available_used_block);
				}
				setStoreAddressViews(result.getStoreDetail());
				setMoreStoreBtn(result.getStoreNum());
				// The stored detail is what the map and dial handlers use later.
				mStoreDetail = result.getStoreDetail();
				OrderDetail.ItemExtends itemExtends = result.getItemExtends();
				if (itemExtends != null) {
					boolean tagIsAvailable = false;
					LinearLayout refundLayout = (LinearLayout) findViewById(R.id.order_detail_refund_block);
					// Refund rows are inserted at child index 2 of the refund block and onward, in
					// this order: no-reason refund, overdue refund, reminder. Each insertion moves
					// the next position along by one.
					int shifter = ORDER_DETAIL_REFUND_TEXT_OFFSET;
					LayoutInflater inflater = getLayoutInflater();
					//退款信息
					final String descLink = itemExtends.getDescLink();
					// A description link shows the "refund show" text, which opens the link in
					// BrowserActivity. Without a link, that text and its line are removed.
					if (!TextUtils.isEmpty(descLink)) {
						tagIsAvailable = true;
						TextView refundShow = (TextView) findViewById(R.id.order_detail_refund_show);
						refundShow.setVisibility(View.VISIBLE);
						refundShow.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(OrderDetailActivity.this, BrowserActivity.class);
								intent.putExtra(getString(R.string.browser_init_url), descLink);
								startActivity(intent);
							}
						});
					} else {
						removeView(R.id.order_detail_refund_hline1);
						removeView(R.id.order_detail_refund_show);
					}
					//无理由退款
					if (itemExtends.getSaleRefund() != null) {
						tagIsAvailable = true;
						View noReasonRefund = inflater.inflate(R.layout.order_detail_refund, null);
						TextView noReasonDetailDesc = (TextView) noReasonRefund.findViewById(R.id.order_detail_refund_desc);
						noReasonDetailDesc.setText(itemExtends.getSaleRefund().getRefundDesc());
						// An unsupported refund rule keeps its row but swaps in the "unsupport"
						// icon.
						if (!itemExtends.getSaleRefund().isSupport()) {
							ImageView icon = (ImageView) noReasonRefund.findViewById(R.id.order_detail_refund_icon);
							icon.setImageResource(R.drawable.order_detail_refund_unsupport);
						}
						refundLayout.addView(noReasonRefund, shifter++);
					}
					//过期退款
					if (itemExtends.getOverdueRefund() != null) {
						tagIsAvailable = true;
						View overdueRefund = inflater.inflate(R.layout.order_detail_refund, null);
						TextView overdueDetailDesc = (TextView) overdueRefund.findViewById(R.id.order_detail_refund_desc);
						overdueDetailDesc.setText(itemExtends.getOverdueRefund().getRefundDesc());
						if (!itemExtends.getOverdueRefund().isSupport()) {
							ImageView icon = (ImageView) overdueRefund.findViewById(R.id.order_detail_refund_icon);
							icon.setImageResource(R.drawable.order_detail_refund_unsupport);
						}
						refundLayout.addView(overdueRefund, shifter++);
					}
					//商品提醒
					if (!TextUtils.isEmpty(itemExtends.getReminder())) {
						tagIsAvailable = true;
						if (itemExtends.getReminder().trim().length() > 0) {
							View reminder = inflater.inflate(R.layout.order_detail_refund, null);
							TextView reminderDesc = (TextView) reminder.findViewById(R.id.order_detail_refund_desc);
							reminderDesc.setText(itemExtends.getReminder());
							View icon = reminder.findViewById(R.id.order_detail_refund_icon);
							icon.setVisibility(View.INVISIBLE);
							refundLayout.addView(reminder, shifter++);
						}
					}
					// The block is shown if at least one of the four items was present. When
					// itemExtends is null, the block's visibility is left as it was.
					if (tagIsAvailable) {
						showView(R.id.order_detail_refund_block);
					} else {
						removeView(R.id.order_detail_refund_block);
					}
				}
			}
		}
	}

	/**
	 * 用于调用类，结构体初始化
	 */
	private class GetOrderDetailParam {
		/**
		 * Every field is a String because queryOrderDetail takes the order id, position and paging
		 * values as strings.
		 */
		String orderId;
		String pageNo;
		String pageSize;
		String posx;
		String posy;
	}
}
