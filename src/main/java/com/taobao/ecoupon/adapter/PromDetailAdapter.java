/*
 * Shows each map in a list as one text row holding its "name" entry; the row layout's root must be
 * a TextView because getView casts it.
 */
package com.taobao.ecoupon.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taobao.ecoupon.R;

import java.util.HashMap;
import java.util.List;

public class PromDetailAdapter extends BaseAdapter {
    
    private Context mContext;
    private List<HashMap<String, String>> mData;

    public PromDetailAdapter(Context context) {
        mContext = context;
    }
    
    /**
     * Only replaces the list reference and sends no change notification, so callers refresh the
     * list themselves.
     */
    public void setData(List<HashMap<String, String>> data) {
        mData = data;
    }

    public int getCount() {
        return (mData == null || mData.isEmpty()) ? 0 : mData.size();
    }

    public HashMap<String, String> getItem(int position) {
        return (mData == null || mData.isEmpty()) ? null : mData.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        if (convertView == null){
            tv = (TextView) View.inflate(mContext, R.layout.item_confirm_order_ump_list, null);
        }else{
            tv = (TextView) convertView;
        }
        tv.setText(getItem(position).get("name"));
        return tv;
    }
}
