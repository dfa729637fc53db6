/*
 * Tab container hosting four pages in a TabHost: home, find, messages and me. The built-in tab
 * strip is turned off, and four custom LinearLayout buttons switch pages through
 * OnTabChangeListener. setTabSelect first resets all four buttons to their normal icon and gray
 * text, then highlights the chosen one and sets the title. Each button must hold an ImageView as
 * child 0 and a TextView as child 1.
 */
package com.galnoren.tdb.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseTabActivity;
import com.galnoren.tdb.activity.common.IResultCode;

@SuppressLint("NewApi")
public class MainActivity extends BaseTabActivity implements IResultCode {

	TabHost tabHost;
	TabWidget tabWidget;
	private LinearLayout tabButton1;
	private LinearLayout tabButton2;
	private LinearLayout tabButton3;
	private LinearLayout tabButton4;
	/**
	 * Index of the last selected tab, written by setTabSelect; onCreate sets it to 0.
	 */
	private int currIndex = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is added, so this comes before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        tabHost = getTabHost();
		tabWidget = getTabWidget();
		tabWidget.setStripEnabled(false);
		
		// Tab indices follow the order of addTab: 0 home, 1 find, 2 messages, 3 me; setTabSelect's
		// index must match this order.
		Intent intent = new Intent();
		intent.setClass(this, DefaultPageActivity.class);
		tabHost.addTab(tabHost.newTabSpec("app_default")
				.setIndicator("首页")
				.setContent(intent));
		
		intent = new Intent();
		intent.setClass(this, TaskActivity.class);
		tabHost.addTab(tabHost.newTabSpec("app_find")
				.setIndicator("发现")
				.setContent(intent));
		
		intent = new Intent();
		intent.setClass(this, MessageActivity.class);
		tabHost.addTab(tabHost.newTabSpec("app_msg")
				.setIndicator("消息")
				.setContent(intent));
		
		intent = new Intent();
		intent.setClass(this, MineActivity.class);
		tabHost.addTab(tabHost.newTabSpec("app_setting")
				.setIndicator("我")
				.setContent(intent));
	
		tabButton1 = (LinearLayout) findViewById(R.id.tabButton1);
		tabButton2 = (LinearLayout) findViewById(R.id.tabButton2);
		tabButton3 = (LinearLayout) findViewById(R.id.tabButton3);
		tabButton4 = (LinearLayout) findViewById(R.id.tabButton4);
		// Each button gets its own listener instance; the listener maps the clicked view's id to a
		// tab index.
		tabButton1.setOnClickListener(new OnTabChangeListener());
		tabButton2.setOnClickListener(new OnTabChangeListener());
		tabButton3.setOnClickListener(new OnTabChangeListener());
		tabButton4.setOnClickListener(new OnTabChangeListener());
		
		setTabSelect(tabButton1, 0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 设置选中tab
	 * @param v
	 * @param index
	 */
	@SuppressWarnings("deprecation")
	private void setTabSelect(View v, int index){
		
		// All buttons are reset before highlighting, so only one button looks selected at a time.
		resetTab(tabButton1, R.drawable.tab_icon_1);
		resetTab(tabButton2, R.drawable.tab_icon_2);
		resetTab(tabButton3, R.drawable.tab_icon_3);
		resetTab(tabButton4, R.drawable.tab_icon_4);
		
		LinearLayout btn =(LinearLayout)v;
		btn.setBackgroundColor(getResources().getColor(R.color.white));
		((TextView)btn.getChildAt(1)).setTextColor(getResources().getColor(R.color.orange_text));
		
		// Any index outside 0 to 3 keeps the first tab's pressed icon and leaves the title
		// unchanged.
		int press = R.drawable.tab_icon_1_pressed;
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		if(index == 0){
			press = R.drawable.tab_icon_1_pressed;
			txtTitle.setText("首页");
		}else if(index == 1){
			press = R.drawable.tab_icon_2_pressed;
			txtTitle.setText("发现");
		}else if(index == 2){
			press = R.drawable.tab_icon_3_pressed;
			txtTitle.setText("消息");
		}else if(index == 3){
			press =R.drawable.tab_icon_4_pressed;
			// The title for this tab is "个人中心", not the tab's "我" label.
			txtTitle.setText("个人中心");
		}
		((ImageView)btn.getChildAt(0)).setImageDrawable(getResources().getDrawable(press));				
		
		tabHost.setCurrentTab(index);
		currIndex = index;
		
	}

	private void resetTab(View v, int drawable){
		LinearLayout btn =(LinearLayout)v;
		((ImageView)btn.getChildAt(0)).setImageDrawable(getResources().getDrawable(drawable));
		((TextView)btn.getChildAt(1)).setTextColor(getResources().getColor(R.color.gray_split));
		// An empty BitmapDrawable clears the highlight background; the class-level NewApi
		// suppression covers View.setBackground, which needs API level 16.
		btn.setBackground(new BitmapDrawable());
	}
	
	/**
	 * 点击切换tab
	 *
	 */
	class OnTabChangeListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.tabButton1) {
				setTabSelect(v,0);
			} else if (v.getId() == R.id.tabButton2) {
				setTabSelect(v,1);
			} else if (v.getId() == R.id.tabButton3) {
				setTabSelect(v,2);
			} else if (v.getId() == R.id.tabButton4) {
				setTabSelect(v,3);
			}
		}
	}

}
