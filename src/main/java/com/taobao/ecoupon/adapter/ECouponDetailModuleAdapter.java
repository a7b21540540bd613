/*
 * Lists ECouponDetailModule objects that are themselves the row views. The constructor keeps only
 * modules whose load status is complete, while add and addAll append any module unchecked and do
 * not notify. getView ignores convertView and returns the module itself.
 */
package com.taobao.ecoupon.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.taobao.ecoupon.view.detail.ECouponDetailModule;
import com.taobao.ecoupon.view.detail.ECouponDetailModuleRelate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ECouponDetailModuleAdapter extends BaseAdapter {
	private List<ECouponDetailModule> mModuleList;

	public ECouponDetailModuleAdapter(List<ECouponDetailModule> initList) {
		mModuleList = new ArrayList<ECouponDetailModule>();
		if ((initList != null) && (!initList.isEmpty())) {
			for (int i = 0; i < initList.size(); i++) {
				ECouponDetailModule item = initList.get(i);
				// 只保留已加载完成的模块
				if (item.getLoadStatus() == ECouponDetailModule.LOAD_STATUS_COMPLETE) {
					mModuleList.add(item);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return mModuleList.size();
	}

	@Override
	public ECouponDetailModule getItem(int position) {
		return mModuleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// startLoad is called on an ECouponDetailModuleRelate each time the list asks for its row,
		// so its loading begins only once the row is requested.
		View view = mModuleList.get(position);
		if (view instanceof ECouponDetailModuleRelate) {
			ECouponDetailModuleRelate relateModule = (ECouponDetailModuleRelate)view;
			relateModule.startLoad();
		}
		return view;
	}

	/**
	 * Does not call notifyDataSetChanged, so the caller must do so after adding.
	 */
	public void add(ECouponDetailModule append) {
		mModuleList.add(append);
	}

	public void addAll(Collection<ECouponDetailModule> collection) {
		mModuleList.addAll(collection);
	}
}
