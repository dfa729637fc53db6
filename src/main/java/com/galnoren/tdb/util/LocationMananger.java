package com.galnoren.tdb.util;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.galnoren.tdb.model.ActionResult;

import java.util.HashMap;
import java.util.Map;

/**
 * 百度定位，定位一次后把结果交给监听
 */
public class LocationMananger {
	private LocationClient locationClient;
	private OnLocationListener onLocationListener;

	public interface OnLocationListener {
		void onComplete(ActionResult result);
	}

	public LocationMananger(Context context, OnLocationListener onLocationListener) {
		this.onLocationListener = onLocationListener;
		locationClient = new LocationClient(context);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		locationClient.setLocOption(option);
		locationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				locationClient.stop();
				ActionResult result = new ActionResult();
				// 61：GPS定位成功，161：网络定位成功
				if (location != null && (location.getLocType() == 61 || location.getLocType() == 161)) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("lat", location.getLatitude() + "");
					map.put("lng", location.getLongitude() + "");
					map.put("province", location.getProvince());
					map.put("city", location.getCity());
					map.put("dis", location.getDistrict());
					map.put("street", location.getStreet());
					result.setSuccess(true);
					result.setMapList(map);
				} else {
					result.setSuccess(false);
					result.setMessage("定位失败");
				}
				if (onLocationListener != null)
					onLocationListener.onComplete(result);
			}

			public void onReceivePoi(BDLocation poiLocation) {
			}
		});
	}

	/**
	 * 开始定位
	 */
	public void startLocation() {
		locationClient.start();
	}
}
