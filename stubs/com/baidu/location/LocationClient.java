// Stand-in for the Baidu location SDK: the fix is Android's LocationManager.getLastKnownLocation (gps, then
// network, then passive), the address (when isNeedAddress) Android's Geocoder; answered on the main thread,
// once after start() and requestLocation(), again every scanSpan ms when scanSpan >= 1000, until stop().
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			report();
			if (started && option.scanSpan >= 1000)
				handler.postDelayed(this, option.scanSpan);
		}
	};
	private final Runnable once = new Runnable() {
		@Override
		public void run() {
			report();
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started)
			return;
		started = true;
		handler.post(scan);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
		handler.removeCallbacks(once);
	}

	/** 返回 0 表示已请求，1 表示定位服务未启动 */
	public int requestLocation() {
		if (!started)
			return 1;
		handler.post(once);
		return 0;
	}

	private void report() {
		if (!started)
			return;
		BDLocation loc = new BDLocation();
		loc.locType = 62;
		LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		for (String p : PROVIDERS) {
			Location l = null;
			try {
				l = lm.getLastKnownLocation(p);
			} catch (RuntimeException e) {
			}
			if (l != null) {
				loc.locType = p.equals(LocationManager.GPS_PROVIDER) ? 61 : 161;
				loc.latitude = l.getLatitude();
				loc.longitude = l.getLongitude();
				loc.radius = l.getAccuracy();
				if (option.isNeedAddress)
					address(loc);
				break;
			}
		}
		for (BDLocationListener x : new ArrayList<BDLocationListener>(listeners))
			x.onReceiveLocation(loc);
	}

	private void address(BDLocation loc) {
		try {
			List<Address> list = new Geocoder(context).getFromLocation(loc.latitude, loc.longitude, 1);
			if (list != null && !list.isEmpty()) {
				Address a = list.get(0);
				loc.province = a.getAdminArea();
				loc.city = a.getLocality();
				loc.district = a.getSubLocality();
				loc.street = a.getThoroughfare();
			}
		} catch (IOException e) {
		}
	}
}
