package com.belrazo.binder.ui.chat;

import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list of conversation items shown in a ListView, which can bring one item to the middle of the
 * list once the list has been laid out (see ScrollOnLayoutListener and ScrollRunnable).
 */
public class ChatListScroller {
    final ListView listView;
    ListAdapter chatAdapter;

    public ChatListScroller(ListView listView) {
        this.listView = listView;
    }

    public void setAdapter(ListAdapter adapter) {
        this.chatAdapter = adapter;
        listView.setAdapter(adapter);
    }

    /** Centres the item at position after the next layout pass. */
    public void scrollToPosition(int position) {
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollOnLayoutListener(this, position));
        listView.requestLayout();
    }
}
