/*
 * Hosts the search flow as an activity group: it lays out a container and starts
 * SearchHomeActivity inside it as the first child, under that activity's group id.
 */
package com.taobao.ecoupon.activity;

import android.content.Intent;
import android.os.Bundle;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BackableActivityGroup;

public class SearchActivity extends BackableActivityGroup {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search, R.id.search_container);
		startChildActivity(SearchHomeActivity.GROUP_ID,
				new Intent(this, SearchHomeActivity.class));
	}
	
	@Override
    protected String getPageName() {
    	return "搜索框架界面";
    }

}
