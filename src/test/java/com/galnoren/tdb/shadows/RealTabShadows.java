/*
 * Robolectric shadows for the app's tests. The shadows for ActivityGroup, TabActivity, TabHost and
 * TabHost.TabSpec declare no @Implementation methods, so calls reach the real framework code.
 * NoSdkSandbox answers false for every intent, and SharedGeocoder answers all geocoding from one
 * static list filled by the tests.
 */
package com.galnoren.tdb.shadows;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Empty shadows in place of Robolectric's fake tab classes, so that the real framework creates the tab
 * activities; and a Geocoder whose results every instance shares, since the app makes its own.
 */
public class RealTabShadows {

	/**
	 * Extends ShadowActivity so Activity shadow calls, such as the setParent used on tab pages,
	 * still work for ActivityGroup subclasses.
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * The class is named by string because it is not in the Android SDK; returning false means no
	 * intent is treated as an SDK sandbox activity intent.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context c, Intent i) {
			return false;
		}
	}

	@Implements(Geocoder.class)
	public static class SharedGeocoder {
		/** Every address the app's Geocoders answer with, for a point or a name alike. */
		public static final List<Address> results = new ArrayList<Address>();

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Ignores the coordinates and copies the first maxResults entries, or an empty list if
			// none were added. With two addresses and maxResults 1, only the first is returned,
			// and callers get their own list rather than the shared one.
			return new ArrayList<Address>(results.subList(0, Math.min(maxResults, results.size())));
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			// The name is ignored, so a name lookup gets the same addresses as a point lookup.
			return getFromLocation(0, 0, maxResults);
		}

		public static Address address(double lat, double lng, String province, String city, String dis, String street) {
			Address a = new Address(Locale.CHINA);
			a.setLatitude(lat);
			a.setLongitude(lng);
			a.setAdminArea(province);
			a.setLocality(city);
			a.setSubLocality(dis);
			a.setThoroughfare(street);
			a.setFeatureName(street);
			// The parts are joined with no separator between them.
			a.setAddressLine(0, province + city + dis + street);
			return a;
		}
	}
}
