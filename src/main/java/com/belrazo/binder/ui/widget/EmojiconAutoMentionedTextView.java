package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The message input: an AutoMentionedTextView whose mention popup reports, to the one listener
 * set, when it starts, what is typed after '@', and when it is dismissed.
 */
public class EmojiconAutoMentionedTextView extends AutoMentionedTextView {

    /** Told the text typed after '@' and when the mention popup closes. */
    public interface Listener {
        void onAutoMentioned(CharSequence key);

        void onMentionDismissed();
    }

    /** Told when the mention popup opens and the text typed after '@'. */
    public interface MentionQueryListener {
        void onQueryChanged(CharSequence text);

        void onMentionStarted();
    }

    private Listener dismissListener;

    public EmojiconAutoMentionedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnAutoMentionedListener(final Listener listener) {
        dismissListener = listener;
        setOnAutoMentionedListener(listener == null ? null : new AutoMentionListener() {
            @Override
            public void onMentionShow() {
                // Listener hears the queries only.
            }

            @Override
            public void onMentionQuery(CharSequence query) {
                listener.onAutoMentioned(query);
            }
        });
    }

    public void setOnAutoMentionedListener(final MentionQueryListener listener) {
        dismissListener = null;
        setOnAutoMentionedListener(listener == null ? null : new AutoMentionListener() {
            @Override
            public void onMentionShow() {
                listener.onMentionStarted();
            }

            @Override
            public void onMentionQuery(CharSequence query) {
                listener.onQueryChanged(query);
            }
        });
    }

    @Override
    public void dismissDropDown() {
        boolean wasShowing = isPopupShowing();
        super.dismissDropDown();
        if (wasShowing && dismissListener != null) {
            dismissListener.onMentionDismissed();
        }
    }
}
