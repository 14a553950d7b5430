/*
 * A row in the workplaces list. The whole row is one select button that contains a trash icon, a
 * next arrow and a name label. When inflation adds the select button, the inner views are captured
 * and the name label's width is capped to the screen width. A click on the button is reported to
 * an optional listener together with this row.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;

public class WorkplacesListItemLayout extends RelativeLayout {
    SLVButton selectButton;
    ImageView trashImageView;
    TextView nameView;
    ImageView nextImageView;

    ItemSelectedListener onItemSelectedListener;

    public interface ItemSelectedListener {
        void onItemSelected(WorkplacesListItemLayout layout);
    }

    public WorkplacesListItemLayout(Context context) {
        super(context);
    }

    public WorkplacesListItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorkplacesListItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WorkplacesListItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        switch (child.getId()) {
            case R.id.selectButton:
                setSelectButton((SLVButton) child);
                setTrashImageView((ImageView) child.findViewById(R.id.trashImageView));
                setNextImageView((ImageView) child.findViewById(R.id.nextImageView));
                setNameView((TextView) child.findViewById(R.id.nameView));
                break;
        }
    }

    public TextView getNameView() {
        return nameView;
    }

    public ImageView getNextImageView() {
        return nextImageView;
    }

    public SLVButton getSelectButton() {
        return selectButton;
    }

    public ImageView getTrashImageView() {
        return trashImageView;
    }

    /**
     * Needs nextImageView already set, with a BitmapDrawable, or the cast or the call fails.
     * Example: a 1080 px wide screen at density 3 gives 20 dp = 60 px; five spacings take 300 px,
     * and an arrow 45 px wide leaves 1080 − 300 − 45 = 735 px for the name.
     */
    public void setNameView(TextView nameView) {
        this.nameView = nameView;
        // Limit the name to the screen width minus five 20dp spacings and the next arrow
        BitmapDrawable nextDrawable = (BitmapDrawable)nextImageView.getDrawable();
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int maxWidth = metrics.widthPixels - 5 * (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, metrics) - nextDrawable.getIntrinsicWidth();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)nameView.getLayoutParams();
        layoutParams.width = maxWidth;
        nameView.setLayoutParams(layoutParams);
    }

    public void setNextImageView(ImageView nextImageView) {
        this.nextImageView = nextImageView;
    }

    public void setOnItemSelectedListener(ItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public void setSelectButton(SLVButton selectButton) {
        this.selectButton = selectButton;
        final WorkplacesListItemLayout layout = this;
        // The listener is read at click time, so it may be set after inflation; a click with no
        // listener does nothing.
        selectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onItemSelectedListener != null) {
                    onItemSelectedListener.onItemSelected(layout);
                }
            }
        });
    }

    public void setTrashImageView(ImageView trashImageView) {
        this.trashImageView = trashImageView;
    }
}
