/* Stand-in for the user-tracking SDK's string helper: plain replacement with only the members this app calls. */
package org.usertrack.android.utils;

public class n {
	private n() {
	}

	/** True when str is null or empty. */
	public static boolean M(String str) {
		return str == null || str.length() == 0;
	}
}
