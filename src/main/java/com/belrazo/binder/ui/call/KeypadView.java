package com.belrazo.binder.ui.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A phone keypad (0-9, * and #) over the digits typed so far, with a hide and an end button. Each
 * key is sent to the listener as it is tapped.
 */
public class KeypadView extends LinearLayout {
    /** Told each key tapped, as its character. */
    public interface Listener {
        void sendDtmf(String number);
    }

    private static final String KEYS = "123456789*0#";

    private final TextView digitsView;
    private final Button hideButton;
    private final Button endButton;
    private Listener listener;

    public KeypadView(Context context) {
        this(context, null);
    }

    public KeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        digitsView = new TextView(context);
        digitsView.setGravity(Gravity.CENTER);
        addView(digitsView);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(3);
        for (int i = 0; i < KEYS.length(); i++) {
            String key = String.valueOf(KEYS.charAt(i));
            Button button = new Button(context);
            button.setText(key);
            button.setOnClickListener(v -> press(key));
            grid.addView(button);
        }
        addView(grid);
        LinearLayout bottom = new LinearLayout(context);
        hideButton = new Button(context);
        hideButton.setText(android.R.string.cancel);
        endButton = new Button(context);
        bottom.addView(hideButton);
        bottom.addView(endButton);
        addView(bottom);
    }

    /** A key tapped: it is added to the digits shown and sent. */
    public void press(String key) {
        digitsView.append(key);
        if (listener != null) listener.sendDtmf(key);
    }

    public void setOnKeypadListener(Listener listener) {
        this.listener = listener;
    }

    public Button getHideButton() {
        return hideButton;
    }

    public Button getEndButton() {
        return endButton;
    }
}
