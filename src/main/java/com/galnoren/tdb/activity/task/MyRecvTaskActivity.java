/*
 * Lists the tasks the current user has signed up for. onCreate builds the adapter, shows the
 * loading view and starts DataTask. DataTask posts to task.do?method=queryMySign, derives display
 * keys (moneyStr, createDateStr, statusStr, contentTemp) for each row in the background and
 * collects the rows in its own list. onPostExecute copies those rows into dataList and refreshes
 * the adapter. Tapping a row opens TaskInfoActivity with every field of that row as an extra, and
 * the row layout's action buttons stay hidden on this screen.
 */
package com.galnoren.tdb.activity.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.LoadAndResultView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 我的接手任务
 */
public class MyRecvTaskActivity extends BaseActivity {
    ListView listView;
    private AsyncLoader loader;
    List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    SimpleAdapter adapter = null;
    LoadAndResultView loadAndResultView = null;
    int REQUEST_CODE_TASK_START = 101;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_my_recv);
        listView = (ListView) findViewById(R.id.listView);
        this.loader = new AsyncLoader(this, R.drawable.default_image);
        // This row layout is also used by MySendTaskActivity. Keys here bind in order to name,
        // status, content, money and date views. All but "name" are filled in by DataTask.
        adapter = new SimpleAdapter(this, dataList, R.layout.task_my_list_render, new String[]{"name", "statusStr", "contentTemp", "moneyStr", "createDateStr"}, new int[]{R.id.txtName, R.id.txtStatus, R.id.txtContent, R.id.txtMoneyStr, R.id.txtCreateDateStr}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // final so the click listener can capture the map of the row bound at this
                // position; a recycled view gets a new listener on its next getView.
                final Map<String, String> map = dataList.get(position);
                String createUser = map.get("createUser");
                // createUser arrives as a JSON string, so it is parsed for each row to reach
                // headFilePath for the avatar image.
                Map<String, String> userInfo = ToolUtil.jsonToMap(createUser);
                String headFilePath = userInfo.get("headFilePath");
                ImageView image = (ImageView) view.findViewById(R.id.imgHead);
                loader.displayImage(headFilePath, image);
                //隐藏操作按钮
                view.findViewById(R.id.contentButton).setVisibility(View.GONE);
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(MyRecvTaskActivity.this, TaskInfoActivity.class);
                        // Every key of the row is passed as a String extra under the same name,
                        // both the server fields and the derived display strings.
                        Iterator<String> it = map.keySet().iterator();
                        while (it.hasNext()) {
                            String key = it.next();
                            String value = map.get(key);
                            intent.putExtra(key, value);
                        }
                        startActivity(intent);
                    }
                });
                return view;
            }
        };
        listView.setAdapter(adapter);
        loadAndResultView = (LoadAndResultView) findViewById(R.id.loadAndResultView);
        loadAndResultView.init(this, "正在加载任务信息...", listView);
        DataTask task = new DataTask();
        loadAndResultView.showAndStart();
        task.execute();

    }

    /**
     * 发布任务
     * @param view
     */
    public void toRelease(View view) {
        Intent intent = new Intent(this, TaskReleaseActivity.class);
        this.startActivity(intent);
    }

    /**
     * android.os.AsyncTask runs doInBackground off the main thread and onPostExecute on it, and
     * each instance can run only once, so a fresh DataTask is created for each load.
     */
    class DataTask extends AsyncTask<String, Integer, String> {
        /**
         * Collects the parsed rows in the background and is kept apart from dataList, so the
         * adapter's list is touched only in onPostExecute.
         */
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

        @Override
        protected String doInBackground(String... params) {
            String result;
            try {
                Map<String, String> reqParams = new HashMap<String, String>();
                String jsonResult = HttpUtil.doPost(MyRecvTaskActivity.this, "task.do?method=queryMySign", reqParams);
                ActionResult actionResult = ToolUtil.parseResult(jsonResult);
                if (actionResult.isSuccess()) {
                    for (Map<String, String> obj : actionResult.getResultList()) {
                        Map<String, String> other = ToolUtil.jsonToMap(obj.get("other"));
                        // Money and the fmPayForDesc text from the row's other JSON are joined
                        // with no separator; money "20" yields "20" followed directly by that
                        // text.
                        obj.put("moneyStr", obj.get("money") + other.get("fmPayForDesc"));

                        String createDateStr = ToolUtil.timeToStr(obj.get("createDate"), "yyyy-MM-dd HH:mm:ss");
                        obj.put("createDateStr", createDateStr + " 发布");
                        //    1:未付款 2:报名中 3:进行中 4:已完成
                        if (obj.get("status").equals("2")) {
                            // For example, a signCount of "3" gives "已经有3位小伙伴儿接单".
                            obj.put("contentTemp", "已经有" + other.get("signCount") + "位小伙伴儿接单");
                            obj.put("statusStr", "等待接单");
                        } else if (obj.get("status").equals("1")) {
                            obj.put("contentTemp", "付款后才能在平台上显示哦~");
                            obj.put("statusStr", "等待付款");
                        } else if (obj.get("status").equals("3")) {
                            obj.put("contentTemp", "任务完成后记得点击完成任务哦~");
                            obj.put("statusStr", "任务进行中");
                        } else if (obj.get("status").equals("4")) {
                            obj.put("contentTemp", "任务已完成，恭喜您获得5个积分");
                            obj.put("statusStr", "已完成");
                        }
                    }
                    // Rows with a status outside 1 to 4 are still added. They lack statusStr and
                    // contentTemp, and SimpleAdapter shows those missing keys as empty text.
                    rows.addAll(actionResult.getResultList());
                    result = "success";
                } else {
                    result = actionResult.getMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception lands here as "error", including a row without a status key, whose
                // equals call throws. onPostExecute shows "error" in the empty-result view rather
                // than as a tip.
                result = "error";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            loadAndResultView.hideAndStop();
            // The adapter's list changes only here, on the main thread, and is cleared first so a
            // reload never shows the old rows twice.
            dataList.clear();
            dataList.addAll(rows);
            adapter.notifyDataSetChanged();
            // dataList has already been replaced above, so on any failure the visible list is
            // emptied, because rows is filled only on success.
            if (result.equals("success")) {
                if (dataList.size() == 0) {
                    loadAndResultView.showNoneResult("您还没有参加任务哦~");
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else if (result.equals("error")) {
                loadAndResultView.showNoneResult("加载已报名任务信息失败！");
            } else {
                showTip(result);
            }
        }
    }
}
