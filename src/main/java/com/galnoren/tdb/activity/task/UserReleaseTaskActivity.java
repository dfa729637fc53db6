/*
 * Shows the tasks released by the user whose id arrives in the launching intent's "userId" extra.
 * onCreate binds a SimpleAdapter over dataList, starts the loading view and runs DataTask, which
 * posts the id to queryReleaseByUserId and turns each returned task into display fields.
 * onPostExecute replaces dataList with the loaded rows, then shows the list, an empty message or
 * an error. Tapping a row opens TaskInfoActivity with every field of that row as string extras.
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

public class UserReleaseTaskActivity extends BaseActivity {

    ListView listView;
    private AsyncLoader loader;
    /**
     * Shared by the adapter, the row click handlers and DataTask; onPostExecute replaces its
     * contents as a whole.
     */
    List<Map<String,String>> dataList = new ArrayList<Map<String,String>>();
    SimpleAdapter adapter = null;
    LoadAndResultView loadAndResultView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_recommend_list);
        setTextView(R.id.txtTitle,"已发布任务");
        listView = (ListView) findViewById(R.id.listView);
        loader = new AsyncLoader(this,R.drawable.default_image);
        // Apart from name, which is read as it arrives, these keys are not sent by the server:
        // DataTask builds moneyStr and createDateStr and puts fmZhaopinCountStr and workTimeStr
        // into the "other" fields it merges into the row.
        adapter = new SimpleAdapter(this,dataList,R.layout.task_list_render,
                new String[] { "name","fmZhaopinCountStr","workTimeStr","moneyStr","createDateStr"},
                new int[] { R.id.txtName,R.id.txtZhaopinCount,R.id.txtContent,R.id.txtMoneyStr,R.id.txtCreateDateStr}){
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // createUser holds the releasing user's JSON; only its headFilePath is used here,
                // for the row's head image.
                String nowUser = dataList.get(position).get("createUser");
                Map<String,String> userMap = ToolUtil.jsonToMap(nowUser);
                //加载图片
                String headFilePath = userMap.get("headFilePath");
                loader.displayImage(headFilePath, (ImageView)view.findViewById(R.id.imgHead));
                //任务详情
                view.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        Map<String,String> map = dataList.get(position);
                        Intent intent = new Intent(UserReleaseTaskActivity.this,TaskInfoActivity.class);
                        // Every key becomes a string extra for TaskInfoActivity, including the
                        // merged "other" fields and the derived display strings.
                        Iterator<String>iterator =  map.keySet().iterator();
                        while(iterator.hasNext()){
                            String key = iterator.next();
                            String value = map.get(key);
                            intent.putExtra(key,value);
                        }
                        startActivity(intent);
                    }
                });
                //任务状态图标
                String status = dataList.get(position).get("status");
                ImageView imgStatus = (ImageView)view.findViewById(R.id.imgStatus);
                // Only statuses "2", "3" and "4" set an icon, choosing
                // icon_task_status_baoming_ing, icon_task_status_start_ing and
                // icon_task_status_yiwancheng in that order.
                if(status.equals("2")){
                    imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_task_status_baoming_ing));
                }else if(status.equals("3")){
                    imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_task_status_start_ing));
                }else if(status.equals("4")){
                    imgStatus.setImageDrawable(getResources().getDrawable(R.drawable.icon_task_status_yiwancheng));
                }
                String commendType = dataList.get(position).get("commendType");
                // contains matches anywhere in the string, so a commendType such as "12" also
                // shows imgJian; a missing commendType hides it.
                if(commendType!=null&&(commendType.contains("1")||commendType.contains("2"))){
                    view.findViewById(R.id.imgJian).setVisibility(View.VISIBLE);
                }else{
                    view.findViewById(R.id.imgJian).setVisibility(View.GONE);
                }
                return view;
            }
        };
        listView.setAdapter(adapter);
        loadAndResultView = (LoadAndResultView)findViewById(R.id.loadAndResultView);
        loadAndResultView.init(this,"正在加载任务信息...",listView);
        DataTask dataTask = new DataTask();
        loadAndResultView.showAndStart();
        dataTask.execute();
    }
    class DataTask extends AsyncTask{
        List<Map<String,String>> rows = new ArrayList<Map<String,String>>();
        protected void onPostExecute(String result) {
            // The loading view is stopped on every outcome before any result or message is shown.
            loadAndResultView.hideAndStop();
            if(result.equals("success")){
                // Clearing first makes each load replace the list instead of adding to it; an
                // empty successful load shows the no-result message instead of refreshing.
                dataList.clear();
                dataList.addAll(rows);
                if(dataList.size()==0){
                    loadAndResultView.showNoneResult("没有找到任务列表~");
                }else{
                    adapter.notifyDataSetChanged();
                }
            }else if(result.equals("error")){
                loadAndResultView.showNoneResult("加载任务信息失败！");
            }else{
                showTip(result);
            }
        }
        public String doInBackground(String... strs) {
            try {
                Map<String,String> params = new HashMap<String,String>();
                String userId = getIntent().getStringExtra("userId");
                params.put("userId",userId);
                String reString = HttpUtil.doPost(UserReleaseTaskActivity.this,"task.do?method=queryReleaseByUserId", params);
                ActionResult result = ToolUtil.parseResult(reString);
                if (result.isSuccess()) {
                	List<Map<String,String>> resultList = result.getResultList();
                	if(resultList!=null&&resultList.size()>0){
                		// One formatter serves every row; the "0.00" pattern gives two decimals,
                		// so money "12.5" becomes "12.50" and "8" becomes "8.00".
                		DecimalFormat decimalFormat = new DecimalFormat("0.00");
                	    for(Map<String,String> map:resultList){
                	    	// Each task carries extra fields as a JSON string under "other"; they
                	    	// are parsed here, given two derived strings and later merged into the
                	    	// row.
                	    	Map<String,String> otherMap = ToolUtil.jsonToMap(map.get("other"));
                	    	String taskMoneyStr = map.get("money");
                	    	//创建时间
                	    	String createDateStr = ToolUtil.timeToStr(map.get("createDate"),"yyyy-MM-dd HH:mm:ss");
                	    	// The creation time is rendered with ToolUtil.timeToStr in the full
                	    	// date-time pattern and followed by " 发布".
                	    	map.put("createDateStr",createDateStr+" 发布");
                	    	try{
                	    		// If money does not parse as a number, the catch keeps the raw
                	    		// string, still followed by fmPayForDesc.
                	    		double  money = Double.parseDouble(taskMoneyStr);
                	    		taskMoneyStr = decimalFormat.format(money);
                	    		map.put("moneyStr",taskMoneyStr+otherMap.get("fmPayForDesc"));
                	    	}catch(Exception e){
                	    		map.put("moneyStr",map.get("money")+otherMap.get("fmPayForDesc"));
                	    	}
                            // Example: fmZhaopinCount "5" gives "招聘5人". The work time joins
                            // fmStartDate and fmEndDate with " ~ ", each converted from yyyy-MM-dd
                            // HH:mm:ss to MM-dd.
                            otherMap.put("fmZhaopinCountStr","招聘"+otherMap.get("fmZhaopinCount")+"人");
                            otherMap.put("workTimeStr","工作时间："+ToolUtil.convertTime(otherMap.get("fmStartDate"), "yyyy-MM-dd HH:mm:ss", "MM-dd")+" ~ "+ToolUtil.convertTime(otherMap.get("fmEndDate"), "yyyy-MM-dd HH:mm:ss", "MM-dd"));
                	    	// putAll copies every field of other into the row and overwrites any
                	    	// top-level key of the same name, so the adapter and the detail intent
                	    	// read them as plain row fields.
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
