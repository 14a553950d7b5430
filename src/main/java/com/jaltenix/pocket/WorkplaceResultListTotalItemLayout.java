/*
 * Base for the total row at the end of a result list. It keeps the total price view and the
 * estimate, send and share buttons, and reports taps on those buttons to a
 * TotalItemLayoutListener. The price view is found inside a container child with id relativeLayout
 * or superview, while the three buttons are matched as direct children. Unlike the other row
 * layouts, each button setter attaches its own click handler. The listener interface also carries
 * the estimate form's events, which the estimate subclass raises through the same listener field.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;

public class WorkplaceResultListTotalItemLayout extends RelativeLayout {

  /**
   * Every callback receives the row typed as this base class, so a listener that needs the
   * estimate fields must cast to the subclass.
   */
  public interface TotalItemLayoutListener {

    public void onEstimateClicked(final WorkplaceResultListTotalItemLayout totalItemLayout);

    public void onSendClicked(final WorkplaceResultListTotalItemLayout totalItemLayout);

    public void onShareClicked(final WorkplaceResultListTotalItemLayout totalItemLayout);

    public void onDateClicked(final WorkplaceResultListTotalItemLayout totalItemLayout);

    public void onValidityDateClicked(final WorkplaceResultListTotalItemLayout totalItemLayout);

    public void onSignatureClicked(final WorkplaceResultListTotalItemLayout totalItemLayout);

    public void onSignatureImageClicked(final WorkplaceResultListTotalItemLayout totalItemLayout);

    public void onAddOtherClicked(final WorkplaceResultListTotalItemLayout totalItemLayout);

    public void onVatClicked(final WorkplaceResultListTotalItemLayout totalItemLayout);

    public void onPdfClicked(final WorkplaceResultListTotalItemLayout totalItemLayout);

    public void onEstimateIdChanged(final WorkplaceResultListTotalItemLayout totalItemLayout, final String text);

    public void onWorkplaceIdChanged(final WorkplaceResultListTotalItemLayout totalItemLayout, final String text);

    public void onClientLastnameChanged(final WorkplaceResultListTotalItemLayout item, final String text);

    public void onClientFirstnameChanged(final WorkplaceResultListTotalItemLayout item, final String text);

    public void onClientAddressChanged(final WorkplaceResultListTotalItemLayout item, final String text);

    public void onClientAddress2Changed(final WorkplaceResultListTotalItemLayout item, final String text);

    public void onClientZipCodeChanged(final WorkplaceResultListTotalItemLayout item, final String text);

    public void onClientCityChanged(final WorkplaceResultListTotalItemLayout item, final String text);

    public void onPlaceChanged(final WorkplaceResultListTotalItemLayout item, final String text);

    public void onPaymentChanged(final WorkplaceResultListTotalItemLayout item, final String text);

    public void onSignatureChanged(final WorkplaceResultListTotalItemLayout item, final String text);

    public void onReductionPriceTitleChanged(final WorkplaceResultListTotalItemLayout item, final String text);

    public void onReductionPriceChanged(final WorkplaceResultListTotalItemLayout item, final String text);
  }

  /**
   * Package-private so the estimate subclass can report through it; while it is null, every event
   * is dropped.
   */
  TotalItemLayoutListener listener;
  TextView totalPriceView;
  SLVButton estimateButton;
  SLVButton sendButton;
  SLVButton shareButton;

  public WorkplaceResultListTotalItemLayout(Context context) {

    super(context);
  }

  public WorkplaceResultListTotalItemLayout(Context context, AttributeSet attrs) {

    super(context, attrs);
  }

  public WorkplaceResultListTotalItemLayout(Context context, AttributeSet attrs, int defStyle) {

    super(context, attrs, defStyle);
  }

  public WorkplaceResultListTotalItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * The estimate subclass calls this through super.addView before running its own switch, so this
   * switch runs first for every child, including the shared container ids.
   */
  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {

    super.addView(child, index, params);

    switch (child.getId()) {

      case R.id.relativeLayout:
      case R.id.superview: {

        RelativeLayout relativeLayout;

        relativeLayout = (RelativeLayout) child;
        // findViewById searches the container's descendants and returns null when the id is
        // absent, leaving totalPriceView null.
        setTotalPriceView((TextView) relativeLayout.findViewById(R.id.totalPriceView));

        break;
      }

      case R.id.estimateButton: {

        setEstimateButton((SLVButton) child);

        break;
      }

      case R.id.sendButton: {

        setSendButton((SLVButton) child);

        break;
      }

      case R.id.shareButton: {

        setShareButton((SLVButton) child);

        break;
      }

      default:
        break;
    }
  }

  public SLVButton getEstimateButton() {

    return estimateButton;
  }

  public SLVButton getSendButton() {

    return sendButton;
  }

  public SLVButton getShareButton() {

    return shareButton;
  }

  public TextView getTotalPriceView() {

    return totalPriceView;
  }

  /**
   * The click methods read the listener at tap time, so setListener may be called after the
   * buttons are bound.
   */
  void onEstimateClicked() {

    if (listener != null) {

      listener.onEstimateClicked(this);
    }
  }

  void onSendClicked() {

    if (listener != null) {

      listener.onSendClicked(this);
    }
  }

  void onShareClicked() {

    if (listener != null) {

      listener.onShareClicked(this);
    }
  }

  /**
   * Because the handler is attached here, any button passed in, whether from addView or from
   * outside, reports taps. A null argument throws at setOnClickListener.
   */
  public void setEstimateButton(SLVButton estimateButton) {

    this.estimateButton = estimateButton;

    estimateButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View target) {

        onEstimateClicked();
      }
    });
  }

  /**
   * Shared with the estimate subclass, whose extra callbacks go to the same object.
   */
  public void setListener(TotalItemLayoutListener listener) {

    this.listener = listener;
  }

  public void setSendButton(SLVButton sendButton) {

    this.sendButton = sendButton;

    sendButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View target) {

        onSendClicked();
      }
    });
  }

  public void setShareButton(SLVButton shareButton) {

    this.shareButton = shareButton;

    shareButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View target) {

        onShareClicked();
      }
    });
  }

  public void setTotalPriceView(TextView totalPriceView) {

    this.totalPriceView = totalPriceView;
  }
}
