/* Stand-in for the old 2D map SDK (package com.amap.mapapi): plain replacement with only the members this app calls. */
package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.amap.mapapi.core.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Map view without map tiles: a plain background with the overlays drawn over it and child views
 * laid at GeoPoints. It projects at a fixed scale around its centre, one zoom level giving the
 * metres per pixel. Dragging pans the centre; a tap is offered to the overlays.
 */
public class MapView extends ViewGroup {

	static final int MIN_ZOOM = 3;
	static final int MAX_ZOOM = 18;
	private static final int DEFAULT_ZOOM = 15;
	private static final double EQUATOR_METRES = 40075016.686;
	private static final double METRES_PER_DEGREE = EQUATOR_METRES / 360;
	private static final int BACKGROUND_COLOR = Color.rgb(0xF2, 0xEF, 0xE9);

	private final MapController mController;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final int mTouchSlop;
	private GeoPoint mCenter = new GeoPoint(0, 0, true);
	private int mZoom = DEFAULT_ZOOM;
	// Span (metres east-west, north-south) that setFitView asked for before the view had a size.
	private double[] mPendingFitSpan;

	private float mLastX;
	private float mLastY;
	private boolean mDragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mController = new MapController(this);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return mController;
	}

	/**
	 * The overlays, drawn in list order; changes show on the next invalidate().
	 */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	void setCenter(GeoPoint center) {
		if (center == null) {
			return;
		}
		mCenter = center;
		requestLayout();
		invalidate();
	}

	/**
	 * Picks the largest zoom level at which the span fits inside the view, once it has a size.
	 */
	void fitSpan(double eastWestMetres, double northSouthMetres) {
		if (getWidth() == 0 || getHeight() == 0) {
			mPendingFitSpan = new double[] { eastWestMetres, northSouthMetres };
			return;
		}
		mPendingFitSpan = null;
		// Keeps a margin so markers at the edge stay inside.
		double needed = Math.max(eastWestMetres / (getWidth() * 0.8), northSouthMetres / (getHeight() * 0.8));
		int zoom = MAX_ZOOM;
		while (zoom > MIN_ZOOM && metresPerPixel(zoom) < needed) {
			zoom--;
		}
		mZoom = zoom;
		requestLayout();
		invalidate();
	}

	private static double metresPerPixel(int zoom) {
		return EQUATOR_METRES / (256.0 * (1 << zoom));
	}

	/** Screen place of a point in this view's coordinates. */
	Point toPixels(GeoPoint point) {
		double mpp = metresPerPixel(mZoom);
		double cosLat = Math.cos(Math.toRadians(mCenter.getLatitudeE6() / 1E6));
		double dx = (point.getLongitudeE6() - mCenter.getLongitudeE6()) / 1E6 * METRES_PER_DEGREE * cosLat / mpp;
		double dy = (point.getLatitudeE6() - mCenter.getLatitudeE6()) / 1E6 * METRES_PER_DEGREE / mpp;
		return new Point((int) Math.round(getWidth() / 2.0 + dx), (int) Math.round(getHeight() / 2.0 - dy));
	}

	/** The point shown at a place in this view's coordinates. */
	GeoPoint fromPixels(float x, float y) {
		double mpp = metresPerPixel(mZoom);
		double lat = mCenter.getLatitudeE6() / 1E6;
		double cosLat = Math.cos(Math.toRadians(lat));
		double newLat = lat + (getHeight() / 2.0 - y) * mpp / METRES_PER_DEGREE;
		double newLon = mCenter.getLongitudeE6() / 1E6 + (x - getWidth() / 2.0) * mpp / (METRES_PER_DEGREE * cosLat);
		return new GeoPoint(newLat, newLon, true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mPendingFitSpan != null) {
			fitSpan(mPendingFitSpan[0], mPendingFitSpan[1]);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/**
	 * Lays each child at its point (or at the top left when it has none), moved by x/y and aligned
	 * by the gravity bits of its alignment.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int x = lp.x;
			int y = lp.y;
			if (lp.point != null) {
				Point p = toPixels(lp.point);
				x += p.x;
				y += p.y;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			switch (lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				x -= w / 2;
				break;
			case Gravity.RIGHT:
				x -= w;
				break;
			}
			switch (lp.alignment & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.CENTER_VERTICAL:
				y -= h / 2;
				break;
			case Gravity.BOTTOM:
				y -= h;
				break;
			}
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND_COLOR);
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * Offers the event to the overlays (last first); unless one consumes it, a drag pans the map
	 * and a tap goes to the overlays' onTap(GeoPoint, MapView) until one handles it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - mLastX;
			float dy = event.getY() - mLastY;
			if (!mDragging && (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop)) {
				mDragging = true;
			}
			if (mDragging) {
				setCenter(fromPixels(getWidth() / 2f - dx, getHeight() / 2f - dy));
				mLastX = event.getX();
				mLastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mDragging) {
				GeoPoint point = fromPixels(event.getX(), event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(point, this)) {
						break;
					}
				}
			}
			mDragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return true;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, 0, 0,
				Gravity.TOP | Gravity.LEFT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, 0, 0, Gravity.TOP | Gravity.LEFT);
	}

	/**
	 * Places a child at a point (or at the top left when point is null), moved by x/y pixels and
	 * aligned to that place by the gravity bits of alignment (e.g. BOTTOM | CENTER_HORIZONTAL puts
	 * the child's bottom centre there).
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
