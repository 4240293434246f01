package com.daltetro.heliumcore.widget;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Text view that auto-adjusts text size to fill its size when needed and is able to calculate which
 * is the more suitable common text size for more than one text. This is useful when has to places
 * two labels that are updated dynamically in a layout and still show both labels with the same text
 * size.
 */
public class MultiLabelAutoResizeTextView extends AutoResizeTextView {

    /**
     * A set, so repeated texts are measured once. setPossibleTexts only adds to it and never
     * clears it.
     */
    private final Set<String> possibleTexts = new HashSet<String>();

    public MultiLabelAutoResizeTextView(final Context context) {
        super(context);
    }

    public MultiLabelAutoResizeTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiLabelAutoResizeTextView(final Context context, final AttributeSet attrs,
                                        final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPossibleTexts(final String... allPossibleTexts) {
        possibleTexts.addAll(Arrays.asList(allPossibleTexts));
    }

    /**
     * Returns the tallest height among the current text and every possible text at this size and
     * width. Resizing therefore settles on a size at which all of them fit. Views given the same
     * texts end up at the same size.
     */
    @Override
    protected int getTextHeight(final CharSequence source, final TextPaint paint, final int width,
                                final float textSize) {
        int higherHeight = super.getTextHeight(source, paint, width, textSize);
        for (final String text : possibleTexts) {
            higherHeight = Math.max(higherHeight, super.getTextHeight(text, paint, width, textSize));
        }
        return higherHeight;
    }
}
