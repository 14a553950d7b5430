package com.jaltenix.pocket;

import com.jaltenix.be.R;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.text.Html;
import android.util.AttributeSet;

public class SLVEditText extends AppCompatEditText {
    public SLVEditText(final Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public SLVEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    /**
     * Star markers run before the colon, and the double star wins over the single one.
     */
    private String formatText(final String value, final boolean allCaps, final boolean isDoubleStar, final boolean isSingleStar, final boolean isColonSuffix) {
        String str = Localization.getInstance().translate(value);

        if (allCaps) {
            str = str.toUpperCase();
        }

        // Append the marker and drop it again if the text already ended with it.
        if (isDoubleStar) {
            // Example: "Name" becomes "Name**", but "Name**" becomes "Name". Any "****" anywhere
            // in the text is removed, not just at the end.
            str = (str + "**").replace("****", "");
        } else if (isSingleStar) {
            str = (str + "*").replace("**", "");
        }

        if (isColonSuffix) {
            // "Date" becomes "Date:", while "Date:" becomes "Date".
            str = (str + ":").replace("::", "");
        }

        return str;
    }

    private void applyAttributes(final Context context, final AttributeSet attrs) {
        // In layout-editor previews nothing from SLVFields is applied.
        if (isInEditMode()) {
            return;
        }

        final Resources.Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.SLVFields, 0, 0);

        try {
            // Indices are positions in R.styleable.SLVFields: 7 text, 0 caps, 5 single star, 6
            // double star, 1 colon, 3 hint, 2 hint caps.
            String textValue = typedArray.getString(7);
            boolean allCaps = typedArray.getBoolean(0, false);
            boolean isSingleStar = typedArray.getBoolean(5, false);
            boolean isDoubleStar = typedArray.getBoolean(6, false);
            boolean isColonSuffix = typedArray.getBoolean(1, false);

            if (textValue != null && !textValue.isEmpty()) {
                textValue = formatText(textValue, allCaps, isDoubleStar, isSingleStar, isColonSuffix);

                // Text holding "</" is treated as HTML, and newlines become <br/> so line breaks
                // survive rendering.
                if (textValue.contains("</")) {
                    textValue = textValue.replace("\n", "<br/>");
                    setText(Html.fromHtml(textValue));
                } else {
                    setText(textValue);
                }
            }

            textValue = typedArray.getString(3);
            // The hint has its own caps flag but reuses the star and colon flags read for the
            // text.
            allCaps = typedArray.getBoolean(2, false);

            if (textValue != null && !textValue.isEmpty()) {
                textValue = formatText(textValue, allCaps, isDoubleStar, isSingleStar, isColonSuffix);

                if (textValue.contains("</")) {
                    textValue = textValue.replace("\n", "<br/>");
                    setHint(Html.fromHtml(textValue));
                } else {
                    setHint(textValue);
                }
            }
        } finally {
            // Recycled in finally so the array is returned even when formatting throws.
            typedArray.recycle();
        }
    }

    public SLVEditText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }
}
