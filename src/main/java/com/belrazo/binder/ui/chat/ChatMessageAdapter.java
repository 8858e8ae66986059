package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.pdfform.ChatFeedItem;
import chat.MeetActionHandler;

/**
 * The chat's list of feed items (ChatFeedItem), each row the renderer's text of it. Subclasses
 * change items, then call refreshItems (or updateShowingObject) so the list shows the change.
 */
public class ChatMessageAdapter extends BaseAdapter {
    protected final Context context;
    protected final ChatItemRenderer renderer;
    protected final List<ChatFeedItem> items = new ArrayList<>();
    /** The chat's handler (ControllerRegistry's "ChatController"), when the screen set one. */
    protected MeetActionHandler actionHandler;
    /** What the list shows: a copy of items made by updateShowingObject. */
    private final List<ChatFeedItem> showing = new ArrayList<>();

    public ChatMessageAdapter(Context context, ChatItemRenderer renderer) {
        this.context = context;
        this.renderer = renderer;
    }

    public void clearItems() {
        items.clear();
    }

    public void addItem(ChatFeedItem item) {
        items.add(item);
    }

    public void insertItem(ChatFeedItem item, int position) {
        items.add(Math.max(0, Math.min(position, items.size())), item);
    }

    public void removeItem(ChatFeedItem item) {
        items.remove(item);
    }

    /** Shows the items as they are now. */
    public void refreshItems() {
        updateShowingObject();
        notifyDataSetChanged();
    }

    /** Takes a snapshot of items for the list; subclasses order or filter items first. */
    public void updateShowingObject() {
        showing.clear();
        showing.addAll(items);
    }

    @Override
    public int getCount() {
        return showing.size();
    }

    @Override
    public ChatFeedItem getItem(int position) {
        return showing.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        ChatFeedItem item = getItem(position);
        row.setText(renderer != null ? renderer.buildSpannableText(context, item) : null);
        return row;
    }
}
