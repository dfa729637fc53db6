/*
 * Lists complaints page by page, each row showing a user, the related task, the text and the time.
 * The adapter and dataList are handed to a PullLoadMoreView. getData fetches one page of 20 for a
 * given page number and returns its rows, or null on failure. Each row's user and task fields
 * arrive as JSON strings that getView parses to fill the labels. Tapping a row part opens the
 * user's profile or the task's details.
 */
package com.galnoren.tdb.activity.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.activity.task.TaskInfoActivity;
import com.galnoren.tdb.activity.user.UserInfoActivity;
import com.galnoren.tdb.model.ActionResult;
import com.galnoren.tdb.util.AsyncLoader;
import com.galnoren.tdb.util.HttpUtil;
import com.galnoren.tdb.util.ToolUtil;
import com.galnoren.tdb.view.pull.CustListView;
import com.galnoren.tdb.view.pull.PullLoadMoreView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 投诉列表
 */
public class UserComplainListActivity extends BaseActivity {

    CustListView listView;
    /**
     * Shared with loadMoreView, which is given this same list and the adapter in onCreate.
     */
    List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    SimpleAdapter adapter = null;
    PullLoadMoreView loadMoreView = null;
    AsyncLoader loader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_complain_list);

        loader = new AsyncLoader(this, R.drawable.user_head_normal);

        listView = (CustListView) findViewById(R.id.listView);
        adapter = new SimpleAdapter(this, dataList,
                R.layout.user_complain_list_render, new String[]{
                "content", "createDateStr"}, new int[]{
                R.id.txtContent, R.id.txtCreateDateStr}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ImageView imageView = (ImageView) view
                        .findViewById(R.id.imgHead);
                final Map<String, String> map = dataList.get(position);
                // user and task are parsed from JSON on every getView call, and their maps are
                // captured as final for the click listeners below.
                final Map<String, String> user = ToolUtil.jsonToMap(map.get("user"));
                final Map<String, String> task = ToolUtil.jsonToMap(map.get("task"));
                loader.displayImage(user.get("headFilePath"),
                        imageView);
                setTextView(view, R.id.txtNickName, user.get("nickName"));
                setTextView(view, R.id.txtCompanyName, user.get("companyName"));
                setTextView(view, R.id.txtName, task.get("name"));

                // Both the user block and the head image open the same profile through
                // toUserActivity.
                view.findViewById(R.id.contentUser).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String userId = user.get("id");
                        toUserActivity(userId);
                    }
                });
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String userId = user.get("id");
                        toUserActivity(userId);
                    }
                });

                view.findViewById(R.id.contentTask).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                UserComplainListActivity.this,
                                TaskInfoActivity.class);
                        // The task screen takes the task id under the extra key asyId.
                        intent.putExtra("asyId", task.get("id"));
                        startActivity(intent);
                    }
                });
                return view;
            }

            private void toUserActivity(String userId) {
                Intent intent = new Intent(
                        UserComplainListActivity.this,
                        UserInfoActivity.class);
                intent.putExtra("userId", userId);
                startActivity(intent);
            }
        };

        loadMoreView = new PullLoadMoreView(this, listView,
                adapter, dataList);
        // init runs once the adapter and the list exist, since both were passed to the
        // constructor.
        loadMoreView.init();
    }

    @Override
    public List<Map<String, String>> getData(int pageNum) {
        // Stays null when the server reports failure or an exception is thrown, so the caller gets
        // null rather than an empty list.
        List<Map<String, String>> result = null;
        try {
            /**
             * 1、拼装post参数
             */
            Map<String, String> map = new HashMap<String, String>();
            // 页码
            map.put("page", pageNum + "");
            // 每页记录数
            map.put("rows", "20");

            String json = HttpUtil
                    .doPost(this, "message.do?method=findComplainList", map);
            // Uses the paged parser, which supplies the total read below along with the row list.
            ActionResult actionResult = ToolUtil.parseResultForPage(json);
            if (actionResult.isSuccess()) {
                // The total count is only recorded from the first page, so later pages do not
                // change it.
                if (pageNum == 1) {
                    loadMoreView.setDataCount(actionResult.getTotal());
                }
                for (Map<String, String> map2 : actionResult.getResultList()) {
                    // Adds the formatted createDateStr that the row's date view binds to.
                    String createDateStr = ToolUtil.timeToStr(map2.get("createDate"), "yyyy-MM-dd HH:mm:ss");
                    map2.put("createDateStr", createDateStr);
                }
                result = actionResult.getResultList();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
