/*
 * Shows up to two other offers from the same store, with a button that opens the store's full
 * list. asyncLoad only inflates the layout, since fillData is empty. The list is fetched by
 * LoadRelatedTask, which startLoad launches and the reload button retries. Two atomic flags are
 * shared between the UI thread and the task's transaction callbacks. They stop a second load while
 * one is running and any load after one has succeeded. Tapping an item opens that offer's detail
 * page.
 */
package com.taobao.ecoupon.view.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.ECouponDetailActivity;
import com.taobao.ecoupon.activity.StoreActivity;
import com.taobao.ecoupon.model.ECouponDetail;
import com.taobao.ecoupon.model.ECouponSummary;
import com.taobao.ecoupon.transaction.QueryStoreECouponTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 本商户关联的其他商品（本店还有其他奶昔）
 * 
 */
@SuppressLint("ViewConstructor")
public class ECouponDetailModuleRelate extends ECouponDetailModule implements View.OnClickListener {

    private LinearLayout relateContent;
    private Button showMoreRelateButton;
    private Button reloadButton;
    private View mainContent;
    private View loadProgressView;
    private View relatePanel;
    private ECouponDetail mECouponDetail;
    /**
     * True from startLoad until onPostExecute. It blocks overlapping requests.
     */
    private AtomicBoolean isLoadStart = new AtomicBoolean(false);
    /**
     * Set by the transaction callbacks. Once true, startLoad does nothing, and an empty result
     * collapses the block instead of offering a reload.
     */
    private AtomicBoolean isLoadSuccess = new AtomicBoolean(false);

    private Activity activity;

    public ECouponDetailModuleRelate(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public View initView() {
        return null;
    }

    @Override
    public int getViewType() {
        return TYPE_RELATE;
    }

    @Override
    protected View inflaterStubView(int viewType) {
        super.inflaterStubView(viewType);
        int layout = R.layout.module_ecoupon_detail_relate;

        // Inflated into this module after the base padding is applied. relatePanel and the reload
        // button are toggled while loading, and mainContent is hidden when the store has nothing
        // else.
        View view = inflate(getContext(), layout, this);
        mainContent = view;
        relateContent = ((LinearLayout) view.findViewById(R.id.ecoupon_detail_relate_lines));
        relatePanel = view.findViewById(R.id.ecoupon_detail_related_content);
        loadProgressView = view.findViewById(R.id.ecoupon_detail_progress_bar);
        reloadButton = (Button) view.findViewById(R.id.ecoupon_detail_relate_reload);
        showMoreRelateButton = (Button) view.findViewById(R.id.ecoupon_detail_relate_more);

        reloadButton.setOnClickListener(this);
        showMoreRelateButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void fillData() {
    }

    @Override
    public boolean parseData(Object data) {

        if (data != null && (data instanceof ECouponDetail) && ((ECouponDetail) data).getStoreDetail() != null) {
            mECouponDetail = (ECouponDetail) data;
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Items have no fixed id, so they fall to the default branch. Any view routed here other
        // than the two buttons must carry an ECouponSummary tag.
        switch (v.getId()) {
        case R.id.ecoupon_detail_relate_reload:
            startLoad();
            break;
        case R.id.ecoupon_detail_relate_more:
            Intent intent = new Intent(activity, StoreActivity.class);
            intent.putExtra(getContext().getString(R.string.query_store_ecoupon_extra_storeid), mECouponDetail.getStoreDetail()
                    .getStoreId());
            intent.putExtra(getContext().getString(R.string.query_store_ecoupon_extra_storename), mECouponDetail.getStoreDetail()
                    .getStoreName());
            activity.startActivity(intent);
            break;
        default:
            // The tag is set in fillRelateList, so each item knows which offer to open without a
            // position lookup.
            ECouponSummary summary = (ECouponSummary) v.getTag();
            Intent intentDetail = new Intent(activity, ECouponDetailActivity.class);
            intentDetail.putExtra(getContext().getString(R.string.query_store_ecoupon_extra_auctionid), summary.getAuctionId());
            activity.startActivity(intentDetail);
            break;
        }
    }

    /**
     * 填充相关产品列表
     * 
     * @param auctionList
     * @param hasMoreRelate
     *            true表示有更多的相关产品
     */
    private void fillRelateList(List<ECouponSummary> auctionList, boolean hasMoreRelate) {

        // Items are appended to relateContent without clearing it first.
        for (int i = 0; i < auctionList.size(); i++) {
            ECouponSummary auction = auctionList.get(i);
            TextView tv = ((TextView) inflate(getContext(), R.layout.item_ecoupon_detail_related, null));
            tv.setTag(auction);
            tv.setText(auction.getTitle());
            tv.setOnClickListener(this);

            // Every item except the last gets a bottom margin. The last item is added without a
            // margin so no extra space follows the list.
            if (i < auctionList.size() - 1) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.ecoupon_detail_margin_default);
                relateContent.addView(tv, lp);
            } else {
                relateContent.addView(tv);
            }
        }
        // The "more" button is only hidden here, never shown again, so once hidden it stays hidden
        // for this module.
        if (!hasMoreRelate) {
            showMoreRelateButton.setVisibility(View.GONE);
        }

    }

    public void startLoad() {
        // Both flags must be false: a load in progress or an earlier success makes this call do
        // nothing.
        if (!isLoadSuccess.get() && !isLoadStart.get()) {
            isLoadStart.set(true);
            // mECouponDetail must be set, which parseData guarantees by requiring a store detail
            // before asyncLoad runs.
            new LoadRelatedTask().execute(mECouponDetail.getStoreDetail().getStoreId());
        }
    }

    class LoadRelatedTask extends AsyncTask<String, String, List<ECouponSummary>> implements QueryStoreECouponTransaction.QueryStoreECouponTransObserver {
        QueryStoreECouponTransaction.QueryStoreEcouponResult shopSummaryListResult;
        boolean hasMoreRelate = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the spinner is visible while loading. The panel and reload button are hidden
            // until onPostExecute decides what to show.
            loadProgressView.setVisibility(View.VISIBLE);
            relatePanel.setVisibility(View.GONE);
            reloadButton.setVisibility(View.GONE);

        }

        @Override
        protected List<ECouponSummary> doInBackground(String... params) {

            final String storeId = params[0];

            QueryStoreECouponTransaction.QueryStoreECouponTransParam param = new QueryStoreECouponTransaction.QueryStoreECouponTransParam(storeId, 1);
            // The result is read straight after this call, so onSuccess must already have stored
            // it. If no result is stored, list stays null and onPostExecute treats it as empty.
            QueryStoreECouponTransaction.queryStoreEcoupons(param, this, false);
            List<ECouponSummary> list = null;
            if (shopSummaryListResult != null && shopSummaryListResult.ecouponSummaryList != null
                    && !shopSummaryListResult.ecouponSummaryList.isEmpty()) {
                List<ECouponSummary> preFinal = shopSummaryListResult.ecouponSummaryList;
                // "More" is decided from the raw server count, before filtering. For example, 4
                // offers give true and 3 give false.
                hasMoreRelate = (shopSummaryListResult.ecouponSummaryList.size() > 3);
                list = new ArrayList<ECouponSummary>();
                for (int i = 0; i < preFinal.size(); i++) {
                    if (list.size() >= 2)
                        break;// 最多只要2条数据
                    ECouponSummary summary = preFinal.get(i);
                    // The offer currently shown is skipped and collection stops at 2. For example,
                    // [A, current, B, C] yields [A, B].
                    if (!summary.getAuctionId().equalsIgnoreCase(mECouponDetail.getAuctionId())) {
                        list.add(summary);
                    }
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<ECouponSummary> result) {

            // A non-empty list is shown. An empty or null list either collapses the block, if the
            // request succeeded but found nothing to show, or offers a reload, if it failed.
            if (result != null && !result.isEmpty()) {
                fillRelateList(result, hasMoreRelate);
                relatePanel.setVisibility(View.VISIBLE);
            } else {
                if (isLoadSuccess.get()) {
                    mainContent.setVisibility(View.GONE);
                    ViewGroup.LayoutParams params = getLayoutParams();
                    // The height is changed on the existing params object, so it only takes effect
                    // when the parent next lays out this view.
                    params.height = 1;
                } else {
                    reloadButton.setVisibility(View.VISIBLE);
                }
            }
            loadProgressView.setVisibility(View.GONE);
            // The start flag is cleared only here, after the views are updated, so a reload tap
            // cannot start a new task before the last one finishes.
            isLoadStart.set(false);
        }

        @Override
        public void onSuccess(QueryStoreECouponTransaction.QueryStoreEcouponResult shopListResult) {
            this.shopSummaryListResult = shopListResult;
            // This marks success even if the result list is empty, which is why an empty result
            // then collapses the block instead of showing reload.
            isLoadSuccess.set(true);
        }

        @Override
        public void onError() {
            isLoadSuccess.set(false);
        }

        @Override
        public void onFailed() {
            isLoadSuccess.set(false);
        }

    }

}
