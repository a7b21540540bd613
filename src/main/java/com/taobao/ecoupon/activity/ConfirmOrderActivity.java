/*
 * Lets the user choose a quantity, shows a total quoted by the server, takes a mobile number and
 * places an order that then goes on to payment. onCreate reads the price, ids, limit and item type
 * from the intent, clamps the limit and asks for a quote for one unit. Every quantity change asks
 * for a new quote through TradeConfirmRequester, whose result sets the total, the promotion list
 * and the spike check-code section. Buying runs through createTrade into TradeCreator, and a
 * successful result is passed to requestPay. When either background call says a login is needed, a
 * login is requested, and onActivityResult resumes the quote or the purchase using mLoginForQuote
 * and mLoginHelpPay.
 */
package com.taobao.ecoupon.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taobao.cli.vo.ApiResponse;
import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;
import com.taobao.ecoupon.alipay.PayECoupon;
import com.taobao.ecoupon.model.ECouponConfirmDetail;
import com.taobao.ecoupon.model.UserInfo;
import com.taobao.ecoupon.transaction.ApiResponseParser;
import com.taobao.ecoupon.transaction.CreateOrderTransaction;
import com.taobao.ecoupon.uihelper.UiHelper;
import com.taobao.wireless.update.DataStoreUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrderActivity extends BaseActivity {

    /**
     * The minus button will not take the quantity below this value.
     */
    private static final long MIN_AMOUNT = 1l;

    /**
     * Cap for mLimitNum: in onCreate, a limit of 0 or any limit above this becomes 99.
     */
    private static final long MAX_AMOUNT = 99l;

    /**
     * Item type codes read from the intent: NORMAL and UMP both create a normal trade, while JU
     * makes the quote fetch a key first and creates a Ju trade.
     */
    private static final int NORMAL = 0;

    private static final int JU = 1;

    private static final int UMP = 2;

    /**
     * Unit price from the intent, used only for the total shown before the first server quote
     * arrives.
     */
    private double mPrice;

    private String mAuctionId;

    private String mSkuId;

    /**
     * Highest quantity the plus button allows; after onCreate it is never above MAX_AMOUNT.
     */
    private long mLimitNum;

    /**
     * Last number used, loaded in showUsedPhone; getMobile falls back to it when the field is
     * empty, and it is shown masked as the field's hint.
     */
    private String mOrderPhone;

    private int mItemType;

    private LinearLayout umpDetailList;

    private View umpDetailView;

    private ImageView spikeCode;

    private EditText spikeAnswer;

    private View spikeView;

    /**
     * Set by each successful quote according to whether it carries a check-code URL; only
     * checkSpikeAnswerField reads it.
     */
    private boolean isSpike = false;

    private ProgressBar queryTradeProgress;

    /**
     * Created in showUsedPhone during onCreate; createTrade relies on that having already
     * happened.
     */
    private DataStoreUtil util;

    private ProgressDialog mProgressDialog;

    /**
     * What a login asked for by a refused call goes on with: the quote, else the trade with this
     * helpPay.
     */
    private boolean mLoginForQuote;

    /**
     * Set by TradeCreator just before a login request: "true" resumes through onHelpPayClicked,
     * and any other value, null included, resumes through onAlipayClicked.
     */
    private String mLoginHelpPay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order);
        queryTradeProgress = (ProgressBar) findViewById(R.id.query_trade_progress);
        umpDetailList = (LinearLayout) findViewById(R.id.ump_info_list);
        umpDetailView = findViewById(R.id.confirm_prom_detail);
        spikeCode = (ImageView) findViewById(R.id.spike_check_code);
        spikeAnswer = (EditText) findViewById(R.id.spike_answer);
        spikeView = findViewById(R.id.spike_buy_layout);
        spikeView.setVisibility(View.GONE);
        findViewById(R.id.back_button).setVisibility(View.VISIBLE);
        setTitle(getString(R.string.sku_select_title));

        Intent intent = getIntent();
        setViewText(R.id.confirm_order_product_title,
                intent.getStringExtra(getString(R.string.confirm_order_extra_product_title)));
        mPrice = intent.getDoubleExtra(getString(R.string.confirm_order_extra_price), 0);
        mAuctionId = intent.getStringExtra(getString(R.string.confirm_order_extra_auctionid));
        mSkuId = intent.getStringExtra(getString(R.string.confirm_order_extra_skuid));
        // A missing extra defaults to 99.
        mLimitNum = intent.getIntExtra(getString(R.string.confirm_order_extra_limit), 99);
        mItemType = intent.getIntExtra(getString(R.string.confirm_order_extra_itemtype), NORMAL);
        if (mLimitNum == 0) {
            mLimitNum = MAX_AMOUNT;
        }
        mLimitNum = mLimitNum > MAX_AMOUNT ? MAX_AMOUNT : mLimitNum;
        // Provisional total: the quantity text from the layout times mPrice, e.g. 1 × 12.5 gives
        // ￥12.50, which the quote result then replaces.
        setViewText(R.id.confirm_order_product_total_price, formatPriceText(getCurrentAmount() * mPrice));

        // The first quote is always for one unit.
        queryTradeConfirmDetail("1", mItemType == JU);
        showUsedPhone();
    }

    @Override
    protected String getPageName() {
        return "订单确认";
    }

    @Override
    public void onBack(View view) {
        onBackPressed();
    }

    /**
     * Reloads the image whose URL sits in the view's tag into that same view; the quote result
     * also calls this, so tapping the image fetches a fresh code.
     */
    public void onCheckCodeClick(View view) {
        ECouponApplication app = (ECouponApplication) getApplication();
        app.getImageDownloader().download(String.valueOf(view.getTag()), (ImageView) view, false);
    }

    public void onAmountMinusClicked(View view) {
        long currentAmount = getCurrentAmount();
        if (currentAmount <= MIN_AMOUNT) {
            UiHelper.showToast("亲，购买数量不能小于1件哦", true);
        } else {
            // A new quantity triggers a new server quote rather than a local multiplication, so
            // promotions are priced by the server.
            setCurrentAmount(--currentAmount);
            updateTotalPrice();
        }
    }

    public void onAlipayClicked(View view) {
        final String mobile = getMobile();
        // The dialog is shown before validation, so the invalid-number branch has to dismiss it.
        showProgressDialog();
        if (isMobileValid(mobile)) {
            String answer = spikeAnswer.getText().toString().trim();
            // A null helpPay selects direct payment.
            createTrade(mobile, null, answer);
        } else {
            UiHelper.showToast("请输入正确的手机号码", true);
            dismissProgressDialog();
        }
    }

    public void onHelpPayClicked(View view) {
        // The spike answer is checked before anything else, and nothing is shown when it is
        // missing.
        if (checkSpikeAnswerField()) {
            final String mobile = getMobile();
            showProgressDialog();
            if (isMobileValid(mobile)) {
                String answer = spikeAnswer.getText().toString().trim();
                createTrade(mobile, "true", answer);
            } else {
                UiHelper.showToast("请输入正确的手机号码", true);
                dismissProgressDialog();
            }
        }
    }

    private boolean checkSpikeAnswerField() {
        boolean valid = true;
        if (isSpike) {
            String answer = spikeAnswer.getText().toString().trim();
            if (TextUtils.isEmpty(answer)) {
                UiHelper.showToast("请输入秒杀验证码", true);
                valid = false;
            }
        }
        return valid;
    }

    public void onAmountPlusClicked(View view) {
        long currentAmount = getCurrentAmount();
        if (currentAmount >= mLimitNum) {
            UiHelper.showToast("亲，购买数量超出限制", true);
        } else {
            setCurrentAmount(++currentAmount);
            updateTotalPrice();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a login result code of 1 resumes work; any other result just goes to the
        // superclass.
        if (requestCode == GlobalConfig.getLoginRID() && resultCode == 1) {
            if (mLoginForQuote) {
                // Cleared so that the next login result goes down the trade path.
                mLoginForQuote = false;
                updateTotalPrice();
            } else if ("true".equals(mLoginHelpPay)) {
                // The click handlers never read their view argument, so null is passed.
                onHelpPayClicked(null);
            } else {
                onAlipayClicked(null);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The typed text takes priority, and an empty field falls back to the last used number; the
     * result is null only when the field view is absent.
     */
    private String getMobile() {
        EditText inputNumber = (EditText) findViewById(R.id.confirm_order_mobile);
        String mobile = null;
        if (inputNumber != null) {
            mobile = inputNumber.getText().toString();
            mobile = (mobile.length() > 0) ? mobile : mOrderPhone;
        }
        return mobile;
    }

    private long getCurrentAmount() {
        String currentAmount = getCurrentAmountString();
        // Gives 0 when the amount view is absent; Long.valueOf throws NumberFormatException on
        // text that is not a number.
        return currentAmount == null ? 0l : Long.valueOf(currentAmount);
    }

    private String getCurrentAmountString() {
        TextView textView = (TextView) findViewById(R.id.confirm_order_product_amount);
        return textView != null ? textView.getText().toString():null;
    }

    private void setCurrentAmount(long amount) {
        TextView textView = (TextView) findViewById(R.id.confirm_order_product_amount);
        if (textView != null) {
            textView.setText(Long.valueOf(amount).toString());
        }

    }

    private String formatPriceText(double price) {
        // Two decimals after the yuan sign, e.g. 25.0 gives "￥25.00".
        return "￥" + String.format("%1$.2f", price);
    }

    private void updateTotalPrice() {
        queryTradeConfirmDetail(getCurrentAmountString(), mItemType == JU);
    }

    private boolean isMobileValid(String mobile) {
        // Accepts any non-null, non-empty string of exactly 11 characters.
        return isStringValid(mobile) && mobile.length() == 11;
    }

    private boolean isStringValid(String str) {
        return str != null && !str.equals("");
    }

    private void queryTradeConfirmDetail(String amount, boolean isJu) {
        // A quote carries no mobile, helpPay or check code.
        AsyncParam param = new AsyncParam(mAuctionId, amount, null, mSkuId, null, isJu, null);
        new TradeConfirmRequester().execute(param);
    }

    private void createTrade(String mobile, String helpPay, String checkCode) {
        // The number is stored as the last used one before the request is sent, whatever the
        // outcome.
        util.setLastUsePhone(mobile);
        switch (mItemType) {
            case NORMAL:
            case UMP:
                createNormalTrade(mobile, helpPay, checkCode);
                break;
            case JU:
                createJuTrade(mobile, helpPay, checkCode);
                break;
        }
    }

    private void createNormalTrade(String mobile, String helpPay, String checkCode) {
        AsyncParam param = new AsyncParam(mAuctionId, getCurrentAmountString(), mobile, mSkuId, helpPay, false, checkCode);
        new TradeCreator().execute(param);
    }

    private void createJuTrade(String mobile, String helpPay, String checkCode) {
        AsyncParam param = new AsyncParam(mAuctionId, getCurrentAmountString(), mobile, mSkuId, helpPay, true, checkCode);
        new TradeCreator().execute(param);
    }

    private void showUsedPhone() {
        // Puts the SIM's line number in the field if it starts with 1 and has 11 characters, then
        // loads the stored number for the fallback and the hint.
        TelephonyManager phoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (null != phoneMgr) {
            String phoneNumber = phoneMgr.getLine1Number();
            if (null != phoneNumber && phoneNumber.startsWith("1") && 11 == phoneNumber.length()) {
                setViewText(R.id.confirm_order_mobile, phoneMgr.getLine1Number());
            }
        }
        util = new DataStoreUtil(this);
        mOrderPhone = util.getLastUsePhone();
        if (TextUtils.isEmpty(mOrderPhone)) {
            findViewById(R.id.confirm_order_mobile).requestFocus();
        } else {

            // Masks the middle four digits: "13812345678" becomes "138" + "****" + "5678".
            String showPhone = mOrderPhone.substring(0, mOrderPhone.length() - 8) + "****"
                    + mOrderPhone.substring(mOrderPhone.length() - 4);
            ((TextView) findViewById(R.id.confirm_order_mobile)).setHint(showPhone);
        }
    }

    private void fillPromDetail(List<HashMap<String, String>> data) {
        // Cleared first, so repeated quotes do not stack entries.
        umpDetailList.removeAllViews();
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> item = data.get(i);
            TextView promItem = (TextView) View.inflate(this, R.layout.item_confirm_order_ump_list, null);
            String name = item.get("name");
            promItem.setText(name);
            // Every entry except the last gets a bottom margin, so spacing appears only between
            // entries.
            if (i < data.size() - 1) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.ecoupon_detail_margin_discount);
                promItem.setLayoutParams(params);
            }
            umpDetailList.addView(promItem);
        }
    }

    /**
     * Hides the total and shows the spinner while a quote is running, then restores both whatever
     * the outcome.
     */
    private class TradeConfirmRequester extends AsyncTask<AsyncParam, Void, ECouponConfirmDetail> {
        @Override
        protected void onPreExecute() {
            queryTradeProgress.setVisibility(View.VISIBLE);
            findViewById(R.id.confirm_order_product_total_price).setVisibility(View.INVISIBLE);
        }

        @Override
        protected ECouponConfirmDetail doInBackground(AsyncParam... params) {
            AsyncParam param = params[0];
            ECouponConfirmDetail detail = null;
            if (param.isJu) {
                // A Ju quote needs a key obtained with the session id; an empty key leaves detail
                // null, so onPostExecute only restores the views.
                String tgKey = CreateOrderTransaction.queryTgKeyForJu(UserInfo.getSid(), param.auctionId);
                if (!TextUtils.isEmpty(tgKey)) {
                    detail = CreateOrderTransaction.getTradeConfirmDetail(param.auctionId, param.amount, param.skuId, tgKey);
                }
            } else {
                // A non-Ju quote passes an empty key.
                detail = CreateOrderTransaction.getTradeConfirmDetail(param.auctionId, param.amount, param.skuId, "");
            }
            return detail;
        }

        @Override
        protected void onPostExecute(ECouponConfirmDetail result) {
            queryTradeProgress.setVisibility(View.INVISIBLE);
            findViewById(R.id.confirm_order_product_total_price).setVisibility(View.VISIBLE);
            // A null result changes nothing beyond restoring the views.
            if (result != null) {
                if (ApiResponseParser.findErrCode(result.apiResponse, "SUCCESS")) {
                    // The shown total becomes the server's promotional price for the whole
                    // quantity.
                    setViewText(R.id.confirm_order_product_total_price, formatPriceText(result.getPromPrice().doubleValue()));
                    if(result.getPromInfoList() != null && !result.getPromInfoList().isEmpty()){
                        umpDetailView.setVisibility(View.VISIBLE);
                        fillPromDetail(result.getPromInfoList());
                    } else {
                    umpDetailView.setVisibility(View.GONE);
                    }

                    // A check-code URL switches the screen into spike mode: the section is shown
                    // and the image is loaded from that URL.
                    if (!TextUtils.isEmpty(result.getCheckCodeUrl())) {
                        isSpike = true;
                        spikeView.setVisibility(View.VISIBLE);
                        spikeCode.setTag(result.getCheckCodeUrl());
                        onCheckCodeClick(spikeCode);
                    } else {
                        isSpike = false;
                        spikeView.setVisibility(View.GONE);
                    }
                } else if (ApiResponseParser.needRelogin(result.apiResponse)) {
                    // Remembers that the login resumes the quote rather than a trade.
                    mLoginForQuote = true;
                    requestLogin();
                } else {
                    String errorString = ApiResponseParser.getErrorString(result.apiResponse);
                    UiHelper.showToast(errorString, true);
                }
            }

        }
    }

    /**
     * Keeps the helpPay value of its parameter, so onPostExecute can record it for resuming after
     * login and can choose the payment mode.
     */
    private class TradeCreator extends AsyncTask<AsyncParam, Void, ApiResponse> {

        private String helpPay;

        @Override
        protected ApiResponse doInBackground(AsyncParam... params) {
            AsyncParam param = params[0];
            this.helpPay = param.helpPay;
            return param.isJu ? CreateOrderTransaction.createJuTrade(param.auctionId, param.amount, param.mobile,
                    param.skuId, param.helpPay, param.checkCode) : CreateOrderTransaction.createNormalTrade(
                    param.auctionId, param.amount, param.mobile, param.skuId, param.helpPay, param.checkCode);
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            // Dismissed first, so it closes on every outcome.
            dismissProgressDialog();
            // The relogin check comes before the success check.
            if (ApiResponseParser.needRelogin(result)) {
                mLoginHelpPay = helpPay;
                requestLogin();
            } else if (ApiResponseParser.findErrCode(result, "SUCCESS")) {
                requestPay(result, "true".equals(helpPay));
            } else {
                String errorString = ApiResponseParser.getErrorString(result);
                UiHelper.showToast(errorString, true);
            }
            super.onPostExecute(result);
        }

    }

    private void requestPay(ApiResponse result, boolean helpPay) {
        // Reads nextUrl, alipayOrderId and bizOrderId from the response data; optString gives ""
        // for a missing key, and a parse error is printed and no payment starts.
        String resp = result.getData().toString();
        if (resp != null) {
            try {
                JSONObject json = new JSONObject(resp);
                String nextUrl = json.optString("nextUrl");
                String tradeNo = json.optString("alipayOrderId");
                String orderId = json.optString("bizOrderId");
                String sid = UserInfo.getSid();
                PayECoupon.pay(this, sid, tradeNo, orderId, nextUrl, helpPay);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void showProgressDialog() {
        // Each call creates a new dialog and replaces the stored reference.
        mProgressDialog = ProgressDialog.show(this, this.getString(R.string.buying_warning_title),
                this.getString(R.string.buying_warning_text));
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Carries the arguments of both tasks; the amount stays the string read from the quantity
     * view, and a quote leaves mobile, helpPay and checkCode null.
     */
    private static class AsyncParam {
        String auctionId;

        String amount;

        String mobile;

        String skuId;

        boolean isJu;

        String helpPay;

        String checkCode;

        AsyncParam(String auctionId, String amount, String mobile, String skuId, String helpPay, boolean isJu, String checkCode) {
            this.auctionId = auctionId;
            this.amount = amount;
            this.mobile = mobile;
            this.skuId = skuId;
            this.isJu = isJu;
            this.helpPay = helpPay;
            this.checkCode = checkCode;
        }
    }
}
