/*
 * Collects free-text feedback and posts it to the server's feedBack method. submit checks that the
 * field is not empty, shows a wait indicator tied to SubmitTask and starts the task. The task
 * reads txtDesc, posts it under the key desc and returns a status string. onPostExecute turns that
 * string into a tip and closes the screen only on success.
 */
package com.galnoren.tdb.activity.msg;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 意见反馈
 */
public class FeedBackActivity extends BaseActivity {

    /**
     * Bound in onCreate, and read by both submit and SubmitTask, so neither may run before
     * onCreate has finished.
     */
    EditText txtDesc = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.msg_feed_back);
        txtDesc = (EditText) findViewById(R.id.txtDesc);
    }

    public void submit(View view) {
        // Empty input gets a tip and sends no request; StringUtil.stringNotNull decides what
        // counts as empty.
        if (!StringUtil.stringNotNull(txtDesc.getText().toString())) {
            showTip("建议内容不能为空");
        } else {
            SubmitTask task = new SubmitTask();
            showWaitTranslate(
                    "正在提交建议，请稍后...",
                    task);
            task.execute();
        }
    }

    class SubmitTask extends
            AsyncTask {

        @Override
        public String doInBackground(String[] params) {
            // The returned string is a small protocol: "success", "error" for any thrown
            // exception, or otherwise the server's own message, which onPostExecute shows as it
            // stands.
            String resultMsg;
            try {
                // 构建post数据
                Map<String, String> map = new HashMap<String, String>();
                map.put("desc", txtDesc.getText().toString());
                String result = HttpUtil.doPost(FeedBackActivity.this, "message.do?method=feedBack", map);
                ActionResult actionResult = ToolUtil.parseResult(result);

                if (actionResult.isSuccess()) {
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
            // The wait indicator is hidden first, before any of the three outcomes is handled.
            hideWait();
            if (result.equals("success")) {
                showTip("提交成功");
                finish();
            } else if (result.equals("error")) {
                showTip("提交失败");
            } else {
                showTip(result);
            }
        }
    }
}
