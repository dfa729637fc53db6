/*
 * Lets the user pick a point on a map, look up its address and hand both back to the caller, with
 * a keyword place search for moving around. onCreate turns on the my-location layer, starts
 * periodic location fixes and creates the reverse geocoder and the place searcher. A map tap
 * records the coordinates, starts a reverse geocode and shows a choose button. The geocode
 * listener fills the address fields and clears isGetAddring. Tapping the button runs
 * GetLocationDataTask, which waits for that flag to clear before returning the result and
 * finishing.
 */
package com.galnoren.tdb.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.task.AsyncTask;

/**
 * 设置发布人的任务的，地理位置信息
 * 
 * Lets the user tap the map to pick a place. The place is reverse-geocoded and returned with
 * result code 100 as province, city, dis, street, desc, lat and lng.
 */
public class SetLocationActivity extends BaseActivity implements
		BaiduMap.OnMapClickListener {


	BitmapDescriptor mCurrentMarker;
	private MyLocationConfiguration.LocationMode mCurrentMode;
	TextView txtDesc;
	TextView txtLat;
	TextView txtLng;
	
	/**
	 * Registered with the location client in onCreate; it moves the map only on the first fix.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Cleared by the first fix, so later fixes update the location marker without re-centering the
	 * map.
	 */
	boolean isFirstLoc = true;
	LocationClient mLocClient;
	
	MapView mMapView = null;
	BaiduMap mBaidumap = null;
	GeoCoder mSearch = null;
	private InfoWindow mInfoWindow;
	/**
	 * Set on each map tap and cleared by the reverse-geocode listener in both of its branches;
	 * GetLocationDataTask waits on it.
	 */
	boolean isGetAddring = false;
	/**
	 * The address parts come from the reverse geocode and lat and lng from the tapped point, all
	 * held as text. These are the values returned to the caller.
	 */
	String province,city,dis,street,lat,lng;
	PoiSearch mPoiSearch;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_set_location);
		txtDesc = getTextView(R.id.txtDesc);
		txtLat = getTextView(R.id.txtLat);
		txtLng = getTextView(R.id.txtLng);
		mMapView = (MapView) findViewById(R.id.map);
		mBaidumap = mMapView.getMap();
		mBaidumap.setOnMapClickListener(this);
		// 开启定位图层
		mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
		mBaidumap.setMyLocationEnabled(true);
		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Requests a fix every 1000 ms with GPS allowed, in bd09ll coordinates.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();

		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			@Override
			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				ReverseGeoCodeResult.AddressComponent detail = result.getAddressDetail();
				// No address for the point: only the coordinates stay, and the waiting task is
				// released.
				if (detail == null) {
					txtDesc.setText("未能获取地理位置信息");
					province = city = dis = street = null;
					isGetAddring = false;
					return;
				}
				
				// The parts are joined without separators, and this text is what
				// GetLocationDataTask returns as desc.
				txtDesc.setText(detail.province + detail.city + detail.district + detail.street);
				
				province = detail.province;
				city = detail.city;
				dis = detail.district;
				street = detail.street;
				isGetAddring = false;
			}
			@Override
			public void onGetGeoCodeResult(GeoCodeResult result) {
				
			}
		});
		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(poiListener);
	}
	
	public void search(View view){
		try {
			PoiCitySearchOption citySearchOption = new PoiCitySearchOption();
			// Searches within the city of the last resolved address. Before any address is
			// resolved, or after a failed one, a fixed default city is used.
			citySearchOption.city(city == null? "北京市":city);
			String keyWord = this.getTextView(R.id.txtSearchText).getText().toString();
			citySearchOption.keyword(keyWord);
			// Only the first page of results is requested; they arrive in poiListener.
			citySearchOption.pageNum(0);
			mPoiSearch.searchInCity(citySearchOption);
			showTip("正在查询地点...");
		} catch (Exception e) {
			e.printStackTrace();
			showTip("检索失败");
		}
	}
	@Override
	public void onMapClick(LatLng point) {
		
		// The button is rendered into a bitmap for the info window rather than added to a layout,
		// so taps reach the window's listener instead.
		Button button = new Button(getApplicationContext());
		button.setBackgroundResource(R.drawable.popup);
		button.setText("选择位置");
		button.setGravity(Gravity.CENTER);
		button.setTextColor(this.getResources().getColor(R.color.black_text));
		
		// 创建InfoWindow展示点击坐标处的地理位置信息
		InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick() {
				mBaidumap.hideInfoWindow();
				
				GetLocationDataTask task = new GetLocationDataTask();
				showWaitTranslate("正在获取地址信息...", task);
				task.execute();
			}
		};
		
		// The coordinates are shown and stored before the address is known, so a failed geocode
		// still returns the tapped point.
		txtLat.setText("X:"+point.latitude);
		txtLng.setText("Y:"+point.longitude);
		
		lat = point.latitude + "";
		lng = point.longitude + "";
		txtDesc.setText("正在获取地理位置信息...");
		// The flag is raised before reverseGeoCode is called, so the listener's clearing always
		// comes after it.
		isGetAddring = true;
		// The third argument is the window's vertical offset from the tapped point.
		mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(button),
				point, -47, listener);
		mBaidumap.showInfoWindow(mInfoWindow);
		mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(point));
	}

	class GetLocationDataTask extends AsyncTask{
		@Override
		public String doInBackground(String[] params) {
			// Polls every 500 ms with no time limit and returns only once the geocode listener
			// clears isGetAddring. The fields read in onPostExecute are therefore those of the
			// last tap.
			while(isGetAddring){
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			// province, city, street and dis are null when the geocode found no address, and desc
			// then holds the failure text.
			Intent data = new Intent();
			data.putExtra("province", province);
			data.putExtra("city", city);
			data.putExtra("street", street);
			data.putExtra("dis", dis);
			data.putExtra("desc", txtDesc.getText().toString());
			data.putExtra("lat", lat);
			data.putExtra("lng", lng);
			setResult(100,data);
			finish();
		}
	}
	@Override
	public boolean onMapPoiClick(MapPoi mapPoi) {
		// Returning false leaves taps on map points of interest unhandled here.
		return false;
	}
	OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {  
	      
	    @Override  
	    public void onGetPoiResult(PoiResult result) {  
	        //获取POI检索结果 
	    	System.out.println(result.getAllPoi());
	    	// Clears every overlay, including markers from an earlier search, before the new ones
	    	// are drawn.
	    	mMapView.getMap().clear();
	    	LatLng point = null;
	    	if(result == null || result.getAllPoi() == null || result.getAllPoi().size() == 0){
	    		showTip("没有找到相关地址");
	    		return ;
	    	}
			// Adds one marker per result, and point ends as the last result's location, which the
			// camera then centers on at zoom 18.
			for (int i = 0; i < result.getAllPoi().size(); i++) {
				BitmapDescriptor mCurrentMarker = BitmapDescriptorFactory
						.fromResource(R.drawable.icon_geo);
				PoiInfo p = result.getAllPoi().get(i);
				 point = new LatLng(p.location.latitude, p.location.longitude);
		        OverlayOptions option = new MarkerOptions().position(point).icon(mCurrentMarker).zIndex(5) ;
		        mMapView.getMap().addOverlay(option);
			}
			MapStatus mMapStatus = new MapStatus.Builder().target(point).zoom(18).build();
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
					.newMapStatus(mMapStatus);
			mMapView.getMap().setMapStatus(mMapStatusUpdate);
	    }    
	    
	    @Override  
	    public void onGetPoiDetailResult(PoiDetailResult result) {  
	        //获取Place详情页检索结果  
	    	System.out.println(result.getAddress());
	    	
	    }  
	};  

	@Override
	protected void onPause() {
		// The map view follows the activity's pause and resume so its drawing stops and restarts
		// with the screen.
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

		// Location updates and searches stop before the map is destroyed. mMapView is set to null so
		// late fixes return early in onReceiveLocation.
		mLocClient.stop();
		// 关闭定位图层
		mBaidumap.setMyLocationEnabled(false);
		mSearch.destroy();
		mPoiSearch.destroy();
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			// The accuracy radius and position come from the fix, while the direction is a fixed
			// value.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaidumap.setMyLocationData(locData);
			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapStatusUpdate u = 
						MapStatusUpdateFactory.newLatLng(ll);
				mBaidumap.animateMapStatus(u);
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
}
