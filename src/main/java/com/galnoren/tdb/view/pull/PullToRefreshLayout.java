package com.galnoren.tdb.view.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnoren.tdb.R;

/**
 * 下拉刷新、上拉加载布局，内容view需实现Pullable
 */
public class PullToRefreshLayout extends RelativeLayout {

    // 状态：初始、释放刷新、正在刷新、释放加载、正在加载、完成
    public static final int INIT = 0;
    public static final int RELEASE_TO_REFRESH = 1;
    public static final int REFRESHING = 2;
    public static final int RELEASE_TO_LOAD = 3;
    public static final int LOADING = 4;
    public static final int DONE = 5;

    // 结果：成功、失败
    public static final int SUCCEED = 0;
    public static final int FAIL = 1;

    // 手指移动距离与拉动距离之比
    private static final float RATIO = 2;

    private int state = INIT;
    private OnRefreshListener mListener;

    private float lastY;
    private boolean pulled;
    private float pullDownY = 0;
    private float pullUpY = 0;
    private float refreshDist;
    private float loadmoreDist;

    private String footerText;
    private boolean loadComplete = false;

    private Animation rotateAnimation;
    private Animation refreshingAnimation;

    private View headView, contentView, footView;
    private View pullView, refreshingView, pullUpView, loadingView;
    private ImageView refreshStateImageView, loadStateImageView;
    private TextView refreshStateTextView, loadStateTextView;

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    // 回弹：正在刷新/加载时停在头/尾高度，否则回到0
    private final Runnable hider = new Runnable() {
        public void run() {
            float toDown = state == REFRESHING ? refreshDist : 0;
            float toUp = state == LOADING ? -loadmoreDist : 0;
            pullDownY = approach(pullDownY, toDown);
            pullUpY = approach(pullUpY, toUp);
            requestLayout();
            if (pullDownY != toDown || pullUpY != toUp) {
                postDelayed(this, 10);
            }
            else if (state == DONE) {
                changeState(INIT);
            }
        }
    };

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.pull_reverse_anim);
        refreshingAnimation = AnimationUtils.loadAnimation(context, R.anim.pull_rotating);
        refreshingAnimation.setInterpolator(new LinearInterpolator());
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof Pullable) {
                contentView = getChildAt(i);
            }
        }
        headView = findViewById(R.id.head_view);
        if (headView == null) {
            headView = LayoutInflater.from(getContext()).inflate(R.layout.public_pull_refresh_head, this, false);
            addView(headView);
        }
        footView = findViewById(R.id.loadmore_view);
        if (footView == null) {
            footView = LayoutInflater.from(getContext()).inflate(R.layout.public_pull_load_more, this, false);
            addView(footView);
        }
        refreshDist = headView.getLayoutParams().height;
        loadmoreDist = footView.getLayoutParams().height;

        pullView = headView.findViewById(R.id.pull_icon);
        refreshingView = headView.findViewById(R.id.refreshing_icon);
        refreshStateTextView = (TextView) headView.findViewById(R.id.state_tv);
        refreshStateImageView = (ImageView) headView.findViewById(R.id.state_iv);
        pullUpView = footView.findViewById(R.id.pullup_icon);
        loadingView = footView.findViewById(R.id.loading_icon);
        loadStateTextView = (TextView) footView.findViewById(R.id.loadstate_tv);
        loadStateImageView = (ImageView) footView.findViewById(R.id.loadstate_iv);
        changeState(INIT);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int offset = (int) (pullDownY + pullUpY);
        int contentBottom = offset + contentView.getMeasuredHeight();
        headView.layout(0, offset - headView.getMeasuredHeight(), headView.getMeasuredWidth(), offset);
        contentView.layout(0, offset, contentView.getMeasuredWidth(), contentBottom);
        footView.layout(0, contentBottom, footView.getMeasuredWidth(), contentBottom + footView.getMeasuredHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                pulled = false;
                removeCallbacks(hider);
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = (ev.getY() - lastY) / RATIO;
                lastY = ev.getY();
                Pullable pullable = (Pullable) contentView;
                if (pullDownY > 0 || (dy > 0 && pullUpY == 0 && state != LOADING && pullable.canPullDown())) {
                    pullDownY = Math.max(0, pullDownY + dy);
                }
                else if (pullUpY < 0 || (dy < 0 && state != REFRESHING && pullable.canPullUp())) {
                    pullUpY = Math.min(0, pullUpY + dy);
                }
                else {
                    break;
                }
                pulled |= pullDownY > 8 || pullUpY < -8;
                requestLayout();
                if (state == DONE) {
                    changeState(INIT);
                }
                if (state == INIT && pullDownY >= refreshDist) {
                    changeState(RELEASE_TO_REFRESH);
                }
                else if (state == RELEASE_TO_REFRESH && pullDownY < refreshDist) {
                    changeState(INIT);
                }
                else if (state == INIT && -pullUpY >= loadmoreDist) {
                    changeState(RELEASE_TO_LOAD);
                }
                else if (state == RELEASE_TO_LOAD && -pullUpY < loadmoreDist) {
                    changeState(INIT);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (state == RELEASE_TO_REFRESH) {
                    changeState(REFRESHING);
                    if (mListener != null) {
                        mListener.onRefresh(this);
                    }
                }
                else if (state == RELEASE_TO_LOAD) {
                    changeState(LOADING);
                    if (mListener != null) {
                        mListener.onLoadMore(this);
                    }
                }
                post(hider);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (state == RELEASE_TO_REFRESH || state == RELEASE_TO_LOAD) {
                    changeState(INIT);
                }
                post(hider);
                break;
        }
        // 拉动时不把事件交给内容view（防止滚动或点击）
        if (pulled) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * 刷新结束
     * 
     * @param refreshResult SUCCEED或FAIL
     */
    public void refreshFinish(int refreshResult) {
        refreshingView.clearAnimation();
        refreshingView.setVisibility(View.GONE);
        refreshStateImageView.setVisibility(View.VISIBLE);
        refreshStateTextView.setText(refreshResult == SUCCEED ? R.string.refresh_succeed : R.string.refresh_fail);
        refreshStateImageView.setImageResource(refreshResult == SUCCEED ? R.drawable.pull_refresh_succeed : R.drawable.pull_refresh_failed);
        finish();
    }

    /**
     * 加载结束
     * 
     * @param loadResult SUCCEED或FAIL
     */
    public void loadmoreFinish(int loadResult) {
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);
        loadStateImageView.setVisibility(View.VISIBLE);
        loadStateTextView.setText(loadResult == SUCCEED ? R.string.load_succeed : R.string.load_fail);
        loadStateImageView.setImageResource(loadResult == SUCCEED ? R.drawable.pull_load_succeed : R.drawable.pull_load_failed);
        finish();
    }

    // 显示结果1秒后回弹
    private void finish() {
        state = DONE;
        removeCallbacks(hider);
        postDelayed(hider, 1000);
    }

    // 上拉时底部显示的文字
    public void setFooterDymicText(String text) {
        footerText = text;
        if (state == INIT) {
            loadStateTextView.setText(text);
        }
    }

    // 没有更多数据：隐藏上拉箭头，刷新后恢复
    public void notifyLoadComplete() {
        loadComplete = true;
        if (state == INIT) {
            pullUpView.setVisibility(View.GONE);
        }
    }

    public void changeState(int to) {
        state = to;
        switch (state) {
            case INIT:
                refreshStateImageView.setVisibility(View.GONE);
                refreshStateTextView.setText(R.string.pull_to_refresh);
                pullView.clearAnimation();
                pullView.setVisibility(View.VISIBLE);
                refreshingView.clearAnimation();
                refreshingView.setVisibility(View.GONE);
                loadStateImageView.setVisibility(View.GONE);
                if (footerText != null) {
                    loadStateTextView.setText(footerText);
                }
                else {
                    loadStateTextView.setText(R.string.pullup_to_load);
                }
                pullUpView.clearAnimation();
                pullUpView.setVisibility(loadComplete ? View.GONE : View.VISIBLE);
                loadingView.clearAnimation();
                loadingView.setVisibility(View.GONE);
                break;
            case RELEASE_TO_REFRESH:
                refreshStateTextView.setText(R.string.release_to_refresh);
                pullView.startAnimation(rotateAnimation);
                break;
            case REFRESHING:
                loadComplete = false;
                pullView.clearAnimation();
                pullView.setVisibility(View.INVISIBLE);
                refreshingView.setVisibility(View.VISIBLE);
                refreshingView.startAnimation(refreshingAnimation);
                refreshStateTextView.setText(R.string.refreshing);
                break;
            case RELEASE_TO_LOAD:
                loadStateTextView.setText(R.string.release_to_load);
                pullUpView.startAnimation(rotateAnimation);
                break;
            case LOADING:
                pullUpView.clearAnimation();
                pullUpView.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                loadingView.startAnimation(refreshingAnimation);
                loadStateTextView.setText(R.string.loading);
                break;
        }
    }

    private static float approach(float from, float to) {
        float step = Math.max(5, Math.abs(to - from) / 5);
        return Math.abs(to - from) <= step ? to : from + Math.signum(to - from) * step;
    }
}
