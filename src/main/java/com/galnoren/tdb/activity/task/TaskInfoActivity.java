/*
 * Shows one task's details and lets the user sign up for it, comment on it or complain about it.
 * The task comes either from intent extras or, when an asyId extra is present, from the server
 * through LoadByIdTask. Both paths fill the same fields, and then initView renders them. initView
 * starts LoadCommentTask, whose onPostExecute then starts LoadSignTask, so those two requests run
 * one after the other. The action dialogs share the single dialog field. Each request task returns
 * "success", "error" or the server's message, and onPostExecute picks the tip from that.
 */
package com.galnoren.tdb.activity.task;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.TaskActivity;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.user.UserInfoActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.LoadAndResultView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ResourceAsColor")
public class TaskInfoActivity extends BaseActivity {

	/**
	 * LoadCommentTask appends to this list; only its first three entries are rendered.
	 */
	List<Map<String, String>> commentList = new ArrayList<Map<String, String>>();
	
	/**
	 * LoadSignTask appends to this list; its size is the sign-up count shown next to the remaining
	 * places.
	 */
	List<Map<String, String>> signList = new ArrayList<Map<String, String>>();
	
	/**
	 * The task id is sent as taskId by every comment, sign, complain and sign-up request, and is
	 * passed on to the map and comment screens.
	 */
	String id;
	
	String name;
	
	String province;
	
	String city;
	
	String dis;
	
	String street;
	
	String content;
	
	String lat;
	
	String lng;
	
	/**
	 * Exactly "offline" selects the warning icon and tip; any other non-null value gets the green
	 * guarantee tip.
	 */
	String payType;
	
	/**
	 * Codes "1" to "4" each choose a status image; any other value leaves the image as the layout
	 * set it.
	 */
	String status;
	
	String fuwuStar;
	
	String xinyongStar;
	
	LinearLayout contentFuwu;
	
	LinearLayout contentXinyong;
	
	/**
	 * The sign-up, comment and complain dialogs all share this field. cancel, doComment and
	 * doComplain read it, so they rely on a dialog currently being shown.
	 */
	Dialog dialog;
	
	LoadAndResultView loadingComment = null;
	
	private AsyncLoader loader;
	
	/**
	 * When this is non-empty, the task is loaded from the server by this id and the other extras
	 * are ignored.
	 */
	String asyId = null;
	
	/**
	 * Parsed from a JSON string. It supplies the publisher's id, nickName, headFilePath and both
	 * star counts.
	 */
	Map<String, String> createUser = null;
	
	/**
	 * Parsed from a JSON string. It supplies the fm* fields for pay, head count, dates, times,
	 * phone and QQ.
	 */
	Map<String, String> other = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_info);
		contentFuwu = (LinearLayout)findViewById(R.id.contentFuwu);
		contentXinyong = (LinearLayout)findViewById(R.id.contentXinyong);
		loader = new AsyncLoader(this, R.drawable.user_head_normal);
		asyId = getIntent().getStringExtra("asyId");
		if (StringUtil.stringNotNull(asyId)) {
			LoadByIdTask task = new LoadByIdTask();
			// The wait indicator is hidden in LoadByIdTask.onPostExecute, which calls initView
			// only on success.
			showWaitTranslate("正在加载任务信息...", task);
			task.execute();
		} else {
			id = getIntent().getStringExtra("id");
			name = getIntent().getStringExtra("name");
			province = getIntent().getStringExtra("province");
			city = getIntent().getStringExtra("city");
			dis = getIntent().getStringExtra("dis");
			street = getIntent().getStringExtra("street");
			content = getIntent().getStringExtra("content");
			lat = getIntent().getStringExtra("lat");
			lng = getIntent().getStringExtra("lng");
			createUser = ToolUtil.jsonToMap(getIntent().getStringExtra("createUser"));
			other = ToolUtil.jsonToMap(getIntent().getStringExtra("other"));
			payType = getIntent().getStringExtra("payType");
			status = getIntent().getStringExtra("status");
			
			// The star counts come from the createUser extra, so that extra has to parse to a map
			// before initView runs.
			fuwuStar = createUser.get("fuwuStar");
			xinyongStar = createUser.get("xinyongStar");
			
			initView();
		}
	}

	private void initView() {
		try {
			// Any exception in this block is swallowed, which skips the remaining display steps,
			// but the comment loading after the block still starts.
			String imageUrl = createUser.get("headFilePath");
			loader.displayImage(imageUrl, (ImageView)findViewById(R.id.imgHead));
			setTextView(R.id.txtNickName, createUser.get("nickName"));
			setTextView(R.id.txtName, other.get("fmName"));
			// For example, fmPayForMoney "50", fmPayForDesc "/day" and fmPayForJie "1" give
			// "50/day   【周结】". A missing key concatenates as "null".
			setTextView(R.id.txtMoneyStr, other.get("fmPayForMoney")+other.get("fmPayForDesc")+"   【"+countPayForJie(other.get("fmPayForJie"))+"】");
			setTextView(R.id.txtZhaopinCount, other.get("fmZhaopinCount")+"人");
			setTextView(R.id.txtWorkDate, other.get("fmStartDate")+" ~ "+other.get("fmEndDate"));
			setTextView(R.id.txtWorkTime, other.get("fmStartTime")+" ~ "+other.get("fmEndTime"));
			// Only the city and district are shown; street and the coordinates are used only by
			// toMap.
			setTextView(R.id.txtWorkAddress, city + dis);
			setTextView(R.id.txtContent, content);
			if (payType.equals("offline")) {
				((ImageView)findViewById(R.id.imgSafeIcon)).setImageDrawable(getResources().getDrawable(R.drawable.business_user_warning));
				setTextView(R.id.txtSafeTip, "此工作任务佣金采用线下支付，因此产生的佣金纠纷问题，本平台将不负任何责任，在此提醒您，谨防诈骗");
			} else {
				((ImageView)findViewById(R.id.imgSafeIcon)).setImageDrawable(getResources().getDrawable(R.drawable.business_user));
				setTextView(R.id.txtSafeTip, "此工作任务佣金已支付到优工汇平台，本平台将会为您的任务佣金做第三方担保，您可以放心接此任务，商家确认任务完成后，担保佣金将会自动打进您的账户余额");
				setTextColor(R.id.txtSafeDesc, R.color.green);
				setTextView(R.id.txtSafeDesc, "小提示");
			}
			ImageView imgStatus = (ImageView)findViewById(R.id.imgStatus);
			if (status.equals("2")) {
				imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_task_status_baoming_ing));
			} else if (status.equals("3")) {
				imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_task_status_start_ing));
			} else if (status.equals("4")) {
				imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_task_status_yiwancheng));
			} else if (status.equals("1")) {
				imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_task_status_baoming_pre));
			}
			// Both star counts default to 1 when missing or non-numeric. For example, "4" adds
			// four star views, "abc" adds one, and zero or a negative number adds none.
			int fuwu = 1;
			try {
				fuwu = Integer.parseInt(fuwuStar);
			} catch (Exception e) {
			}
			int xinyong = 1;
			try { 
				xinyong = Integer.parseInt(xinyongStar);
			} catch (Exception e) {
			}
			for (int i = 0; i < fuwu; i++) { 
            	View imageView = getLayoutInflater().inflate(R.layout.public_star, null);
            	contentFuwu.addView(imageView);
            }
            for (int i = 0; i < xinyong; i++) { 
            	View imageView = getLayoutInflater().inflate(R.layout.public_star, null);
            	contentXinyong.addView(imageView);
            }
		} catch (Exception e) {
		}
		// This runs outside the try, so the comment and sign loading starts even if rendering
		// failed.
		loadingComment = (LoadAndResultView)findViewById(R.id.loadingComment);
		loadingComment.init(this, "加载中...", findViewById(R.id.contentComment), LoadAndResultView.THEME_SMALL);
		LoadCommentTask commentTask = new LoadCommentTask();
		// Comments load first, and LoadSignTask is started only from
		// LoadCommentTask.onPostExecute.
		loadingComment.showAndStart();
		commentTask.execute();
	}
 
	/**
	 * Codes "0" to "3" map to daily, weekly, monthly and on-completion settlement labels, and any
	 * other code maps to an empty string. A null code throws, and initView's catch absorbs it.
	 */
	private String countPayForJie(String fmPayForJie) {
		return fmPayForJie.equals("0") ? "日结" :
				(fmPayForJie.equals("1") ? "周结" : 
					(fmPayForJie.equals("2") ? "月结" : (fmPayForJie.equals("3") ? "完工结算" : "")));
	}
	
	/**
	 * 发布者infobtn
	 * @param view
	 */
	public void toUserInfo(View view) {
		// A null createUser produces a tip instead of navigation; the two task-list actions below
		// make the same check.
		if (createUser != null) {
			toUserInfoActivity(createUser.get("id"));
		} else {
			showTip("没有找到用户");
		}
	}
	
	/**
	 * 发布者发布过的任务
	 * @param view
	 */
	public void toUserReleaseTask(View view) {
		if (createUser == null) {
			showTip("没有找到用户");
			return;
		}
		Intent intent = new Intent(this, UserReleaseTaskActivity.class);
		intent.putExtra("userId", createUser.get("id"));
		startActivity(intent);
	}
	/**
	 * 发布者报名过的任务
	 * @param view
	 */
	public void toUserSignTask(View view) {
		if (createUser == null) {
			showTip("没有找到用户");
			return;
		}
		Intent intent = new Intent(this, UserSignTaskActivity.class);
		intent.putExtra("userId", createUser.get("id"));
		startActivity(intent);
	}
	
	private void toUserInfoActivity(String userId) {
		Intent intent = new Intent(this, UserInfoActivity.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
	}
	
	/**
	 * 地图详情
	 * @param view
	 */
	public void toMap(View view) {
		// Only the location fields and the task text are forwarded; the map screen gets no
		// publisher or pay data.
		Intent intent = new Intent();
		intent.setClass(this, TaskMapInfoActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		intent.putExtra("province", province);
		intent.putExtra("city", city);
		intent.putExtra("dis", dis);
		intent.putExtra("street", street);
		intent.putExtra("content", content);
		intent.putExtra("lat", lat);
		intent.putExtra("lng", lng);
		startActivity(intent);
	}
	/**
	 * 所有任务
	 * @param view
	 */
	public void toAllTask(View view) {
		Intent intent = new Intent(this, TaskActivity.class);
		startActivity(intent);
	}
	/**
	 * 推荐任务
	 * @param view
	 */
	public void toRecommendTask(View view) {
		Intent intent = new Intent(this, RecommendListActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 报名店主电话
	 * @param view
	 */
	public void toTel(View view) {
		// ACTION_DIAL opens the dialer with fmPhone already filled in and leaves the call to the
		// user.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + other.get("fmPhone")));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	/**
	 * 报名
	 * @param v
	 */
	public void doBaoMing(View v) {
		// The dialog shows the publisher's phone and QQ. Only the OK button submits the sign-up.
		View view = getLayoutInflater().inflate(R.layout.task_info_baoming_dialog, null);
		setTextView(view, R.id.txtPhone, other.get("fmPhone"));
		setTextView(view, R.id.txtQQ, other.get("fmQQ"));
		dialog = showDialog(view);
		dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The field is cleared after dismissal so that no later handler reuses a closed
				// dialog.
				dialog = null;
			}
		});
		dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialog = null;
				// The dialog is dismissed before the request starts, so only the wait indicator
				// shows during submission.
				SubmitTask task = new SubmitTask();
				showWaitTranslate("正在报名，请稍后...", task);
				task.execute();
			}
		});
	}
	
	/**
	 * 评论
	 * @param view
	 */
	public void toComment(View view) {
		View viewComment = getLayoutInflater().inflate(R.layout.task_info_comment_dialog, null);
		dialog = showDialog(viewComment);
	}
	
	/**
	 * This dismisses whichever dialog the shared field currently holds.
	 */
	public void cancel(View view) {
		dialog.dismiss();
		dialog = null;
	}
	
	/**
	 * 评论
	 * @param view
	 */
	public void doComment(View view) {
		// txtContent is looked up in the dialog, not the activity, whose own txtContent shows the
		// task text. Empty input keeps the dialog open and only shows a tip.
		TextView txt = (TextView) dialog.findViewById(R.id.txtContent);
		if (!StringUtil.stringNotNull(txt.getText().toString())) {
			showTip("评论内容不能为空");
		} else {
			dialog.dismiss();
			dialog = null;
			CommentTask task = new CommentTask();
			showWaitTranslate("评论中，请稍后...", task);
			// The text reaches CommentTask as params[0].
			task.execute(txt.getText().toString());
		}
	}
	
	/**
	 * 投诉
	 * @param view
	 */
	public void toComplain(View view) {
		View viewComment = getLayoutInflater().inflate(R.layout.task_info_complain_dialog, null);
		dialog = showDialog(viewComment);
	}
	
	/**
	 * 投诉
	 * @param view
	 */
	public void doComplain(View view) {
		// This follows the same flow as doComment, but the text is sent to the complain endpoint.
		TextView txt = (TextView) dialog.findViewById(R.id.txtContent);
		if (!StringUtil.stringNotNull(txt.getText().toString())) {
			showTip("投诉内容不能为空");
		} else {
			dialog.dismiss();
			dialog = null;
			ComplainTask task = new ComplainTask();
			showWaitTranslate("投诉中，请稍后...", task);
			task.execute(txt.getText().toString());
		}
	}
	
	public void moreComment(View view){
		Intent intent = new Intent(this, TaskCommentActivity.class);
		// The full comment list is keyed by the task id, which LoadByIdTask fills when the task
		// came from the server.
		intent.putExtra("taskId", id);
		startActivity(intent);
	}
	
	/**
	 * This fills every task field from the server response, the same fields onCreate reads from
	 * extras, so initView and the later requests see identical state on either path.
	 */
	class LoadByIdTask extends AsyncTask {
		@Override
		public String doInBackground(String[] params) {
			String result = null;
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", asyId);
				String json = HttpUtil.doPost(TaskInfoActivity.this, "task.do?method=getById", map);
				ActionResult actionResult = ToolUtil.parseResult(json);
				if (actionResult.isSuccess()) {
					// The top-level map holds plain fields, with createUser and other as nested
					// JSON strings that are parsed separately.
					Map<String, String> data = actionResult.getMapList();
					createUser = ToolUtil.jsonToMap(data.get("createUser"));
					other = ToolUtil.jsonToMap(data.get("other"));
					id = data.get("id");
					name = data.get("name");
					province = data.get("province");
					city = data.get("city");
					dis = data.get("dis");
					street = data.get("street");
					content = data.get("content");
					lat = data.get("lat");
					lng = data.get("lng");
					payType = data.get("payType");
					status = data.get("status");
					// The star counts can only be read after createUser has been parsed from the
					// response.
					xinyongStar = createUser.get("xinyongStar");
					fuwuStar = createUser.get("fuwuStar");
					result = "success";
				} else {
					result = actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			// Any other string is the server's message and is shown as is.
			if (result.equals("success")) {
				initView();
			} else if (result.equals("error")) {
				showTip("加载任务信息失败！");
			} else {
				showTip(result);
			}
		}
	}
	
	class LoadCommentTask extends AsyncTask {
		@Override
		public String doInBackground(String[] params) {
			String result = null;
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("taskId", id);
				String json = HttpUtil.doPost(TaskInfoActivity.this, "task.do?method=queryComment", map);
				ActionResult actionResult = ToolUtil.parseResult(json);
				if (actionResult.isSuccess()) {
					// An empty list from the server falls through to the "no comments yet" result
					// below.
					commentList.addAll(actionResult.getResultList());
					result = "success";
				} else {
					result = actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			loadingComment.hideAndStop();
			if (result.equals("success")) {
				if (commentList != null && commentList.size() > 0) {
					LinearLayout content = (LinearLayout)findViewById(R.id.contentComment);
					// The break at i == 2 limits the output to three rows. For example, five
					// comments render indices 0, 1 and 2 only.
					for (int i = 0; i < commentList.size(); i++) {
						Map<String, String> map = commentList.get(i);
						final Map<String, String> user = ToolUtil.jsonToMap(map.get("user"));
						View view = getLayoutInflater().inflate(R.layout.task_info_comment_list_render, null);
						setTextView(view, R.id.txtName, user.get("nickName")+"：");
						setTextView(view, R.id.txtContent, map.get("content"));
						ImageView img = (ImageView)view.findViewById(R.id.imgHead);
						loader.displayImage(user.get("headFilePath"), img);
						// user is captured per row, so each avatar opens its own commenter's
						// profile.
						img.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								toUserInfoActivity(user.get("id"));
							}
						});
						content.addView(view);
						// 最多显示三条评论
						if (i == 2)
							break;
					}
					// A trailing row reuses the comment row layout, hiding its content and showing
					// the more-comments button. It is added whenever at least one comment exists.
					View view = getLayoutInflater().inflate(R.layout.task_info_comment_list_render, null);
					view.findViewById(R.id.btnMoreComment).setVisibility(View.VISIBLE);
					view.findViewById(R.id.content).setVisibility(View.GONE);
					content.addView(view);
				} else {
					loadingComment.showNoneResult("还没有人评论~");
				}
			} else if (result.equals("error")) {
				loadingComment.showNoneResult("加载评论失败！");
			} else {
				loadingComment.showNoneResult(result);
			}
			// The sign count is loaded after every outcome, including failure or no comments.
			LoadSignTask signTask = new LoadSignTask();
			signTask.execute();
		}
	}
	
	class LoadSignTask extends AsyncTask {
		@Override
		public String doInBackground(String[] params) {
			String result = null;
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("taskId", id);
				// Sign-ups are fetched by the same taskId used for comments.
				String json = HttpUtil.doPost(TaskInfoActivity.this, "task.do?method=querySign", map);
				ActionResult actionResult = ToolUtil.parseResult(json);
				if (actionResult.isSuccess()) {
					signList.addAll(actionResult.getResultList());
					result = "success";
				} else {
					result = actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Shows the sign-ups loaded, and remaining = fmZhaopinCount minus them. For
				// example, 10 and 3 gives 3 and 7. If the sign request failed, signList stays empty and the remaining
				// count equals the total. A non-numeric count skips the line.
				int zhaopinCount = Integer.parseInt(other.get("fmZhaopinCount"));
				setTextView(R.id.txtZhaopinDesc, "报名人数："+signList.size() + "    剩余人数："+(zhaopinCount-signList.size()));
			} catch (Exception e) {}
			
		}
	}
	
	class SubmitTask extends AsyncTask {
		@Override
		public String doInBackground(String[] params) {
			String result = null;
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("taskId", id);
				// Only the task id is posted; any user identity must come from whatever HttpUtil
				// adds to the request.
				String json = HttpUtil.doPost(TaskInfoActivity.this, "task.do?method=saveSign", map);
				ActionResult actionResult = ToolUtil.parseResult(json);
				if (actionResult.isSuccess()) {
					result = "success";
				} else {
					result = actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("您已成功报名！");
			} else if (result.equals("error")) {
				showTip("报名失败！");
			} else {
				showTip(result);
			}
		}
	}
	
	class CommentTask extends AsyncTask {
		@Override
		public String doInBackground(String[] params) {
			String result = null;
			try {
				Map<String, String> map = new HashMap<String, String>();
				// params[0] is the dialog text that doComment has already checked for emptiness.
				map.put("content", params[0]);
				map.put("taskId", id);
				String json = HttpUtil.doPost(TaskInfoActivity.this, "task.do?method=saveComment", map);
				ActionResult actionResult = ToolUtil.parseResult(json);
				if (actionResult.isSuccess()) {
					result = "success";
				} else {
					result = actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("评论成功");
			} else if (result.equals("error")) {
				showTip("评论失败！");
			} else {
				showTip(result);
			}
		}
	}
	
	class ComplainTask extends AsyncTask {
		@Override
		public String doInBackground(String[] params) {
			String result = null;
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("content", params[0]);
				map.put("taskId", id);
				// This has the same request shape as CommentTask; only the endpoint and the tips
				// differ.
				String json = HttpUtil.doPost(TaskInfoActivity.this, "task.do?method=saveComplain", map);
				ActionResult actionResult = ToolUtil.parseResult(json);
				if (actionResult.isSuccess()) {
					result = "success";
				} else {
					result = actionResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			hideWait();
			if (result.equals("success")) {
				showTip("投诉成功");
			} else if (result.equals("error")) {
				showTip("投诉失败！");
			} else {
				showTip(result);
			}
		}
	}
}
