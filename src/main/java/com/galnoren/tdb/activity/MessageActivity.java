/*
 * Messages tab page: a header greets the logged-in user or asks them to log in, and buttons open
 * task, friend, comment, complaint, notice and feedback pages. The header state is chosen from
 * SysConstant.isLogin at creation. A receiver for "action_login_over" reloads the user and
 * switches the header to logged-in after a later login. The receiver is registered in onCreate and
 * unregistered in onDestroy, so the two must stay paired.
 */
package com.galnoren.tdb.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.msg.FeedBackActivity;
import com.galnoren.tdb.activity.msg.FriendListActivity;
import com.galnoren.tdb.activity.msg.UserComplainListActivity;
import com.galnoren.tdb.activity.msg.UserNoticeListActivity;
import com.galnoren.tdb.activity.task.MyRecvTaskActivity;
import com.galnoren.tdb.activity.task.MySendTaskActivity;
import com.galnoren.tdb.activity.user.UserCommentActivity;
import com.galnoren.tdb.activity.user.UserInfoActivity;
import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class MessageActivity extends BaseActivity {

	/**
	 * Loader for the head image, with user_head_normal as the placeholder.
	 */
	AsyncLoader loader;
	/**
	 * Reloaded on create and on each login broadcast; the header's click listener reads it at
	 * click time, so a tap uses the latest user.
	 */
	UserInfo user;
	ImageView imgHead = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_message);

		loader = new AsyncLoader(this, R.drawable.user_head_normal);
		imgHead = (ImageView) findViewById(R.id.imgHead);
		user = getCurrentUser();
		// The branch follows the global login flag, not whether user was found.
		if (SysConstant.isLogin) {
			setIsLogin();
		} else {
			setNotLogin();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("action_login_over");
		registerReceiver(receiver, filter);
	}

	/**
	 * The field is set up when the object is built, so it already exists when onCreate registers
	 * it.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 登录成功
			user = getCurrentUser();
			setIsLogin();
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * 已经登录
	 */
	private void setIsLogin() {
		// A blank nickname shows as "匿名用户".
		setTextView(
				R.id.txtHeadStr,
				"欢迎您，"
						+ (StringUtil.stringNotNull(user.getNickName()) ? user
								.getNickName() : "匿名用户"));

		setTextView(R.id.txtUserDescStr, user.getUserDesc());
		findViewById(R.id.txtUserDescStr)
				.setVisibility(View.VISIBLE);
		findViewById(R.id.txtHeadStr).setClickable(true);
		findViewById(R.id.txtHeadStr)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MessageActivity.this,
								UserInfoActivity.class);
						// The user id is passed as a string extra.
						intent.putExtra("userId", "" + user.getId());
						startActivity(intent);
					}
				});

		// The head image loads only for a non-empty path; otherwise imgHead keeps its current
		// image.
		if (StringUtil.stringNotNull(user.getHeadFilePath())) {
			loader.displayImage(user.getHeadFilePath(), imgHead,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap bitmap) {
							// On load, a rounded copy of the bitmap replaces the one the loader
							// set.
							Bitmap roundBitmap = ToolUtil.toRoundBitmap(bitmap);
							imgHead.setImageBitmap(roundBitmap);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
					});
		}
	}

	private void setNotLogin() {
		// The header is made non-clickable, and the description line is hidden.
		setTextView(R.id.txtHeadStr, "您还没有登录哦~");
		findViewById(R.id.txtHeadStr).setClickable(false);
		findViewById(R.id.txtUserDescStr)
				.setVisibility(View.GONE);
	}

	/**
	 * 我发出的任务
	 * 
	 * @param view
	 */
	public void toMyTaskSend(View view) {
		Intent intent = new Intent(this, MySendTaskActivity.class);
		startActivity(intent);
	}

	/**
	 * 我接收到的任务
	 * 
	 * @param view
	 */
	public void toMyTaskRecv(View view) {
		Intent intent = new Intent(this, MyRecvTaskActivity.class);
		startActivity(intent);
	}

	/**
	 * 好友列表
	 * 
	 * @param view
	 */
	public void toFriend(View view) {
		Intent intent = new Intent(this, FriendListActivity.class);
		startActivity(intent);
	}

	/**
	 * 点赞和评论
	 * 
	 * @param view
	 */
	public void toUserComment(View view) {
		Intent intent = new Intent(this, UserCommentActivity.class);
		// The type comes from the tapped view's tag through toString, so every view calling this
		// needs a tag.
		intent.putExtra("type", view.getTag().toString());
		startActivity(intent);
	}

	/**
	 * 投诉建议
	 * 
	 * @param view
	 */
	public void toUserComplaint(View view) {
		Intent intent = new Intent(this, UserComplainListActivity.class);
		startActivity(intent);
	}

	/**
	 * 通知
	 * 
	 * @param view
	 */
	public void toNotice(View view) {
		Intent intent = new Intent(this, UserNoticeListActivity.class);
		startActivity(intent);
	}

	/**
	 * 意见反馈
	 * 
	 * @param view
	 */
	public void toFeedBack(View view) {
		Intent intent = new Intent(this, FeedBackActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Confirming ends the whole process; consuming the key without calling super keeps the
			// back key from closing the page.
			showDialog("确定退出系统？", "确定退出系统？", new onDialogClick() {
				@Override
				public void onClick() {
					System.exit(0);
				}
			});

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
