/* Stand-in for the cloud location SDK (package com.aliyun.map.location): plain replacement with only the members this app calls. */
package com.aliyun.map.location;

import android.location.Location;

/**
 * Receives the fix asked for with AliLocationManager.getCurrentLocation.
 */
public interface IAliLocationListener {
	void onLocationChanged(Location location);
}
