/*
 * Shows the user's friends with their avatars, plus a letter side bar that jumps to the first
 * matching friend. onCreate builds the adapter over dataList, starts DataTask behind a loading
 * view, and wires up the side bar. DataTask fetches the list, copies each nickName into a key
 * field for the letter search, and collects the rows in its own list. onPostExecute appends those
 * rows to dataList and then either refreshes the adapter or shows an empty-state hint. Tapping a
 * row opens the private-message screen for that friend.
 */
package com.galnoren.tdb.activity.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.task.AsyncTask;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.StringUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.LoadAndResultView;
import com.galnoren.tdb.view.SlideBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 好友列表
 */
public class FriendListActivity extends BaseActivity {

    ListView listView;
    SlideBar slideBar;
    TextView float_letter;// 提示出来的首字母
    /**
     * Backing list shared by the adapter, the row click handler and the side-bar search; it is
     * filled in DataTask.onPostExecute.
     */
    List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    SimpleAdapter adapter = null;
    /**
     * Loads head images into the row ImageViews and is created with user_head_normal as its
     * default drawable.
     */
    private AsyncLoader loader;
    LoadAndResultView loadAndResultView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.msg_friend_list);

        loader = new AsyncLoader(this, R.drawable.user_head_normal);

        listView = (ListView) findViewById(R.id.listView);

        adapter = new SimpleAdapter(this, dataList,
                R.layout.msg_friend_list_render, new String[]{
                "nickName", "userDesc"}, new int[]{
                R.id.txtNickName, R.id.txtUserDesc}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // The row map is captured as final so that the click listener, set afresh on every
                // getView call including recycled views, opens the friend shown at this position.
                final Map<String, String> map = dataList.get(position);

                ImageView imageView = (ImageView) view
                        .findViewById(R.id.imgHead);
                loader.displayImage(map.get("headFilePath"),
                        imageView);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                FriendListActivity.this,
                                FriendMessageActivity.class);
                        // Passes the id, avatar path and nickname, which FriendMessageActivity
                        // uses for its request, its row avatars and its title.
                        intent.putExtra("friendId", map.get("id"));
                        intent.putExtra("friendHeadFilePath", map.get("headFilePath"));
                        intent.putExtra("nickName", map.get("nickName"));
                        startActivity(intent);
                    }
                });
                return view;
            }
        };
        listView.setAdapter(adapter);

        loadAndResultView = (LoadAndResultView) findViewById(R.id.loadAndResultView);
        loadAndResultView.init(this, "正在加载好友列表...",
                findViewById(R.id.contentList));

        DataTask task = new DataTask();
        // The loading view is shown before execute so it is visible while the request runs;
        // onPostExecute hides it again.
        loadAndResultView.showAndStart();
        task.execute();

        // 导航控件
        slideBar = (SlideBar) findViewById(R.id.slideBar);
        float_letter = (TextView) findViewById(R.id.float_letter);
        // 监听listView导航条作用
        slideBar
                .setOnTouchLetterChangeListenner(new SlideBar.OnTouchLetterChangeListenner() {
                    @Override
                    public void onTouchLetterChange(MotionEvent event, String s) {
                        float_letter.setText(s);
                        // DOWN and MOVE keep the letter bubble visible; any other action, such as
                        // lifting the finger, hides it after 100 ms.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_MOVE:
                                float_letter.setVisibility(View.VISIBLE);
                                break;
                            default:
                                float_letter.postDelayed(new Runnable() {
                                    public void run() {
                                        float_letter.setVisibility(View.GONE);
                                    }
                                }, 100);
                                break;
                        }
                        // The scan stops at the first row whose key starts with s. A row with a null
                        // or empty key is passed over.
                        try {
                            for (int i = 0; i < dataList.size(); i++) {
                                String itemName = dataList.get(i).get("key");
                                // Only the key's first character is uppercased, and s is compared
                                // as given, so the nickname "amy" matches the letter "A".
                                if (StringUtil.stringNotNull(itemName) && itemName.substring(0, 1).toUpperCase()
                                        .equals(s)) {
                                    listView.setSelection(i);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                });
    }

    public void toAdd(View view) {
        Intent intent = new Intent(FriendListActivity.this, FriendAddActivity.class);
        startActivity(intent);
    }

    class DataTask extends
            AsyncTask {
        /**
         * Holds this run's rows until onPostExecute, so dataList is not touched while the request
         * is in flight.
         */
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

        @Override
        public String doInBackground(String[] params) {
            String resultMsg;
            try {
                // 构建post数据
                Map<String, String> map = new HashMap<String, String>();
                String result = HttpUtil.doPost(FriendListActivity.this,
                        "message.do?method=findFriendList", map);
                ActionResult actionResult = ToolUtil.parseResult(result);
                if (actionResult.isSuccess()) {
                    for (Map<String, String> map2 : actionResult.getResultList()) {
                        // key copies nickName and is the field that the side-bar search reads.
                        map2.put("key", map2.get("nickName"));
                    }
                    // dataList is the adapter's backing list, so the rows reach it only in
                    // onPostExecute, on the main thread, before notifyDataSetChanged.
                    rows.addAll(actionResult.getResultList());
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
            // Rows are appended before the result is checked, but rows is only filled on the
            // success path, so a failure adds nothing.
            dataList.addAll(rows);
            if (result.equals("success")) {
                // A successful but empty reply shows the add-friend hint in place of the list.
                if (dataList.size() == 0) {
                    loadAndResultView.showNoneResult("您还没有好友，点击上方按钮可以添加~");
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else if (result.equals("error")) {
                // A failure leaves the loading view hidden and only shows a tip, with no
                // empty-state message.
                showTip("加载好友列表失败");
            } else {
                showTip(result);
            }
        }
    }
}
