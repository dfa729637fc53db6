/*
 * Shows the private messages exchanged with one friend and lets the user send a new one. onCreate
 * reads the friend's id, nickname and avatar path from the launching intent, builds the list, and
 * starts DataTask behind a loading view. sendMessage opens a dialog, and doSend reads its text,
 * closes it and runs SendTask. SendTask posts the content together with friendId and closes the
 * screen on success.
 */
package com.galnoren.tdb.activity.msg;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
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

/**
 * 和好友的私信
 */
public class FriendMessageActivity extends BaseActivity {

    ListView listView;
    LoadAndResultView loadAndResultView = null;
    List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    SimpleAdapter adapter = null;
    /**
     * Set by sendMessage and set to null by cancel, so doSend and cancel only work while the
     * dialog is open.
     */
    Dialog dialog;
    AsyncLoader loader;
    /**
     * Taken from the intent extra friendId in onCreate and sent with both the list request and
     * each new message.
     */
    String friendId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.msg_friend_message);

        friendId = getIntent().getStringExtra("friendId");

        loader = new AsyncLoader(this, R.drawable.user_head_normal);

        setTextView(R.id.txtTitle, "和   " + getIntent().getStringExtra("nickName") + "  的私信");

        adapter = new SimpleAdapter(this, dataList,
                R.layout.msg_friend_message_list_render, new String[]{
                "createDateStr", "content"}, new int[]{
                R.id.txtCreateDateStr, R.id.txtContent}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                ImageView imageView = (ImageView) view
                        .findViewById(R.id.imgHead);
                // Every row shows the same avatar, the friend's path from the intent, whoever
                // wrote the message.
                loader.displayImage(getIntent().getStringExtra("friendHeadFilePath"),
                        imageView);
                return view;
            }
        };

        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);

        loadAndResultView = (LoadAndResultView) findViewById(R.id.loadAndResultView);
        // The loading view wraps listView directly.
        loadAndResultView.init(this, "正在加载私信列表...", listView);

        DataTask task = new DataTask();
        loadAndResultView.showAndStart();
        task.execute();
    }

    public void sendMessage(View v) {
        View view = getLayoutInflater().inflate(
                R.layout.msg_friend_message_send_dialog, null);
        // The returned Dialog is kept in the field so that doSend can find the text field inside
        // it.
        dialog = showDialog(view);
    }

    public void doSend(View view) {
        // The field is looked up before cancel sets dialog to null; its text is read again after
        // the dialog is dismissed, when the task starts.
        final EditText txtContent = (EditText) dialog.findViewById(R.id.txtContent);
        if (!StringUtil.stringNotNull(txtContent.getText().toString())) {
            showTip("请输入私信内容");
        } else {
            // 关闭对话框并开始提交
            cancel(view);
            SendTask task = new SendTask();
            showWaitTranslate(
                    "正在发送私信...",
                    task);
            // The content reaches SendTask as params[0].
            task.execute(txtContent.getText().toString());
        }
    }

    public void cancel(View v) {
        dialog.dismiss();
        dialog = null;
    }

    class DataTask extends
            AsyncTask {

        @Override
        public String doInBackground(String[] params) {
            String resultMsg;
            try {
                // Clearing here drops any earlier rows before the new list is appended.
                dataList.clear();
                // 构建post数据
                Map<String, String> map = new HashMap<String, String>();
                map.put("friendId", friendId);
                String result = HttpUtil.doPost(FriendMessageActivity.this,
                        "message.do?method=findFriendMessageList", map);
                ActionResult actionResult = ToolUtil.parseResult(result);
                if (actionResult.isSuccess()) {
                    for (Map<String, String> map2 : actionResult.getResultList()) {
                        // createDate is turned into createDateStr in yyyy-MM-dd HH:mm:ss form, the
                        // field the row's date view binds to.
                        String createDateStr = ToolUtil.timeToStr(map2.get("createDate"), "yyyy-MM-dd HH:mm:ss");
                        map2.put("createDateStr", createDateStr);
                    }

                    dataList.addAll(actionResult.getResultList());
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
            loadAndResultView.hideAndStop();
            // A successful but empty reply shows a no-messages hint in place of the list.
            if (result.equals("success")) {
                if (dataList.size() == 0) {
                    loadAndResultView.showNoneResult("没有好友私信~");
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else if (result.equals("error")) {
                // A thrown exception shows its message inside the list area, while a server
                // refusal only gets a tip.
                loadAndResultView.showNoneResult("加载好友私信列表失败！");
            } else {
                showTip(result);
            }
        }
    }

    class SendTask extends
            AsyncTask {

        @Override
        public String doInBackground(String[] params) {
            String resultMsg;
            try {
                // 构建post数据
                Map<String, String> map = new HashMap<String, String>();
                map.put("content", params[0]);
                map.put("friendId", friendId);
                String result = HttpUtil.doPost(FriendMessageActivity.this,
                        "message.do?method=sendMessage", map);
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
            hideWait();
            if (result.equals("success")) {
                showTip("发送成功");
                // Success closes the whole conversation screen, not just the dialog, so the list
                // is not reloaded here.
                finish();
            } else if (result.equals("error")) {
                showTip("私信发送失败！");
            } else {
                showTip(result);
            }
        }
    }
}
