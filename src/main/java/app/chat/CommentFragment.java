/*
 * Shows a chat for one binder: a list of feed entries, a message input, an edit panel and an
 * attachment selector, with presenter callbacks filling the list and switching modes. onCreate
 * reads the binder from the arguments and builds the presenter, attachment helper and loader.
 * onViewCreated sets up the toolbar, list and views, and only then attaches itself to the
 * presenter, whose CommentView callbacks replace, append, remove or redraw feeds. The mode field
 * (10, 20, 30 or 40 in this code) decides which menus, hints and inputs appear; after onCreate it
 * changes only through setMode. onDestroy disposes the loader and presenter and releases the
 * helper.
 */
package app.chat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ChatColors;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import app.util.StringUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.MenuButton;

import config.AnnotationConfig;
import app.base.AppResources;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;
import app.core.AppContext;
import app.config.FeatureFlags;
import app.media.MediaPicker;
import app.chat.ChatBinderRef;
import chat.MeetActionHandler;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.Comment;
import app.model.CommentPosition;
import app.model.Feed;
import app.model.Item;
import app.model.Page;
import app.model.UserBinder;
import mvp.MvpFragment;
import parcel.ParcelUtils;
import app.util.BinderUtil;
import app.util.ChatCodeUtil;
import app.util.CommentPermission;
import app.util.CommentUtil;
import app.util.SnackbarUtils;
import permission.PermissionHelper;

import java.util.List;

public class CommentFragment extends MvpFragment<CommentPresenter> implements CommentView,TextWatcher, View.OnClickListener, ShareFileHelper.FileCallback, ShareFileHelper.SelectorListener, FeedAdapter.ItemActionListener {
    public static final String TAG = CommentFragment.class.getSimpleName();
    private MaterialButton sendButton;
    private MaterialButton attachButton;
    private EmojiconAutoMentionedTextView messageInput;
    private LinearLayout inputPanel; // input panel
    private View inputContainer;
    private View rootView;
    private RecyclerView recyclerView;
    private View emptyView;
    private ShareFileHelper attachmentHelper;
    private RelativeLayout contentContainer;
    private TextView hintText;
    private FeedAdapter adapter;
    private LinearLayout progressView;
    private LinearLayout editPanel;
    private EmojiconAutoMentionedTextView editInput;
    private AppCompatTextView saveButton;
    private AppCompatTextView cancelButton;
    /**
     * Feed whose comment the edit panel is changing; set in startEditing and read when save is
     * tapped.
     */
    private Feed editingComment;
    /**
     * Created in onCreate for the binder, given an AnnotationConfig by startLoader and disposed in
     * onDestroy.
     */
    private MeetActionHandler loader;

    /**
     * Current chat mode, first taken from the binder's getAcdSrStatus; the values 10, 20, 30 and
     * 40 are compared throughout this class.
     */
    private long mode;

    private UserBinder binder;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_comment, container, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must carry a UserBinderVO parcel, since the lines below dereference binder
        // unconditionally.
        UserBinderVO binderVO = ParcelUtils.unmarshal(getArguments().getParcelable("UserBinderVO"));
        if (binderVO != null) {
            binder = binderVO.toUserBinder();
        }
        mode = binder.getAcdSrStatus();
        // The presenter gets the binder here but its view only in onViewCreated, after the views
        // and adapter exist.
        presenter = new ChatPresenter();
        presenter.attachBinder(binder);

        // This fragment serves as both the file callback and the selector listener of the helper.
        attachmentHelper = new ShareFileHelper(this, new PermissionHelper(), this, this);
        attachmentHelper.setBinderId(binder.getBoardId());

        loader = new MeetActionHandler(new ChatBinderRef(binder));
        startLoader();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Users who cannot send messages get no context menu items at all.
        if (!AppContext.getInstance().getPermissions().canSendMessage()) {
            return;
        }
        // Edit and delete are offered only in modes 10 and 20.
        if (mode == 20 || mode == 10) {
            Feed feed = adapter.getSelectedItem();
            if (feed == null) {
                return;
            }
            CommentPermission commentPermission = new CommentPermission(feed.getMeetingSettings(), false);
            // Editing is checked against getEarliestSyncTimeIfEnabled and deletion against
            // getEarliestSyncTime, so the two permissions can differ for the same feed.
            boolean allowEdit = ChatCodeUtil.isAllowed(feed, BinderUtil.getEarliestSyncTimeIfEnabled(null));
            boolean allowDelete = ChatCodeUtil.isAllowed(feed, BinderUtil.getEarliestSyncTime(null));

            if (allowEdit && ChatCodeUtil.canEdit(feed) && commentPermission.isEditable()) {
                // Menu.FIRST is 1, so the ids are 101 for edit and 102 for delete;
                // onContextItemSelected subtracts Menu.FIRST to get back 100 and 101.
                menu.add(1, Menu.FIRST + 100, 0, getString(StringRes.edit));
            }
            if (allowDelete && ChatCodeUtil.canDelete(feed) && commentPermission.isDeletable()) {
                menu.add(1, Menu.FIRST + 101, 0, getString(StringRes.delete));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Relies on the adapter's selected item for the row that was long-pressed; with none, the
        // event goes to the superclass.
        Feed feed = adapter.getSelectedItem();
        if (feed == null) {
            return super.onContextItemSelected(item);
        }
        switch (item.getItemId() - Menu.FIRST) {
            case 100:
                startEditing(feed, feed.getBoardComment());
                return true;

            case 101: {
                showDeleteDialog(feed);
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Deletion runs only from the positive button; cancel just dismisses the dialog.
     */
    private void showDeleteDialog(Feed feed) {
        if (feed == null) {
            return;
        }
        new MaterialAlertDialogBuilder(getHostActivity())
                .setTitle(StringRes.delete_dialog_title)
                .setMessage(StringRes.delete_dialog_message)
                .setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(StringRes.delete, (dialog, which) -> CommentFragment.this.deleteComment(feed, dialog, which))
                .show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(MenuRes.menu_comment, menu);
        MenuItem clearItem = menu.findItem(IdRes.menu_clear);
        // A custom action view does not trigger onOptionsItemSelected by itself, so the button
        // forwards its clicks through onMenuClick.
        MenuButton button = new MenuButton(requireContext());
        // Modes 10 and 20 label the button clear; any other mode labels it start.
        if (mode == 20 || mode == 10) {
            button.setText(getString(StringRes.clear));
        } else {
            button.setText(getString(StringRes.start));
        }
        button.setOnClickListener(v -> CommentFragment.this.onMenuClick(clearItem, v));
        clearItem.setActionView(button);

        // Mode 40 hides the item, so neither branch of the menu_clear case can start from that
        // mode.
        clearItem.setVisible(mode != 40);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                getHostActivity().finish();
                break;
            case IdRes.menu_clear: {
                if (presenter == null) {
                    break;
                }
                // In mode 30 the start button asks the presenter for mode 10; in every other
                // visible mode the button clears the chat after confirmation.
                if (mode == 30) {
                    presenter.setMode(10);
                } else {
                    new MaterialAlertDialogBuilder(getContext())
                            .setTitle(AppResources.getString(StringRes.clear_chat_title))
                            .setMessage(AppResources.getString(StringRes.clear_chat_message))
                            .setNegativeButton(AppResources.getString(StringRes.cancel), null)
                            .setPositiveButton(AppResources.getString(StringRes.clear),
                                    (dialog, which) -> CommentFragment.this.clearChat(dialog, which))
                            .show();
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void onMenuClick(MenuItem item, View v) {
        onOptionsItemSelected(item);
    }

    /**
     * Hides the keyboard and any open selector before asking the presenter for mode 40; the
     * fragment's own mode field is not touched here.
     */
    private void clearChat(DialogInterface dialog, int which) {
        ActivityNavigator.hideSoftKeyboard(getHostActivity());
        attachmentHelper.dismissSelector();
        presenter.setMode(40);
    }


    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results never reach the attachment helper.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (attachmentHelper != null) {
            attachmentHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        // The cast requires the host to be an AppCompatActivity; the options menu is enabled only
        // when an action bar exists.
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // the title bar names the request
                actionBar.setTitle(binder.getName());
                setHasOptionsMenu(true);
            }
        }

        recyclerView = view.findViewById(IdRes.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps the newest entries at the bottom, next to the input.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new FeedAdapter();
        adapter.setBinder(binder);
        adapter.setTypeColor(getBadgeColor());
        // The channel sequence from the arguments, defaulting to 0, is passed as the adapter's
        // uid.
        adapter.setUid(getChannelSequence());
        adapter.setListener(this);

        recyclerView.setAdapter(adapter);
        // Long presses on list rows open the context menu built in onCreateContextMenu.
        recyclerView.setOnCreateContextMenuListener(this);

        bindViews(view);

        // Attaching the view after bindViews means presenter callbacks find the adapter and panels
        // already in place.
        presenter.attachView(this);
        if (attachmentHelper != null) {
            // Reconnects any selector kept in the child fragment manager.
            attachmentHelper.restoreSelector(getChildFragmentManager());
        }
    }


    private void bindViews(View rootView) {
        // Replaces the inflated root with the chat_root child, which the restricted-hint snackbar
        // uses; the parameter shadows the field, so the lookups below search the whole fragment
        // view.
        this.rootView = rootView.findViewById(IdRes.chat_root);

        View gallery = rootView.findViewById(IdRes.gallery);
        gallery.setVisibility(View.GONE);
        progressView = rootView.findViewById(IdRes.progress_layout);

        inputPanel = rootView.findViewById(IdRes.input_panel);
        messageInput = rootView.findViewById(IdRes.message_input);

        // Without send permission the text input is hidden, though the send and attach buttons are
        // still bound.
        if (!AppContext.getInstance().getPermissions().canSendMessage()) {
            messageInput.setVisibility(View.GONE);
        }

        messageInput.addTextChangedListener(this);
        sendButton = rootView.findViewById(IdRes.btn_send);
        sendButton.setOnClickListener(this);
        inputContainer = rootView.findViewById(IdRes.input_container);

        attachButton = rootView.findViewById(IdRes.btn_attach);
        attachButton.setVisibility(FeatureFlags.isAttachEnabled() ? View.VISIBLE : View.GONE);
        attachButton.setOnClickListener(this);

        editPanel = rootView.findViewById(IdRes.edit_panel);
        editInput = rootView.findViewById(IdRes.edit_input);
        // Save is enabled only when the edited text has non-blank content; for example, two spaces
        // disable it.
        editInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                if (saveButton != null) {
                    saveButton.setEnabled(!TextUtils.isEmpty(editable.toString().trim()));
                }
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });
        cancelButton = rootView.findViewById(IdRes.btn_cancel_edit);
        saveButton = rootView.findViewById(IdRes.btn_save_edit);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        hintText = rootView.findViewById(IdRes.hint_text);
        contentContainer = rootView.findViewById(IdRes.content_container);
        emptyView = rootView.findViewById(IdRes.empty_view);

        // Applies the current mode once the views exist, so the first layout matches the mode read
        // in onCreate.
        updateLayoutState();
    }

    /**
     * Each view is null-checked, so the method does nothing harmful when setMode runs before
     * bindViews has found the views.
     */
    private void updateLayoutState() {
        // modes 40 and 30 dim the list, hide the input area and show a hint instead
        if (mode != 40 && mode != 30) {
            if (recyclerView != null) {
                recyclerView.setAlpha(1.0f);
            }
            if (contentContainer != null) {
                contentContainer.setVisibility(View.VISIBLE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (hintText != null) {
                hintText.setVisibility(View.GONE);
            }
        } else {
            if (recyclerView != null) {
                recyclerView.setAlpha(0.5f);
            }
            if (contentContainer != null) {
                contentContainer.setVisibility(View.GONE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
            if (hintText != null) {
                hintText.setVisibility(View.VISIBLE);
                if (mode == 40) {
                    hintText.setText(StringRes.chat_ended_hint);
                } else {
                    hintText.setText(StringRes.chat_not_started_hint);
                }
            }
        }
    }


    private void scrollToBottom() {
        // The 20 ms delay gives the adapter time to lay out the new items before scrolling; the
        // new Handler binds to the calling thread's looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Needs at least two items; with five items it scrolls to position 4.
                if (adapter != null && adapter.getItemCount() > 1) {
                    if (recyclerView != null) {
                        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
                    }
                }
            }
        }, 20);
    }

    @Override
    public void setMode(int mode) {
        // Stores the mode, rebuilds the options menu so the button label and visibility follow it,
        // and refreshes the layout.
        this.mode = mode;
        getHostActivity().invalidateOptionsMenu();
        updateLayoutState();
    }

    @Override
    public void addComments(List<Feed> response) {
        if (adapter != null) {
            // Replaces the whole list, then scrolls to the newest entry.
            adapter.setItems(response);
            adapter.notifyDataSetChanged();
        }
        scrollToBottom();
    }

    @Override
    public void insertComments(List<Feed> response) {
        if (adapter != null) {
            // Appends to the current items rather than replacing them.
            adapter.addItems(response);
            adapter.notifyDataSetChanged();
        }
        scrollToBottom();
    }

    @Override
    public void showMessage(int code, String message) {
        AndroidUtils.showErrorByCode(getContext(), code, message);
    }

    @Override
    public void showSizeNotAccepted() {
        Toast.makeText(getContext(), StringRes.error_request_too_large, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showTypeNotAccepted() {
        Toast.makeText(getContext(), StringRes.not_supported, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void updateTotalCount(int count) {
        if (adapter != null)
            adapter.setCount(count);
    }

    @Override
    public void removeComments(List<Feed> response) {
        if (adapter != null) {
            adapter.removeItems(response);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshComments(List<Feed> response) {
        if (adapter != null) {
            // Only redraws; the passed list is not used.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updateComments(List<Feed> response) {
        if (adapter != null) {
            // The list already holds the updated feeds; a redraw shows their new content.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAttachmentCount(List<BinderFile> result) {
        if (adapter != null) {
            // A null list counts as zero.
            adapter.setCount(result == null ? 0 : result.size());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.btn_send) {
            // Trimming is used only for the empty check: " hi " is sent with its spaces, while "
            // " is dropped.
            String message = messageInput.getText().toString();
            if (TextUtils.isEmpty(message.trim())) {
                return;
            }
            presenter.sendComment(message);
            if (messageInput != null) {
                // Clearing the input fires onTextChanged, which hides the send button again.
                messageInput.setText("");
            }
        } else if (v.getId() == IdRes.btn_attach) {
            ActivityNavigator.hideSoftKeyboard(getHostActivity());
            // Hides the keyboard, then opens the file selector for this binder's board.
            attachmentHelper.showFileSelector(getChildFragmentManager(), binder.getBoardId(), "SR");
        } else if (v.getId() == IdRes.btn_cancel_edit) {
            hideEditor();
        } else if (v.getId() == IdRes.btn_save_edit) {
            if (editingComment != null) {
                String origin = CommentUtil.toPlainText(editingComment.getBoardComment());
                // Compares the original plain text with the trimmed input: editing "hi" to "hi "
                // sends nothing, while "hi there" sends the untrimmed text; the editor closes in
                // both cases.
                if (!origin.equals(editInput.getText().toString().trim())) {
                    presenter.editComment(editingComment, editInput.getText().toString());
                }
                hideEditor();
            }
        }
    }

    private void hideEditor() {
        if (editPanel != null) {
            editPanel.setVisibility(View.GONE);
        }
        if (inputPanel != null) {
            inputPanel.setVisibility(View.VISIBLE);
        }
        // Closes the keyboard through the edit input's window token.
        InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editInput.getWindowToken(), 0);
    }

    private void startEditing(Feed comment, Comment oldComment) {
        if (comment == null || messageInput == null) {
            return;
        }
        // editingComment is set before the null check on oldComment, so a feed without a board
        // comment is remembered but the editor stays closed.
        editingComment = comment;
        if (oldComment == null) {
            return;
        }
        String text = CommentUtil.toPlainText(oldComment);
        if (inputPanel != null) {
            inputPanel.setVisibility(View.GONE);
        }
        editPanel.setVisibility(View.VISIBLE);
        editInput.setText(text);
        // The cursor goes to the end, and focus and keyboard wait 200 ms until the newly visible
        // panel can take them.
        editInput.setSelection(text.length());
        editInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                editInput.requestFocus();
                ActivityNavigator.showSoftKeyboard(editInput.getContext(), editInput);
            }
        }, 200);
    }

    private void deleteComment(Feed comment, DialogInterface dialog, int which) {
        if (presenter != null) {
            presenter.deleteComment(comment);
        }
    }

    private void startLoader() {
        // Gives the loader a fresh AnnotationConfig; called once from onCreate.
        AnnotationConfig config = new AnnotationConfig();
        if (null != loader) {
            loader.setAnnotationConfig(config);
        }
    }

    @Override
    public void onMessageFiles(Attachment comment, List<String> files) {
        if (presenter != null) {
            presenter.sendFilePaths(comment, files);
        }
    }

    @Override
    public void onUrisPicked(Attachment comment, List<Uri> uriList, boolean resend) {
        if (presenter != null) {
            // The resend flag is not passed on; the URIs go to the presenter with the parent
            // comment.
            presenter.sendUris(comment, uriList);
        }
    }

    @Override
    public void onPhotosSelected(List<MediaPicker.ImageInfo> photos) {
        // One photo goes through forwardMessage and any other count, including zero, through
        // forwardMessages, both with no parent comment.
        if (photos.size() == 1) {
            MediaPicker.ImageInfo binderFile = photos.get(0);
            if (presenter != null) {
                presenter.forwardMessage(binderFile, null);
            }
        } else {
            if (presenter != null) {
                presenter.forwardMessages(photos, null);
            }
        }
    }

    @Override
    public void onVideosSelected(MediaPicker.VideoInfo mediaItem) {
        if (presenter != null) {
            // The picked video is handed to the presenter's sendAudio with no parent comment.
            presenter.sendAudio(mediaItem, null);
        }
    }

    private void openAttachment(Feed comment, Item item) {
        if (comment == null || item == null) {
            return;
        }
        // Only pages and binder files are opened, using the feed's meeting settings; any other
        // item is ignored.
        if (!(item instanceof Page || item instanceof BinderFile)) {
            return;
        } else {
            BinderNavigator.openItem(getHostActivity(), comment.getMeetingSettings(), item);
        }
    }

    @Override
    public void onItemAction(Feed entry) {
        if (entry == null) {
            return;
        }
        // Picks the item to open in order: the page comment's page, then the page-position
        // comment's page, then the file when the feed has no first page, else the first
        // non-deleted page.
        Page page = null;
        if (entry.getPageComment() != null && entry.getPageComment().getPage() != null) {
            page = entry.getPageComment().getPage();
            this.openAttachment(entry, page);
        } else if (entry.getPagePositionComment() != null
                && entry.getPagePositionComment().getPage() != null) {
            page = entry.getPagePositionComment().getPage();
            this.openAttachment(entry, page);
        } else {
            if (entry.getFirstPage() == null) {
                BinderFile file = entry.getFile();
                this.openAttachment(entry, file);
            } else {
                List<Page> pages = entry.fetchPages();
                if (pages != null) {
                    // Example: pages [deleted, p2, p3] opens p2; if every page is deleted or the
                    // list is null, page stays null and openAttachment returns.
                    for (int i = 0; i < pages.size(); i++) {
                        page = pages.get(i);
                        if (page != null && !page.isDeleted()) {
                            break;
                        }
                        page = null;
                    }
                }
                this.openAttachment(entry, page);
            }
        }
    }

    @Override
    public void onDocScanned(Attachment comment, List<String> files, boolean resend) {
        if (presenter != null) {
            presenter.sendFilePaths(comment, files);
        }

    }

    @Override
    public void onSelectorShown() {
        // The progress layout is shown while the selector is up and hidden again in
        // onSelectorDismissed.
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSelectorDismissed() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showRestrictedHint() {
        // Forces mode 40, which shows the chat_ended_hint text, then shows the restriction message
        // in a snackbar on chat_root.
        setMode(40);
        if (rootView != null) {
            SnackbarUtils.showSnackbarRes(rootView, StringRes.restricted_hint, 0);
        }
    }

    @Override
    public void onDestroy() {
        // The loader, presenter and helper are released before super.onDestroy, and the loader
        // reference is cleared.
        if (loader != null) {
            loader.dispose();
            loader = null;
        }
        if (presenter != null) {
            presenter.dispose();
        }
        if (attachmentHelper != null) {
            attachmentHelper.release();
        }
        super.onDestroy();
    }

    private String getBadgeColor() {
        // Falls back to the first ChatColors entry when the arguments carry no badge color.
        return super.getArguments().getString("type_badge_color", ChatColors.COLORS[0]);
    }

    private long getChannelSequence() {
        return super.getArguments().getLong("type_channel_sequence", 0L);
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onCleared() {

    }

    @Override
    public void finishActivity() {
        getHostActivity().finish();
    }

    @Override
    public void showError() {
        new MaterialAlertDialogBuilder(requireActivity())
                .setMessage(StringRes.general_error)
                .setPositiveButton(StringRes.ok, null)
                .show();
    }

    @Override
    public void showNoPermission() {
        // The current user's formatted name is inserted into the no-permission message.
        String userName = StringUtils.formatName(FeatureFlags.getInstance().getUserName());
        new MaterialAlertDialogBuilder(requireActivity())
                .setMessage(getString(StringRes.no_permission_message, userName))
                .setPositiveButton(StringRes.ok, null)
                .show();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int i, int i1, int i2) {
        if (sendButton != null) {
            // The send button shows only while the input has text.
            sendButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
        }
        if (inputContainer != null) {
            // A new LayoutParams is built on every change, so the container keeps only its width,
            // height and margins; empty input reserves a 44 dp right margin.
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (!TextUtils.isEmpty(s)) {
                param.setMargins(0, 0, 0, 0);
            } else {
                param.setMargins(0, 0, ActivityNavigator.dpToPx(getHostActivity(), 44), 0);
            }
            inputContainer.setLayoutParams(param);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
