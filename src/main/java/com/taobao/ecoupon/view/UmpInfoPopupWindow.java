/*
 * A single shared popup that lists promotion entries below an anchor view, with a tip line that
 * either notes automatic discounts or, for a logged-out user, acts as a login button.
 * setUmpInfoData rebuilds the list and stores the data; the getters read only its first entry for
 * title, price and limit. Tip clicks and dismissals go to an optional action listener, and release
 * drops the shared instance when its context goes away.
 */
package com.taobao.ecoupon.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.model.UmpDetail;
import com.taobao.ecoupon.model.UserInfo;

import java.util.List;

@SuppressLint("ViewConstructor")
public class UmpInfoPopupWindow extends PopupWindow implements View.OnClickListener, PopupWindow.OnDismissListener {
    private View popupArrowView;
    private LinearLayout umpInfoListView;
    private TextView umpTipTextView;
    /**
     * Fixed pixel height and bottom margin for each list item, read once from dimension resources.
     */
    private int umpInfoItemHeight;
    private int umpInfoItemDivider;

    public interface UmpPopupActionListener {
        void onLoginClick(View v);

        void onDismissListener();
    }

    /**
     * Shared by every caller of getInstance until release clears it.
     */
    private static UmpInfoPopupWindow instance;

    /**
     * Created on the first call only. Later calls ignore their context, so the layout stays
     * inflated from the first context until release is called with that context.
     */
    public static UmpInfoPopupWindow getInstance(Context context) {
        if (instance == null) {
            View contentView = View.inflate(context, R.layout.popup_ump_info_list, null);
            int umpInfoPopupWidth = contentView.getResources().getDimensionPixelSize(
                    R.dimen.ecoupon_detail_ump_popup_width);
            instance = new UmpInfoPopupWindow(contentView, umpInfoPopupWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return instance;
    }

    /** Drops the popup when the context that its views were inflated from is destroyed. */
    public static void release(Context context) {
        if (instance != null && instance.getContentView().getContext() == context) {
            instance = null;
        }
    }

    private UmpInfoPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
        popupArrowView = getContentView().findViewById(R.id.popup_arrow);
        umpInfoListView = (LinearLayout) getContentView().findViewById(R.id.ump_info_list);
        umpTipTextView = (TextView) getContentView().findViewById(R.id.ump_info_tips);
        umpInfoItemHeight = contentView.getResources().getDimensionPixelSize(
                R.dimen.ecoupon_detail_ump_item_height);
        umpInfoItemDivider = contentView.getResources().getDimensionPixelSize(
                R.dimen.ecoupon_detail_ump_item_divider);
        // Dismisses on outside touches without taking focus; every dismissal reaches onDismiss
        // below.
        setOutsideTouchable(true);
        setFocusable(false);
        setOnDismissListener(this);
    }

    @Override
    public void showAsDropDown(View anchor) {
        // Shifts the popup left by popup width minus anchor width so the right edges line up: a
        // 300 px popup and 100 px anchor give an x offset of -200. The anchor must already be
        // measured.
        int xoff = anchor.getResources().getDimensionPixelSize(R.dimen.ecoupon_detail_ump_popup_width);
        xoff = xoff - anchor.getMeasuredWidth();
        popupArrowView.getLayoutParams().width = anchor.getMeasuredWidth();
        showAsDropDown(anchor, -xoff, 0);
    }

    public void setUmpInfoData(List<UmpDetail> data) {
        // The tip view is re-added first, so items inserted at index i go before it and the tip
        // stays last.
        umpInfoListView.removeAllViews();
        umpInfoListView.addView(umpTipTextView);
        // With no data the list is hidden, and the getters give their defaults.
        mData = data;
        if (data == null || data.isEmpty()) {
            umpTipTextView.setText(R.string.ecoupon_detail_ump_no_suitable);
            umpInfoListView.setVisibility(View.GONE);
        } else {
            umpInfoListView.setVisibility(View.VISIBLE);
            int tips = R.string.ecoupon_detail_ump_login_show_discount;
            // Logged in gives a plain tip; logged out makes the tip clickable, routing it to
            // onClick as a login click.
            if (UserInfo.isValid()) {
                tips = R.string.ecoupon_detail_ump_auto_discount;
                umpTipTextView.setClickable(false);
            } else {
                umpTipTextView.setClickable(true);
                umpTipTextView.setOnClickListener(this);
            }
            umpTipTextView.setText(tips);
            fillUmpInfoList(data);
        }
    }

    private void fillUmpInfoList(List<UmpDetail> data) {
        for (int i = 0; i < data.size(); i++) {
            View item = View.inflate(getContentView().getContext(), R.layout.popup_ump_info_list_item,
                    null);
            TextView name = (TextView) item.findViewById(R.id.ump_name);
            TextView desc = (TextView) item.findViewById(R.id.ump_desc);
            TextView price = (TextView) item.findViewById(R.id.ump_price);
            UmpDetail ump = data.get(i);
            name.setText(ump.getName());
            // With no price the description shows and the price is cleared; with one, the discount
            // plus 折 and a ￥ price are shown.
            if (TextUtils.isEmpty(ump.getPrice())) {
                desc.setText(ump.getDesc());
                price.setText("");
            } else {
                desc.setText(ump.getDiscount() + "折");
                price.setText("￥" + ump.getPrice());
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    umpInfoItemHeight);
            // Each item gets the fixed height, with the divider as its bottom margin.
            params.setMargins(0, 0, 0, umpInfoItemDivider);
            item.setLayoutParams(params);
            umpInfoListView.addView(item, i);
        }
    }

    private UmpPopupActionListener mActionListener;

    public void setActionListener(UmpPopupActionListener listener) {
        mActionListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (mActionListener != null) {
            mActionListener.onLoginClick(v);
        }
        this.dismiss();
    }

    @Override
    public void onDismiss() {
        if (mActionListener != null) {
            mActionListener.onDismissListener();
        }
    }

    /**
     * Set by setUmpInfoData, null included, and read by the getters below.
     */
    private List<UmpDetail> mData;

    public String getUmpTitle() {
        String title = "";
        if (mData == null || mData.isEmpty()) {
            // 若无数据，则返回默认值
            title = getContentView().getContext().getString(R.string.ecoupon_detail_ump_none);
        } else {
            // 现在只需要取列表的第一条内容
            UmpDetail ump = mData.get(0);
            title = ump.getName();
        }
        return title;
    }

    /**
     * Null when there is no data, otherwise the first entry's price as given.
     */
    public String getUmpPrice() {
        String price = null;
        if (mData == null || mData.isEmpty()) {
            // 若无数据，则返回默认值
            price = null;
        } else {
            // 现在只需要取列表的第一条内容
            UmpDetail ump = mData.get(0);
            price = ump.getPrice();
        }
        return price;
    }
    
    /**
     * Zero when there is no data or the first entry is not limited; otherwise that entry's limit
     * number.
     */
    public int getUmpLimitNum() {
        int limitNum = 0;
        if (mData == null || mData.isEmpty()) {
            limitNum = 0;
        } else {
            UmpDetail ump = mData.get(0);
            if (ump.isLimit()) {
                limitNum = ump.getLimitNum();
            }
        }
        return limitNum;
    }
}
