package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.contacts.ContactItem;

/** Rows of a meet's participant list; PLACEHOLDER is the trailing "invite" row. */
public class ChatItem {
    public static final ContactItem PLACEHOLDER = new ContactItem();

    public interface OnItemListener {
        void onInviteClicked(View v);
    }

    public static class ViewHolder {
        public ContactItem item;
        public CheckBox checkBox;
        TextView name;
    }

    private final Context context;
    private final List<ContactItem> items = new ArrayList<>();
    private OnItemListener listener;
    private boolean checkable;
    private boolean singleChoice;
    private boolean selectable = true;
    private int lastPosition = -1;

    public ChatItem(Context context) {
        this.context = context;
    }

    public boolean contains(ContactItem item) {
        return items.contains(item);
    }

    /** Appends items not yet listed. */
    public void setItems(List<ContactItem> list) {
        for (ContactItem c : list) {
            if (c == PLACEHOLDER || !items.contains(c)) items.add(c);
        }
    }

    /** The participants, without the placeholder row. */
    public List<ContactItem> getItems() {
        List<ContactItem> out = new ArrayList<>(items);
        out.remove(PLACEHOLDER);
        return out;
    }

    public void add(ContactItem item) {
        items.add(item);
    }

    public void remove(ContactItem item) {
        items.remove(item);
    }

    public void clear() {
        items.clear();
    }

    /** Keeps the placeholder last, after items appended later. */
    public void updateItems() {
        if (items.remove(PLACEHOLDER)) items.add(PLACEHOLDER);
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public void setSingleChoice(boolean singleChoice) {
        this.singleChoice = singleChoice;
    }

    public void setListener(OnItemListener listener) {
        this.listener = listener;
    }

    public int getCount() {
        return items.size();
    }

    public void setLastPosition(int lastPosition) {
        this.lastPosition = lastPosition;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : LayoutInflater.from(context).inflate(LayoutRes.item_meet_participant, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.item = items.get(position);
        holder.name = v.findViewById(IdRes.participant_name);
        holder.checkBox = v.findViewById(IdRes.participant_check);
        v.setTag(holder);
        if (holder.item == PLACEHOLDER) {
            holder.name.setText(StringRes.invite);
            holder.checkBox.setVisibility(View.GONE);
            holder.name.setOnClickListener(btn -> {
                if (listener != null) listener.onInviteClicked(btn);
            });
            return v;
        }
        holder.name.setText(holder.item.getName());
        holder.checkBox.setVisibility(checkable && selectable ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(holder.item.isSelected());
        if (singleChoice && holder.item.isSelected()) {
            for (ContactItem c : items) if (c != holder.item) c.setSelected(false);
        }
        return v;
    }
}
