/*
 * An EditText whose text and hint come from the custom SLVFields attributes. Each is translated
 * through Localization, optionally upper-cased, given star or colon markers, and parsed as HTML
 * when it contains a closing tag. The text and the hint have separate caps flags but share the
 * marker flags. All of it is skipped in the layout editor's preview.
 */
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
     * Double star takes precedence over single star. Appending the marker and then removing its
     * doubled form drops the marker entirely when the text already ended with it: "Name" becomes
     * "Name*", but "Name*" becomes "Name**" and then "Name". The replace also removes doubled runs
     * elsewhere in the text.
     */
    private String formatText(final String value, final boolean allCaps, final boolean isDoubleStar, final boolean isSingleStar, final boolean isColonSuffix) {
        String text = Localization.getInstance().translate(value);

        if (allCaps) {
            text = text.toUpperCase();
        }

        // Append the marker and drop it again if the text already ended with it.
        if (isDoubleStar) {
            text = (text + "**").replace("****", "");
        } else if (isSingleStar) {
            text = (text + "*").replace("**", "");
        }

        if (isColonSuffix) {
            text = (text + ":").replace("::", "");
        }

        return text;
    }

    private void applyAttributes(final Context context, final AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }

        final Resources.Theme theme = context.getTheme();
        // attrs is null from the one-argument constructor, so only theme defaults apply there; the
        // array is recycled in finally even if formatting throws.
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.SLVFields, 0, 0);

        try {
            String textValue = typedArray.getString(R.styleable.SLVFields_slvText);
            boolean allCaps = typedArray.getBoolean(R.styleable.SLVFields_slvAllCaps, false);
            boolean isSingleStar = typedArray.getBoolean(R.styleable.SLVFields_slvStar, false);
            boolean isDoubleStar = typedArray.getBoolean(R.styleable.SLVFields_slvDoubleStar, false);
            boolean isColonSuffix = typedArray.getBoolean(R.styleable.SLVFields_slvColon, false);

            if (textValue != null && !textValue.isEmpty()) {
                textValue = formatText(textValue, allCaps, isDoubleStar, isSingleStar, isColonSuffix);

                // A closing tag marks the text as HTML; newlines are turned into <br/> because
                // HTML parsing collapses them.
                if (textValue.contains("</")) {
                    textValue = textValue.replace("\n", "<br/>");
                    setText(Html.fromHtml(textValue));
                } else {
                    setText(textValue);
                }
            }

            // The hint reuses the marker flags read for the text, so slvStar or slvColon also
            // decorate the hint.
            textValue = typedArray.getString(R.styleable.SLVFields_slvHint);
            allCaps = typedArray.getBoolean(R.styleable.SLVFields_slvHintAllCaps, false);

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
            typedArray.recycle();
        }
    }

    public SLVEditText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }
}
