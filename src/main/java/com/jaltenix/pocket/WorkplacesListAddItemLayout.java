/*
 * Wraps a list row that holds a single add button and reports its taps, with this layout as
 * argument, to an AddItemLayoutListener. The button is captured when a child with id addButton is
 * inserted, and its setter attaches the click handler. That handler reads the listener at tap
 * time, so the listener may be set later.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jaltenix.be.R;

public class WorkplacesListAddItemLayout extends RelativeLayout {

  SLVButton addButton;
  AddItemLayoutListener onAddButtonClickedListener;

  public WorkplacesListAddItemLayout(Context context) {

    super(context);
  }

  public WorkplacesListAddItemLayout(Context context, AttributeSet attrs) {

    super(context, attrs);
  }

  public WorkplacesListAddItemLayout(Context context, AttributeSet attrs, int defStyle) {

    super(context, attrs, defStyle);
  }

  public WorkplacesListAddItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {

    super.addView(child, index, params);

    switch (child.getId()) {

      case R.id.addButton: {

        setAddButton((SLVButton) child);

        break;
      }

      default:
        break;
    }
  }

  public SLVButton getAddButton() {

    return addButton;
  }

  public AddItemLayoutListener getOnAddButtonClickedListener() {

    return onAddButtonClickedListener;
  }

  /**
   * Attaches the click handler on every call, so a button passed from outside addView is wired
   * too; a null argument throws at setOnClickListener.
   */
  public void setAddButton(SLVButton addButton) {

    this.addButton = addButton;

    // A final local that names this layout so the anonymous handler can capture it; it is the same
    // object as the class-qualified this.
    final WorkplacesListAddItemLayout layout;

    layout = this;

    addButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View target) {

        if (onAddButtonClickedListener != null) {

          onAddButtonClickedListener.onAddButtonClicked(layout);
        }
      }
    });
  }

  public void setOnAddButtonClickedListener(AddItemLayoutListener onAddButtonClickedListener) {

    this.onAddButtonClickedListener = onAddButtonClickedListener;
  }

  public interface AddItemLayoutListener {

    public void onAddButtonClicked(final WorkplacesListAddItemLayout layout);
  }
}
