package com.belrazo.binder.ui.common;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.model.BinderMember;
import app.model.User;
import app.model.UserBinder;
import app.util.UserNameUtil;

/**
 * The list of members to mention, shown over the comment input while "@name" is typed: the
 * conversation's members whose name contains what was typed after the "@"; a tap on one hands it
 * to the listener and closes the list. The first member listed is the one an Enter would take.
 */
public class MentionPopup {

    public interface MentionSelectListener {
        void onMentionSelected(User user);
    }

    /** Hears a member picked from the list, by the name screens use for it. */
    public interface OnUserSelectedListener extends MentionSelectListener {
        void onUserSelected(User user);

        @Override
        default void onMentionSelected(User user) {
            onUserSelected(user);
        }
    }

    /** The member last picked from the list, null before any pick. */
    private User selectedUser;

    public User getUser() {
        return selectedUser;
    }

    private final Context context;
    private final View anchor;
    private final List<BinderMember> shown = new ArrayList<>();
    private PopupWindow window;
    private ArrayAdapter<String> adapter;
    private UserBinder board;
    private List<String> query;
    private List<BinderMember> members;
    private MentionSelectListener listener;
    private boolean above;

    public MentionPopup(Context context, View anchor) {
        this.context = context;
        this.anchor = anchor;
    }

    /** The members matching the last word typed after "@" (all of them for an empty word). */
    static List<BinderMember> filter(List<BinderMember> members, List<String> query) {
        String word = query == null || query.isEmpty() || query.get(query.size() - 1) == null
                ? "" : query.get(query.size() - 1).toLowerCase(Locale.ROOT);
        if (word.startsWith("@")) {
            word = word.substring(1);
        }
        List<BinderMember> out = new ArrayList<>();
        if (members != null) {
            for (BinderMember m : members) {
                String name = UserNameUtil.getDisplayName(m);
                if (name != null && name.toLowerCase(Locale.ROOT).contains(word)) {
                    out.add(m);
                }
            }
        }
        return out;
    }

    public void show(UserBinder board, List<String> query, List<BinderMember> members, MentionSelectListener listener, boolean above) {
        this.board = board;
        this.query = query;
        this.members = members;
        this.listener = listener;
        this.above = above;
        shown.clear();
        shown.addAll(filter(members, query));
        if (shown.isEmpty()) {
            dismiss();
            return;
        }
        List<String> names = new ArrayList<>();
        for (BinderMember m : shown) {
            names.add(UserNameUtil.getShortNameForBoard(m, board));
        }
        if (window == null) {
            ListView list = new ListView(context);
            adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
            list.setAdapter(adapter);
            list.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> select(position));
            window = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(0xffffffff));
            window.setOutsideTouchable(true);
        }
        adapter.clear();
        adapter.addAll(names);
        if (!window.isShowing() && anchor != null && anchor.getWindowToken() != null) {
            window.showAtLocation(anchor, above ? Gravity.TOP : Gravity.BOTTOM, 0, 0);
        }
    }

    /** Mentions the member at position of the list shown. */
    public void select(int position) {
        if (position < 0 || position >= shown.size()) {
            return;
        }
        BinderMember m = shown.get(position);
        selectedUser = m;
        dismiss();
        if (listener != null) {
            listener.onMentionSelected(m);
        }
    }

    /** The member an Enter would take (the first listed), or null when none is listed. */
    public User getCurrentUser() {
        return shown.isEmpty() ? null : shown.get(0);
    }

    /** Lists the members again, for the same word, after they changed. */
    public void refresh() {
        if (listener != null && isShowing()) {
            show(board, query, members, listener, above);
        }
    }

    public boolean isShowing() {
        return window != null && window.isShowing();
    }

    public void dismiss() {
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
    }
}
