/*
 * Stand-in for the Lollipin PIN pad library (not served here): one round dot per PIN digit, dark
 * once that digit is entered.
 */
package com.github.omadahealth.lollipin.lib.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class PinCodeRoundView extends LinearLayout {
    private static final int EMPTY_COLOR = 0xFFE0E0E0;
    private static final int FILLED_COLOR = 0xFF424242;
    private int pinLength;

    public PinCodeRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPinLength(4);
    }

    public int getPinLength() {
        return pinLength;
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        removeAllViews();
        int size = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pinLength; i++) {
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            addView(new View(getContext()), params);
        }
        refresh(0);
    }

    public void refresh(int filled) {
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i < filled ? FILLED_COLOR : EMPTY_COLOR);
            // Each dot is a plain grey oval built in code. The dot drawables that Lollipin's view
            // can take from layout attributes are not read here.
            getChildAt(i).setBackground(dot);
        }
    }
}
