/*
 * Shows one task location on a Baidu map, taken from the "lat" and "lng" string extras of the
 * launching intent. onCreate parses both extras into a LatLng and animates the map to it. Only
 * when both parse does initView run: it renders the task name as a marker-like info window at that
 * point and fills the text views with the coordinates and the address parts from the intent.
 * onPause, onResume and onDestroy pass the activity lifecycle on to the MapView, which the map SDK
 * requires.
 */
package com.galnoren.tdb.activity.task;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;

/**
 * Shows the task location passed in the intent on the map, with the task name
 * in an info window and the coordinates and address below.
 */
public class TaskMapInfoActivity extends BaseActivity {
    MapView mMapView = null;
    BaiduMap mBaidumap = null;
    private InfoWindow mInfoWindow;
    String province;
	String city;
	String dis;
	String street;
	/**
	 * Set in initView to the string form of the displayed latitude and longitude.
	 */
	String lat ;
	String lng;
	TextView txtDesc ;
	TextView txtLat;
	TextView txtLng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_map_info);
		txtDesc = getTextView(R.id.txtDesc);
		txtLat = getTextView(R.id.txtLat);
		txtLng = getTextView(R.id.txtLng);
		
		mMapView = (MapView) findViewById(R.id.map);
		mBaidumap = mMapView.getMap();
		// Stays null if either extra is missing or is not a number, because the parse throws and
		// the exception is swallowed; initView is then skipped and the map keeps its default view.
		LatLng ll = null;
		try{
			// Double.parseDouble throws NullPointerException for an absent extra and
			// NumberFormatException for text such as "abc".
			ll = new LatLng(Double.parseDouble(getIntent().getStringExtra("lat")),
	    			Double.parseDouble(getIntent().getStringExtra("lng")));
			//显示中心点
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
			mBaidumap.animateMapStatus(u);
		}catch(Exception e){
		}
		if (ll != null)
			initView(ll);
	}
	
    private void initView(LatLng oldll) {
    	 // The button is never added to the layout; it is only a template that
    	 // BitmapDescriptorFactory.fromView renders into the info window's bitmap.
    	 Button button = new Button(getApplicationContext());
         button.setBackgroundResource(R.drawable.popup);
         button.setText(getIntent().getStringExtra("name"));
         button.setGravity(Gravity.CENTER);
         button.setTextColor(getResources().getColor(R.color.black_text));
     	
		txtLat.setText("X:"+ oldll.latitude);
		txtLng.setText("Y:"+ oldll.longitude);
		lat = oldll.latitude + "";
		lng = oldll.longitude+"";
		// The four parts are joined with no separator, and string concatenation turns any missing
		// extra into the text "null".
		txtDesc.setText(getIntent().getStringExtra("province")+ getIntent().getStringExtra("city") +
        				getIntent().getStringExtra("dis") + getIntent().getStringExtra("street")
        	);
		
        // The third argument is the info window's vertical pixel offset from the point, and a
        // negative value raises it above the point; the null listener means a tap on the window
        // does nothing.
        mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(button), oldll, -47, null);
        mBaidumap.showInfoWindow(mInfoWindow);
     	
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}
}
