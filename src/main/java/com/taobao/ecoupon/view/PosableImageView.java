/*
 * An ImageView whose left edge is pinned to a stored x offset on every layout; setX records the
 * offset and requests a new layout so it takes effect.
 */
package com.taobao.ecoupon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PosableImageView extends ImageView {
    
    private int mX;

    public PosableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PosableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PosableImageView(Context context) {
        super(context);
    }
    
    public void setX(int x) {
        mX = x;
        requestLayout();
    }    
    
    @Override
    public void layout(int l, int t, int r, int b) {
        // The given left edge is dropped; the right edge becomes mX + r, so the width ends up as
        // r, not r - l.
        super.layout(mX, t, mX + r, b);
    }

    
}
