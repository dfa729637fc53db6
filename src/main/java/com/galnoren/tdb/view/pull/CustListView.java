package com.galnoren.tdb.view.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉加载的ListView
 */
public class CustListView extends ListView implements Pullable {

    boolean canPullUp = true;

    public CustListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanPullUp(boolean canPullUp) {
        this.canPullUp = canPullUp;
    }

    // 第一项在顶部时可以下拉
    @Override
    public boolean canPullDown() {
        return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0);
    }

    // 最后一项在底部时可以上拉
    @Override
    public boolean canPullUp() {
        return canPullUp && (getChildCount() == 0
                || (getLastVisiblePosition() == getCount() - 1 && getChildAt(getChildCount() - 1).getBottom() <= getHeight()));
    }
}
