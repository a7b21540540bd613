/* Stand-in for the old 2D map SDK (package com.amap.mapapi): plain replacement with only the members this app calls. */
package com.amap.mapapi.map;

import android.app.Activity;

/**
 * Host activity for a MapView. The stand-in map needs nothing from its activity.
 */
public class MapActivity extends Activity {
}
