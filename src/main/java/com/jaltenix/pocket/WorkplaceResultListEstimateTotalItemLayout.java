/*
 * Binds the editable fields and buttons of an estimate form, all found inside one container child,
 * and turns each edit or tap into a call on the listener inherited from the total-row layout.
 * During inflation, the parent class's addView runs first and picks up the total price view for
 * the container. This class's addView then looks up every other subview in that same container,
 * stores each one through its setter and attaches the click handlers. Text setters register a
 * callback that reads the field when it runs and forwards the text, tagged with this layout, to
 * the listener. Button taps go through package-private click methods that do the same null check.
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

/**
 * Extends the total row with estimate fields. The listener and totalPriceView come from the parent
 * class, so every event raised here goes to the inherited TotalItemLayoutListener, with this
 * layout passed as the parent type.
 */
public class WorkplaceResultListEstimateTotalItemLayout extends WorkplaceResultListTotalItemLayout {

  /**
   * Text inputs whose setters also register an editor-action callback; each stays null until
   * addView finds the container child.
   */
  EditText estimateIdText;
  EditText workplaceIdText;
  EditText clientLastnameText;

  EditText clientFirstnameText;
  EditText clientAddressText;
  EditText clientAddress2Text;
  EditText clientZipCodeText;

  EditText clientCityText;
  EditText placeText;
  /**
   * Buttons receive their click handlers only in addView, not in their setters.
   */
  SLVButton dateButton;
  EditText paymentText;

  SLVButton validityDateButton;
  EditText signatureText;

  SLVButton signatureButton;
  ImageView signatureImageView;
  /**
   * otherContainer and the three price views are only stored and returned; this class neither
   * fills them nor listens to them.
   */
  RelativeLayout otherContainer;

  SLVButton addOtherButton;
  EditText reductionPriceTitleText;
  EditText reductionPriceText;

  SLVButton vatButton;
  SLVButton pdfButton;

  TextView otherPriceView;
  TextView reductionPriceView;

  TextView priceView;

  public WorkplaceResultListEstimateTotalItemLayout(Context context) {

    super(context);
  }

  public WorkplaceResultListEstimateTotalItemLayout(Context context, AttributeSet attrs) {

    super(context, attrs);
  }

  public WorkplaceResultListEstimateTotalItemLayout(Context context, AttributeSet attrs, int defStyle) {

    super(context, attrs, defStyle);
  }

  public WorkplaceResultListEstimateTotalItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Reports a tap on dateButton. Like the other click methods below, it does nothing when no
   * listener is set, and it passes this layout so one listener can serve many rows.
   */
  void onDateButtonClicked() {

    if (listener != null) {

      listener.onDateClicked(this);
    }
  }

  /**
   * Called for each child as the layout is built. super.addView is the total-row layout's
   * override, so it attaches the child and, for these same two ids, sets totalPriceView before the
   * switch below binds the estimate views. A child with any other id is only attached.
   */
  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {

    super.addView(child, index, params);

    switch (child.getId()) {

      case R.id.relativeLayout:
      // Both ids accept the same container. Every view looked up below must exist inside it: the
      // click listeners are set on the lookup results without a null check, so a missing
      // dateButton, for example, throws here.
      case R.id.superview: {

        RelativeLayout relativeLayout;

        relativeLayout = (RelativeLayout) child;

        // The text setters run first, and each registers its own editor-action callback as well as
        // storing the field.
        setEstimateIdText((EditText) relativeLayout.findViewById(R.id.estimateIdText));
        setWorkplaceIdText((EditText) relativeLayout.findViewById(R.id.workplaceIdText));
        setClientLastnameText((EditText) relativeLayout.findViewById(R.id.nameText));

        setClientFirstnameText((EditText) relativeLayout.findViewById(R.id.firstNameText));
        setClientAddressText((EditText) relativeLayout.findViewById(R.id.addressText));
        setClientAddress2Text((EditText) relativeLayout.findViewById(R.id.address2Text));
        setClientZipCodeText((EditText) relativeLayout.findViewById(R.id.zipCodeText));

        setClientCityText((EditText) relativeLayout.findViewById(R.id.cityText));
        setPlaceText((EditText) relativeLayout.findViewById(R.id.placeText));
        setPaymentText((EditText) relativeLayout.findViewById(R.id.paymentText));

        setSignatureText((EditText) relativeLayout.findViewById(R.id.signatureText));
        setReductionPriceTitleText((EditText) relativeLayout.findViewById(R.id.reductionPriceTitleText));
        setReductionPriceText((EditText) relativeLayout.findViewById(R.id.reductionPriceText));

        // These setters only store the reference. The matching click handlers are attached further
        // down, after all the lookups have run.
        setDateButton((SLVButton) relativeLayout.findViewById(R.id.dateButton));
        // The validity-date button is the view with id deadlineButton.
        setValidityDateButton((SLVButton) relativeLayout.findViewById(R.id.deadlineButton));
        setSignatureButton((SLVButton) relativeLayout.findViewById(R.id.signatureButton));

        // The add-other button is the view with id addFieldButton.
        setAddOtherButton((SLVButton) relativeLayout.findViewById(R.id.addFieldButton));
        setVatButton((SLVButton) relativeLayout.findViewById(R.id.vatButton));
        setPdfButton((SLVButton) relativeLayout.findViewById(R.id.pdfButton));

        setSignatureImageView((ImageView) relativeLayout.findViewById(R.id.signatureImageView));
        setOtherContainer((RelativeLayout) relativeLayout.findViewById(R.id.otherContainer));

        setOtherPriceView((TextView) relativeLayout.findViewById(R.id.otherPriceView));
        setReductionPriceView((TextView) relativeLayout.findViewById(R.id.reductionPriceView));
        setPriceView((TextView) relativeLayout.findViewById(R.id.priceView));

        // Each anonymous handler delegates to a package-private method, so the listener check
        // lives in one place per event.
        dateButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View target) {

            onDateButtonClicked();
          }
        });

        validityDateButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View target) {

            onValidityDateButtonClicked();
          }
        });

        signatureButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View target) {

            onSignatureButtonClicked();
          }
        });

        // A tap on the signature image is reported through its own callback, separate from the
        // signature button's.
        signatureImageView.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View target) {

            onSignatureImageClicked();
          }
        });

        addOtherButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View target) {

            onAddOtherButtonClicked();
          }
        });

        vatButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View target) {

            onVatButtonClicked();
          }
        });

        pdfButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View target) {

            onPdfButtonClicked();
          }
        });
      }

      // The container case has no break and falls into this default, which only ends the switch.
      default:
        break;
    }
  }

  /**
   * Forwards a tap on the deadline button as onValidityDateClicked, skipped while the listener is
   * null.
   */
  void onValidityDateButtonClicked() {

    if (listener != null) {

      listener.onValidityDateClicked(this);
    }
  }

  /**
   * Forwards a tap on signatureButton; a tap on the image goes through the next method instead.
   */
  void onSignatureButtonClicked() {

    if (listener != null) {

      listener.onSignatureClicked(this);
    }
  }

  void onSignatureImageClicked() {

    if (listener != null) {

      listener.onSignatureImageClicked(this);
    }
  }

  /**
   * Forwards a tap on the addFieldButton view as onAddOtherClicked.
   */
  void onAddOtherButtonClicked() {

    if (listener != null) {

      listener.onAddOtherClicked(this);
    }
  }

  void onVatButtonClicked() {

    if (listener != null) {

      listener.onVatClicked(this);
    }
  }

  void onPdfButtonClicked() {

    if (listener != null) {

      listener.onPdfClicked(this);
    }
  }

  /**
   * Each getter returns whatever addView or a setter last stored, so it returns null before the
   * container child has been added.
   */
  public com.jaltenix.pocket.SLVButton getAddOtherButton() {

    return addOtherButton;
  }

  public android.widget.EditText getClientAddress2Text() {

    return clientAddress2Text;
  }

  public android.widget.EditText getClientAddressText() {

    return clientAddressText;
  }

  public android.widget.EditText getClientCityText() {

    return clientCityText;
  }

  public android.widget.EditText getClientFirstnameText() {

    return clientFirstnameText;
  }

  public android.widget.EditText getClientLastnameText() {

    return clientLastnameText;
  }

  public android.widget.EditText getClientZipCodeText() {

    return clientZipCodeText;
  }

  public com.jaltenix.pocket.SLVButton getDateButton() {

    return dateButton;
  }

  public android.widget.EditText getEstimateIdText() {

    return estimateIdText;
  }

  public android.widget.RelativeLayout getOtherContainer() {

    return otherContainer;
  }

  public android.widget.TextView getOtherPriceView() {

    return otherPriceView;
  }

  public android.widget.EditText getPaymentText() {

    return paymentText;
  }

  public com.jaltenix.pocket.SLVButton getPdfButton() {

    return pdfButton;
  }

  public android.widget.EditText getPlaceText() {

    return placeText;
  }

  public TextView getPriceView() {

    return priceView;
  }

  public android.widget.EditText getReductionPriceText() {

    return reductionPriceText;
  }

  public android.widget.EditText getReductionPriceTitleText() {

    return reductionPriceTitleText;
  }

  public android.widget.TextView getReductionPriceView() {

    return reductionPriceView;
  }

  public com.jaltenix.pocket.SLVButton getSignatureButton() {

    return signatureButton;
  }

  public android.widget.ImageView getSignatureImageView() {

    return signatureImageView;
  }

  public android.widget.EditText getSignatureText() {

    return signatureText;
  }

  public com.jaltenix.pocket.SLVButton getValidityDateButton() {

    return validityDateButton;
  }

  public com.jaltenix.pocket.SLVButton getVatButton() {

    return vatButton;
  }

  public android.widget.EditText getWorkplaceIdText() {

    return workplaceIdText;
  }

  /**
   * Stores the button only. No click handler is attached here, so a button set from outside
   * addView does not report taps.
   */
  public void setAddOtherButton(com.jaltenix.pocket.SLVButton addOtherButton) {

    this.addOtherButton = addOtherButton;
  }

  /**
   * Stores the field, then hands NavigationController.bindSearchField a runnable, along with
   * IME_ACTION_DONE, that reads the field's text at the moment it runs and passes it unparsed to
   * onClientAddress2Changed. The text setters below follow the same pattern, each with its own
   * listener method.
   */
  public void setClientAddress2Text(final EditText clientAddress2Text) {

    this.clientAddress2Text = clientAddress2Text;

    // The runnable reads the captured parameter, not the field, so a later call with another
    // EditText does not redirect this earlier binding.
    NavigationController.bindSearchField(this, clientAddress2Text, EditorInfo.IME_ACTION_DONE, new Runnable() {

      @Override
      public void run() {

        if (listener != null) {

          // Plain this inside the runnable is the Runnable itself, so the layout has to be named
          // with its class-qualified this.
          listener.onClientAddress2Changed(WorkplaceResultListEstimateTotalItemLayout.this, clientAddress2Text.getText().toString());
        }
      }
    });
  }

  public void setClientAddressText(final EditText clientAddressText) {

    this.clientAddressText = clientAddressText;

    NavigationController.bindSearchField(this, clientAddressText, EditorInfo.IME_ACTION_DONE, new Runnable() {

      @Override
      public void run() {

        if (listener != null) {

          listener.onClientAddressChanged(WorkplaceResultListEstimateTotalItemLayout.this, clientAddressText.getText().toString());
        }
      }
    });
  }

  public void setClientCityText(final EditText clientCityText) {

    this.clientCityText = clientCityText;

    NavigationController.bindSearchField(this, clientCityText, EditorInfo.IME_ACTION_DONE, new Runnable() {

      @Override
      public void run() {

        if (listener != null) {

          listener.onClientCityChanged(WorkplaceResultListEstimateTotalItemLayout.this, clientCityText.getText().toString());
        }
      }
    });
  }

  public void setClientFirstnameText(final EditText clientFirstnameText) {

    this.clientFirstnameText = clientFirstnameText;

    NavigationController.bindSearchField(this, clientFirstnameText, EditorInfo.IME_ACTION_DONE, new Runnable() {

      @Override
      public void run() {

        if (listener != null) {

          listener.onClientFirstnameChanged(WorkplaceResultListEstimateTotalItemLayout.this, clientFirstnameText.getText().toString());
        }
      }
    });
  }

  public void setClientLastnameText(final EditText clientLastnameText) {

    this.clientLastnameText = clientLastnameText;

    NavigationController.bindSearchField(this, clientLastnameText, EditorInfo.IME_ACTION_DONE, new Runnable() {

      @Override
      public void run() {

        if (listener != null) {

          listener.onClientLastnameChanged(WorkplaceResultListEstimateTotalItemLayout.this, clientLastnameText.getText().toString());
        }
      }
    });
  }

  public void setClientZipCodeText(final EditText clientZipCodeText) {

    this.clientZipCodeText = clientZipCodeText;

    NavigationController.bindSearchField(this, clientZipCodeText, EditorInfo.IME_ACTION_DONE, new Runnable() {

      @Override
      public void run() {

        if (listener != null) {

          listener.onClientZipCodeChanged(WorkplaceResultListEstimateTotalItemLayout.this, clientZipCodeText.getText().toString());
        }
      }
    });
  }

  public void setDateButton(com.jaltenix.pocket.SLVButton dateButton) {

    this.dateButton = dateButton;
  }

  /**
   * The estimate id is forwarded as raw text; it is not parsed or checked here.
   */
  public void setEstimateIdText(final EditText estimateIdText) {

    this.estimateIdText = estimateIdText;

    NavigationController.bindSearchField(this, estimateIdText, EditorInfo.IME_ACTION_DONE, new Runnable() {

      @Override
      public void run() {

        if (listener != null) {

          listener.onEstimateIdChanged(WorkplaceResultListEstimateTotalItemLayout.this, estimateIdText.getText().toString());
        }
      }
    });
  }


  public void setOtherContainer(android.widget.RelativeLayout otherContainer) {

    this.otherContainer = otherContainer;
  }

  public void setOtherPriceView(android.widget.TextView otherPriceView) {

    this.otherPriceView = otherPriceView;
  }

  public void setPaymentText(final android.widget.EditText paymentText) {

    this.paymentText = paymentText;

    NavigationController.bindSearchField(this, paymentText, EditorInfo.IME_ACTION_DONE, new Runnable() {

      @Override
      public void run() {

        if (listener != null) {

          listener.onPaymentChanged(WorkplaceResultListEstimateTotalItemLayout.this, paymentText.getText().toString());
        }
      }
    });
  }

  public void setPdfButton(com.jaltenix.pocket.SLVButton pdfButton) {

    this.pdfButton = pdfButton;
  }

  public void setPlaceText(final EditText placeText) {

    this.placeText = placeText;

    NavigationController.bindSearchField(this, placeText, EditorInfo.IME_ACTION_DONE, new Runnable() {

      @Override
      public void run() {

        if (listener != null) {

          listener.onPlaceChanged(WorkplaceResultListEstimateTotalItemLayout.this, placeText.getText().toString());
        }
      }
    });
  }

  public void setPriceView(TextView priceView) {

    this.priceView = priceView;
  }

  /**
   * The reduction amount arrives at the listener as a string, so any numeric parsing, and the
   * handling of an empty field, is the listener's job.
   */
  public void setReductionPriceText(final EditText reductionPriceText) {

    this.reductionPriceText = reductionPriceText;

    NavigationController.bindSearchField(this, reductionPriceText, EditorInfo.IME_ACTION_DONE, new Runnable() {

      @Override
      public void run() {

        if (listener != null) {

          listener.onReductionPriceChanged(WorkplaceResultListEstimateTotalItemLayout.this, reductionPriceText.getText().toString());
        }
      }
    });
  }

  /**
   * The reduction's title is reported separately from its amount, through
   * onReductionPriceTitleChanged.
   */
  public void setReductionPriceTitleText(final EditText reductionPriceTitleText) {

    this.reductionPriceTitleText = reductionPriceTitleText;

    NavigationController.bindSearchField(this, reductionPriceTitleText, EditorInfo.IME_ACTION_DONE, new Runnable() {

      @Override
      public void run() {

        if (listener != null) {

          listener.onReductionPriceTitleChanged(WorkplaceResultListEstimateTotalItemLayout.this, reductionPriceTitleText.getText().toString());
        }
      }
    });
  }

  public void setReductionPriceView(android.widget.TextView reductionPriceView) {

    this.reductionPriceView = reductionPriceView;
  }

  public void setSignatureButton(com.jaltenix.pocket.SLVButton signatureButton) {

    this.signatureButton = signatureButton;
  }

  public void setSignatureImageView(android.widget.ImageView signatureImageView) {

    this.signatureImageView = signatureImageView;
  }

  /**
   * Typed signature text is reported here, apart from the taps on the signature button and the
   * signature image.
   */
  public void setSignatureText(final EditText signatureText) {

    this.signatureText = signatureText;

    NavigationController.bindSearchField(this, signatureText, EditorInfo.IME_ACTION_DONE, new Runnable() {

      @Override
      public void run() {

        if (listener != null) {

          listener.onSignatureChanged(WorkplaceResultListEstimateTotalItemLayout.this, signatureText.getText().toString());
        }
      }
    });
  }

  public void setValidityDateButton(com.jaltenix.pocket.SLVButton validityDateButton) {

    this.validityDateButton = validityDateButton;
  }

  public void setVatButton(com.jaltenix.pocket.SLVButton vatButton) {

    this.vatButton = vatButton;
  }

  /**
   * Same pattern for the workplace id, reported through onWorkplaceIdChanged.
   */
  public void setWorkplaceIdText(final EditText workplaceIdText) {

    this.workplaceIdText = workplaceIdText;

    NavigationController.bindSearchField(this, workplaceIdText, EditorInfo.IME_ACTION_DONE, new Runnable() {

      @Override
      public void run() {

        if (listener != null) {

          listener.onWorkplaceIdChanged(WorkplaceResultListEstimateTotalItemLayout.this, workplaceIdText.getText().toString());
        }
      }
    });
  }
}
