package com.ixrotix.hungrysd;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span drawing its text in a font from the assets folder "font/", e.g. "arial.ttf".
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private Typeface mTypeface;

    public TypefaceSpan(Context context, String fontName) {
        // Each span loads the font once, and a missing asset makes this constructor throw.
        mTypeface = Typeface.createFromAsset(context.getAssets(), "font/" + fontName);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // The font is set for measuring as well as drawing, so text widths match the drawn glyphs.
        paint.setTypeface(mTypeface);
    }
}
