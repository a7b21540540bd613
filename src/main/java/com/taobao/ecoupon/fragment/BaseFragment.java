/*
 * Reports the fragment's lifecycle to TBS.Page under the name from getPageName, which subclasses
 * override: create in onCreate, enter in onAttach, leave in onPause and destroy in onDestroy.
 */
package com.taobao.ecoupon.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.taobao.statistic.TBS;

public class BaseFragment extends Fragment {
    protected String getPageName() {
	return "BaseFragment";
    }
    
    protected void createPage() {
	TBS.Page.create(getPageName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Subclasses that want an options menu must turn it back on after calling super.onCreate.
    	setHasOptionsMenu(false);
       	TBS.Page.create(getPageName());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        TBS.Page.enter(getPageName());
    }

    @Override
    public void onPause() {
        TBS.Page.leave(getPageName());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        TBS.Page.destroy(getPageName());
        super.onDestroy();
    }

}
