/*
 * Drives paged loading for a CustListView placed inside a PullToRefreshLayout. init attaches a
 * status footer, the adapter and this object as the refresh listener, then starts a DataTask.
 * Pull-down and reload restart from page 1, and pull-up fetches the next page. Each DataTask asks
 * the activity for the page after pageIndex on a background thread. On the UI thread it merges the
 * result into the shared dataList, updates the footers and the layout's finish state, then calls
 * toLoadingComplete to compare the list size with dataCount.
 */
package com.galnoren.tdb.view.pull;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;
import com.galnoren.tdb.util.SysConstant;
import com.galnoren.tdb.view.LoadingScrollView;

import java.util.List;

/**
 * 列表滚动view
 * 
 */
@SuppressLint("NewApi")
public class PullLoadMoreView implements PullToRefreshLayout.OnRefreshListener {

    /**
     * Footer states for changeViewBoyStatus; any other value is treated like SUCCESS.
     */
    public static final int BOY_STATUS_SUCCESS = 0;
    public static final int BOY_STATUS_Loading = 1;
    public static final int BOY_STATUS_Fail = 2;

    BaseActivity baseActivity = null;
    CustListView listView = null;
    SimpleAdapter adapter = null;
    /**
     * The caller's list, bound to the adapter; this class clears it and appends to it.
     */
    List dataList = null;
    PullToRefreshLayout refreshLayout = null;

    /**
     * The expected total item count. toLoadingComplete compares it with dataList's size to decide
     * whether pull-up stays on; while it is 0, the first non-empty page ends paging.
     */
    int dataCount = 0;

    /**
     * True from the start of doInBackground until the end of onPostExecute.
     */
    boolean isLoading = false;

    /**
     * The last page requested; 0 means the next task fetches page 1.
     */
    int pageIndex = 0;
    /**
     * viewBoy is the footer with the spinner and status text; viewNoData is an extra footer added
     * on failure or when all data is loaded.
     */
    View viewBoy = null;
    View viewNoData = null;

    DataTask dataTask = null;

    View loading = null;
    LoadingScrollView loadingView = null;

    /**
     * Leaves listView, adapter and dataList null, and init dereferences all three.
     */
    public PullLoadMoreView(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    public PullLoadMoreView(BaseActivity baseActivity, CustListView listView, SimpleAdapter adapter, List dataList) {
        this.baseActivity = baseActivity;
        this.listView = listView;
        this.adapter = adapter;
        this.dataList = dataList;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void init() {
        viewBoy = baseActivity.getLayoutInflater().inflate(R.layout.public_boy_result_1, null);
        viewNoData = baseActivity.getLayoutInflater().inflate(R.layout.public_boy_result_2, null);

        // The cast fails unless the list's direct parent is the PullToRefreshLayout.
        refreshLayout = (PullToRefreshLayout)listView.getParent();
        refreshLayout.setOnRefreshListener(this);

        // The footer is added before setAdapter, an order that older ListView versions require.
        listView.addFooterView(viewBoy);
        listView.setAdapter(adapter);
        listView.setFooterDividersEnabled(false);
        changeViewBoyStatus(BOY_STATUS_Loading, "正在加载数据...");

        dataTask = new DataTask();
        dataTask.execute();

        // Pull-up is turned off shortly after the first load starts, if it is still loading.
        // onPostExecute turns it back on. The Handler must be created on a Looper thread.
        new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (dataTask.getStatus() != AsyncTask.Status.FINISHED)
                    listView.setCanPullUp(false);
            }
        }.sendEmptyMessageDelayed(0, 500);
    }

    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Resetting to 0 makes the task fetch page 1, whose handling in onPostExecute replaces the
        // list contents.
        pageIndex = 0;
        dataTask = new DataTask();
        dataTask.execute();

    }

    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

        // pageIndex is left as is, so the task fetches the page after the last one requested.
        dataTask = new DataTask();
        dataTask.execute();

    }

    /**
     * Example: with dataCount 45 and 20 items loaded, the footer reads "上拉加载剩余25条数据". Once 45 or
     * more items are loaded, load-more is finished, pull-up is disabled and the no-data footer is
     * added. A first page that leaves the list empty goes to toLoadNoneData instead.
     */
    public void toLoadingComplete(int pageIndex) {

        if (pageIndex == 1 && dataList.size() == 0) {

            toLoadNoneData();

        }
        else {

            int count = dataCount - dataList.size();
            if (count > 0) {
                refreshLayout.setFooterDymicText("上拉加载剩余" + count + "条数据");
            }
            else {
                refreshLayout.setFooterDymicText("没有更多数据了~");
                refreshLayout.notifyLoadComplete();

                listView.setCanPullUp(false);
                listView.addFooterView(viewNoData);
                adapter.notifyDataSetChanged();
            }

        }

    }

    private void toLoadNoneData() {

    }

    /**
     * Looks up the spinner and text in viewBoy on every call and wraps the spinner in a new
     * LoadingScrollView. Because hideAndStop clears the view's own animation, the new wrapper
     * still stops a rotation started by an earlier one. The text is set first, so Fail can replace
     * it when SysConstant.isNetWork is false.
     */
    private void changeViewBoyStatus(int boyStatus, String desc) {

        loading = viewBoy.findViewById(R.id.boy_loading);
        loadingView = new LoadingScrollView(baseActivity, loading);

        TextView txtDesc = (TextView)viewBoy.findViewById(R.id.txtDesc);
        txtDesc.setText(desc);

        if (boyStatus == BOY_STATUS_Loading) {
            viewBoy.setVisibility(View.VISIBLE);
            viewBoy.findViewById(R.id.boy_loading).setVisibility(View.VISIBLE);
            loadingView.showAndStart();
        }
        else if (boyStatus == BOY_STATUS_Fail) {
            loadingView.hideAndStop();
            viewBoy.findViewById(R.id.boy_loading).setVisibility(View.GONE);
            viewBoy.setVisibility(View.VISIBLE);
            listView.addFooterView(viewNoData);
            adapter.notifyDataSetChanged();

            if (!SysConstant.isNetWork) {
                txtDesc.setText("亲，您的网络好像有点问题哦~");
            }
        }
        else if (boyStatus == BOY_STATUS_SUCCESS) {
            loadingView.hideAndStop();
            viewBoy.setVisibility(View.GONE);
            // Removes both footers; reload adds viewBoy back before loading again.
            listView.removeFooterView(viewBoy);
            listView.removeFooterView(viewNoData);
            adapter.notifyDataSetChanged();
        }
        else {
            loadingView.hideAndStop();
            viewBoy.setVisibility(View.GONE);
            listView.removeFooterView(viewBoy);
            listView.removeFooterView(viewNoData);
            adapter.notifyDataSetChanged();
        }
    }

    class DataTask extends AsyncTask<Void, Void, List> {

        // The page this task fetched. onPostExecute goes by it, as pageIndex may have been undone
        // or reset meanwhile.
        int page;

        @Override
        protected List doInBackground(Void... params) {

            List data = null;
            try {
                isLoading = true;

                // Incremented before fetching and undone on an exception, so a retry asks for the
                // same page; a task cancelled by reload leaves the index reload reset alone. An
                // empty page comes back as null.
                pageIndex++;
                page = pageIndex;

                Thread.sleep(200);

                // Runs on the background thread, so getData must not touch views.
                data = baseActivity.getData(pageIndex);
                if (data == null || data.size() == 0) {

                    data = null;
                }

            }
            catch (Exception e) {
                e.printStackTrace();

                if (!isCancelled())
                    pageIndex--;
                data = null;
            }

            return data;
        }

        @Override
        protected void onPostExecute(List result) {
            super.onPostExecute(result);

            // Runs on the UI thread and turns pull-up back on, undoing the delayed check in init
            // or reload.
            listView.setCanPullUp(true);
            baseActivity.notifyDataSet();

            // For page 1 the footers are cleared with SUCCESS first. An empty result then switches
            // to Fail, which adds the no-data footer and keeps whatever dataList already holds.
            if (page == 1) {

                refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);

                changeViewBoyStatus(BOY_STATUS_SUCCESS, "");

                // After one second the layout is put back into its INIT state.
                new Handler() {

                    @Override
                    public void handleMessage(Message msg) {

                        refreshLayout.changeState(PullToRefreshLayout.INIT);
                    }
                }.sendEmptyMessageDelayed(0, 1000);

                if (result != null && result.size() > 0) {

                    if (page == 1) {
                        dataList.clear();
                    }
                    dataList.addAll(result);
                    adapter.notifyDataSetChanged();
                }
                else {
                    refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);

                    changeViewBoyStatus(BOY_STATUS_Fail, "未能加载到数据~");
                }
            }
            else {

                if (result != null && result.size() > 0) {

                    dataList.addAll(result);
                    adapter.notifyDataSetChanged();

                    listView.setSelection(listView.getFirstVisiblePosition() + 1);
                    refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);

                }
                else {
                    // If the fetch threw, pageIndex was already stepped back. An empty page keeps
                    // the increment, so the next pull asks for the page after it.
                    refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                }
            }

            // Runs after every result, page 1 included, to update the footer text and the
            // end-of-data state.
            toLoadingComplete(page);

            isLoading = false;
        }

    }

    /**
     * cancel(true) may interrupt the running fetch, and a cancelled AsyncTask does not call
     * onPostExecute. The catch also swallows the NullPointerException thrown when no task has been
     * created yet. After that, the list and footers are reset, init's delayed pull-up check is
     * repeated and page 1 is loaded.
     */
    public void reload() {

        try {
            dataTask.cancel(true);
        }
        catch (Exception e) {
        }

        dataList.clear();

        listView.addFooterView(viewBoy);
        listView.removeFooterView(viewNoData);
        adapter.notifyDataSetChanged();
        changeViewBoyStatus(BOY_STATUS_Loading, "正在加载数据...");

        new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (dataTask.getStatus() != AsyncTask.Status.FINISHED)
                    listView.setCanPullUp(false);
            }
        }.sendEmptyMessageDelayed(0, 500);

        // Reset just before the new task starts, so that task fetches page 1.
        pageIndex = 0;
        dataTask = new DataTask();
        dataTask.execute();

    }

    /**
     * toLoadingComplete reads this value after each load.
     */
    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public int getDataCount() {
        return dataCount;
    }
}
