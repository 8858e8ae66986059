package com.belrazo.binder.ui.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.UIHelper;
import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.ArrayList;
import java.util.List;

import app.config.IdRes;
import app.config.LayoutRes;
import app.meet.RelationService;
import app.meet.RelationServiceImpl;
import app.meet.ResultCallback;
import app.model.BinderMember;
import app.model.Feed;
import app.model.Room;
import app.model.UserBinder;
import base.BaseFragment;
import parcel.ParcelUtils;
import presenter.BinderView;

/**
 * The chat tab of the binder screen: the conversation's messages as they come (the chat's feed
 * service, RelationServiceImpl) and a box to send a new one.
 */
public class ChatFragment2 extends BaseFragment {
    private final List<Feed> messages = new ArrayList<>();
    private final RelationServiceImpl chat = new RelationServiceImpl();
    private MessagesAdapter adapter;
    private RecyclerView list;
    private TextView emptyView;
    private EditText input;
    private Button sendButton;
    private BinderView delegate;
    private UserBinder binder;

    /** The binder screen that hosts this tab. */
    public void setDelegate(BinderView delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        UserBinderVO vo = args == null ? null : ParcelUtils.unwrap(args.getParcelable(UserBinderVO.NAME));
        binder = vo != null ? vo.toUserBinder() : null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_chat2, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = view.findViewById(IdRes.chat2_list);
        emptyView = view.findViewById(IdRes.chat2_empty);
        input = view.findViewById(IdRes.chat2_input);
        sendButton = view.findViewById(IdRes.chat2_send);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new MessagesAdapter();
        list.setAdapter(adapter);
        sendButton.setOnClickListener(v -> send());
        if (binder != null) {
            Room room = new Room();
            room.setBoardId(binder.getBoardId());
            chat.observeGroups(room, new RelationService.EmptyRelationListener() {
                @Override
                public void onContactsAdded(List<Feed> added) {
                    for (Feed f : added) {
                        if (indexOf(f.getId()) < 0) messages.add(f);
                    }
                    refresh(true);
                }

                @Override
                public void onContactsUpdated(List<Feed> updated) {
                    for (Feed f : updated) {
                        int i = indexOf(f.getId());
                        if (i >= 0) messages.set(i, f);
                    }
                    refresh(false);
                }

                @Override
                public void onContactsRemoved(List<Feed> removed) {
                    for (Feed f : removed) {
                        int i = indexOf(f.getId());
                        if (i >= 0) messages.remove(i);
                    }
                    refresh(false);
                }
            });
        }
        refresh(false);
    }

    @Override
    public void onDestroyView() {
        chat.reset();
        super.onDestroyView();
    }

    private int indexOf(String id) {
        for (int i = 0; i < messages.size(); i++) {
            if (TextUtils.equals(messages.get(i).getId(), id)) return i;
        }
        return -1;
    }

    private void refresh(boolean scroll) {
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        if (scroll && !messages.isEmpty()) {
            list.scrollToPosition(messages.size() - 1);
        }
    }

    /** Sends what was typed; the message shows when the feed reports it, and the box clears. */
    void send() {
        String text = input.getText().toString().trim();
        if (text.isEmpty() || binder == null) {
            return;
        }
        sendButton.setEnabled(false);
        chat.createContact(text, null, null, null, new ResultCallback<Feed>() {
            @Override
            public void onSuccess(Feed feed) {
                sendButton.setEnabled(true);
                input.setText("");
            }

            @Override
            public void onError3(int errorCode, String message) {
                sendButton.setEnabled(true);
                UIHelper.showError(getContext(), errorCode, message);
            }
        });
    }

    /** Closes the keyboard if the message box has it; true when something was closed. */
    public boolean collapseOpenPanels() {
        if (input != null && input.hasFocus()) {
            input.clearFocus();
            hideKeyboard(input);
            return true;
        }
        return false;
    }

    private void hideKeyboard(View v) {
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                v.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /** Whether the user may send here (the binder screen turns it off for read-only binders). */
    public void updateSendButton(boolean show) {
        if (sendButton != null) {
            sendButton.setVisibility(show ? View.VISIBLE : View.GONE);
            input.setEnabled(show);
        }
    }

    static String textOf(Feed feed) {
        return feed.getBoardComment() != null ? feed.getBoardComment().getText() : null;
    }

    private class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Feed feed = messages.get(position);
            BinderMember actor = feed.getActor2();
            ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(actor != null ? actor.getName() : "");
            String text = textOf(feed);
            ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(text != null ? text : "");
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
