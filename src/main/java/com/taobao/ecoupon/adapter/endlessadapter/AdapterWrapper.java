/*
 * Passes item, count, view-type, enabled, id and view calls straight to a wrapped ListAdapter, so
 * a subclass can override some positions and leave the rest to the wrapped adapter. The
 * constructor registers an observer on the wrapped adapter whose onChanged and onInvalidated fire
 * again on this adapter. Lists bound to the wrapper therefore refresh when the inner data changes.
 */
package com.taobao.ecoupon.adapter.endlessadapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * 封装传入的adapter把notifyDataSetChanged的消息传递出去
 */
public class AdapterWrapper extends BaseAdapter {
	
	private ListAdapter mWrapped = null;
	
	public AdapterWrapper(ListAdapter wrapped){
		mWrapped = wrapped;
		
		// The observer is not unregistered here, so the wrapped adapter keeps a reference to this
		// wrapper.
		mWrapped.registerDataSetObserver(new DataSetObserver(){
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            };           
            
            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            };
		});
	}
	
	@Override
	public Object getItem(int position) {
		return mWrapped.getItem(position);
	}

	@Override
	public int getCount() {
		return mWrapped.getCount();		
	}
	
	@Override
    public int getViewTypeCount() {
        return(mWrapped.getViewTypeCount());
    }
	
	@Override
    public int getItemViewType(int position) {
        return(mWrapped.getItemViewType(position));
    }
	
	@Override
	public boolean areAllItemsEnabled(){
		return mWrapped.areAllItemsEnabled();
	}
	
	@Override
	public boolean isEnabled(int position){
		return mWrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return mWrapped.getView(position, convertView, parent);
	}

	@Override
	public long getItemId(int position) {
		return mWrapped.getItemId(position);
	}
	
	
	/**
	 * Lets subclasses read the inner adapter's own count, as EndlessListAdapter does to find the
	 * footer position just after the last real item.
	 */
	protected ListAdapter getWrappedAdapter(){
		return mWrapped;
	}
	
}
