package com.galnoren.tdb.activity.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.ToolUtil;

import java.util.List;
import java.util.Map;

/**
 * Activity基类：提示、等待框、对话框、控件赋值、当前用户
 */
@SuppressWarnings("deprecation")
public class BaseActivity extends Activity {

	private ProgressDialog waitDialog;

	/** 确认对话框点击“确定” */
	public interface onDialogClick {
		void onClick();
	}

	/** 日期选择，month从1开始，dateStr为yyyy-MM-dd */
	public interface OnDateSelected {
		void onSelect(int year, int month, int day, String dateStr);
	}

	/** 列表选择，result为所选行key对应的值 */
	public interface OnSelectListener {
		void itemClick(int index, String result);
	}

	public void showTip(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 等待框，关闭等待框时取消任务
	 */
	public void showWaitTranslate(String msg, final AsyncTask task) {
		showWait(msg, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel();
			}
		});
	}

	public void showWaitTranslate(String msg, final android.os.AsyncTask<?, ?, ?> task) {
		showWait(msg, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancel(true);
			}
		});
	}

	private void showWait(String msg, DialogInterface.OnCancelListener onCancel) {
		hideWait();
		waitDialog = new ProgressDialog(this);
		waitDialog.setMessage(msg);
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.setOnCancelListener(onCancel);
		waitDialog.show();
	}

	public void hideWait() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		waitDialog = null;
	}

	/**
	 * 确认对话框，点击确定时回调
	 */
	public void showDialog(String title, String message, final onDialogClick onDialogClick) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onDialogClick.onClick();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 以view为内容显示对话框
	 */
	public Dialog showDialog(View view) {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.show();
		return dialog;
	}

	public void setTextView(int id, String text) {
		getTextView(id).setText(text);
	}

	public void setTextView(View view, int id, String text) {
		((TextView) view.findViewById(id)).setText(text);
	}

	public TextView getTextView(int id) {
		return (TextView) findViewById(id);
	}

	public void setTextColor(int id, int colorRes) {
		getTextView(id).setTextColor(getResources().getColor(colorRes));
	}

	/**
	 * 日期选择框，month为Calendar的月份（从0开始）
	 */
	public void showDatePickerDialog(int year, int month, int day, final OnDateSelected onDateSelected) {
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int y, int m, int d) {
				onDateSelected.onSelect(y, m + 1, d, String.format("%04d-%02d-%02d", y, m + 1, d));
			}
		}, year, month, day).show();
	}

	/**
	 * 列表选择框，显示每行key对应的值，selectValue为当前选中的值
	 */
	public void showSelectDialog(String title, final String key, final List<Map<String, String>> list, String selectValue,
			boolean cancelable, final OnSelectListener onSelectListener) {
		String[] items = new String[list.size()];
		int checked = -1;
		for (int i = 0; i < items.length; i++) {
			items[i] = list.get(i).get(key);
			if (items[i] != null && items[i].equals(selectValue)) checked = i;
		}
		new AlertDialog.Builder(this).setTitle(title).setCancelable(cancelable)
				.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onSelectListener.itemClick(which, list.get(which).get(key));
					}
				}).show();
	}

	/**
	 * 当前登录用户（本地保存的用户信息），没有时返回没有id的空用户
	 */
	public UserInfo getCurrentUser() {
		String json = DataUtil.getString(this, "userInfoKey");
		if (!StringUtil.stringNotNull(json)) return new UserInfo();
		try {
			Map<String, String> map = ToolUtil.jsonToMap(json);
			UserInfo user = new UserInfo();
			if (StringUtil.stringNotNull(map.get("id"))) user.setId(Integer.valueOf(map.get("id")));
			user.setNickName(map.get("nickName"));
			user.setHeadFilePath(map.get("headFilePath"));
			user.setSex(map.get("sex"));
			user.setUserDesc(map.get("userDesc"));
			return user;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 分页数据（PullLoadMoreView调用），由页面覆盖
	 */
	public List<Map<String, String>> getData(int page) {
		return null;
	}

	/**
	 * 分页数据加载完成（PullLoadMoreView调用）
	 */
	public void notifyDataSet() {
	}
}
