/*
 * Shows a set of SKU property values as a grid of text cells where at most one cell is selected.
 * The constructor copies the set into a list of wrappers, and the grid keeps that order from then
 * on. getView draws each cell's value text and picks the selected or normal background from the
 * wrapper's checked flag. setChecked moves that flag from the previous cell to the new one and
 * asks the grid to redraw.
 */
package com.taobao.ecoupon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.model.SkuPropertyInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * SkuGridView 适配器
 */
public class SkuGridViewAdapter extends BaseAdapter{
    private Context mContext;
    private List<WrappedSkuPropertyInfo> mPropertyList;

    /**
     * Index of the checked wrapper, or -1 before any setChecked call; setChecked uses it to clear
     * the previous choice without scanning the list.
     */
    private int mLastChecked;

    /**
     * Grid positions follow the set's iteration order, and getPropertyInfoItem and setChecked
     * refer to this copied order.
     */
    public SkuGridViewAdapter(Context mContext, Set<SkuPropertyInfo> propertyList) {
        this.mContext = mContext;
        mPropertyList = new ArrayList<WrappedSkuPropertyInfo>();
        mLastChecked = -1;

        for (SkuPropertyInfo property : propertyList) {
            WrappedSkuPropertyInfo item = new WrappedSkuPropertyInfo(property);
            mPropertyList.add(item);
        }
    }

    @Override
    public int getCount() {
        return mPropertyList.size();
    }

    @Override
    public Object getItem(int position) {
        return mPropertyList.get(position);
    }

    /**
     * Returns the unwrapped property for a grid position; a position outside 0..getCount()-1
     * throws the same way List.get does.
     */
    public SkuPropertyInfo getPropertyInfoItem(int index) {
        return mPropertyList.get(index).skuPropertyInfo;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a null convertView inflates a new cell; a recycled cell is reused, so text and
        // background are set again on every call.
        if(convertView == null){
            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.sku_gridview_item, null);
        }

        TextView tempTextView = (TextView) convertView.findViewById(R.id.sku_gridview_item_text);

        if (tempTextView != null) {
            WrappedSkuPropertyInfo propertyWrapper = mPropertyList.get(position);
            if (null != propertyWrapper) {
                tempTextView.setText(propertyWrapper.skuPropertyInfo.getValueText());
                // Both branches set a background so a recycled cell that was selected before does
                // not keep the selected look.
                if (propertyWrapper.checked) {
                    tempTextView.setBackgroundResource(R.drawable.bg_item_sku_select);
                } else {
                    tempTextView.setBackgroundResource(R.drawable.bg_item_sku_normal);
                }
            }
        }

        return convertView;
    }

    public void setChecked(int pos) {
        // Out-of-range positions, including -1, are ignored and keep the current choice. Example:
        // setChecked(2) then setChecked(0) unchecks item 2, checks item 0, sets mLastChecked to 0
        // and redraws.
        if (pos >= 0 && pos < mPropertyList.size()) {
            if (mLastChecked >= 0) {
                mPropertyList.get(mLastChecked).checked = false;
            }

            mPropertyList.get(pos).checked = true;
            mLastChecked = pos;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Pairs a property with the checked flag that getView reads and setChecked writes.
     */
    private static class WrappedSkuPropertyInfo {
        SkuPropertyInfo skuPropertyInfo;
        boolean checked = false;

        WrappedSkuPropertyInfo ( SkuPropertyInfo skuPropertyInfo) {
            this.skuPropertyInfo = skuPropertyInfo;
        }
    }
}
