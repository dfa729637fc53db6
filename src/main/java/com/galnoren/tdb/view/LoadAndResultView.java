/*
 * A LinearLayout that switches between a status panel (a spinning image plus a text line) and a
 * content view that the caller supplies. init inflates one of two layouts into the panel and finds
 * the spinner and text in it. It then hands the spinner to LoadingScrollView, which runs the
 * rotation. showAndStart and showNoneResult show the panel and hide the content view, and
 * hideAndStop does the reverse. All three use the fields that init fills, so none of them may run
 * before it.
 */
package com.galnoren.tdb.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnoren.tdb.R;
import com.galnoren.tdb.activity.common.BaseActivity;

/**
 * 加载中/结果提示view
 */
@SuppressLint("NewApi")
public class LoadAndResultView extends LinearLayout {

    /**
     * Values for theme; the four-argument init stores one, and the three-argument init reads
     * whatever is already set, which is THEME_NORMAL by default.
     */
    public static final int THEME_NORMAL = 0;
    public static final int THEME_SMALL = 1;

    /**
     * Passed on to LoadingScrollView, which needs it to load the rotation animation resource.
     */
    BaseActivity baseActivity;

    /**
     * Set by init and written back into txtDesc by each showAndStart, which replaces any text that
     * showNoneResult put there.
     */
    String loadingStr = "";

    View view = null;

    View loading = null;
    TextView txtDesc;
    LoadingScrollView loadingView = null;

    /**
     * Never added to this layout; it is only hidden while the panel shows and shown again by
     * hideAndStop.
     */
    View subView;
    int theme;

    public LoadAndResultView(Context context) {
        super(context);
        initView();
    }

    public LoadAndResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoadAndResultView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Reuses the current theme without changing it. Each call inflates and adds another child, so
     * call one init only once. It must run before any show or hide method.
     */
    public void init(BaseActivity baseActivity, String result, View subView) {
        this.baseActivity = baseActivity;
        this.subView = subView;
        loadingStr = result;
        // Only THEME_NORMAL and THEME_SMALL inflate a layout; any other value leaves view unset and
        // the lookups below fail.
        if (theme == THEME_NORMAL) {
            // Inflated with no parent, so the layout params of the XML root are dropped and
            // addView below applies this LinearLayout's defaults.
            view = LayoutInflater.from(getContext()).inflate(R.layout.public_load_and_result, null);
        }
        else if (theme == THEME_SMALL) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.public_load_and_result_small, null);
        }

        loading = view.findViewById(R.id.boy_loading);
        txtDesc = (TextView)view.findViewById(R.id.txtDesc);

        // addView appends, so a second init call would leave two panels side by side.
        addView(view);
        txtDesc.setText(loadingStr);

        // Created only after loading is found, because the wrapper keeps that view as the target
        // of its animation.
        loadingView = new LoadingScrollView(baseActivity, loading);
    }

    /**
     * Works like the three-argument init, but stores the given theme before the branch below picks
     * the layout.
     */
    public void init(BaseActivity baseActivity, String result, View subView, int theme) {
        this.baseActivity = baseActivity;
        this.subView = subView;
        loadingStr = result;
        this.theme = theme;

        if (theme == THEME_NORMAL) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.public_load_and_result, null);
        }
        else if (theme == THEME_SMALL) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.public_load_and_result_small, null);
        }

        loading = view.findViewById(R.id.boy_loading);
        txtDesc = (TextView)view.findViewById(R.id.txtDesc);

        addView(view);
        txtDesc.setText(loadingStr);

        loadingView = new LoadingScrollView(baseActivity, loading);
    }

    private void initView() {

    }

    /**
     * 无数据
     */
    public void showNoneResult(String result) {
        // Shows the panel with the given text but does not touch the spinner, so a rotation
        // started by showAndStart keeps running.
        setVisibility(View.VISIBLE);
        // Both this layout and the inflated panel must be made visible, because hideAndStop sets
        // both to GONE.
        view.setVisibility(View.VISIBLE);
        subView.setVisibility(View.GONE);

        txtDesc.setVisibility(View.VISIBLE);
        txtDesc.setText(result);

    }

    /**
     * 加载中
     */
    public void showAndStart() {
        setVisibility(View.VISIBLE);
        view.setVisibility(View.VISIBLE);

        loadingView.showAndStart();
        // hideAndStop sets the spinner and the text to GONE, so both are shown again here.
        loading.setVisibility(View.VISIBLE);
        txtDesc.setVisibility(View.VISIBLE);

        subView.setVisibility(View.GONE);

        txtDesc.setText(loadingStr);
    }

    /**
     * 显示结果
     */
    public void hideAndStop() {
        // Hides the whole panel and stops the rotation; the text keeps its value until the next
        // show call.
        setVisibility(View.GONE);
        view.setVisibility(View.GONE);

        loadingView.hideAndStop();
        loading.setVisibility(View.GONE);

        txtDesc.setVisibility(View.GONE);

        subView.setVisibility(View.VISIBLE);
    }

}
