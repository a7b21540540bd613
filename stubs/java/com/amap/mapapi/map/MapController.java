/* Stand-in for the old 2D map SDK (package com.amap.mapapi): plain replacement with only the members this app calls. */
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

import java.util.List;

/**
 * Moves a MapView's centre and scale.
 */
public class MapController {

	private static final double EARTH_RADIUS_METRES = 6371000;
	private static final double METRES_PER_DEGREE = 40075016.686 / 360;

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/** Null keeps the current centre. */
	public void setCenter(GeoPoint point) {
		mMapView.setCenter(point);
	}

	/** Moves the centre at once (there is no animation). Null keeps the current centre. */
	public void animateTo(GeoPoint point) {
		mMapView.setCenter(point);
	}

	/**
	 * Centres on the middle of the points' bounding box and picks the zoom that shows them all.
	 * Null entries are skipped.
	 */
	public void setFitView(List<GeoPoint> points) {
		int minLat = Integer.MAX_VALUE;
		int maxLat = Integer.MIN_VALUE;
		int minLon = Integer.MAX_VALUE;
		int maxLon = Integer.MIN_VALUE;
		for (GeoPoint p : points) {
			if (p == null) {
				continue;
			}
			minLat = Math.min(minLat, p.getLatitudeE6());
			maxLat = Math.max(maxLat, p.getLatitudeE6());
			minLon = Math.min(minLon, p.getLongitudeE6());
			maxLon = Math.max(maxLon, p.getLongitudeE6());
		}
		if (minLat > maxLat) {
			return;
		}
		double centerLat = (minLat + (double) maxLat) / 2 / 1E6;
		double centerLon = (minLon + (double) maxLon) / 2 / 1E6;
		mMapView.setCenter(new GeoPoint(centerLat, centerLon, true));
		double northSouth = (maxLat - (double) minLat) / 1E6 * METRES_PER_DEGREE;
		double eastWest = (maxLon - (double) minLon) / 1E6 * METRES_PER_DEGREE * Math.cos(Math.toRadians(centerLat));
		mMapView.fitSpan(eastWest, northSouth);
	}

	/**
	 * Great-circle distance in metres (haversine).
	 */
	public static double calculateDistance(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitudeE6() / 1E6);
		double lat2 = Math.toRadians(b.getLatitudeE6() / 1E6);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1E6);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_METRES * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
