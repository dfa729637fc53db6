// Stand-in for the Baidu Map SDK: the map's state (status, overlays, my-location data, info window).
package com.baidu.mapapi.map;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	private final MapView view;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private MapStatus status = new MapStatus(new LatLng(39.914935, 116.403119), 12);
	private OnMapClickListener clickListener;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private View infoView;

	BaiduMap(MapView view) {
		this.view = view;
	}

	void tap() {
		if (clickListener != null)
			clickListener.onMapClick(status.target);
	}

	public void setOnMapClickListener(OnMapClickListener l) {
		clickListener = l;
	}

	public void setMapStatus(MapStatusUpdate u) {
		status = new MapStatus(u.status.target != null ? u.status.target : status.target,
				Float.isNaN(u.status.zoom) ? status.zoom : u.status.zoom);
	}

	public void animateMapStatus(MapStatusUpdate u) {
		setMapStatus(u);
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay o = options.create();
		overlays.add(o);
		return o;
	}

	/** 替身专用：已添加的覆盖物 */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void clear() {
		overlays.clear();
		hideInfoWindow();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public MyLocationData getLocationData() {
		return myLocationData;
	}

	public void showInfoWindow(final InfoWindow w) {
		hideInfoWindow();
		infoView = w.bitmap.view;
		infoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (w.listener != null)
					w.listener.onInfoWindowClick();
			}
		});
		infoView.setTranslationY(w.yOffset);
		view.addView(infoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	public void hideInfoWindow() {
		if (infoView != null)
			view.removeView(infoView);
		infoView = null;
	}
}
