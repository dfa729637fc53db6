/*
 * Lists the tasks the current user has published and offers actions on each row according to its
 * status (1 unpaid, 2 open for sign-up, 3 in progress, 4 done). Loading happens in onResume rather
 * than onCreate, so the list loads on first show and again whenever the user returns from the pay,
 * manage, stop, info or release screens. DataTask posts to task.do?method=queryMyRelease, derives
 * display keys in the background, then replaces dataList in onPostExecute. DeleteTask posts to
 * task.do?method=deleteById and, on success, starts a fresh DataTask.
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
import com.galnoren.tdb.activity.util.PayActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.task.CountPayMoneyTask;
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
 * 我的发布任务
 */
public class MySendTaskActivity extends BaseActivity {
    ListView listView;
    private AsyncLoader loader;
    List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    SimpleAdapter adapter = null;
    LoadAndResultView loadAndResultView = null;
    int REQUEST_CODE_TASK_START = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_my_send);
        listView = (ListView) findViewById(R.id.listView);
        this.loader = new AsyncLoader(this, R.drawable.default_image);
        // contentTemp is bound twice, to txtContent and to txtTip, so the tip area repeats the
        // status text unless getView writes over it, as it does for status 3.
        adapter = new SimpleAdapter(this, dataList, R.layout.task_my_list_render, new String[]{"name", "statusStr", "contentTemp", "moneyStr", "createDateStr", "contentTemp"}, new int[]{R.id.txtName, R.id.txtStatus, R.id.txtContent, R.id.txtMoneyStr, R.id.txtCreateDateStr, R.id.txtTip}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                final Map<String, String> map = dataList.get(position);
                String createUser = map.get("createUser");
                Map<String, String> userInfo = ToolUtil.jsonToMap(createUser);
                String headFilePath = userInfo.get("headFilePath");
                ImageView image = (ImageView) view.findViewById(R.id.imgHead);
                loader.displayImage(headFilePath, image);
                //显示操作按钮
                view.findViewById(R.id.contentButton).setVisibility(View.VISIBLE);
                view.findViewById(R.id.contentButtonList).setVisibility(View.VISIBLE);
                // Every section is first set to a known visibility because convertView may be a
                // recycled row last shown for a different status. The branches below then turn on
                // only what the current status needs.
                view.findViewById(R.id.contentComplete).setVisibility(View.GONE);
                view.findViewById(R.id.contentDel).setVisibility(View.GONE);
                view.findViewById(R.id.contentPay).setVisibility(View.GONE);
                view.findViewById(R.id.contentManager).setVisibility(View.GONE);
                view.findViewById(R.id.contentStop).setVisibility(View.GONE);
                view.findViewById(R.id.contentTip).setVisibility(View.GONE);
                // Status 1 shows delete and pay; 2 shows the tip and manage; 3 shows the tip with
                // fixed text and stop; 4 shows only the complete marker and hides the whole button
                // list.
                if (map.get("status").equals("1")) {
                    view.findViewById(R.id.contentDel).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.contentPay).setVisibility(View.VISIBLE);
                    // The delete listener is attached only on status-1 rows. contentDel is GONE
                    // for every other status, so an old listener left on a recycled view cannot be
                    // tapped.
                    view.findViewById(R.id.contentDel).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            showDialog("提示", "确定要删除此任务吗？", new onDialogClick() {
                                @Override
                                public void onClick() {
                                    DeleteTask task = new DeleteTask();
                                    // The wait view is handed the task before execute, and
                                    // DeleteTask.onPostExecute calls hideWait to close it.
                                    showWaitTranslate("正在删除，请稍后...", task);
                                    // map.get("id") becomes params[0] in DeleteTask, which sends
                                    // it as taskId.
                                    task.execute(map.get("id"));
                                }
                            });
                        }
                    });
                } else if (map.get("status").equals("2")) {
                    view.findViewById(R.id.contentTip).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.contentManager).setVisibility(View.VISIBLE);

                } else if (map.get("status").equals("3")) {
                    // This runs after super.getView has bound contentTemp to txtTip, so for
                    // in-progress tasks this text is written last.
                    setTextView(view, R.id.txtTip, "任务正在进行中");
                    view.findViewById(R.id.contentTip).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.contentStop).setVisibility(View.VISIBLE);
                } else if (map.get("status").equals("4")) {
                    view.findViewById(R.id.contentComplete).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.contentButtonList).setVisibility(View.GONE);
                }

                // The manage, pay and stop listeners are set on every row whatever its status.
                // Only the sections made visible above can be tapped.
                view.findViewById(R.id.contentManager).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(MySendTaskActivity.this, TaskSelectUserActivity.class);
                        Iterator<String> it = map.keySet().iterator();
                        while (it.hasNext()) {
                            String key = it.next();
                            String value = map.get(key);
                            intent.putExtra(key, value);
                        }
                        startActivity(intent);
                    }
                });

                view.findViewById(R.id.contentPay).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // On success the ActionResult message carries the amount that is passed on
                        // as "money". "error" and other messages become tips, and the listener
                        // calls hideWait in every branch.
                        CountPayMoneyTask task = new CountPayMoneyTask(MySendTaskActivity.this, map.get("id"), new CountPayMoneyTask.OnCountPayMoneyListener() {
                            @Override
                            public void onComplete(ActionResult result) {
                                hideWait();
                                if (result.isSuccess()) {
                                    Intent intent = new Intent(MySendTaskActivity.this, PayActivity.class);
                                    intent.putExtra("title", map.get("name"));
                                    intent.putExtra("money", result.getMessage());
                                    intent.putExtra("taskId", map.get("id"));
                                    // When the user returns from PayActivity, onResume runs again
                                    // and reloads the list, which picks up any status change from
                                    // the payment.
                                    startActivityForResult(intent, REQUEST_CODE_TASK_START);
                                } else if ("error".equals(result.getMessage())) {
                                    showTip("获取支付金额失败");
                                } else {
                                    showTip(result.getMessage());
                                }
                            }
                        });
                        showWaitTranslate("正在获取支付信息...", task);
                        task.execute();
                    }
                });

                view.findViewById(R.id.contentStop).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(MySendTaskActivity.this, TaskStopActivity.class);
                        // Only the task id is passed here, not the whole row.
                        intent.putExtra("taskId", map.get("id"));
                        startActivity(intent);
                    }
                });

                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(MySendTaskActivity.this, TaskInfoActivity.class);
                        // Same full-row copy as the manage button, used here to open the task
                        // details.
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
    }
    /**
     * 发布任务
     * @param view
     */
    public void toRelease(View view) {
        Intent intent = new Intent(this, TaskReleaseActivity.class);
        this.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new DataTask is created on each resume, and each instance starts with an empty rows
        // list, so a reload holds only the latest server rows.
        DataTask task = new DataTask();
        loadAndResultView.showAndStart();
        task.execute();
    }

    class DataTask extends AsyncTask {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        @Override
        public String doInBackground(String... params) {
            String result;
            try {
                Map<String, String> reqParams = new HashMap<String, String>();
                String jsonResult = HttpUtil.doPost(MySendTaskActivity.this, "task.do?method=queryMyRelease", reqParams);
                ActionResult actionResult = ToolUtil.parseResult(jsonResult);
                if (actionResult.isSuccess()) {
                    for (Map<String, String> temp : actionResult.getResultList()) {
                        Map<String, String> other = ToolUtil.jsonToMap(temp.get("other"));
                        // For example, money "20" with an fmPayForDesc of "X" gives a moneyStr of
                        // "20X".
                        temp.put("moneyStr", temp.get("money") + other.get("fmPayForDesc"));

                        String createDateStr = ToolUtil.timeToStr(temp.get("createDate"), "yyyy-MM-dd HH:mm:ss");
                        // The formatted yyyy-MM-dd HH:mm:ss time is followed by a space and 发布.
                        temp.put("createDateStr", createDateStr + " 发布");

                        //    1:未付款 2:报名中 3:进行中  4:已完成
                        if (temp.get("status").equals("2")) {
                            temp.put("contentTemp", "已经有" + other.get("signCount") + "位小伙伴儿接单");
                            temp.put("statusStr", "等待接单");
                        } else if (temp.get("status").equals("1")) {
                            temp.put("contentTemp", "付款后才能在平台上显示哦~");
                            temp.put("statusStr", "等待付款");
                        } else if (temp.get("status").equals("3")) {
                            temp.put("contentTemp", "任务完成后记得点击完成任务哦~");
                            temp.put("statusStr", "任务进行中");
                        } else if (temp.get("status").equals("4")) {
                            // Same status mapping as in MyRecvTaskActivity, except this completed
                            // message names 10 points where that one names 5.
                            temp.put("contentTemp", "任务已完成，恭喜您获得10个积分");
                            temp.put("statusStr", "已完成");
                        }
                    }
                    // rows is filled only on success, so any failure leaves it empty and
                    // onPostExecute then clears the visible list.
                    rows.addAll(actionResult.getResultList());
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
            // The adapter's list changes only here, on the main thread. It is cleared first
            // because onResume and a successful delete both reload; without it rows would repeat.
            dataList.clear();
            dataList.addAll(rows);
            adapter.notifyDataSetChanged();
            if (result.equals("success")) {
                if (dataList.size() == 0) {
                    loadAndResultView.showNoneResult("您还没有发布任务哦~");
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else if (result.equals("error")) {
                // "error" goes to the empty-result view, while a server message goes to a tip and
                // the list is left empty.
                loadAndResultView.showNoneResult("加载已发布任务信息失败！");
            } else {
                showTip(result);
            }
        }
    }

    /**
     * 删除任务
     */
    class DeleteTask extends AsyncTask {
        @Override
        public String doInBackground(String... params) {
            String result;
            try {
                Map<String, String> reqParams = new HashMap<String, String>();
                // params[0] is the task id; the delete handler calls execute with exactly one
                // argument.
                reqParams.put("taskId", params[0]);
                String jsonResult = HttpUtil.doPost(MySendTaskActivity.this, "task.do?method=deleteById", reqParams);
                ActionResult actionResult = ToolUtil.parseResult(jsonResult);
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
            // Closes the wait view opened by showWaitTranslate in the delete handler, whatever the
            // outcome.
            hideWait();
            if (result.equals("success")) {
                showTip("任务删除成功");
                // The list reloads from the server rather than removing the row locally, so after
                // a delete it matches the server's data.
                DataTask task = new DataTask();
                loadAndResultView.showAndStart();
                task.execute();
            } else if (result.equals("error")) {
                showTip("删除任务失败");
            } else {
                showTip(result);
            }
        }
    }
}
