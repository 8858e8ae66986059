package com.belrazo.binder.ui.chat;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.MentionPopup;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.FeedTextUtils;
import com.belrazo.binder.ui.util.UIHelper;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.BaseViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.action.FeedAdapter;
import app.feed.action.DefaultFeedMessageFactory;
import app.config.AppServices;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.meet.BinderInteractor;
import app.meet.RemoteApi;
import app.meet.ResultCallback;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.BinderUser;
import app.model.Comment;
import app.model.Feed;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.User;
import app.model.UserBinder;
import app.pdfform.ChatFeedItem;
import app.util.ChatCodeUtil;
import app.util.MentionUtils;
import app.util.UserNameUtil;
import base.BaseFragment;
import chat.VoiceMessageHolder;
import parcel.ParcelUtils;
import presenter.BinderView;
import livechat.ClientDelegate;

/**
 * The chat tab of the binder screen, the ChatView of ChatPresenterImpl: the conversation's feeds as
 * the presenter loads and reports them, through the feed adapter's rows (a message, an event told
 * by the presenter, a voice message played by VoiceMessageHolder); a box whose text the presenter
 * sends, with "@" mentions of the members, a reply to a long-pressed message and the typing told
 * both ways; a record button that sends a voice message.
 */
public class ChatFragment2 extends BaseFragment implements ChatView {
    private final List<Feed> messages = new ArrayList<>();
    private ChatPresenterImpl presenter;
    private MessagesAdapter adapter;
    private RecyclerView list;
    private TextView emptyView;
    private EditText input;
    private Button sendButton;
    private BinderView delegate;
    private UserBinder binder;
    private final List<BinderMember> members = new ArrayList<>();
    private MentionPopup mentionPopup;
    private TextView typingView;
    private View replyBar;
    private TextView replyText;
    private Feed replyTo;
    private Button recordButton;
    private long recordStart;
    private long typingSent;
    private final Runnable hideTyping = () -> typingView.setVisibility(View.GONE);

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
        typingView = view.findViewById(IdRes.chat2_typing);
        replyBar = view.findViewById(IdRes.chat2_reply_bar);
        replyText = view.findViewById(IdRes.chat2_reply_text);
        recordButton = view.findViewById(IdRes.chat2_record);
        recordButton.setText(StringRes.chat2_record);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new MessagesAdapter();
        list.setAdapter(adapter);
        // a scroll that stops at either end of the list loads the feeds beyond it (the presenter takes true as older)
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int state) {
                if (presenter == null || state != RecyclerView.SCROLL_STATE_IDLE) return;
                if (!rv.canScrollVertically(-1)) presenter.loadFeeds(true);
                else if (!rv.canScrollVertically(1)) presenter.loadFeeds(false);
            }
        });
        sendButton.setOnClickListener(v -> send());
        recordButton.setOnClickListener(v -> record());
        view.findViewById(IdRes.chat2_reply_cancel).setOnClickListener(v -> reply(null));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                typed(s.toString());
            }
        });
        refresh(false);
        if (binder != null) {
            presenter = new ChatPresenterImpl();
            presenter.bindBinder(binder);
            // a chat opened at a feed (its sequence, or the time it was posted) loads the feeds around it
            Bundle args = getArguments();
            long sequence = args == null ? 0 : args.getLong("feed_sequence", 0);
            long time = args == null ? 0 : args.getLong("feed_created_time", 0);
            if (sequence > 0) presenter.setBaseFeed(null, sequence);
            else if (time > 0) presenter.setBaseFeed("feed", time);
            presenter.attachView(this);
            if (binder.isAcd()) showLiveChatStatus(view.findViewById(IdRes.chat2_acd));
        }
    }

    private AcdStatusPresenter acdStatus;

    /** A live chat's status card; the live chat reports (an agent picking it up ...) re-render it. */
    private void showLiveChatStatus(View card) {
        Room room = binder.getBoard();
        BinderInteractor requests = new BinderInteractor(room);
        acdStatus = new AcdStatusPresenter();
        acdStatus.bind(getActivity(), card, new AcdStatusPresenter.AcdActions() {
            @Override
            public void requestJoin(ResultCallback<Void> callback) {
                requests.addBotToACD(callback);
            }

            @Override
            public void setRoutingStatus(long status) {
                requests.submitReport((int) status, null, null, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        if (acdStatus != null) acdStatus.updateStatus(room, false);
                    }
                });
            }
        });
        acdStatus.updateStatus(room, false);
        AppServices.getClientDelegate().setLiveChatsListener(chats -> {
            if (acdStatus != null) acdStatus.refreshRouting();
        });
    }

    @Override
    public void onDestroyView() {
        if (recordStart != 0) {
            recordStart = 0;
            AudioRecorder.getInstance().stop(false);
        }
        if (acdStatus != null) {
            AppServices.getClientDelegate().setLiveChatsListener(null);
            acdStatus.unregister();
            acdStatus.cancelTimers();
            acdStatus = null;
        }
        if (presenter != null) {
            presenter.detachView();
            presenter = null;
        }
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
        List<ChatFeedItem> rows = new ArrayList<>();
        for (Feed f : messages) rows.add(ChatFeedItem.create(f));
        adapter.setItems(rows);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        if (scroll && !messages.isEmpty()) {
            list.scrollToPosition(messages.size() - 1);
        }
    }

    /** Sends what was typed; the box clears once it is sent and the message shows when the feed reports it. */
    void send() {
        String text = input.getText().toString().trim();
        if (text.isEmpty() || presenter == null) {
            return;
        }
        sendButton.setEnabled(false);
        List<String> mentions = MentionUtils.getMentionedUsers(text, new ArrayList<User>(members), binder);
        if (replyTo != null) presenter.sendReply(replyTo, text, mentions);
        else presenter.sendTextMessage(text, null, 0, null, mentions, null);
    }

    /**
     * What was typed: the other members hear of it (at most every 3 s), and a word after "@" lists
     * the members to mention.
     */
    private void typed(String text) {
        long now = SystemClock.uptimeMillis();
        if (!text.isEmpty() && presenter != null && (typingSent == 0 || now - typingSent > 3000)) {
            typingSent = now;
            presenter.sendTypingIndication();
        }
        String before = text.substring(0, Math.max(0, Math.min(input.getSelectionStart(), text.length())));
        int at = before.lastIndexOf('@');
        if (at >= 0 && before.indexOf(' ', at) < 0) {
            showMentions(Collections.singletonList(before.substring(at)), members);
        } else if (mentionPopup != null) {
            mentionPopup.dismiss();
        }
    }

    /** Puts the member picked for the "@" being typed into the text. */
    private void mention(User user) {
        String text = input.getText().toString();
        int end = Math.max(0, Math.min(input.getSelectionStart(), text.length()));
        int at = text.lastIndexOf('@', Math.max(0, end - 1));
        if (at < 0) return;
        String name = "@" + UserNameUtil.getShortNameForBoard(user, binder) + " ";
        input.setText(text.substring(0, at) + name + text.substring(end));
        input.setSelection(at + name.length());
    }

    /** Answers feed with the next message or voice message; null stops replying. */
    private void reply(Feed feed) {
        replyTo = feed;
        replyBar.setVisibility(feed == null ? View.GONE : View.VISIBLE);
        if (feed != null) {
            replyText.setText(getString(StringRes.chat2_replying_to, ChatCodeUtil.getActorName(feed), FeedTextUtils.getFeedText(feed)));
            input.requestFocus();
        }
    }

    /** The long press on a message offers to answer it, or to see who has read it (ChatFragment). */
    private void offerReply(Feed feed) {
        new AlertDialog.Builder(requireContext())
                .setItems(new CharSequence[]{getString(StringRes.chat2_reply), getString(StringRes.chat2_read_by)}, (d, which) -> {
                    if (which == 0) { reply(feed); return; }
                    Bundle args = new Bundle();
                    args.putParcelable("BinderFeedVO", ParcelUtils.wrap(BinderFeedVO.from(feed)));
                    ActivityNavigator.startFragment(getActivity(),
                            MXStackActivity.class, ChatFragment.class, args);
                })
                .show();
    }

    /** The first tap records from the microphone; the second stops and sends the voice message. */
    private void record() {
        AudioRecorder recorder = AudioRecorder.getInstance();
        if (recordStart == 0) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                return;
            }
            recorder.prepareOutputFile();
            if (!recorder.start()) {
                say(StringRes.chat2_record_failed);
                return;
            }
            recordStart = SystemClock.elapsedRealtime();
            recordButton.setText(StringRes.chat2_stop_recording);
        } else {
            long duration = SystemClock.elapsedRealtime() - recordStart;
            recordStart = 0;
            recorder.stop(false);
            recordButton.setText(StringRes.chat2_record);
            if (presenter != null) {
                presenter.sendVoiceMessage(null, recorder.getFilePath(), duration, replyTo == null ? null : replyTo.getId());
            }
        }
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
        InputMethodManager imm = (InputMethodManager)
                v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /** Whether the user may send here (the binder screen turns it off for read-only binders). */
    public void updateSendButton(boolean show) {
        if (sendButton != null) {
            sendButton.setVisibility(show ? View.VISIBLE : View.GONE);
            input.setEnabled(show);
        }
    }

    // ---- ChatView: what ChatPresenterImpl tells this tab ----

    private void put(List<Feed> feeds, boolean atStart) {
        int at = 0;
        for (Feed f : feeds) {
            int i = indexOf(f.getId());
            if (i >= 0) messages.set(i, f);
            else if (atStart) messages.add(at++, f);
            else messages.add(f);
        }
    }

    private void drop(List<Feed> feeds) {
        for (Feed f : feeds) {
            int i = indexOf(f.getId());
            if (i >= 0) messages.remove(i);
        }
    }

    private void scrollTo(Feed feed) {
        int i = feed == null ? -1 : indexOf(feed.getId());
        if (list != null && i >= 0) list.scrollToPosition(i);
    }

    private void say(int resId) {
        if (getContext() != null) showToast(getString(resId));
    }

    @Override
    public void showToast(String text) {
        if (getContext() != null && !TextUtils.isEmpty(text)) {
            Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setListItems(List<Feed> feeds) {
        messages.clear();
        messages.addAll(feeds);
        refresh(true);
        scrollToOpenedFeed();
    }

    /**
     * The chat opened at a message (feed_sequence, e.g. a search result, or feed_created_time, e.g. a
     * tapped mention) shows it once, not the newest.
     */
    private void scrollToOpenedFeed() {
        Bundle args = getArguments();
        long sequence = args == null ? 0 : args.getLong("feed_sequence", 0);
        long time = args == null ? 0 : args.getLong("feed_created_time", 0);
        for (int i = 0; (sequence > 0 || time > 0) && i < messages.size(); i++) {
            if (sequence > 0 ? messages.get(i).getSequence() == sequence : messages.get(i).getCreatedTime() == time) {
                highlightFeed(messages.get(i), true);
                args.remove("feed_sequence");
                args.remove("feed_created_time");
                return;
            }
        }
    }

    @Override
    public void onFeedsCreated(List<Feed> feeds, boolean fromMe) {
        put(feeds, false);
        refresh(true);
    }

    @Override
    public void onFeedsUpdated(List<Feed> feeds) {
        for (Feed f : feeds) {
            int i = indexOf(f.getId());
            if (i >= 0) messages.set(i, f);
        }
        refresh(false);
    }

    @Override
    public void onFeedsDeleted(List<Feed> feeds) {
        drop(feeds);
        refresh(false);
    }

    @Override
    public void onMoreFeedsLoaded(ArrayList<Feed> feeds, boolean backward, boolean hasMore) {
        put(feeds, backward);
        refresh(!backward);
    }

    @Override
    public void onMessageSent(List<String> mentions, List<BinderMember> members) {
        if (sendButton == null) return;
        sendButton.setEnabled(true);
        input.setText("");
        reply(null);
    }

    @Override
    public void onMessageSent(String text, String html, BinderFile file) {
        onMessageSent((List<String>) null, null);
    }

    @Override
    public boolean isAtBottom() {
        if (list == null || messages.isEmpty()) return true;
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        return lm.findLastVisibleItemPosition() >= messages.size() - 1
                || lm.findLastVisibleItemPosition() == RecyclerView.NO_POSITION;
    }

    @Override
    public void scrollToBottom() {
        if (list != null && !messages.isEmpty()) list.scrollToPosition(messages.size() - 1);
    }

    @Override
    public void scrollToFeed(Feed feed) {
        scrollTo(feed);
    }

    @Override
    public void highlightFeed(Feed feed, boolean scroll) {
        if (scroll) scrollTo(feed);
    }

    @Override
    public void showFeed(Feed feed) {
        scrollTo(feed);
    }

    @Override
    public void showNewMessageIndicator(boolean show, int count) {
        if (show && getContext() != null) showToast(getString(StringRes.chat2_new_messages, count));
    }

    @Override
    public void setSendEnabled(boolean enabled) {
        setControlsEnabled(enabled);
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        if (sendButton != null) sendButton.setEnabled(enabled);
    }

    @Override
    public void setControls(boolean visible, boolean enabled) {
        updateSendButton(visible);
        setControlsEnabled(enabled);
    }

    @Override
    public void setSocialSuspended(boolean suspended) {
        if (suspended) setControlsEnabled(false);
    }

    @Override
    public void setTitle(String title) {
        if (getActivity() != null && title != null) getActivity().setTitle(title);
    }

    @Override
    public void showTitle(String title) {
        setTitle(title);
    }

    @Override
    public void hideKeyboard() {
        if (input != null) hideKeyboard(input);
    }

    @Override
    public void clearList() {
        messages.clear();
        refresh(false);
    }

    @Override
    public void showEmpty() {
        clearList();
    }

    @Override
    public void setProgressIndicator(boolean show) {
        if (show) showProgress();
        else hideProgress();
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        setProgressIndicator(refreshing);
    }

    @Override
    public void showLoadingState() {
        showProgress();
    }

    @Override
    public void onSyncStarted() {
        showProgress();
    }

    @Override
    public void onUpToDate() {
        hideProgress();
        refresh(false);
    }

    @Override
    public void onBinderSynced() {
        refresh(false);
    }

    @Override
    public void refreshContent() {
        if (presenter != null) presenter.refreshTitle();
        refresh(false);
    }

    @Override
    public void refreshList() {
        refresh(false);
    }

    @Override
    public void onItemAdded(Feed feed) {
        onFeedsCreated(Collections.singletonList(feed), false);
    }

    @Override
    public void onItemRemoved(Feed feed) {
        onFeedsDeleted(Collections.singletonList(feed));
    }

    @Override
    public void onNewMessages(List<Feed> feeds) {
        onFeedsCreated(feeds, false);
    }

    @Override
    public void onItemsLoaded(List<Feed> feeds, boolean more) {
        setListItems(feeds);
    }

    @Override
    public void showMessages(List<Feed> feeds, boolean replace, boolean scroll) {
        if (replace) messages.clear();
        put(feeds, false);
        refresh(scroll);
    }

    @Override
    public void showSearch(List<Feed> feeds) {
        setListItems(feeds);
    }

    @Override
    public void onFailure(int code, String message) {
        hideProgress();
        setControlsEnabled(true);
        UIHelper.showError(getContext(), code, message);
    }

    @Override
    public void showError(int code, String message) {
        onFailure(code, message);
    }

    @Override
    public void showWarning(int code, String message) {
        UIHelper.showError(getContext(), code, message);
    }

    @Override
    public void showNotice(int code, String message) {
        showToast(message);
    }

    @Override
    public void onDownloadUrlFailed(int code, String message) {
        onFailure(code, message);
    }

    @Override
    public void onPublicViewUrlFailed(int code, String message) {
        onFailure(code, message);
    }

    @Override
    public void onShareLinkFailed(int code, String message) {
        onFailure(code, message);
    }

    @Override
    public void onUnarchiveFailed(int code, String message) {
        onFailure(code, message);
    }

    @Override
    public void onLocalBoardSyncFailed(int code) {
        onFailure(code, null);
    }

    @Override
    public void onInviteError(int code, UserBinder target, boolean internal) {
        onFailure(code, null);
    }

    @Override
    public void onCopyFailed() {
        UIHelper.showGeneralError(getContext());
    }

    @Override
    public void onMoveFilesFailed() {
        UIHelper.showGeneralError(getContext());
    }

    @Override
    public void onDeleteCommentFailed(Comment comment) {
        UIHelper.showGeneralError(getContext());
    }

    @Override
    public void onCopied(UserBinder target, boolean moved) {
        say(moved ? StringRes.chat2_moved : StringRes.chat2_copied);
    }

    @Override
    public void onFilesMoved(UserBinder target) {
        say(StringRes.chat2_moved);
    }

    @Override
    public void onLinkCopied(String link) {
        if (getContext() == null) return;
        ClipboardManager cm = (ClipboardManager)
                getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(link, link));
        say(StringRes.chat2_copied);
    }

    @Override
    public void onInviteResult(UserBinder target, boolean internal) {
        say(StringRes.chat2_invited);
    }

    @Override
    public void onUnarchived() {
        say(StringRes.chat2_unarchived);
    }

    @Override
    public void onCommentDeleted() {
        say(StringRes.chat2_message_deleted);
    }

    @Override
    public void onDownloadUrlReady(String fileName, String url, BinderFile file) {
        openUrl(url);
    }

    @Override
    public void onPublicViewUrlReady(BinderFile file, List<Page> pages, String viewUrl, String pictureUrl, String downloadUrl) {
        openUrl(viewUrl);
    }

    @Override
    public void onShareLinkReady(Feed feed, String viewUrl, String pictureUrl, String downloadUrl) {
        onLinkCopied(viewUrl);
    }

    private void openUrl(String url) {
        if (getContext() == null || TextUtils.isEmpty(url)) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            showToast(url);
        }
    }

    // Things this tab does not show: the list is redrawn so whatever they change on a row shows.

    @Override public void dismissDialog() { hideProgress(); }
    @Override public void onBinderUpdated(UserBinder userBinder) { refresh(false); }
    @Override public void onChatUpdated(UserBinder userBinder, boolean changed) { refresh(false); }
    @Override public void onCommentAdded(Feed feed, String text, String html, String preview) { onItemAdded(feed); }
    @Override public void onListLoaded(List<BinderMember> members) { refresh(false); }
    @Override public void onNoMoreItems() { refresh(false); }
    @Override public void onReady() { hideProgress(); }
    @Override public void onRoutingChanged(Room room) { refresh(false); }
    @Override public void onStatusChanged(int status, UserBinder userBinder, boolean changed) { refresh(false); }
    @Override public void onStatusChanged(RemoteApi.StatusInfo info) { refresh(false); }
    @Override public void onTimeChanged(long time) { refresh(false); }
    @Override public void onUnreadChanged(int count) { refresh(false); }
    @Override public void onUploadProgress(BinderMember member, long progress) { refresh(false); }
    @Override public void setBadge(boolean show, int count) { refresh(false); }
    @Override public void setPinned(boolean pinned) { refresh(false); }
    @Override public void showAttachment(RemoteApi.Member member) { refresh(false); }
    @Override public void showBinder(UserBinder userBinder, boolean changed) { refresh(false); }
    @Override public void showContact(Item item, boolean changed) { refresh(false); }
    @Override public void showFiles(List<BinderUser> files) { refresh(false); }
    @Override
    public void showMentions(List<String> query, List<BinderMember> members) {
        if (mentionPopup == null) mentionPopup = new MentionPopup(getContext(), input);
        mentionPopup.show(binder, query, members, this::mention, true);
    }

    @Override public void showOffline() { setControlsEnabled(false); }
    @Override public void showPopup(View anchor) { refresh(false); }
    @Override public void showRouting(Room room, boolean changed) { refresh(false); }
    @Override public void showSearchResults(List<String> ids, boolean more) { refresh(false); }
    @Override public void showSidebar(Comment comment) { refresh(false); }
    @Override public void showTopic(BinderFile file, List<Page> pages, String a, String b, String c) { refresh(false); }
    @Override public void showUnreadCount(int count) { refresh(false); }
    @Override public void updateToolbar(boolean a, boolean b, boolean c, boolean d) { refresh(false); }
    @Override public void onLastSeenChanged(long time) { refresh(false); }
    @Override
    public void onMemberTyping(BinderMember member, long time) {
        if (typingView == null || member == null) return;
        typingView.setText(getString(StringRes.chat2_typing, UserNameUtil.getPreferredName(member)));
        typingView.setVisibility(View.VISIBLE);
        typingView.removeCallbacks(hideTyping);
        typingView.postDelayed(hideTyping, 5000);
    }

    @Override public void onPinChanged(boolean pinned) { refresh(false); }
    @Override public void onUploadRequestHandled() { refresh(false); }
    @Override public void setAttachments(List<Attachment> attachments) { refresh(false); }
    @Override
    public void setMembers(List<BinderMember> members) {
        this.members.clear();
        if (members != null) this.members.addAll(members);
    }

    @Override public void showBinderHeader(Room room) { refresh(false); }
    @Override public void showBinderStatus(Room room, boolean changed) { refresh(false); }
    @Override public void showInboxTip(boolean show) { refresh(false); }
    @Override public void showInviteOptions(View anchor) { refresh(false); }
    @Override public void updateDueDates(List<String> itemIds, boolean refresh) { refresh(false); }
    /** The invitations waiting for approval: a button with their count, which opens them (PendingInvitesFragment). */
    @Override public void updatePendingCount(int count) {
        Button pending = rootView == null ? null : rootView.findViewById(IdRes.chat2_pending);
        if (pending == null) return;
        pending.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        pending.setText(getString(StringRes.chat2_pending_invites, count));
        pending.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putParcelable(UserBinderVO.NAME, ParcelUtils.wrap(UserBinderVO.fromUserBinder(binder)));
            ActivityNavigator.startFragment(getActivity(),
                    MXStackActivity.class, PendingInvitesFragment.class, args);
        });
    }
    @Override public void updateUnreadState(int unread, int mentions) { refresh(false); }

    private static final int VOICE = 111;

    /**
     * The feed adapter's rows: a message (102), an event (105) whose text the presenter builds and
     * whose file shows its name (a tap opens it), a voice message through VoiceMessageHolder; a long press on a
     * message offers to reply, and an answer quotes the message it answers.
     */
    private class MessagesAdapter extends FeedAdapter {
        MessagesAdapter() {
            // a tap on a file's name opens its pages
            super((type, item, v, tag) -> {
                BinderFile file = item == null ? null : item.getFeed().getFile();
                if (type == ActionType.ATTACHMENT && file != null) {
                    Room room = new Room();
                    room.setObjectId(file.getBinderId());
                    BinderNavigator.openFile(v.getContext(), room, file);
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            Comment c = getFeedItem(position).getFeed().getBoardComment();
            return c == null ? 105 : c.hasMedia() ? VOICE : 102;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType != VOICE) return super.onCreateViewHolder(parent, viewType);
            View row = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.e_voice_message_item, parent, false);
            VoiceMessageHolder voice = new VoiceMessageHolder(parent.getContext(), row, null, null, null, null);
            return new BaseViewHolder(row, true) {
                @Override
                public void bind(int pos) {
                    voice.bind(getFeedItem(pos).getFeed().getBoardComment());
                    voice.updateContent(pos);
                }
            };
        }

        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            // a recycled row keeps no icon, rich text or time of the row it showed before: its feed sets its own
            ImageView icon = holder.itemView.findViewById(IdRes.type_icon);
            if (icon != null) { icon.setImageDrawable(null); icon.clearColorFilter(); }
            for (int id : new int[]{IdRes.rich_text, IdRes.time_text}) {
                TextView line = holder.itemView.findViewById(id);
                if (line != null) line.setText("");
            }
            super.onBindViewHolder(holder, position);
            ChatFeedItem item = getFeedItem(position);
            Feed feed = item.getFeed();
            View row = holder.itemView;
            TextView sender = row.findViewById(IdRes.sender_name);
            sender.setText(ChatCodeUtil.getFeedTitle(feed));
            Comment c = feed.getBoardComment();
            sender.setVisibility(c == null ? View.GONE : View.VISIBLE);
            if (c == null) {
                CharSequence text = presenter == null ? "" : presenter.buildSpannableText(row.getContext(), item);
                // an action's feed (1220 ...) reads as the conversation's timeline tells it
                if (TextUtils.isEmpty(text) && FeedAdapter.getFeedViewType(feed) == 107) {
                    text = new DefaultFeedMessageFactory().createTimelineItem(row.getContext(), feed).getText();
                }
                ((TextView) row.findViewById(IdRes.body_text)).setText(text);
                ((TextView) row.findViewById(IdRes.action_text)).setText(feed.getFile() == null ? "" : feed.getFileName());
                row.setOnLongClickListener(null);
            }
            // the row's lines that say nothing take no room
            for (int id : new int[]{IdRes.rich_text, IdRes.body_text, IdRes.action_text, IdRes.time_text}) {
                TextView line = row.findViewById(id);
                if (line != null) line.setVisibility(TextUtils.isEmpty(line.getText()) ? View.GONE : View.VISIBLE);
            }
            if (c == null) return;
            int answered = ChatFragment2.this.indexOf(c.getString("reply_to"));
            TextView quote = row.findViewById(IdRes.quote_text);
            if (quote != null && answered >= 0) {
                Feed a = messages.get(answered);
                quote.setText(getString(StringRes.chat2_replying_to, ChatCodeUtil.getActorName(a), FeedTextUtils.getFeedText(a)));
                quote.setVisibility(View.VISIBLE);
            } else if (quote != null) {
                quote.setVisibility(View.GONE);
            }
            row.setOnLongClickListener(v -> {
                offerReply(feed);
                return true;
            });
        }
    }
}
