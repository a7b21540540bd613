/*
 * Routes the results of a nearby-shop request back to a NearbyShopsOverlayOp, together with the
 * request's sequence number and whether the map should fit to the results. Success goes to
 * onQuerySuccess, which uses the sequence to drop stale replies. Failure and error both end the
 * progress indicators, and an error also shows a network hint toast.
 */
package com.taobao.ecoupon.model.map;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.transaction.NearbyShopListTransaction;
import com.taobao.ecoupon.uihelper.UiHelper;

public class MapDragNearbyTransObserver implements NearbyShopListTransaction.NearbyShopListTransObserver {

    private NearbyShopsOverlayOp mOp;
    private int                  mSequence;
    private boolean              mFitPos;

    public MapDragNearbyTransObserver(NearbyShopsOverlayOp op, int sequence, boolean fitPos) {
        mOp = op;
        mSequence = sequence;
        mFitPos = fitPos;
    }

    @Override
    public void onSuccess(NearbyShopListTransaction.ShopListResult result) {
        mOp.onQuerySuccess(result, mFitPos, mSequence);
    }

    @Override
    public void onFailed() {
        mOp.notifyProgressComplete();
    }

    @Override
    public void onError() {
        UiHelper.showToast(mOp.getContext().getString(R.string.network_error_check_hint), true);
        mOp.notifyProgressComplete();
    }

    /**
     * Holds the latest touch tag; a tag from setCurrentTag stays valid only until the next call
     * replaces it, which is how pending drag queries are cancelled.
     */
    public static class TagHolder {
        long currentTag;

        public synchronized long setCurrentTag() {
            currentTag = System.currentTimeMillis();
            return currentTag;
        }

        public synchronized boolean isTagVaild(long tag) {
            return tag == currentTag;
        }
    }
}
