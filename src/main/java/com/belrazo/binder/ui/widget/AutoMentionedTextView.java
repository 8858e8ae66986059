/*
 * Auto-complete field for "@" mentions. Filtering and replacement act only on the span from the
 * last '@' before the cursor up to the cursor. A listener is told when the drop-down opens from a
 * hidden state, and it receives each mention query.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.belrazo.util.Log;

public class AutoMentionedTextView extends AppCompatAutoCompleteTextView {
    private AutoMentionListener listener;

    public interface AutoMentionListener {
        void onMentionShow();

        void onMentionQuery(CharSequence query);
    }

    public AutoMentionedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        Log.d("AutoMentionedTextView", "performFiltering(), text = " + text + ", keyCode = " + keyCode);
        String textStr = text.toString();
        int startOfSelection = getSelectionStart();
        // The selection start serves as the cursor; only the text before it is searched for an
        // '@'.
        String stringBeforeSelection = textStr.substring(0, startOfSelection);
        int indexOfAtSign = stringBeforeSelection.lastIndexOf('@');

        if (indexOfAtSign != -1) {
            // The query keeps the '@', e.g. "hi @jo" with the cursor at the end gives "@jo"; it
            // goes to the listener and then to the default filtering.
            String filterString = textStr.substring(indexOfAtSign, startOfSelection);
            if (this.listener != null) {
                this.listener.onMentionQuery(filterString);
            }
            super.performFiltering(filterString, keyCode);
        } else {
            // Without an '@' before the cursor, no filtering runs and any open suggestions are
            // closed.
            dismissDropDown();
            return;
        }
    }

    @Override
    protected void replaceText(CharSequence text) {
        Log.d("AutoMentionedTextView", " replaceText(), " + text);
        String textStr = super.getText().toString();
        int startOfSelection = getSelectionStart();
        String stringBeforeSelection = textStr.substring(0, startOfSelection);
        int indexOfAtSign = stringBeforeSelection.lastIndexOf('@');

        // With no '@' before the cursor, or an empty choice, the default replacement is used.
        if (indexOfAtSign == -1 || TextUtils.isEmpty(text)) {
            super.replaceText(text);
            return;
        }

        StringBuilder stringBuilder = new StringBuilder(textStr);
        // start replace from the @.
        stringBuilder.replace(indexOfAtSign + 1, startOfSelection, text.toString().trim() + " ");
        super.replaceText(stringBuilder);
    }

    @Override
    public void showDropDown() {
        // onMentionShow fires only when the popup was hidden, not on each refresh of an open
        // popup.
        if (!isPopupShowing()) {
            if (this.listener != null) {
                this.listener.onMentionShow();
            }
        }
        super.showDropDown();
    }

    private void setup() {
    }

    public void setOnAutoMentionedListener(AutoMentionListener listener) {
        this.listener = listener;
    }
}
