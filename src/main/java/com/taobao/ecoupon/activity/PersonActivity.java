/*
 * Keeps the personal page in step with UserInfo. Every resume redraws the page from UserInfo and,
 * when the user is logged in, starts one background QueryUserInfoTransaction whose end redraws the
 * page again. The single login button logs in or out. Logout clears the local state at once and
 * cancels the device registration on a background thread, using the old sid. A check_order_status
 * extra on the first intent or a new intent opens a reused dialog that queries the order's pay
 * status and offers a retry until the order is paid. The other taps open OrderListActivity with a
 * status ordinal and a title, or the saved, settings and credit pages.
 */
package com.taobao.ecoupon.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;
import com.taobao.ecoupon.model.OrderInfo;
import com.taobao.ecoupon.model.UserInfo;
import com.taobao.ecoupon.model.ValidateInfoFormatStrategy;
import com.taobao.ecoupon.storage.UserSharedPrefStorage;
import com.taobao.ecoupon.transaction.CancelUserDeviceTransaction;
import com.taobao.ecoupon.transaction.QueryOrderPayStatusTransaction;
import com.taobao.ecoupon.transaction.QueryUserInfoTransaction;
import com.taobao.locallife.joybaselib.utils.DeviceId;

/**
 * The "my" page: login or the user's nick, avatar and order counts, the entries to the order
 * lists, saved coupons and settings, and logout. Started with check_order_status it also checks
 * the pay status of the order just paid.
 */
public class PersonActivity extends BaseActivity {

	/**
	 * Non-null while a count query runs. refresh starts a new query only when this is null, so
	 * repeated resumes do not stack queries, and onPostExecute clears it.
	 */
	private AsyncTask<Void, Void, Boolean> mUserInfoTask;

	/**
	 * Built on the first check and reused by later checks. onDestroy sets it to null, and the
	 * query callbacks use that to drop late results.
	 */
	private Dialog mCheckDialog;
	/**
	 * The order of the current check; the retry button queries this id again.
	 */
	private String mCheckOrderId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_main);
		setTitle(getString(R.string.my_main_title));

		checkOrderStatus(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent. PayActivity starts this page with
		// SINGLE_TOP|CLEAR_TOP, so when the page is already on the stack, that start arrives here
		// rather than in onCreate.
		setIntent(intent);
		checkOrderStatus(intent);
	}

	/**
	 * The page is redrawn on every resume: after a login result (onResume follows
	 * onActivityResult), and after a login or payment made on another screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	protected void onDestroy() {
		// Dismissing releases the dialog window. Setting the field to null makes pending
		// pay-status callbacks find dialog != mCheckDialog, so they do nothing.
		if (mCheckDialog != null) {
			mCheckDialog.dismiss();
			mCheckDialog = null;
		}
		super.onDestroy();
	}

	@Override
	protected String getPageName() {
		return "我的";
	}

	/**
	 * Shows the current state and, when logged in, queries the counts in the background.
	 */
	private void refresh() {
		showUserState();
		if (UserInfo.isValid() && mUserInfoTask == null) {
			showView(R.id.my_main_available_num_progress_bar);
			mUserInfoTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					return QueryUserInfoTransaction.queryUserInfo(UserInfo.getSid(),
							DeviceId.getDeviceId(getApplicationContext()));
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// Cleared before anything else so that the next resume can start a fresh
					// query.
					mUserInfoTask = null;
					removeView(R.id.my_main_available_num_progress_bar);
					// An expired session clears the sid, so this shows the logged-out state.
					showUserState();
				}
			};
			mUserInfoTask.execute();
		}
	}

	private void showUserState() {
		// The default avatar is set first because the logged-out branch sets no picture of its
		// own.
		setViewImage(R.id.my_main_avatar, R.drawable.my_main_default_avatar);
		if (UserInfo.isValid()) {
			setViewText(R.id.my_main_user_nick, UserInfo.getUserName());
			setViewText(R.id.my_main_login_button, getString(R.string.my_main_button_logout));
			setViewImage(R.id.my_main_avatar, UserInfo.getPicUrl());
			// The count goes in brackets after the label text; for example, the label with 3
			// unpaid orders reads label(3). When logged out, the label shows with no count.
			setViewText(R.id.my_main_waitpay_text, getString(R.string.my_main_waitpay_text)
					+ "(" + UserInfo.getNotPayCount() + ")");
			setViewText(R.id.my_main_available_text, getString(R.string.my_main_available_text)
					+ "(" + UserInfo.getAvailableCount() + ")");
			setViewText(R.id.my_main_buyer_info_block, "买家信用：" + UserInfo.getBuyerScore());
			showView(R.id.my_main_buyer_info_block);
			// The credit banner (R.id.content) shows the credit's picture; a tap opens its link.
			UserInfo.Credit credit = UserInfo.getCredit();
			if (credit != null) {
				setViewImage(R.id.content, credit.getPicUrl());
				showView(R.id.content);
			} else {
				removeView(R.id.content);
			}
		} else {
			// A count query that was started before logout leaves its spinner showing, so the
			// spinner is hidden here right away.
			removeView(R.id.my_main_available_num_progress_bar);
			setViewText(R.id.my_main_user_nick, getString(R.string.my_main_not_login));
			setViewText(R.id.my_main_login_button, getString(R.string.my_main_button_login));
			setViewText(R.id.my_main_waitpay_text, getString(R.string.my_main_waitpay_text));
			setViewText(R.id.my_main_available_text, getString(R.string.my_main_available_text));
			removeView(R.id.my_main_buyer_info_block);
			removeView(R.id.content);
		}
	}

	public void onCreditClicked(View view) {
		// The credit is read again when tapped, so nothing opens if it has gone since the page was
		// drawn.
		UserInfo.Credit credit = UserInfo.getCredit();
		if (credit != null) {
			startActivity(new Intent(this, BrowserActivity.class)
					.putExtra(getString(R.string.browser_init_url), credit.getLink()));
		}
	}

	/**
	 * One button: login while logged out, logout while logged in.
	 */
	public void onLoginButtonClicked(View view) {
		if (UserInfo.isValid()) {
			logout();
		} else {
			requestLogin();
		}
	}

	private void logout() {
		// The sid is read before clearUserInfo so that the background cancel still has it after
		// the local state is gone.
		final String sid = UserInfo.getSid();
		UserInfo.clearUserInfo();
		UserSharedPrefStorage.getInstance().clearAutoLogin();
		// The server call runs off the main thread and its result is ignored; the page shows the
		// logged-out state straight away.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				CancelUserDeviceTransaction.cancelUserDevice(getApplicationContext(), sid);
				return null;
			}
		}.execute();
		showUserState();
	}

	public void onWaitPayClicked(View view) {
		openOrderList(OrderInfo.ECouponStatus.getNotPayOrdinal(), R.string.my_main_waitpay_title);
	}

	public void onAvailableClicked(View view) {
		openOrderList(OrderInfo.ECouponStatus.getAvailableOrdinal(), R.string.my_main_available_text);
	}

	public void onUsedClicked(View view) {
		openOrderList(OrderInfo.ECouponStatus.getUsedOrdinal(), R.string.my_main_used_text);
	}

	public void onInvalidClicked(View view) {
		openOrderList(OrderInfo.ECouponStatus.getInvalidatedOrdinal(), R.string.my_main_invalid_text);
	}

	public void onSavedClicked(View view) {
		startActivity(new Intent(this, SavedECouponActivity.class));
	}

	public void onSettingClicked(View view) {
		startActivity(new Intent(this, MoreActivity.class));
	}

	/**
	 * OrderListActivity reads both extras. The title is passed as resolved text, not as a resource
	 * id.
	 */
	private void openOrderList(int status, int titleId) {
		Intent intent = new Intent(this, OrderListActivity.class);
		intent.putExtra(getString(R.string.my_order_list_extra_status), status);
		intent.putExtra(getString(R.string.my_order_list_extra_title), getString(titleId));
		startActivity(intent);
	}

	/**
	 * Runs the pay-status check when the intent asks for it. The flag is removed so that the same
	 * intent does not run the check twice.
	 */
	private void checkOrderStatus(Intent intent) {
		String flagKey = getString(R.string.check_order_status);
		// An intent without the flag does nothing, whether it started the page or came as a new
		// intent.
		if (intent == null || !intent.getBooleanExtra(flagKey, false)) {
			return;
		}
		intent.removeExtra(flagKey);
		mCheckOrderId = intent.getStringExtra(getString(R.string.check_order_status_order_id));
		// With an empty order id the flag has already been removed, but no dialog appears.
		if (TextUtils.isEmpty(mCheckOrderId)) {
			return;
		}

		// The dialog and its listeners are built only once. A later check reuses the same dialog,
		// including after the close button has only dismissed it.
		if (mCheckDialog == null) {
			mCheckDialog = new Dialog(this, R.style.order_pay_status_check_theme);
			mCheckDialog.setContentView(R.layout.dialog_order_status_check);
			mCheckDialog.findViewById(R.id.order_pay_status_close).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mCheckDialog.dismiss();
						}
					});
			mCheckDialog.findViewById(R.id.order_pay_status_check_retry).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							queryPayStatus();
						}
					});
		}
		mCheckDialog.show();
		queryPayStatus();
	}

	private void queryPayStatus() {
		// Every query, the first one or a retry, puts the dialog back to its waiting look: paid
		// details and retry hidden, spinner and checking text shown.
		setDialogVisibility(R.id.order_pay_status_validate, View.GONE);
		setDialogVisibility(R.id.order_pay_status_check_retry, View.GONE);
		setDialogVisibility(R.id.order_status_check_progress, View.VISIBLE);
		setDialogText(R.id.order_status_check_result,
				getString(R.string.confirm_order_pay_check_order_status));
		setDialogVisibility(R.id.order_status_check_result, View.VISIBLE);

		// The dialog is captured at call time so that callbacks arriving after onDestroy, when
		// mCheckDialog is null, are ignored.
		final Dialog dialog = mCheckDialog;
		QueryOrderPayStatusTransaction.queryOrderPayStatus(
				new QueryOrderPayStatusTransaction.QueryOrderPayStatusTransParam(mCheckOrderId),
				new QueryOrderPayStatusTransaction.QueryOrderPayStatusTransObserver() {
					@Override
					public void beforePost(QueryOrderPayStatusTransaction.QueryOrderPayStatusResult result) {
					}

					@Override
					public void onError() {
						if (dialog == mCheckDialog)
							showPayStatusRetry();
					}

					@Override
					public void onFailed() {
						if (dialog == mCheckDialog)
							showPayStatusRetry();
					}

					@Override
					public void onSuccess(QueryOrderPayStatusTransaction.QueryOrderPayStatusResult result) {
						if (dialog != mCheckDialog)
							return;
						// Paid means the order has reached AVAILABLE or USED; NOTPAY (or anything
						// else) is still unpaid and offers a retry.
						int status = result.getStatus();
						if (status == OrderInfo.ECouponStatus.getAvailableOrdinal()
								|| status == OrderInfo.ECouponStatus.getUsedOrdinal()) {
							showPayStatusPaid(result);
							// Redraws the page and re-queries the counts, unless a count query is
							// already running.
							refresh();
						} else {
							showPayStatusRetry();
						}
					}
				});
	}

	private void showPayStatusRetry() {
		setDialogVisibility(R.id.order_status_check_progress, View.GONE);
		setDialogText(R.id.order_status_check_result,
				getString(R.string.confirm_order_pay_check_order_status_retry));
		setDialogVisibility(R.id.order_pay_status_check_retry, View.VISIBLE);
	}

	private void showPayStatusPaid(QueryOrderPayStatusTransaction.QueryOrderPayStatusResult result) {
		setDialogVisibility(R.id.order_status_check_progress, View.GONE);
		setDialogVisibility(R.id.order_status_check_result, View.GONE);
		setDialogVisibility(R.id.order_pay_status_validate, View.VISIBLE);

		// Fee and amount are shown exactly as returned; for example, a fee of 25.5 and an amount
		// of 2 show as ￥25.5 and 2份.
		setDialogText(R.id.order_pay_status_total, "￥" + result.getActualPaidFee());
		setDialogText(R.id.order_pay_status_amount, result.getBuyAmount() + "份");
		setDialogText(R.id.order_pay_status_mobile, result.getMobile());

		long availableTime = result.getAvailableTime();
		// availableTime is compared with currentTimeMillis below, so it is epoch milliseconds.
		// Zero or less hides the time line. A past time shows the line without the note, and a
		// future time shows both.
		if (availableTime > 0) {
			setDialogText(R.id.order_pay_status_available_time,
					getString(R.string.confirm_order_pay_available_time)
							+ ValidateInfoFormatStrategy.getDateTimeString(availableTime));
			setDialogVisibility(R.id.order_pay_status_available_time, View.VISIBLE);
		} else {
			setDialogVisibility(R.id.order_pay_status_available_time, View.GONE);
		}
		// The note explains that the codes come once the coupon takes effect.
		if (availableTime > System.currentTimeMillis()) {
			setDialogText(R.id.order_status_available_time_note,
					getString(R.string.confirm_order_pay_available_time_note));
			setDialogVisibility(R.id.order_status_available_time_note, View.VISIBLE);
		} else {
			setDialogVisibility(R.id.order_status_available_time_note, View.GONE);
		}
	}

	private void setDialogText(int viewId, String text) {
		// Views the dialog layout lacks are skipped instead of causing an error.
		TextView view = (TextView) mCheckDialog.findViewById(viewId);
		if (view != null) {
			view.setText(text);
		}
	}

	private void setDialogVisibility(int viewId, int visibility) {
		// A missing view is skipped, the same way setDialogText skips one.
		View view = mCheckDialog.findViewById(viewId);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}
}
