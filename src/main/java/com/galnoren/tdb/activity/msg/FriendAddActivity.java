/*
 * Looks up another user by phone number and, on a match, opens that user's profile in place of
 * this screen. submit checks the number and hands it to DataTask as its single argument. The task
 * posts it as tel, stores the returned map in the data field, and reports "success", "error" or
 * the server's message. onPostExecute reads data and starts UserInfoActivity with the found id.
 */
package com.galnoren.tdb.activity.msg;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.user.UserInfoActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 添加好友
 */
public class FriendAddActivity extends BaseActivity {

    /**
     * Written by DataTask when the lookup succeeds and read afterwards in onPostExecute; it stays
     * null if getMapList returned null.
     */
    Map<String, String> data = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.msg_friend_add);

    }

    public void submit(View view) {
        String tel = getTextView(R.id.txtPhone).getText().toString();
        if (!StringUtil.stringNotNull(tel)) {
            showTip("请输入手机号");
        } else {
            DataTask task = new DataTask();
            showWaitTranslate(
                    "正在查询好友，请稍后...",
                    task);
            // The number travels as the argument to execute, so doInBackground reads args[0]
            // instead of reading the view.
            task.execute(tel);
        }
    }

    class DataTask extends
            AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... args) {
            String resultMsg;
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("tel", args[0]);
                String result = HttpUtil.doPost(FriendAddActivity.this, "message.do?method=findByTel", map);
                ActionResult actionResult = ToolUtil.parseResult(result);
                if (actionResult.isSuccess()) {
                    data = actionResult.getMapList();
                    resultMsg = "success";
                } else {
                    resultMsg = actionResult.getMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                resultMsg = "error";
            }

            return resultMsg;
        }

        @Override
        protected void onPostExecute(String result) {
            hideWait();
            if (result.equals("success")) {
                // A successful reply with no map is still shown to the user as a failed lookup.
                if (data != null) {
                    Intent intent = new Intent(FriendAddActivity.this, UserInfoActivity.class);
                    // The profile screen receives the matched user's id under the extra key
                    // userId, and this screen closes behind it.
                    intent.putExtra("userId", data.get("id"));
                    startActivity(intent);
                    finish();
                } else {
                    showTip("查询好友失败！");
                }
            } else if (result.equals("error")) {
                showTip("查询好友信息失败！");
            } else {
                showTip(result);
            }
        }
    }
}
