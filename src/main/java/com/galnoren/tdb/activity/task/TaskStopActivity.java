/*
 * Lets a task owner end a task and rate each worker on it. onCreate sets up a list whose rows show
 * a worker's nickname, head image and a two-option rating, then runs DataTask. DataTask posts the
 * task id from the launching intent to querySign and appends the returned rows to dataList.
 * doEndTask asks for confirmation, then EndTask joins every row's userId and rating into
 * comma-separated lists and posts them with the task id to doEndTask; on success it broadcasts and
 * closes the screen. dataList is shared by the adapter, the rating listeners and EndTask, so the
 * ratings EndTask sends are whatever the listeners last stored there.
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
import com.galnoren.tdb.view.RadioButtonView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 结束任务
 */
public class TaskStopActivity extends BaseActivity {

    ListView listView;
    /**
     * The rating chosen for row i is kept in dataList row i as fuwuStatus ("1" 不满意, else 满意),
     * so EndTask reads every worker's rating, whether or not the row was drawn.
     */
    List<Map<String,String>> dataList = new ArrayList<Map<String,String>>();
    SimpleAdapter adapter ;
    AsyncLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_stop);
        listView = (ListView) findViewById(R.id.listView);
        loader = new AsyncLoader(this,R.drawable.user_head_normal);
        // The from and to arrays are empty, so SimpleAdapter binds no fields itself and getView
        // fills each row by hand.
        adapter = new SimpleAdapter(this,dataList,R.layout.task_stop_list_render,new String[]{},new int[]{}){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Each row holds its worker as a JSON string under "user", parsed again every time
                // the row is drawn.
                Map<String,String> user = ToolUtil.jsonToMap(dataList.get(position).get("user"));
                setTextView(view,R.id.txtNickName,user.get("nickName"));
                ImageView imageView = (ImageView)view.findViewById(R.id.imgHead);
                loader.displayImage(user.get("headFilePath"), imageView);
                // Each row view's radio group gets its "满意"/"不满意" options once, as a recycled
                // view keeps them, and then shows and records the rating of the row it now draws.
                final Map<String,String> row = dataList.get(position);
                RadioButtonView radioButtonView = (RadioButtonView)view.findViewById(R.id.selectFuwu);
                if(radioButtonView.getChildCount() == 0){
                    radioButtonView.init("满意","不满意");
                }
                // Clearing the listener first means any change reported by setChecked cannot reach
                // the old listener, which still holds the map of the row this recycled view drew
                // before.
                radioButtonView.setOnChangeListener(null);
                radioButtonView.setChecked("1".equals(row.get("fuwuStatus")) ? 1 : 0);
                // The new listener captures this row's map, so a tap stores the chosen index as a
                // string: "0" for 满意 and "1" for 不满意, the same "1" test EndTask applies.
                radioButtonView.setOnChangeListener(new RadioButtonView.OnChangeListener() {
                    public void onChange(int index) {
                        row.put("fuwuStatus", index + "");
                    }
                });
                return view;
            }
        };
        listView.setAdapter(adapter);
        DataTask dataTask = new DataTask();
        dataTask.execute();
    }
    //=============结束任务=======================
    public void doEndTask(View view){
        // EndTask starts only from the dialog's confirm callback, after the user accepts that the
        // commission is paid to the selected workers.
        showDialog("提示", "确定已经结束？结束后，您在本平台的任务佣金将会支付到已选工作人员的账户中",new onDialogClick() {
            public void onClick() {
                EndTask endTask = new EndTask();
                showWaitTranslate("正在结束任务，请稍后...",endTask);
                endTask.execute();
            }
        });

    }
    class EndTask extends AsyncTask{
        /**
         * doInBackground yields "success", "error" after any exception, or the server's own
         * message, which is shown as it is.
         */
        protected void onPostExecute(String result) {
            hideWait();
            if(result.equals("success")){
                showTip("任务成功结束");
                // The broadcast with action "action_login_over" is sent before finish(), so
                // receivers registered for that action are told while this screen is still
                // closing.
                Intent data= new Intent("action_login_over");
                sendBroadcast(data);
                finish();
            }else if(result.equals("error")){
                showTip("任务结束失败");
            }else{
                showTip(result);
            }
        }
        public String doInBackground(String... strs) {
            try {
                String signUser = "";
                String fuwuStatus = "";
                // Both lists follow dataList order, so the nth rating belongs to the nth userId,
                // and a row never rated counts as 0. Example: rows with userIds a and b, rated "1"
                // and untouched, give fuwuStatus "1,0" and signUser "a,b" once the trailing commas
                // are cut.
                for(int i=0;i<dataList.size();i++){
                    fuwuStatus+=("1".equals(dataList.get(i).get("fuwuStatus")) ? 1 : 0)+",";
                    signUser+=dataList.get(i).get("userId")+",";
                }
                // Drops the trailing comma the loop leaves after the last entry.
                signUser = signUser.substring(0,signUser.length()-1);
                fuwuStatus = fuwuStatus.substring(0,fuwuStatus.length()-1);
                Map<String,String> params = new HashMap<String,String>();
                params.put("taskId",getIntent().getStringExtra("taskId"));
                params.put("fuwuStatus",fuwuStatus);
                params.put("signUser",signUser);
                String reString = HttpUtil.doPost(TaskStopActivity.this,"task.do?method=doEndTask", params);
                ActionResult result = ToolUtil.parseResult(reString);
                if (result.isSuccess()) {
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

    class DataTask extends AsyncTask{
        List<Map<String,String>> rows = new ArrayList<Map<String,String>>();
        protected void onPostExecute(String result) {
            // dataList is appended to rather than replaced; after a failed load rows is still
            // empty, so the list is left as it was.
            dataList.addAll(rows);
            if(result.equals("success")){
                adapter.notifyDataSetChanged();
            }else if(result.equals("error")){
                showTip("加载人员信息失败！");
            }else{
                showTip(result);
            }
        }
        public String doInBackground(String... strs) {
            try {
                Map<String,String> params = new HashMap<String,String>();
                params.put("isStart","true");
                params.put("taskId",getIntent().getStringExtra("taskId"));
                String reString = HttpUtil.doPost(TaskStopActivity.this,"task.do?method=querySign", params);
                ActionResult result = ToolUtil.parseResult(reString);
                if (result.isSuccess()) {
                    // Rows are appended in onPostExecute, on the main thread. The list is refreshed
                    // only on "success".
                    rows.addAll(result.getResultList());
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
