/*
 * Lets the user pick an area from a server list and hands the pick back to the caller. DataTask
 * fetches level-1 areas in the background, groups them under single-letter header entries, and
 * fills dataList in place. The main list's adapter draws header entries and city entries
 * differently. The search box filters dataList into dataListTip for a second list. The slide bar
 * scrolls the main list to a letter. Any tap ends in setCity, which returns the province and city
 * and finishes.
 */
package com.galnoren.tdb.activity.util;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.SlideBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaSelectActivity extends BaseActivity {

	SimpleAdapter adapter;
	SimpleAdapter adapterTip;

	ListView listView;
	ListView listViewTip;

	LinearLayout headView;

	SlideBar slideBar;

	TextView float_letter;
	EditText txtSearch;

	/**
	 * Holds both letter header entries, whose "name" is one character, and the area maps from the
	 * server. It is only ever refilled in place, so the adapter keeps reading the same list.
	 */
	List<Map<String, String>> dataList = new ArrayList<Map<String, String>>(); //城市列表数据
	List<Map<String, String>> dataListTip = new ArrayList<Map<String, String>>(); //提示列表数据

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.public_activity_area_select);

		slideBar = (SlideBar) findViewById(R.id.slideBar);
		float_letter = (TextView) findViewById(R.id.float_letter);
		txtSearch = (EditText) findViewById(R.id.txtSearch);
		listView = (ListView) findViewById(R.id.listView);
		listViewTip = (ListView) findViewById(R.id.listViewTip);

		// Binds only "name" into txtCityName and always hides the header part of the row, so every
		// search hit looks like a plain city row.
		adapterTip = new SimpleAdapter(this, dataListTip, R.layout.public_activity_area_select_render, new String[] { "name", "name" }, new int[] { R.id.txtCityName }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				view.findViewById(R.id.contentTip).setVisibility(View.GONE);
				return view;
			}
		};

		listViewTip.setVisibility(View.GONE);
		listViewTip.setAdapter(adapterTip);
		listViewTip.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A picked suggestion returns its parentName as the province and its name as the
				// city.
				setCity(dataListTip.get(position).get("parentName"), dataListTip.get(position).get("name"));
			}
		});
		//搜索框监听
		txtSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Rebuilds the suggestions on every keystroke by substring match over dataList,
				// header entries included. For example, typing "A" also matches the "A" header
				// entry.
				dataListTip.clear();
				for (int i = 0; i < dataList.size(); i++) {
					if (dataList.get(i).get("name").contains(s.toString())) {
						dataListTip.add(dataList.get(i));
					}
				}
				// An empty box or no match hides the list. The adapter is notified only when the
				// list is about to be shown.
				if (s.length() > 0 && dataListTip.size() > 0) {
					adapterTip.notifyDataSetChanged();
					listViewTip.setVisibility(View.VISIBLE);
				} else {
					listViewTip.setVisibility(View.GONE);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
			}

		});

		adapter = new SimpleAdapter(AreaSelectActivity.this, dataList, R.layout.public_activity_area_select_render, new String[] { "name", "name" }, new int[] { R.id.txtCityName, R.id.txtTip }) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// A name of exactly one character marks a header row, which shows its tip part and
				// hides its city part. Every other entry is drawn as a city.
				if (dataList.get(position).get("name").length() == 1) {
					view.findViewById(R.id.contentTip).setVisibility(View.VISIBLE);
					view.findViewById(R.id.contentCity).setVisibility(View.GONE);
				} else {
					view.findViewById(R.id.contentTip).setVisibility(View.GONE);
					view.findViewById(R.id.contentCity).setVisibility(View.VISIBLE);
				}
				// The listener is set again on every bind because recycled rows change position.
				view.findViewById(R.id.contentCity).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String provinceName = dataList.get(position).get("parentName");
						String city = dataList.get(position).get("name");
						setCity(provinceName, city);
					}
				});
				return view;
			}
		};

		// The head view is added before setAdapter. ListView positions then include it, which is
		// why the letter jump adds getHeaderViewsCount.
		headView = (LinearLayout) getLayoutInflater().inflate(R.layout.public_activity_area_select_head, null);
		listView.addHeaderView(headView);
		listView.setAdapter(adapter);

		//查询城市
		new DataTask().execute();

		//索引字母改变监听
		slideBar.setOnTouchLetterChangeListenner(new SlideBar.OnTouchLetterChangeListenner() {
			public void onTouchLetterChange(MotionEvent event, String s) {
				// The floating letter stays visible while the finger is down or moving. Any other
				// action hides it 100 ms later.
				float_letter.setText(s);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					float_letter.setVisibility(View.VISIBLE);
					break;
				default:
					float_letter.postDelayed(new Runnable() {
						public void run() {
							float_letter.setVisibility(View.GONE);
						}
					}, 100);

					break;
				}
				try {
					// Selects the first entry whose name starts with the touched letter, which is
					// that letter's header entry. For example, header "B" at index 3 with one head
					// view gives setSelection(4). An empty name makes substring throw, and the
					// catch drops the jump.
					for (int i = 0; i < dataList.size(); i++) {
						String firstLetter = StringUtil.getFirstLetter(dataList.get(i).get("name")).substring(0, 1).toUpperCase();
						if (firstLetter.equals(s)) {
							listView.setSelection(i + listView.getHeaderViewsCount());
							break;
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * The view's text is the city. Its tag, when present, is the province; otherwise the province
	 * is an empty string.
	 */
	public void setCity(View view) {
		TextView txt = (TextView) view;
		String city = txt.getText().toString();
		setCity(txt.getTag() != null ? txt.getTag().toString() : "", city);
	}

	/**
	 * 返回数据
	 * 
	 * @param city
	 */
	private void setCity(String province, String city) {
		// Sends both values as extras under result code 1001, then closes.
		Intent intent = new Intent();
		intent.putExtra("province", province);
		intent.putExtra("city", city);
		setResult(1001, intent);
		finish();
	}

	/**
	 * Runs the area request off the main thread and returns the grouped list, or null.
	 */
	class DataTask extends AsyncTask<String, Integer, List<Map<String, String>>> {

		// 后台操作 
		protected List<Map<String, String>> doInBackground(String... args) {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("level", "1");
				String result = HttpUtil.doPost(AreaSelectActivity.this, "area.do?method=getAreaByLevel", params);
				ActionResult ar = ToolUtil.parseResult(result);
				if (ar.isSuccess()) {
					List<Map<String, String>> list1 = ar.getResultList();
					List<Map<String, String>> list2 = new ArrayList<Map<String, String>>();
					String firstLetter;
					// Always starts with an "A" header, then adds a header whenever the first
					// letter differs from the previous one. For example, first letters B, B, C
					// give A, B, b1, b2, C, c1. Server order is kept, so groups are only as tidy
					// as that order.
					String pre = "A";
					Map<String, String> map = new HashMap<String, String>();
					map.put("name", pre);
					list2.add(map);
					for (int i = 0; i < list1.size(); i++) {
						Map<String, String> m = list1.get(i);
						firstLetter = StringUtil.getFirstLetter(m.get("name")).substring(0, 1).toUpperCase();
						if (!firstLetter.equals(pre)) {
							Map<String, String> map1 = new HashMap<String, String>();
							map1.put("name", firstLetter);
							list2.add(map1);
							pre = firstLetter;
						}
						list2.add(m);
					}
					return list2;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A request error, a parse error or an unsuccessful result all give null.
			return null;
		}

		// 后台操作完成
		protected void onPostExecute(List<Map<String, String>> result) {
			// Null or empty shows the failure tip and leaves the current list. Otherwise dataList
			// is replaced in place and redrawn.
			if (result != null && result.size() > 0) {
				dataList.clear();
				dataList.addAll(result);
				adapter.notifyDataSetChanged();
			} else {
				showTip("加载区域失败！");
			}
		}
	}
}
