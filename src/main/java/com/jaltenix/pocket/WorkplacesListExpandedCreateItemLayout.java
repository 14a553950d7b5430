/*
 * The expanded form of the create row: a name field, an add button and a close button, all
 * reporting to one listener with this layout as the argument. The add button and name field sit
 * inside a nested relativeLayout child, while the close button is a direct child. Each is captured
 * in addView as inflation attaches it.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.jaltenix.be.R;

public class WorkplacesListExpandedCreateItemLayout extends RelativeLayout {

    SLVButton addButton;
    SLVButton closeButton;
    EditText nameText;

    CreateItemListener listener;

    public interface CreateItemListener {
        void onAddClicked(WorkplacesListExpandedCreateItemLayout layout);
        void onCloseClicked(WorkplacesListExpandedCreateItemLayout layout);
    }

    public WorkplacesListExpandedCreateItemLayout(Context context) {
        super(context);
    }

    public WorkplacesListExpandedCreateItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorkplacesListExpandedCreateItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WorkplacesListExpandedCreateItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        switch (child.getId()) {
            case R.id.relativeLayout:
                RelativeLayout layout = (RelativeLayout) child;
                setAddButton((SLVButton) layout.findViewById(R.id.addButton));
                setNameText((EditText) layout.findViewById(R.id.nameText));
                break;
            case R.id.closeButton:
                setCloseButton((SLVButton) child);
                break;
        }
    }

    public SLVButton getAddButton() {
        return addButton;
    }

    public SLVButton getCloseButton() {
        return closeButton;
    }

    public EditText getNameText() {
        return nameText;
    }

    public void setAddButton(SLVButton addButton) {
        this.addButton = addButton;
        final WorkplacesListExpandedCreateItemLayout layout = this;
        // The click reads the listener when it happens and does nothing when none is set.
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onAddClicked(layout);
                }
            }
        });
    }

    public void setCloseButton(SLVButton closeButton) {
        this.closeButton = closeButton;
        final WorkplacesListExpandedCreateItemLayout layout = this;
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.onCloseClicked(layout);
                }
            }
        });
    }

    /**
     * One listener receives both add and close clicks; setting a new one replaces the previous one
     * for both buttons.
     */
    public void setListener(CreateItemListener listener) {
        this.listener = listener;
    }

    public void setNameText(EditText nameText) {
        this.nameText = nameText;
    }
}
