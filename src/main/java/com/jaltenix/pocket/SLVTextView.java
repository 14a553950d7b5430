/*
 * A TextView that keeps its untranslated slvText value and its formatting flags so it can render
 * them again later. Construction reads the SLVFields attributes and renders once. getLocalizedText
 * repeats the same translate, caps, marker and HTML steps and sets the result, but only when
 * slvLocalize is on, which is the default. In the layout editor nothing is read, so the stored
 * value stays null.
 */
package com.jaltenix.pocket;

import com.jaltenix.be.R;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;

public class SLVTextView extends AppCompatTextView {
    /**
     * Untranslated value, kept so that getLocalizedText can translate it again.
     */
    private String sourceText;
    private boolean allCaps;
    private boolean isSingleStar;
    private boolean isDoubleStar;
    private boolean isColonSuffix;
    /**
     * Only gates getLocalizedText; the first render in applyAttributes happens whether this flag
     * is set or not.
     */
    private boolean localizeEnabled;

    /**
     * Last formatted string; stays empty when slvText is missing or empty.
     */
    String displayText = "";

    public SLVTextView(final Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public SLVTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(final Context context, final AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }

        final Resources.Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.SLVFields, 0, 0);

        try {
            sourceText = typedArray.getString(R.styleable.SLVFields_slvText);
            allCaps = typedArray.getBoolean(R.styleable.SLVFields_slvAllCaps, false);
            isSingleStar = typedArray.getBoolean(R.styleable.SLVFields_slvStar, false);
            isDoubleStar = typedArray.getBoolean(R.styleable.SLVFields_slvDoubleStar, false);
            isColonSuffix = typedArray.getBoolean(R.styleable.SLVFields_slvColon, false);
            localizeEnabled = typedArray.getBoolean(R.styleable.SLVFields_slvLocalize, true);

            if (sourceText != null && !sourceText.isEmpty()) {
                displayText = Localization.getInstance().translate(sourceText);

                if (allCaps) {
                    displayText = displayText.toUpperCase();
                }

                // Same marker rules as the other SLV fields: "Total*" with slvStar becomes
                // "Total**" and then "Total".
                if (isDoubleStar) {
                    displayText = (displayText + "**").replace("****", "");
                } else if (isSingleStar) {
                    displayText = (displayText + "*").replace("**", "");
                }

                if (isColonSuffix) {
                    displayText = (displayText + ":").replace("::", "");
                }

                if (displayText.contains("</")) {
                    displayText = displayText.replace("\n", "<br/>");
                    setText(Html.fromHtml(displayText));
                } else {
                    setText(displayText);
                }
            }
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Returns the formatted string, which may still hold HTML markup, rather than the rendered
     * text: for "<b>Hi</b>" it returns the tags while the view shows a bold Hi.
     */
    public String getLocalizedText() {
        if (sourceText != null && !sourceText.isEmpty() && localizeEnabled) {
            displayText = Localization.getInstance().translate(sourceText);
            if (allCaps) displayText = displayText.toUpperCase();
            if (isDoubleStar) displayText = (displayText + "**").replace("****", "");
            else if (isSingleStar) displayText = (displayText + '*').replace("**", "");
            if (isColonSuffix) displayText = (displayText + ':').replace("::", "");
            if (displayText.contains("</")) {
                displayText = displayText.replace("\n", "<br/>");
                setText(Html.fromHtml(displayText));
            } else setText(displayText);
            return displayText;
        }
        // With no stored value, or with localization off, returns what the view shows; toString
        // drops any HTML styling.
        return getText().toString();
    }

    public SLVTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }
}
