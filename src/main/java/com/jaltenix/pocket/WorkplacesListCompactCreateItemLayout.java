/*
 * A list row that shows a single expand button and forwards its click to a listener, passing the
 * row itself. The button is captured as inflation adds it, and the listener can be set before or
 * after that, because it is only read when a click happens.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jaltenix.be.R;

public class WorkplacesListCompactCreateItemLayout extends RelativeLayout {

    SLVButton expandButton;
    ExpandButtonClickedListener onExpandButtonClickedListener;

    public interface ExpandButtonClickedListener {
        void onExpandButtonClicked(WorkplacesListCompactCreateItemLayout workplaceListCreateItemLayout);
    }

    public WorkplacesListCompactCreateItemLayout(Context context) {
        super(context);
    }

    public WorkplacesListCompactCreateItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorkplacesListCompactCreateItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WorkplacesListCompactCreateItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        switch (child.getId()) {
            case R.id.expandButton:
                setExpandButton((SLVButton) child);
                break;
        }
    }

    public SLVButton getExpandButton() {
        return expandButton;
    }

    public ExpandButtonClickedListener getOnExpandButtonClickedListener() {
        return onExpandButtonClickedListener;
    }

    public void setExpandButton(SLVButton expandButton) {
        this.expandButton = expandButton;
        final WorkplacesListCompactCreateItemLayout layout = this;
        // The field is read at click time, so a listener set later still receives clicks, and with
        // no listener a click does nothing.
        expandButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onExpandButtonClickedListener != null) {
                    onExpandButtonClickedListener.onExpandButtonClicked(layout);
                }
            }
        });
    }

    public void setOnExpandButtonClickedListener(ExpandButtonClickedListener onExpandButtonClickedListener) {
        this.onExpandButtonClickedListener = onExpandButtonClickedListener;
    }
}
