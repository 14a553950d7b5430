/*
 * Shows an alert inside the activity's presentation_container and lets only one alert claim the
 * static instance slot at a time. AlertDialogBuilder needs a NavigationController context. It
 * fills in the fragment's texts, icons and listeners and picks its layout. Its show() reveals the
 * container, registers a view-created callback that fades the background in and slides the alert
 * in from the right, and then adds the fragment. onCreateView binds the views, upper-cases the
 * titles and sends the buttons to onPositiveClick, cancel and dismiss. Each of these ends in
 * hideAnimated, which slides the alert out, removes it, calls the listener and frees the slot.
 */
package com.jaltenix.pocket;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltenix.be.R;

public class AlertDialogFragment extends BaseFragment implements DialogInterface {
    /**
     * Chosen by the builder: alert_dialog_cancel by default, alert_dialog after the text-only
     * setOkButton, and alert_dialog_images after either icon setter. The last such call wins, so
     * calling setOkButton(text) after setCancelButton(text, icon) gives alert_dialog.
     */
    int layoutResId;
    /**
     * Titles are shown upper-cased, and a null title as an empty string; description is shown as
     * given.
     */
    String title, description, okTitle, cancelTitle;
    /**
     * okListener gets BUTTON_POSITIVE, while cancelListener and dismissListener both get
     * BUTTON_NEGATIVE, so which alone does not tell a cancel from a dismiss.
     */
    DialogInterface.OnClickListener okListener, cancelListener, dismissListener;
    /**
     * The dark grey tint is set on these Drawable objects themselves when the view is built, and
     * removed again when the hide ends.
     */
    Drawable okIcon, cancelIcon;
    RelativeLayout backgroundLayout, alertLayout;
    TextView titleView, descriptionView;
    SLVButton okButton, cancelButton, dismissButton;
    /**
     * Set by the builder constructor, before show(). Cleared when this same alert's hide animation
     * ends, or when it is destroyed with its host before that.
     */
    static AlertDialogFragment instance;

    /**
     * Thrown by the builder when its context is not a NavigationController.
     */
    public static class AlertHostException extends Exception { }

    /**
     * Returns the alert holding the single slot, or null when a new builder may create one.
     */
    public static AlertDialogFragment getInstance() {
        return instance;
    }

    /**
     * Runs two 250 ms animations, each posted so it starts after the views are laid out. The
     * background fades from opaque to transparent, and the alert slides left by the full width of
     * presentation_container. All cleanup waits for the end of the slide, so the listener runs
     * only after the fragment is removed and the container is hidden.
     */
    public void hideAnimated(final DialogInterface.OnClickListener listener, final int which) {
        this.backgroundLayout.post(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(250);
                backgroundLayout.startAnimation(animation);
            }
        });

        final View presentationView = this.navigationController.findViewById(R.id.presentation_container);
        this.alertLayout.post(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation animation = new TranslateAnimation(0.0f, -presentationView.getWidth(), 0.0f, 0.0f);
                animation.setDuration(250);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The tint was put on the caller's drawables in onCreateView; clearing it
                        // here takes it off them again.
                        if (cancelIcon != null) {
                            cancelIcon.setColorFilter(null);
                        }
                        if (okIcon != null) {
                            okIcon.setColorFilter(null);
                        }
                        getNavigationController().removeFragment(AlertDialogFragment.this);
                        presentationView.setVisibility(View.INVISIBLE);

                        // A null listener just hides the alert. which is BUTTON_POSITIVE or
                        // BUTTON_NEGATIVE, as passed in by cancel, dismiss or onPositiveClick.
                        if (listener != null) {
                            listener.onClick(AlertDialogFragment.this, which);
                        }
                        // Done after the listener, so a builder created inside the listener still
                        // finds this alert in instance and stays empty. The identity check leaves
                        // alone a slot claimed by another alert.
                        if (instance == AlertDialogFragment.this) {
                            instance = null;
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                alertLayout.startAnimation(animation);
            }
        });
    }

    public void setBackgroundLayout(RelativeLayout backgroundLayout) {
        this.backgroundLayout = backgroundLayout;
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    public void setOkButton(SLVButton okButton) {
        this.okButton = okButton;
    }

    public RelativeLayout getBackgroundLayout() {
        return this.backgroundLayout;
    }

    public void setAlertLayout(RelativeLayout alertLayout) {
        this.alertLayout = alertLayout;
    }

    public void setDescriptionView(TextView descriptionView) {
        this.descriptionView = descriptionView;
    }

    public void setCancelButton(SLVButton cancelButton) {
        this.cancelButton = cancelButton;
    }

    public RelativeLayout getAlertLayout() {
        return this.alertLayout;
    }

    public void setDismissButton(SLVButton dismissButton) {
        this.dismissButton = dismissButton;
    }

    @Override
    public void cancel() {
        // Also reached from the cancel button and as the fallback of dismiss(); a null
        // cancelListener only hides the alert.
        hideAnimated(cancelListener, DialogInterface.BUTTON_NEGATIVE);
    }

    @Override
    public void dismiss() {
        // Without a dismiss listener, dismissing behaves like cancelling and calls cancelListener.
        if (this.dismissListener != null) {
            hideAnimated(this.dismissListener, DialogInterface.BUTTON_NEGATIVE);
        }
        else {
            cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, a host destroyed before the hide ends would leave instance pointing at a
        // dead fragment, and every later builder would stay empty.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected int getLayoutId() {
        // Returns whichever layout the builder calls selected last.
        return this.layoutResId;
    }

    public void onPositiveClick() {
        // Reached from the OK button; the OK listener gets BUTTON_POSITIVE.
        hideAnimated(this.okListener, DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // background_layout and alert_layout are used without null checks by show() and
        // hideAnimated(), so every layout the builder can pick must contain them. The title,
        // description and button lookups may come back null and are checked below.
        setBackgroundLayout((RelativeLayout)view.findViewById(R.id.background_layout));
        setAlertLayout((RelativeLayout)view.findViewById(R.id.alert_layout));
        setTitleView((TextView)view.findViewById(R.id.titleView));
        setDescriptionView((TextView)view.findViewById(R.id.descriptionView));
        setOkButton((SLVButton)view.findViewById(R.id.okButton));
        setCancelButton((SLVButton)view.findViewById(R.id.cancelButton));
        setDismissButton((SLVButton)view.findViewById(R.id.dismissButton));

        // Adjust layout for hidden toolbar
        if (this.getNavigationController().isToolbarHidden()) {
            RelativeLayout parentLayout = (RelativeLayout)view.findViewById(R.id.parent_layout);
            RelativeLayout.LayoutParams parentLayoutParams = (RelativeLayout.LayoutParams)parentLayout.getLayoutParams();
            // Zeroing the bottom margin removes the space the layout keeps below parent_layout.
            parentLayoutParams.bottomMargin = 0;
            parentLayout.setLayoutParams(parentLayoutParams);
        }

        if (this.titleView != null) {
            this.titleView.setText(this.title != null ? this.title.toUpperCase() : "");
        }
        if (this.descriptionView != null) {
            this.descriptionView.setText(this.description);
        }
        // okTitleView is looked up inside the button without a null check, so a layout with
        // okButton must also have okTitleView. The icon is set only when both the image view and
        // okIcon exist.
        if (this.okButton != null) {
            ((TextView)this.okButton.findViewById(R.id.okTitleView)).setText(this.okTitle != null ? this.okTitle.toUpperCase() : "");
            ImageView okImageView = (ImageView)okButton.findViewById(R.id.okImageView);
            if (okImageView != null && this.okIcon != null) {
                // SRC_IN keeps the icon's shape and paints all of it dark grey.
                this.okIcon.setColorFilter(new PorterDuffColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN));
                okImageView.setImageDrawable(this.okIcon);
            }

            this.okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    onPositiveClick();
                }
            });
        }

        // Same handling as the OK button, with the cancel ids and cancel() as the click action.
        if (this.cancelButton != null) {
            ((TextView)this.cancelButton.findViewById(R.id.cancelTitleView)).setText(this.cancelTitle != null ? this.cancelTitle.toUpperCase() : "");
            ImageView cancelImageView = (ImageView)this.cancelButton.findViewById(R.id.cancelImageView);
            if (cancelImageView != null && this.cancelIcon != null) {
                this.cancelIcon.setColorFilter(new PorterDuffColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN));
                cancelImageView.setImageDrawable(this.cancelIcon);
            }

            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    cancel();
                }
            });
        }

        // The dismiss button gets no title or icon, only the click that calls dismiss().
        if (this.dismissButton != null) {
            this.dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    dismiss();
                }
            });
        }
        return view;
    }

    /**
     * Methods chain by returning this. When another alert holds instance, the constructor leaves
     * dialog and activity null. Every setter then does nothing and show() returns null, so callers
     * must check the result.
     */
    public static class AlertDialogBuilder {
        AlertDialogFragment dialog;
        NavigationController activity;

        /**
         * The host check comes first, so a wrong context throws even while an alert is showing.
         * The new fragment claims instance here, before show() is called.
         */
        public AlertDialogBuilder(Context context) throws AlertHostException {
            if (!(context instanceof NavigationController)) {
                throw new AlertHostException();
            }
            if (AlertDialogFragment.instance != null) {
                return;
            }
            this.activity = (NavigationController)context;
            this.dialog = new AlertDialogFragment();
            this.dialog.layoutResId = R.layout.alert_dialog_cancel;

            AlertDialogFragment.instance = dialog;
        }

        public AlertDialogBuilder setDismissListener(DialogInterface.OnClickListener listener) {
            if (this.dialog != null) {
                this.dialog.dismissListener = listener;
            }
            return this;
        }

        public AlertDialogBuilder setTitle(String title) {
            if (this.dialog != null) {
                this.dialog.title = title;
            }
            return this;
        }

        public AlertDialogBuilder setOkButton(String title, DialogInterface.OnClickListener listener) {
            if (this.dialog != null) {
                // Switches to the text-only OK layout; a later icon setter switches again to
                // alert_dialog_images.
                this.dialog.layoutResId = R.layout.alert_dialog;
                this.dialog.okTitle = title;
                this.dialog.okListener = listener;
            }
            return this;
        }

        public AlertDialogBuilder setOkButton(String title, Drawable icon, DialogInterface.OnClickListener listener) {
            if (this.dialog != null) {
                this.dialog.layoutResId = R.layout.alert_dialog_images;
                this.dialog.okTitle = title;
                this.dialog.okIcon = icon;
                this.dialog.okListener = listener;
            }
            return this;
        }

        /**
         * The view-created callback is registered before addFragment so that it is already in
         * place when the fragment's view is built.
         */
        public AlertDialogFragment show() {
            if (this.dialog == null) {
                return null;
            }
            final View presentationView = this.activity.findViewById(R.id.presentation_container);
            presentationView.setVisibility(View.VISIBLE);
            this.dialog.setListener(new ViewCreatedListener() {
                @Override
                public void onFragmentViewCreated(BaseFragment fragment, View view) {
                    // Both layouts start invisible and become visible in onAnimationStart, so
                    // nothing shows in its final place before the posted animation begins.
                    dialog.getBackgroundLayout().setVisibility(View.INVISIBLE);
                    dialog.getBackgroundLayout().post(new Runnable() {
                        @Override
                        public void run() {
                            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                            animation.setDuration(250);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    dialog.getBackgroundLayout().setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            dialog.getBackgroundLayout().startAnimation(animation);
                        }
                    });

                    dialog.getAlertLayout().setVisibility(View.INVISIBLE);
                    dialog.getAlertLayout().post(new Runnable() {
                        @Override
                        public void run() {
                            // Starts one container width to the right. For a 1080 px wide
                            // container, the alert enters at x = 1080 and reaches 0 after 250 ms.
                            TranslateAnimation animation = new TranslateAnimation(presentationView.getWidth(), 0.0f, 0.0f, 0.0f);
                            animation.setDuration(250);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    dialog.getAlertLayout().setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                            dialog.getAlertLayout().startAnimation(animation);
                        }
                    });
                }
            });
            this.activity.addFragment(this.dialog, R.id.presentation_container);
            return this.dialog;
        }

        public AlertDialogBuilder setDescription(String description) {
            if (this.dialog != null) {
                this.dialog.description = description;
            }
            return this;
        }

        public AlertDialogBuilder setCancelButton(String title, DialogInterface.OnClickListener listener) {
            if (this.dialog != null) {
                // Unlike setOkButton, the text-only cancel setter keeps the current layout.
                this.dialog.cancelTitle = title;
                this.dialog.cancelListener = listener;
            }
            return this;
        }

        public AlertDialogBuilder setCancelButton(String title, Drawable icon, DialogInterface.OnClickListener listener) {
            if (this.dialog != null) {
                this.dialog.layoutResId = R.layout.alert_dialog_images;
                this.dialog.cancelTitle = title;
                this.dialog.cancelIcon = icon;
                this.dialog.cancelListener = listener;
            }
            return this;
        }
    }
}
