/*
 * Shows the system notices in a list. onCreate binds a SimpleAdapter to dataList, shows the
 * loading view and runs DataTask. DataTask posts to message.do?method=findNotice, adds a formatted
 * createDateStr to each returned row and appends the rows to dataList. onPostExecute hides the
 * loading view, then refreshes the list, shows an empty-result message or shows a tip, depending
 * on the string doInBackground returned.
 */
package com.galnoren.tdb.activity.msg;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.LoadAndResultView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 系统公告列表
 */
public class UserNoticeListActivity extends BaseActivity {
    ListView listView;
    LoadAndResultView loadAndResultView;
    /**
     * Backing list shared by the adapter and DataTask. Each map is one notice row whose title,
     * content and createDateStr keys fill the row's three text views.
     */
    List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    SimpleAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_notice_list);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new SimpleAdapter(this, dataList, R.layout.msg_notice_list_render, new String[]{"title", "content", "createDateStr"}, new int[]{R.id.txtTitle, R.id.txtContent, R.id.txtCreateDateStr}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    }
                });
                return view;
            }
        };
        listView.setAdapter(adapter);
        this.loadAndResultView = (LoadAndResultView) this.findViewById(R.id.loadAndResultView);
        this.loadAndResultView.init(this, "正在加载公告信息...", this.listView);
        DataTask task = new DataTask();
        // The loading view is shown before execute, so it is already up when onPostExecute hides
        // it.
        this.loadAndResultView.showAndStart();
        task.execute();
    }

    class DataTask extends AsyncTask {
        @Override
        public String doInBackground(String... params) {
            // Holds "success", "error" for any thrown exception, or the server's own message when
            // it reports failure. onPostExecute branches on exactly these three cases.
            String result;
            try {
                Map<String, String> reqParams = new HashMap<String, String>();
                String jsonResult = HttpUtil.doPost(UserNoticeListActivity.this, "message.do?method=findNotice", reqParams);
                ActionResult actionResult = ToolUtil.parseResult(jsonResult);
                if (actionResult.isSuccess()) {
                    for (Map<String, String> obj : actionResult.getResultList()) {
                        // createDate from the server is formatted into a new createDateStr key,
                        // because the adapter binds createDateStr, not createDate.
                        String createDateStr = ToolUtil.timeToStr(obj.get("createDate"), "yyyy-MM-dd HH:mm:ss");
                        obj.put("createDateStr", createDateStr);
                    }
                    dataList.addAll(actionResult.getResultList());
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
            loadAndResultView.hideAndStop();
            if (result.equals("success")) {
                // A successful call with no rows still counts as success, so the empty case is
                // told apart here.
                if (dataList.size() == 0) {
                    loadAndResultView.showNoneResult("没有找到公告信息~");
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else if (result.equals("error")) {
                showTip("加载系统公告失败");
            } else {
                showTip(result);
            }
        }
    }
}
