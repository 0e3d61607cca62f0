/*
 * Stand-in for the Lollipin PIN pad library (not served here): a 3 x 4 keyboard of digits and a
 * clear key. A key press tells the listener of the key, then that its ripple has ended.
 */
package com.github.omadahealth.lollipin.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import com.github.omadahealth.lollipin.lib.enums.KeyboardButtonEnum;
import com.github.omadahealth.lollipin.lib.interfaces.KeyboardButtonClickedListener;
import java.util.ArrayList;
import java.util.List;

public class KeyboardView extends LinearLayout {
    private static final KeyboardButtonEnum[][] ROWS = {
        {KeyboardButtonEnum.BUTTON_1, KeyboardButtonEnum.BUTTON_2, KeyboardButtonEnum.BUTTON_3},
        {KeyboardButtonEnum.BUTTON_4, KeyboardButtonEnum.BUTTON_5, KeyboardButtonEnum.BUTTON_6},
        {KeyboardButtonEnum.BUTTON_7, KeyboardButtonEnum.BUTTON_8, KeyboardButtonEnum.BUTTON_9},
        {null, KeyboardButtonEnum.BUTTON_0, KeyboardButtonEnum.BUTTON_CLEAR},
    };
    private final List<Button> buttons = new ArrayList<>();
    private KeyboardButtonClickedListener listener;

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (KeyboardButtonEnum[] keys : ROWS) {
            LinearLayout row = new LinearLayout(context);
            for (KeyboardButtonEnum key : keys) {
                Button button = new Button(context);
                button.setBackgroundColor(0);
                if (key == null) {
                    button.setEnabled(false);
                } else {
                    button.setText(key == KeyboardButtonEnum.BUTTON_CLEAR ? "\u232b" : String.valueOf(key.getButtonValue()));
                    button.setOnClickListener(v -> onKey(key));
                    buttons.add(button);
                }
                row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private void onKey(KeyboardButtonEnum key) {
        if (listener != null) {
            listener.onKeyboardClick(key);
            // Here the ripple end is reported straight after the key, with no animation; in
            // Lollipin it comes only once the pressed button's ripple animation has finished.
            listener.onRippleAnimationEnd();
        }
    }

    public void setKeyboardButtonClickedListener(KeyboardButtonClickedListener listener) {
        this.listener = listener;
    }

    public void setTextColor(int color) {
        for (Button button : buttons) {
            button.setTextColor(color);
        }
    }
}
