package chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.chat.ChatPresenter;
import app.config.StringRes;
import app.meet.RelationService;
import app.meet.RelationServiceImpl;
import app.meet.ResultCallback;
import app.model.Feed;
import app.model.Room;
import app.model.UserBinder;
import base.BaseFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;

/**
 * The chat panel of the live meet: the messages of the meet's conversation (the "binder_id"
 * argument), kept up to date as they come, and a line to write one, which goes into that
 * conversation. The meet screen hears about uploads through Listener.
 */
public class PageViewBaseFragment extends BaseFragment {

    /** What the chat panel tells the meet screen. */
    public interface Listener {
        void onUploadProgress(long bytesSent, long totalBytes, long elapsed);
    }

    private final List<String> messages = new ArrayList<>();
    // the conversation's messages by feed id, in the order they came
    private final Map<String, String> said = new LinkedHashMap<>();
    private RelationServiceImpl feeds;
    private Listener listener;
    private TextView messagesView;
    private ScrollView scrollView;
    private EditText input;
    private ChatPresenter sender;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        scrollView = new ScrollView(inflater.getContext());
        messagesView = new TextView(inflater.getContext());
        scrollView.addView(messagesView);
        root.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bar = new LinearLayout(inflater.getContext());
        input = new EditText(inflater.getContext());
        input.setHint(StringRes.meet_chat_hint_h);
        Button send = new Button(inflater.getContext());
        send.setText(StringRes.Send);
        send.setOnClickListener(v -> send(input.getText().toString()));
        bar.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(send);
        root.addView(bar, new LinearLayout.LayoutParams(-1, -2));
        String boardId = boardId();
        if (boardId != null) {
            observe(boardId);
        }
        refreshMessages();
        return root;
    }

    private String boardId() {
        String boardId = getArguments() != null ? getArguments().getString("binder_id") : null;
        return boardId != null ? boardId : LiveMeetManager.getInstance().getBinderId();
    }

    private void observe(String boardId) {
        if (feeds != null) {
            feeds.reset();
        }
        feeds = new RelationServiceImpl();
        feeds.observeGroups(new Room(boardId), new RelationService.EmptyRelationListener() {
            @Override
            public void onContactsAdded(List<Feed> added) {
                show(added);
            }

            @Override
            public void onContactsUpdated(List<Feed> updated) {
                show(updated);
            }

            @Override
            public void onContactsRemoved(List<Feed> removed) {
                for (Feed feed : removed) {
                    said.remove(feed.getId());
                }
                rebuild();
            }
        });
        reload();
    }

    /** Reads the conversation's messages again. */
    private void reload() {
        if (feeds == null) {
            return;
        }
        feeds.loadContacts(new ResultCallback<Collection<Feed>>() {
            @Override
            public void onSuccess(Collection<Feed> result) {
                if (result != null) {
                    show(new ArrayList<>(result));
                }
            }
        });
    }

    private void show(List<Feed> list) {
        for (Feed feed : list) {
            if (feed.getBoardComment() != null) {
                said.put(feed.getId(), feed.getBoardComment().getText());
            }
        }
        rebuild();
    }

    private void rebuild() {
        messages.clear();
        messages.addAll(said.values());
        refreshMessages();
        scrollToBottom();
    }

    /** Sends text into the meet's conversation and shows it in the panel. */
    public void send(String text) {
        if (TextUtils.isEmpty(text == null ? null : text.trim())) {
            return;
        }
        String boardId = boardId();
        if (boardId != null) {
            UserBinder binder = new UserBinder();
            binder.setBoardId(boardId);
            if (sender == null) {
                sender = new ChatPresenter();
                sender.attachBinder(binder);
            }
            sender.sendComment(text.trim());
            reload();
        } else {
            // no conversation to send into: the message shows here only
            messages.add(text.trim());
        }
        if (input != null) {
            input.setText("");
        }
        refreshMessages();
        scrollToBottom();
        if (listener != null) {
            listener.onUploadProgress(text.length(), text.length(), 0);
        }
    }

    public void refreshMessages() {
        if (messagesView != null) {
            messagesView.setText(TextUtils.join("\n", messages));
        }
    }

    public void scrollToBottom() {
        if (scrollView != null) {
            scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (feeds != null) {
            feeds.reset();
        }
        if (sender != null) {
            sender.unbindView();
        }
    }
}
