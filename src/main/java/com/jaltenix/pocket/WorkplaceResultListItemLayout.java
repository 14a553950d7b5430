/*
 * Holds one product row of a result list. It keeps its image, text, stock, price and quantity
 * views as the layout inflates them and reports delete, plus and minus taps and count edits to an
 * ItemLayoutListener. Direct children are matched by id, while the price and quantity controls are
 * looked up inside their container children. Each handler reads the listener when it fires, so
 * setListener may come before or after inflation.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;

public class WorkplaceResultListItemLayout extends RelativeLayout {

  /**
   * Each callback receives the row that raised it, so one listener can serve every row in a list.
   */
  public interface ItemLayoutListener {

    public void onDeleteClicked(final WorkplaceResultListItemLayout item);

    /**
     * text is the raw text of countText when its editor action fires. It is not parsed or
     * range-checked here.
     */
    public void onCountChanged(final WorkplaceResultListItemLayout item, final String text);

    public void onExpandClicked(final WorkplaceResultListItemLayout item);

    public void onMinusClicked(final WorkplaceResultListItemLayout item);

    public void onPriceTextChanged(final WorkplaceResultListItemLayout item, final String text);

    public void onPlusClicked(final WorkplaceResultListItemLayout item);

    public void onCommentTextChanged(final WorkplaceResultListItemLayout item, final String text);
  }

  /**
   * Null until setListener is called, and every event is dropped while it is null.
   */
  ItemLayoutListener listener;

  ImageView productImageView;
  TextView titleView;
  TextView referenceView;
  TextView summaryView;
  SLVButton deleteButton;
  ImageView stockImageView;
  TextView priceView;
  SLVButton minusButton;
  EditText countText;
  SLVButton plusButton;
  TextView totalPriceView;

  public WorkplaceResultListItemLayout(Context context) {

    super(context);
  }

  public WorkplaceResultListItemLayout(Context context, AttributeSet attrs) {

    super(context, attrs);
  }

  public WorkplaceResultListItemLayout(Context context, AttributeSet attrs, int defStyle) {

    super(context, attrs, defStyle);
  }

  public WorkplaceResultListItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Runs the normal RelativeLayout insertion first, then keeps a reference to the child if its id
   * is one of the known ones; a child with any other id is only attached.
   */
  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {

    super.addView(child, index, params);

    switch (child.getId()) {

      case R.id.productImageView: {

        setProductImageView((ImageView) child);

        break;
      }

      case R.id.titleView: {

        setTitleView((TextView) child);

        break;
      }

      case R.id.referenceView: {

        setReferenceView((TextView) child);

        break;
      }

      case R.id.summaryView: {

        setSummaryView((TextView) child);

        break;
      }

      // The delete handler is attached here, not in setDeleteButton, so a button passed to the
      // setter directly is not wired.
      case R.id.deleteButton: {

        setDeleteButton((SLVButton) child);

        deleteButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View target) {

            onDeleteClicked();
          }
        });

        break;
      }

      case R.id.stockImageView: {

        setStockImageView((ImageView) child);

        break;
      }

      // priceLayout is a container; only its priceView is kept, found with findViewById.
      case R.id.priceLayout: {

        RelativeLayout layout;

        layout = (RelativeLayout) child;

        setPriceView((TextView) layout.findViewById(R.id.priceView));

        break;
      }

      // The quantity controls sit inside totalLayout. minusButton and plusButton must exist there,
      // because their click listeners are set without a null check; countText gets its editor
      // callback through setCountText.
      case R.id.totalLayout: {

        RelativeLayout totalLayout;

        totalLayout = (RelativeLayout) child;

        setMinusButton((SLVButton) totalLayout.findViewById(R.id.minusButton));
        setCountText((EditText) totalLayout.findViewById(R.id.countText));
        setPlusButton((SLVButton) totalLayout.findViewById(R.id.plusButton));
        setTotalPriceView((TextView) totalLayout.findViewById(R.id.totalPriceView));

        minusButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View target) {

            onMinusClicked();
          }
        });

        plusButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View target) {

            onPlusClicked();
          }
        });

        break;
      }

      default:
        break;
    }
  }

  /**
   * Like onPlusClicked and onMinusClicked below, this forwards the tap only when a listener is
   * set.
   */
  void onDeleteClicked() {

    if (listener != null) {

      listener.onDeleteClicked(this);
    }
  }

  void onPlusClicked() {

    if (listener != null) {

      listener.onPlusClicked(this);
    }
  }

  void onMinusClicked() {

    if (listener != null) {

      listener.onMinusClicked(this);
    }
  }

  public android.widget.EditText getCountText() {

    return countText;
  }

  public SLVButton getDeleteButton() {

    return deleteButton;
  }

  public SLVButton getMinusButton() {

    return minusButton;
  }

  public SLVButton getPlusButton() {

    return plusButton;
  }

  public TextView getPriceView() {

    return priceView;
  }

  public ImageView getProductImageView() {

    return productImageView;
  }

  public TextView getReferenceView() {

    return referenceView;
  }

  public ImageView getStockImageView() {

    return stockImageView;
  }

  public TextView getSummaryView() {

    return summaryView;
  }

  public TextView getTitleView() {

    return titleView;
  }

  public TextView getTotalPriceView() {

    return totalPriceView;
  }

  /**
   * The runnable reads the captured EditText each time it runs and forwards its text unparsed. An
   * empty field arrives as an empty string, so converting it to a count is left to the listener.
   */
  public void setCountText(final EditText countText) {

    this.countText = countText;

    NavigationController.bindSearchField(this, countText, EditorInfo.IME_ACTION_DONE, new Runnable() {

      @Override
      public void run() {

        if (listener != null) {

          listener.onCountChanged(WorkplaceResultListItemLayout.this, countText.getText().toString());
        }
      }
    });
  }

  public void setDeleteButton(SLVButton deleteButton) {

    this.deleteButton = deleteButton;
  }

  /**
   * Replaces any earlier listener; passing null silences the row.
   */
  public void setListener(ItemLayoutListener listener) {

    this.listener = listener;
  }

  public void setMinusButton(SLVButton minusButton) {

    this.minusButton = minusButton;
  }

  public void setPlusButton(SLVButton plusButton) {

    this.plusButton = plusButton;
  }

  public void setPriceView(TextView priceView) {

    this.priceView = priceView;
  }

  public void setProductImageView(ImageView productImageView) {

    this.productImageView = productImageView;
  }

  public void setReferenceView(TextView referenceView) {

    this.referenceView = referenceView;
  }

  public void setStockImageView(ImageView stockImageView) {

    this.stockImageView = stockImageView;
  }

  public void setSummaryView(TextView summaryView) {

    this.summaryView = summaryView;
  }

  public void setTitleView(TextView titleView) {

    this.titleView = titleView;
  }

  public void setTotalPriceView(TextView totalPriceView) {

    this.totalPriceView = totalPriceView;
  }
}
