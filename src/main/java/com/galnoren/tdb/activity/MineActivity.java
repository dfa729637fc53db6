/*
 * MineActivity runs the user's "mine" page: it shows either a logged-in or logged-out header,
 * loads account and score figures, lets the user change their avatar and opens the other user
 * pages. onCreate reads the current user, picks a header state from the global SysConstant.isLogin
 * flag, and registers a receiver for "action_login_over" that refreshes the user and reloads the
 * figures. An avatar change starts in showSelectPic, which records a temporary file path and
 * launches the camera or the gallery. onActivityResult then decodes the chosen bitmap, uploads it
 * with UploadUserHeadTask, and shows the server's "displayPath" image in imgHead. Back key presses
 * ask for confirmation and then end the whole process.
 */
package com.galnoren.tdb.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.user.LoginActivity;
import com.galnoren.tdb.activity.user.UpdatePwdActivity;
import com.galnoren.tdb.activity.user.UserAccountActivity;
import com.galnoren.tdb.activity.user.UserCashActivity;
import com.galnoren.tdb.activity.user.UserInfoActivity;
import com.galnoren.tdb.activity.user.UserInfoEditActivity;
import com.galnoren.tdb.activity.user.UserIntegralActivity;
import com.galnoren.tdb.activity.user.UserRechargeActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.model.UserInfo;
import com.galnoren.tdb.task.LoadAccountAndScoreTask;
import com.galnoren.tdb.task.UploadUserHeadTask;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.ImageTools;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressLint("NewApi")
public class MineActivity extends BaseActivity {
	private static final int SCALE = 2;
	/**
	 * Must be assigned before setIsLogin runs, because that method calls loader.displayImage for
	 * the avatar.
	 */
	AsyncLoader loader;
	/**
	 * Read from getCurrentUser in onCreate and again on each login broadcast; setIsLogin
	 * dereferences it without a null check.
	 */
	UserInfo user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_user);

		// 头像加载器，默认加载拍照默认
		loader = new AsyncLoader(this, R.drawable.user_head_normal_by_camre);
		
		// Looked up before the header state is chosen, because setIsLogin's loading callback
		// writes the bitmap into this view.
		imgHead = (ImageView) findViewById(R.id.imgHead);
		
		user = getCurrentUser();
		// A global flag, not per-activity state: doLoginOut clears it, and every page reading it
		// sees the change.
		if (SysConstant.isLogin) {
			setIsLogin();
		} else {
			setNotLogin();
		}
		
		// Lets this page switch to the logged-in header when any component broadcasts
		// "action_login_over", for example after toLogin's screen finishes.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_login_over");
		registerReceiver(receiver, intentFilter);
		
		// Runs on every creation whether or not a user is logged in; the listener simply writes
		// both strings into their text views.
		new LoadAccountAndScoreTask(this,new LoadAccountAndScoreTask.OnLoadListener() {
			
			@Override
			public void onComplete(String account, String score) {
				setTextView(R.id.txtAccount, account);
				setTextView(R.id.txtScore, score);
			}
		}).execute();
	}
	
	
	/**
	 * The user is re-read before setIsLogin so the header shows the newly logged-in user's
	 * nickname and avatar; the figures are then reloaded exactly as in onCreate.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  user = getCurrentUser();
		  //set mine account information
		  setIsLogin();
		  
		  new LoadAccountAndScoreTask(MineActivity.this,new LoadAccountAndScoreTask.OnLoadListener() {
				
				@Override
				public void onComplete(String account, String score) {
					setTextView(R.id.txtAccount, account);
					setTextView(R.id.txtScore, score);
				}
			}).execute();
	  }
	};

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate; without it the receiver would outlive
		// the activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	ImageView imgHead=null;
	/**
	 * On confirmation this only clears the global flag and switches the header; the user field and
	 * any avatar already in imgHead are left as they were.
	 */
	public void doLoginOut(View v){
		showDialog("提示", "确定退出当前用户？", new onDialogClick() {
			@Override
			public void onClick() {
				SysConstant.isLogin=false;
				setNotLogin();
			}
		});
	}
	
	/**
	 * The header reads "欢迎您，" plus the nickname, or "匿名用户" when stringNotNull rejects it; tapping
	 * the header opens UserInfoActivity.
	 */
	private void setIsLogin() {
		setTextView(R.id.txtHeadStr, "欢迎您，"
				+ (StringUtil.stringNotNull(user.getNickName()) ? user
						.getNickName() : "匿名用户"));
		findViewById(R.id.btnLogin).setVisibility(View.GONE);
		setTextView(R.id.txtUserDescStr, user.getUserDesc());
		findViewById(R.id.txtUserDescStr).setVisibility(View.VISIBLE);
		findViewById(R.id.txtHeadStr).setClickable(true);
		findViewById(R.id.txtHeadStr).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MineActivity.this, UserInfoActivity.class);
				// The id is turned into a String extra by concatenation, and user is read at click
				// time, so after a login broadcast it refers to the new user.
				intent.putExtra("userId", user.getId()+"");
				startActivity(intent);
			}
		});
		findViewById(R.id.btnLoginOut).setVisibility(View.VISIBLE);

		// With no head file path nothing is loaded, and imgHead keeps the image it already shows.
		if (StringUtil.stringNotNull(user.getHeadFilePath())) {
			loader.displayImage(user.getHeadFilePath(), imgHead, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// 使图片转成圆形
					loadedImage = ToolUtil.toRoundBitmap(loadedImage);

					imgHead.setImageBitmap(loadedImage);
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}
	}
	
	//设置没有登陆状态的
	private void setNotLogin(){
		setTextView(R.id.txtHeadStr, "您还没有登录哦~");
		findViewById(R.id.btnLogin).setVisibility(View.VISIBLE);
		// Disables the click listener that setIsLogin attached, so the guest header cannot open
		// the info page.
		findViewById(R.id.txtHeadStr).setClickable(false);
		findViewById(R.id.btnLoginOut).setVisibility(View.GONE);
		findViewById(R.id.txtUserDescStr).setVisibility(View.GONE);
	}

	
	

	/**
	 * 进入用户基本信息修改页面
	 */
	public void toUserInfoEdit(View v){
		Intent intent = new Intent(this,UserInfoEditActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 进入账户页面
	 */
	public void toUserAccount(View v){
		Intent intent = new Intent(this, UserAccountActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 进入积分页面
	 */
	public void toUserIntegral(View v){
		Intent intent = new Intent(this, UserIntegralActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 进入充值页面
	 */
	public void toUserRecharge(View v){
		Intent intent = new Intent(this, UserRechargeActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 进入提现界面
	 */
	public void toUserCash(View v){
		Intent intent = new Intent(this, UserCashActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 进入登录界面
	 */
	public void toLogin(View v){
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}
	
	/**
	 * to update user login password
	 */
	public void toUpdatePwd(View view){
		Intent intent = new Intent(this, UpdatePwdActivity.class);
		startActivity(intent);
	}

	/**
	 * Set by showSelectPic (path on every call, name only for the camera choice) and read back in
	 * onActivityResult to find the photo the camera wrote.
	 */
	String headFileTempPath = "";
	/**
	 * The two request codes are how onActivityResult tells a gallery pick (1) from a camera shot
	 * (0).
	 */
	int REQUEST_CODE_FILE_SELECT = 1;
	int REQUEST_CODE_TAKE_PICTURE = 0;
	String headFileTempName = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera is given an output file, so the photo is read from that file rather than from
		// data.
		if (requestCode == REQUEST_CODE_TAKE_PICTURE) {
			// 选择拍照事件结束后返回
			final Bitmap bitmap = ImageTools.getPhotoFromSDCard(headFileTempPath, headFileTempName);
			if (bitmap != null) {
				// After upload the local bitmap is recycled and the server's smaller "displayPath"
				// image is shown, here without the rounding listener that the gallery branch uses.
				UploadUserHeadTask task = new UploadUserHeadTask(this, bitmap, new UploadUserHeadTask.OnUploadListener() {
					@Override
					public void OnComplete(ActionResult rs) {
						bitmap.recycle();

						// 使用上传后压缩的比较小的图片（由服务器压缩好的）
						String path = rs.getMapList().get("displayPath");
						loader.displayImage(path, imgHead);
					}
				});
				// The wait message is shown before execute so it covers the whole upload.
				showWaitTranslate("正在上传照片...", task);
				task.execute();
			}
		} else if (requestCode == REQUEST_CODE_FILE_SELECT) {
			// Leaving the gallery without picking returns no intent, so there is nothing to decode
			// or upload.
			if (data == null) {
				return;
			}
			ContentResolver resolver = getContentResolver();
			Uri originalUri = data.getData(); // 获得图片的uri

			try {
				// Decodes the picked image at full size; a FileNotFoundException or IOException is
				// only logged, and no upload starts.
				final Bitmap photo = MediaStore.Images.Media.getBitmap(resolver, originalUri);
				if (photo != null) {
					UploadUserHeadTask task = new UploadUserHeadTask(this, photo, new UploadUserHeadTask.OnUploadListener() {
						@Override
						public void OnComplete(ActionResult rs) {
							photo.recycle();

							// 使用上传后压缩的比较小的图片（由服务器压缩好的）
							String path = rs.getMapList().get("displayPath");
							loader.displayImage(path, imgHead, new ImageLoadingListener() {
								
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									
								}
								
								@Override
								public void onLoadingFailed(String imageUri, View view,
										FailReason failReason) {
									
								}
								
								@Override
								public void onLoadingComplete(String imageUri, View view,
										Bitmap loadedImage) {
									// 使图片转成圆形
									loadedImage = ToolUtil.toRoundBitmap(loadedImage);
									imgHead.setImageBitmap(loadedImage);
								}
								
								@Override
								public void onLoadingCancelled(String imageUri, View view) {
								}
							});
						}
					});
					showWaitTranslate("正在上传照片...", task);
					task.execute();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public void showSelectPic(View v) {
		// Recomputed on each call, ending in a separator so that new File(path, name) and the
		// camera branch's delete address the same folder.
		headFileTempPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "tdb" + File.separator;
		AlertDialog.Builder builder;

		// 初始化AlertDialogBuilder,android版本在3.0以上的使用浅色主题
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setTitle("图片来源");
		builder.setNegativeButton("取消", null);
		builder.setItems(new String[] { "拍照", "相册" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					// 选择拍照，调用拍照
					// 先删除专用拍照文件夹中已有的照片，再拍照并且将照片存到sd卡的这个专用文件夹中

					ImageTools.deleteAllPhoto(headFileTempPath);
					// A millisecond count gives a new name per shot, such as 123456789.jpg, which
					// onActivityResult later reads through headFileTempName.
					headFileTempName = String.valueOf(System.currentTimeMillis()) + ".jpg";

					Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// 创建文件路径
					Uri imageUri = Uri.fromFile(new File(headFileTempPath, headFileTempName));
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(openCameraIntent, REQUEST_CODE_TAKE_PICTURE);

					break;
				case 1:
					// 选择相册，调用相册
					Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
					// Restricts the picker to image content.
					openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(openAlbumIntent, REQUEST_CODE_FILE_SELECT);
					break;
				default:
					break;
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			showDialog("确定退出系统？", "确定退出系统？", new onDialogClick() {
				@Override
				public void onClick() {
					System.exit(0);
				}
			});
			// Consuming the key keeps Back from finishing the activity. The process ends only when
			// the user confirms the dialog, through System.exit(0).
			return true;
		default:
			break;
		}
		// Keys other than Back keep their default handling.
		return super.onKeyDown(keyCode, event);
	}
}
