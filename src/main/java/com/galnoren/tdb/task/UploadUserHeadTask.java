/*
 * Uploads a new profile picture on a background thread in three steps. It saves the bitmap as a
 * timestamped JPEG under the tdb folder of external storage, uploads that file, and then tells the
 * server to use it as the user's head image. After that succeeds it re-reads the current user info
 * into the local cache. The temporary file is deleted in finally on every path. onPostExecute
 * turns the status string into a tip and, on success, passes the listener an ActionResult carrying
 * both paths.
 */
package com.galnoren.tdb.task;

import android.graphics.Bitmap;
import android.os.Environment;

import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.common.IResultCode;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.util.DataUtil;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ImageTools;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.util.UploadUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UploadUserHeadTask extends AsyncTask implements IResultCode {
	Bitmap bitmap;
	BaseActivity baseActivity;

	public UploadUserHeadTask(BaseActivity baseActivity, Bitmap bitmap, OnUploadListener onUploadListener) {
		this.bitmap = bitmap;
		this.baseActivity = baseActivity;
		this.onUploadListener = onUploadListener;
	}

	private OnUploadListener onUploadListener;
	/**
	 * resultDisplayPath holds the message returned by updateUserHead and resultPath the uploaded
	 * file's serverPath. Both are set in doInBackground and read in onPostExecute.
	 */
	String resultDisplayPath;
	String resultPath;

	public interface OnUploadListener {
		void OnComplete(ActionResult result);
	}

	String path;
	String name;

	@Override
	public String doInBackground(String[] params) {
		path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "tdb" + File.separator;
		name = System.currentTimeMillis() + ".jpg";

		try {
			ImageTools.savePhotoToSDCard(bitmap, path, name);
			String headJson = UploadUtil.uploadFile(new File(path + name), SysConstant.SERVER_URL + "file.do?method=uploadImage");
			ActionResult headResult = ToolUtil.parseResult(headJson);
			if (headResult.isSuccess()) {
				Map<String, String> mapHead = headResult.getMapList();
				Map<String, String> ps = new HashMap<String, String>();
				// The file id and server path from the upload reply are what updateUserHead
				// receives.
				ps.put("headFileId", mapHead.get("id"));
				ps.put("headFilePath", mapHead.get("serverPath"));

				resultPath = mapHead.get("serverPath");
				String strJson = HttpUtil.doPost(baseActivity, "user.do?method=updateUserHead", ps);
				ActionResult result = ToolUtil.parseResult(strJson);
				if (result.isSuccess()) {
					Map<String, String> ps2 = new HashMap<String, String>();
					String re = HttpUtil.doPost(baseActivity, "user.do?method=getCurrentUserInfo", ps2);
					ActionResult userActionResult = ToolUtil.parseResult(re);
					if (userActionResult.isSuccess()) {
						// A failed refresh here does not fail the upload; success is still
						// returned.
						DataUtil.putString(baseActivity, "userInfoKey", userActionResult.getMessage());
					}
					resultDisplayPath = result.getMessage();
					return "success";
				} else {
					return result.getMessage();
				}
			} else {
				return headResult.getMessage();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ImageTools.deletePhotoAtPathAndName(path, name);
		}
		return "error";
	}

	@Override
	protected void onPostExecute(String result) {
		// The wait indicator is hidden on every outcome, before any branch runs.
		baseActivity.hideWait();
		if (result.equals("success")) {
			ActionResult actionResult = new ActionResult();
			actionResult.setSuccess(true);
			Map<String, String> mapList = new HashMap<String, String>();
			mapList.put("displayPath", resultDisplayPath);
			mapList.put("path", resultPath);
			actionResult.setMapList(mapList);
			if (onUploadListener != null) {
				onUploadListener.OnComplete(actionResult);
			}
			baseActivity.showTip("头像上传成功");
		} else if (result.equals("error")) {
			baseActivity.showTip("头像上传失败");
		} else {
			baseActivity.showTip(result);
		}
	}

	public void setOnUploadListener(OnUploadListener onUploadListener) {
		this.onUploadListener = onUploadListener;
	}
}
