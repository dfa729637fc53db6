/*
 * Shows the tasks that the user named by the launching intent's "userId" extra has signed up for.
 * onCreate binds a SimpleAdapter over dataList, starts the loading view and runs DataTask.
 * DataTask posts the id to querySignByUserId and reshapes each returned task into the display
 * fields the adapter reads. onPostExecute swaps the loaded rows into dataList and shows the list,
 * an empty message or an error, and a tap on a row opens TaskInfoActivity with that row's fields
 * as extras.
 */
package com.galnoren.tdb.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.LoadAndResultView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserSignTaskActivity extends BaseActivity {

    ListView listView;
    private AsyncLoader loader;
    /**
     * Read by the adapter and the click handlers, and filled only in DataTask.onPostExecute, which
     * replaces its contents as a whole.
     */
    List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    SimpleAdapter adapter = null;
    LoadAndResultView loadAndResultView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_recommend_list);
        setTextView(R.id.txtTitle, "已接任务");
        listView = (ListView) findViewById(R.id.listView);
        loader = new AsyncLoader(this, R.drawable.default_image);
        // name is read as the server sends it, while the other four keys are made by DataTask:
        // moneyStr and createDateStr directly, fmZhaopinCountStr and workTimeStr through the
        // merged "other" map.
        adapter = new SimpleAdapter(this, dataList, R.layout.task_list_render,
                new String[] { "name", "fmZhaopinCountStr", "workTimeStr", "moneyStr", "createDateStr" }, new int[] { R.id.txtName,
                        R.id.txtZhaopinCount, R.id.txtContent, R.id.txtMoneyStr, R.id.txtCreateDateStr }) {

            // The suppressed deprecation warning comes from Resources.getDrawable(int), used below
            // for the status icons.
            @SuppressWarnings("deprecation")
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // createUser is the task creator's JSON; only headFilePath is taken from it, to
                // load the row image.
                String nowUser = dataList.get(position).get("createUser");
                Map<String, String> userMap = ToolUtil.jsonToMap(nowUser);
                // 加载图片
                String headFilePath = userMap.get("headFilePath");
                loader.displayImage(headFilePath, (ImageView) view.findViewById(R.id.imgHead));
                // 任务详情
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Map<String, String> map = dataList.get(position);
                        Intent intent = new Intent(UserSignTaskActivity.this, TaskInfoActivity.class);
                        // Each key and value of the row, including the fields merged from "other"
                        // and the built display strings, is passed to TaskInfoActivity as a string
                        // extra.
                        Iterator<String> iterator = map.keySet().iterator();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            String value = map.get(key);
                            intent.putExtra(key, value);
                        }
                        startActivity(intent);
                    }
                });
                // 任务状态图标
                String status = dataList.get(position).get("status");
                ImageView imgStatus = (ImageView) view.findViewById(R.id.imgStatus);
                // Statuses "2", "3" and "4" pick icon_task_status_baoming_ing,
                // icon_task_status_start_ing and icon_task_status_yiwancheng; no other status sets
                // an icon here.
                if (status.equals("2")) {
                    imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_task_status_baoming_ing));
                } else if (status.equals("3")) {
                    imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_task_status_start_ing));
                } else if (status.equals("4")) {
                    imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_task_status_yiwancheng));
                }
                String commendType = dataList.get(position).get("commendType");
                // The test looks for "1" or "2" anywhere in commendType, so "12" or "21" also
                // shows imgJian, while a null commendType hides it.
                if (commendType != null && (commendType.contains("1")
                        || commendType.contains("2"))) {
                    view.findViewById(R.id.imgJian).setVisibility(
                            View.VISIBLE);
                } else {
                    view.findViewById(R.id.imgJian).setVisibility(
                            View.GONE);
                }
                return view;
            }
        };
        listView.setAdapter(adapter);
        loadAndResultView = (LoadAndResultView) findViewById(R.id.loadAndResultView);
        loadAndResultView.init(this, "正在加载任务信息...", listView);
        DataTask dataTask = new DataTask();
        loadAndResultView.showAndStart();
        dataTask.execute();
    }

    class DataTask extends AsyncTask {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        @Override
        protected void onPostExecute(String result) {
            // The loading view is hidden first, whichever of the three outcomes follows.
            loadAndResultView.hideAndStop();
            if (result.equals("success")) {
                // The list is cleared and refilled so each load replaces rather than adds; a
                // successful load with no rows shows the no-result message instead of refreshing
                // the adapter.
                dataList.clear();
                dataList.addAll(rows);
                if (dataList.size() == 0) {
                    loadAndResultView.showNoneResult("没有找到任务列表~");
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else if (result.equals("error")) {
                loadAndResultView.showNoneResult("加载任务信息失败！");
            } else {
                showTip(result);
            }
        }

        @Override
        public String doInBackground(String... strs) {
            try {
                Map<String, String> params = new HashMap<String, String>();
                String userId = getIntent().getStringExtra("userId");
                params.put("userId", userId);
                String reString = HttpUtil.doPost(UserSignTaskActivity.this, "task.do?method=querySignByUserId", params);
                ActionResult result = ToolUtil.parseResult(reString);
                if (result.isSuccess()) {
                    List<Map<String, String>> resultList = result.getResultList();
                    if (resultList != null && resultList.size() > 0) {
                        // A single "0.00" formatter is reused for all rows; for example money "3"
                        // becomes "3.00" and "7.456" becomes "7.46".
                        DecimalFormat decimalFormat = new DecimalFormat("0.00");
                        for (Map<String, String> map : resultList) {
                            // The task's extra fields arrive as JSON under "other"; this map gains
                            // fmZhaopinCountStr and workTimeStr and is then merged into the row.
                            Map<String, String> otherMap = ToolUtil.jsonToMap(map.get("other"));
                            String taskMoneyStr = map.get("money");
                            // 创建时间
                            String createDateStr = ToolUtil.timeToStr(map.get("createDate"), "yyyy-MM-dd HH:mm:ss");
                            map.put("createDateStr", createDateStr + " 发布");
                            try {
                                // A money value that fails to parse falls to the catch, which
                                // shows the raw string with fmPayForDesc appended instead of the
                                // formatted amount.
                                double money = Double.parseDouble(taskMoneyStr);
                                taskMoneyStr = decimalFormat.format(money);
                                map.put("moneyStr", taskMoneyStr + otherMap.get("fmPayForDesc"));
                            } catch (Exception e) {
                                map.put("moneyStr", map.get("money") + otherMap.get("fmPayForDesc"));
                            }
                            // Example: fmZhaopinCount "3" gives "招聘3人"; workTimeStr shows
                            // fmStartDate and fmEndDate, each cut from yyyy-MM-dd HH:mm:ss down to
                            // MM-dd, joined by " ~ ".
                            otherMap.put("fmZhaopinCountStr", "招聘" + otherMap.get("fmZhaopinCount") + "人");
                            otherMap.put("workTimeStr", "工作时间："
                                    + ToolUtil.convertTime(otherMap.get("fmStartDate"), "yyyy-MM-dd HH:mm:ss", "MM-dd")
                                    + " ~ "
                                    + ToolUtil.convertTime(otherMap.get("fmEndDate"), "yyyy-MM-dd HH:mm:ss", "MM-dd"));
                            // Merging puts every "other" field at the top level of the row,
                            // replacing any same-named key, which is how the adapter finds
                            // fmZhaopinCountStr and workTimeStr.
                            map.putAll(otherMap);
                        }
                    }
                    // The rows reach the adapter's list in onPostExecute, on the main thread.
                    rows.addAll(resultList);
                    return "success";
                } else {
                    return result.getMessage();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }
    }
}
