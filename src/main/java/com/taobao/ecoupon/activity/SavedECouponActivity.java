/*
 * Lists coupon summaries saved in shared preferences, where each key is an auction id and each
 * value is a JSON string parsed by ECouponSummary.createFromJson. onResume reloads the whole list
 * and sets a fresh adapter, so coupons saved or removed elsewhere show up on return. Removing one
 * through the long-press menu does the same reload. Tapping a row opens ECouponDetailActivity for
 * that auction id. The adapter reads mECouponList from the activity, so the list must be rebuilt
 * before an adapter is set.
 */
package com.taobao.ecoupon.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;
import com.taobao.ecoupon.model.ECouponSummary;
import com.taobao.ecoupon.storage.StorageHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedECouponActivity extends BaseActivity {

    private ListView mListView;

    /**
     * Rebuilt from scratch by readSavedECoupon, in the key order of the map returned by getAll
     * rather than the order coupons were saved.
     */
    private List<ECouponSummary> mECouponList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        setTitle(this.getString(R.string.my_main_saved_text));

        mListView = (ListView) findViewById(R.id.store_ecoupon_list);
        // The empty view is a view already in this layout, filled with the no-saved-coupon hint
        // and title by createEmptyView.
        mListView.setEmptyView(createEmptyView());

        if (mListView != null) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    if (position < mECouponList.size() + 1) {
                        ECouponSummary ecouponSummary = mECouponList.get(position);
                        Intent intent = new Intent(SavedECouponActivity.this, ECouponDetailActivity.class);
                        intent.putExtra(getString(R.string.query_store_ecoupon_extra_auctionid),
                                ecouponSummary.getAuctionId());
                        // SINGLE_TOP makes a detail screen already at the top of the stack receive
                        // the new intent instead of stacking a second copy.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                }
            });

            mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // Adds a single item with id 0. onContextItemSelected acts without checking
                    // the item id.
                    menu.add(0, 0, 0, R.string.cancel_save);

                }
            });
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        ContextMenu.ContextMenuInfo info = item.getMenuInfo();
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) info;

        // The pressed row's position indexes mECouponList directly, which matches the adapter
        // because it shows the list in the same order.
        int position = contextMenuInfo.position;
        SharedPreferences sharedPre = StorageHelper.getSavedECouponSharedPreferences();
        ECouponSummary summary = mECouponList.get(position);
        if (summary != null) {
            // Only an auction id still present in storage is removed. commit writes synchronously,
            // then the list is read again and a new adapter is shown.
            if (sharedPre.contains(summary.getAuctionId())) {
                SharedPreferences.Editor editor = sharedPre.edit();
                editor.remove(summary.getAuctionId());
                editor.commit();
                readSavedECoupon();
                mListView.setAdapter(new SavedECouponAdapter());
            }
        }
        return super.onContextItemSelected(item);
    }

    public View createEmptyView() {
        View view = findViewById(R.id.list_empty);
        setViewText(view, R.id.nocoupon_error_title, this.getString(R.string.without_saved_ecoupon_hint));
        setViewText(view, R.id.title, this.getString(R.string.my_main_saved_text));
        return view;
    }

    @Override
    protected void onResume() {
        super.onResume();
        readSavedECoupon();
        mListView.setAdapter(new SavedECouponAdapter());
    }

    public class SavedECouponAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return SavedECouponActivity.this.mECouponList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View retView;
            // Recycled rows have their text fields refilled below, so text left over from another
            // coupon is overwritten.
            if (convertView != null) {
                retView = convertView;
            } else {
                retView = LayoutInflater.from(parent.getContext()).inflate(R.layout.ecoupon_list_item, null);
            }
            if (null == retView) {
                return null;
            }

            // Clearing the lowest bit tests for an even position. For 4, shifting gives 2 and then
            // 4 again, so the row gets the gray background. For 5, shifting gives 2 and then 4,
            // which differs, so the row gets the other background and rows alternate.
            if (((position >> 1) << 1) == position) {
                retView.setBackgroundResource(R.drawable.my_main_list_item_graybg);
            } else {
                retView.setBackgroundResource(R.drawable.my_main_list_item_bg);
            }

            ECouponSummary ecouponSummary = mECouponList.get(position);
            initViewContent(retView, ecouponSummary);
            return retView;
        }

        private void initViewContent(View view, ECouponSummary ecouponSummary) {
            setViewText(view, R.id.ecoupon_list_title, ecouponSummary.getTitle());
            setViewText(view, R.id.ecoupon_list_original_price, ecouponSummary.getFaceValueString());
            setTextStrike(view, R.id.ecoupon_list_original_price);
            setViewText(view, R.id.ecoupon_list_discount, ecouponSummary.getDiscountString());
            setViewText(view, R.id.ecoupon_list_price_text, ecouponSummary.getPriceString());
            view.findViewById(R.id.ecoupon_list_image_hint).setVisibility(View.GONE);

            String picUrl = ecouponSummary.getPicUrl();
            // The image is fetched through the application's shared downloader only when the
            // summary has a non-empty URL.
            if (picUrl != null && !picUrl.equals("")) {
                ImageView tempImageView = (ImageView) view.findViewById(R.id.ecoupon_list_image);
                ECouponApplication tempApplication = (ECouponApplication) getApplication();
                if (tempApplication != null) {
                    tempApplication.getImageDownloader().download(picUrl, tempImageView);
                }
            }
        }
    }

    private void readSavedECoupon() {
        mECouponList = new ArrayList<ECouponSummary>();
        SharedPreferences sharedPref = StorageHelper.getSavedECouponSharedPreferences();
        Map<String, ?> couponMap = sharedPref.getAll();
        for (String key : couponMap.keySet()) {
            // Null values and unparseable JSON are skipped, so a bad entry drops out of the list
            // instead of stopping the load.
            String content = sharedPref.getString(key, null);
            if (content != null) {
                try {
                    JSONObject jsonObj = new JSONObject(content);
                    mECouponList.add(ECouponSummary.createFromJson(jsonObj));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Ignores ids that are missing from the given row view instead of failing.
     */
    private void setViewText(View view, int id, String text) {
        TextView tempTextView = (TextView) view.findViewById(id);
        if (tempTextView != null) {
            tempTextView.setText(text);
        }
    }

    /**
     * Adds the strike-through flag with a bitwise OR so the paint's other flags stay set. Applying
     * it again to a recycled row changes nothing.
     */
    protected void setTextStrike(View view, int id) {
        TextView textView = (TextView) view.findViewById(id);
        if (textView != null) {
            textView.getPaint().setFlags(textView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    @Override
    protected String getPageName() {
        return "收藏的券券列表";
    }
}
