package com.jalletro.looknread.presentation.ui.util.bubble;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Small text label drawn over a filled, rounded background (e.g. the time badge of a bubble).
 */
public class Badge extends AppCompatTextView {

    public Badge(Context context) {
        this(context, null);
    }

    public Badge(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public Badge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        int horizontal = dipToPixels(6);
        int vertical = dipToPixels(2);
        setPadding(horizontal, vertical, horizontal, vertical);
    }

    /**
     * Fills the background with the color, its corners rounded by the radius in dp.
     */
    public void setBackground(int dipRadius, int badgeColor) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dipToPixels(dipRadius));
        background.setColor(badgeColor);
        ViewCompat.setBackground(this, background);
    }

    private int dipToPixels(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                getResources().getDisplayMetrics());
    }
}
