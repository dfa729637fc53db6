/*
 * Wraps one view and a rotate animation loaded from a resource, using a linear interpolator so the
 * speed stays constant. showAndStart starts the animation on the view and hideAndStop clears it.
 * Neither method changes visibility; the callers handle that.
 */
package com.galnoren.tdb.view;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;

/**
 * 加载中旋转动画
 */
public class LoadingScrollView {

    private BaseActivity baseActivity= null;

    private RotateAnimation refreshingAnimation;
    private View refreshingView;

    public LoadingScrollView(BaseActivity baseActivity, View loading) {
        this.baseActivity = baseActivity;
        this.refreshingView = loading;

        // The cast throws ClassCastException unless the resource's root element is a rotate
        // animation.
        refreshingAnimation = (RotateAnimation) AnimationUtils.loadAnimation(baseActivity, R.anim.pull_rotating);
        refreshingAnimation.setInterpolator(new LinearInterpolator());
    }

    // 加载中
    public void showAndStart() {
        refreshingView.startAnimation(refreshingAnimation);
    }

    // 结束加载
    public void hideAndStop() {
        // clearAnimation acts on the view itself, so it stops whatever animation is running there.
        refreshingView.clearAnimation();
    }
}
