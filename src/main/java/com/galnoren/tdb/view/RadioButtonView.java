/*
 * A LinearLayout that works as a single-choice group. init inflates one item per label, each with
 * a normal image and a selected image, and a click on an item selects it. setTab is the only place
 * the selection changes: it records the index, shows the selected image on that item alone and
 * notifies the listener. setChecked reaches setTab only while the view is enabled, but clicks call
 * setTab directly.
 */
package com.galnoren.tdb.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnoren.tdb.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class RadioButtonView extends LinearLayout {

    /**
     * Holds one holder per label in insertion order, so a holder's position is the index passed to
     * setTab and to the listener.
     */
    List<ViewHolder> radioList = new ArrayList<ViewHolder>();
    /**
     * 0 before init and right after it.
     */
    private int checkIndex = 0;

    private OnChangeListener onChangeListener;

    class ViewHolder {

        public ImageView imgNormal;
        public ImageView imgSelected;
        public TextView textView;
    }

    public RadioButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RadioButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioButtonView(Context context) {
        super(context);
    }

    /**
     * Every label becomes one item, in order. The first item is then selected, which also fires
     * the listener if one is already set.
     */
    public void init(String... args) {
        for (int i = 0; i < args.length; i++) {
            // Copied into a final local so that each click listener captures its own item's index.
            final int index = i;

            View view = LayoutInflater.from(getContext()).inflate(R.layout.public_radio_button_item, null);

            final ViewHolder holder = new ViewHolder();

            holder.imgNormal = (ImageView) view.findViewById(R.id.imgRdoNormal);
            holder.imgSelected = (ImageView) view.findViewById(R.id.imgRdoSelect);
            holder.textView = (TextView) view.findViewById(R.id.txtDesc);
            holder.textView.setText(args[i]);
            radioList.add(holder);

            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    setTab(index);
                }
            });

            addView(view);
        }
        // With no labels radioList is empty, so get(0) in setTab throws IndexOutOfBoundsException.
        setTab(0);
    }

    /**
     * First resets every item to its normal image, then marks one. An index outside 0..size-1
     * throws at get. The listener fires even when the index equals the current one.
     */
    private void setTab(int index) {

        checkIndex = index;
        for (int i = 0; i < radioList.size(); i++) {

            ViewHolder view = radioList.get(i);
            view.imgSelected.setVisibility(View.GONE);
            view.imgNormal.setVisibility(View.VISIBLE);
        }

        radioList.get(index).imgSelected.setVisibility(View.VISIBLE);
        radioList.get(index).imgNormal.setVisibility(View.GONE);

        if (onChangeListener != null) {
            onChangeListener.onChange(index);
        }
    }

    /**
     * Mirrors the enabled state; setChecked is the only reader.
     */
    boolean isChange = true;

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        isChange = enabled;

    }

    public interface OnChangeListener {

        public void onChange(int index);
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    /**
     * Selects an item from code, firing the listener as a click would; does nothing while the view
     * is disabled.
     */
    public void setChecked(int checkIndex) {

        if (isChange) {
            setTab(checkIndex);
        }
    }

    public int getCheckIndex() {

        return checkIndex;
    }
}
