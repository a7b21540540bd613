/*
 * Builds the header block of the detail page: thumbnail, title, price, struck-through original
 * price and a discount line. When the item carries promotion entries, the discount line becomes a
 * button that opens a shared promotion popup. The views are inflated in the constructor, not in
 * asyncLoad, so parseData only keeps the ECouponDetail and fillData copies its fields into those
 * views. A separate dismiss layer, passed in by the caller, is shown while the popup is open.
 * Tapping it closes the popup and swaps the button's arrow icon back.
 */
package com.taobao.ecoupon.view.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.ECouponDetailActivity;
import com.taobao.ecoupon.activity.LoginActivity;
import com.taobao.ecoupon.model.ECouponDetail;
import com.taobao.ecoupon.model.UserInfo;
import com.taobao.ecoupon.view.UmpInfoPopupWindow;

/**
 * 详情页头部模块，包含四个部分：名称、价格、缩略图和优惠
 * 
 */
@SuppressLint("ViewConstructor")
public class ECouponDetailModuleHeader extends ECouponDetailModule implements View.OnClickListener, UmpInfoPopupWindow.UmpPopupActionListener {
    private Context mContext;
    private Activity mActivity;
    /**
     * Passed in from outside this view and shown only while the popup is open. It gets this class
     * as its click listener, so a tap outside the popup closes it.
     */
    private View mDismissLayer;
    private View mainView;
    private ImageView thumbnailImage;// 预览图
    private TextView titleValue;// 名称
    private TextView priceValue;// 标题价格
    private TextView origPriceValue;// 标题原价
    private TextView discountValue;// 优惠
    private Button showUmpButton;// 优惠列表按钮
    private ECouponDetail ecouponDetail;

    public ECouponDetailModuleHeader(Activity activity, View dismissLayer) {

        super(activity);
        this.mContext = activity;
        mActivity = activity;
        mDismissLayer = dismissLayer;
        mDismissLayer.setOnClickListener(this);
        // The layout is inflated here, before any data arrives, so setThumbnailImageUrl and
        // fillData(String, String, String) can be called as soon as the module is built.
        mainView = initView();
    }

    @Override
    public View initView() {
        int layout = R.layout.module_ecoupon_detail_header;
        View view = View.inflate(getContext(), layout, this);
        thumbnailImage = (ImageView) view.findViewById(R.id.ecoupon_detail_header_image);
        titleValue = (TextView) view.findViewById(R.id.ecoupon_detail_header_title);
        priceValue = (TextView) view.findViewById(R.id.ecoupon_detail_header_price);
        origPriceValue = (TextView) view.findViewById(R.id.ecoupon_detail_header_orig_price);
        discountValue = (TextView) view.findViewById(R.id.ecoupon_detail_header_discount);
        showUmpButton = (Button) view.findViewById(R.id.ecoupon_detail_ump_show_list);
        // Sets the strike-through on the paint, so every original price shown in this view appears
        // crossed out.
        origPriceValue.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        return view;
    }

    @Override
    public int getViewType() {
        return TYPE_HEADER;
    }

    /**
     * Copies the thumbnail's drawing cache into a new Bitmap, and returns null only when the
     * ImageView was not found.
     */
    public Bitmap getThumbnailDrawable() {

        Bitmap bmp = null;
        if (thumbnailImage != null) {
            thumbnailImage.setDrawingCacheEnabled(true);
            // The copy is made while the cache is still enabled, because turning the cache off on
            // the next line releases the cached bitmap.
            bmp = Bitmap.createBitmap(thumbnailImage.getDrawingCache());
            thumbnailImage.setDrawingCacheEnabled(false);
        }

        return bmp;
    }

    /**
     * Returns the view inflated in the constructor instead of calling the base method, so the
     * header gets no extra side padding.
     */
    @Override
    protected View inflaterStubView(int viewType) {
        return mainView;
    }

    @Override
    public void fillData() {
        if (ecouponDetail != null) {
            setThumbnailImageUrl(ecouponDetail.getPicUrl());
            // This runs before the discount logic, because setDiscountInfoDetail may overwrite the
            // price text set here with a promotion price.
            fillData(ecouponDetail.getTitle(), ecouponDetail.getPrice(), ecouponDetail.getFaceValue());
            // With no promotion list (null or empty), the plain discount string is shown and the
            // promotion button keeps its layout state.
            if (ecouponDetail.getUmpActList() == null || ecouponDetail.getUmpActList().isEmpty()) {
                discountValue.setText(ecouponDetail.getDiscount());
            } else {
                setDiscountInfoDetail(ecouponDetail);
            }
        }
    }

    @Override
    public boolean parseData(Object data) {
        if (data != null && (data instanceof ECouponDetail)) {
            ecouponDetail = (ECouponDetail) data;
            return true;
        }
        return false;
    }

    /**
     * @param title 标题
     * @param price 奶昔价
     * @param origPrice 原价
     */
    public void fillData(String title, String price, String origPrice) {
        titleValue.setText(title);
        priceValue.setText(price);
        // When the original price is empty it is hidden with INVISIBLE, not GONE, so it keeps its
        // space and the row layout does not shift.
        if (TextUtils.isEmpty(origPrice)) {
            origPriceValue.setVisibility(View.INVISIBLE);
        } else {
            origPriceValue.setVisibility(View.VISIBLE);
            origPriceValue.setText(origPrice);
        }
    }

    public void setThumbnailImageUrl(String url) {
        // The download needs the Application subclass, which is reached through the Activity, so a
        // Context that is not an Activity skips loading the image.
        if (thumbnailImage != null && mContext != null && mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            ECouponApplication tempApplication = (ECouponApplication) activity.getApplication();
            if (tempApplication != null) {
                tempApplication.getImageDownloader().download(url, thumbnailImage);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Drawable drawable = null;
        // Each branch checks both the view id and the exact instance, so only the dismiss layer
        // and this header's button react, even if another view shares the listener.
        if (v.getId() == R.id.dismiss_layer && v == mDismissLayer) {
            // A tap on the layer only changes things while the popup is showing. Otherwise
            // drawable stays null and the button icon is left as it is.
            if (UmpInfoPopupWindow.getInstance(getContext()).isShowing()) {
                UmpInfoPopupWindow.getInstance(getContext()).dismiss();
                mDismissLayer.setVisibility(View.GONE);
                // The open icon means the list can be expanded again. The close icon below is used
                // while the popup is down.
                drawable = getResources().getDrawable(R.drawable.ic_ump_show_list_tag_open);
            }
        } else if (v.getId() == R.id.ecoupon_detail_ump_show_list && v == showUmpButton) {
            UmpInfoPopupWindow.getInstance(getContext()).showAsDropDown(showUmpButton);
            // The action listener is set again on every show, so login and dismiss events reach
            // this header even if the shared popup was given another listener.
            UmpInfoPopupWindow.getInstance(getContext()).setActionListener(this);
            mDismissLayer.setVisibility(View.VISIBLE);
            drawable = getResources().getDrawable(R.drawable.ic_ump_show_list_tag_close);
        }
        if (drawable != null) {
            // setCompoundDrawables draws nothing without bounds, so the icon is sized to its own
            // dimensions first. For example, a 24×24 drawable gets bounds (0, 0, 24, 24).
            int intrinsicWidth = drawable.getIntrinsicWidth();
            int intrinsicHeight = drawable.getIntrinsicHeight();
            drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
            showUmpButton.setCompoundDrawables(null, null, drawable, null);
        }
    }

    @Override
    public void onLoginClick(View v) {
        // The popup is closed before the login screen opens, and the result is returned to the
        // hosting activity with the request code below.
        UmpInfoPopupWindow.getInstance(getContext()).dismiss();
        Intent intent = new Intent(getContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // 20: 登录请求码
        mActivity.startActivityForResult(intent, ECouponDetailActivity.ECOUPON_DETAIL_REQUEST_LOGIN_UMP);
    }

    @Override
    public void onDismissListener() {
        // Called when the popup closes, so the dismiss layer is hidden along every closing path,
        // not only through onClick.
        mDismissLayer.setVisibility(View.GONE);
    }

    private void setDiscountInfoDetail(ECouponDetail ecouponDetail) {
        // Only item type 2 switches to the promotion button; other types show the plain discount.
        // The popup gets the list here so it can supply the title and price.
        if (ecouponDetail.getItemType() == 2) {
            UmpInfoPopupWindow popupWindow = UmpInfoPopupWindow.getInstance(getContext());
            popupWindow.setUmpInfoData(ecouponDetail.getUmpActList());
            showUmpButton.setOnClickListener(this);
            showUmpButton.setVisibility(View.VISIBLE);
            discountValue.setVisibility(View.INVISIBLE);
            // With a valid user, the button shows the popup's title, and a non-empty promotion
            // price replaces the price from fillData. For example, a popup price "9.9" becomes
            // "￥9.9". Without a valid user, the button shows a fixed prompt and the normal price
            // stays.
            if (UserInfo.isValid()) {
                showUmpButton.setText(popupWindow.getUmpTitle());
                if (!TextUtils.isEmpty(popupWindow.getUmpPrice())) {
                    priceValue.setText("￥" + popupWindow.getUmpPrice());
                }
            } else {
                showUmpButton.setText(R.string.ecoupon_detail_ump_show_list);
            }
        } else {
            discountValue.setText(ecouponDetail.getDiscount());
        }
    }
}
