package todo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.util.Log;

import contract.ContactPickContract;

import app.model.Binder2;
import app.model.BinderMember;
import app.model.Comment;
import app.model.Feed;
import app.model.Item;
import app.model.Room;
import app.model.Task;
import app.model.User;

import app.pdfform.ChatFeedItem;
import app.contacts.ContactItem;

import app.config.AppServices;
import app.config.ColorRes2;
import app.config.FeatureFlags2;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import app.config.StringRes;

import app.meet.ResultCallback;
import app.meet.SessionManager;

import app.action.AbsFlowDetailsFragment;
import app.action.BinderTransaction;

import app.util.BinderActionUtil;
import util.CommentTextUtil;
import app.util.DateFormatUtils;
import app.util.SnackbarUtils;
import app.util.ToastUtils;
import app.util.UserCapUtil;
import app.util.UserNameUtil;
import app.util.WorkflowUtil;

import services.ServiceRegistry;

import app.broadcast.LocalBroadcasts;
import conversation.FlowConversationFragment;
import app.core.AppContext;
import chat.MeetActionHandler;
import dialog.AlertDialogBuilder;
import app.config.FeatureFlags;
import app.model.Attendee;
import parcel.ParcelUtils;

import java.util.List;

public class TodoDetailsFragment extends AbsFlowDetailsFragment<TodoPresenter, Task, TodoFlowViewHolder> implements TodoView {
    private final static String TAG = "TodoDetailsFragment";

    /**
     * -1 means the to-do has no known step position. onCreate can fill it from the arguments and
     * onViewCreated can compute it. If it is still -1 after both, the title shows the owner and
     * creation time, and the toolbar buttons open the owner's profile.
     */
    private int workflowStepPosition = -1;
    /**
     * Set from the arguments in onCreate with 102 as the default. onCreateOptionsMenu adds items
     * only when it is 102, and any other value switches the step titles to their preview strings.
     */
    private int workflowPreviewType;
    /**
     * Read from the arguments with 0 as the default, and passed to AppServices.openFeed by menu
     * item 1023.
     */
    private long feedSequence;

    // for contact selection
    private final ActivityResultLauncher<Intent> activityResultLauncher;

    public TodoDetailsFragment() {
        super();
        // The Activity Result API requires registration before the fragment is started, and
        // registering in the constructor meets that. Every picker result, including a cancelled
        // one, reaches onContactResult.
        activityResultLauncher = registerForActivityResult(new ContactPickContract(), resultEntry -> onContactResult(resultEntry));
    }

    /**
     * True only when the argument is present and equals 4. It changes the pin labels, adds "show
     * binder", hides delete and self-reject, and changes the flags passed in onObjectSelected.
     */
    private boolean isStartedFromTag() {
        return getArguments().containsKey("arg_start_from_tag") &&
                getArguments().getInt("arg_start_from_tag") == 4;
    }

    @Override
    protected String getBinderId() {
        // Returns an empty string until a to-do has been set, rather than null.
        if (item != null) {
            return item.getBinderId();
        }
        return "";
    }

    @Override
    protected Feed getFlowFeed() {
        return item.getBaseObjectFeed();
    }

    @Override
    public void onReset() {
        // Shows only a long toast and leaves the fragment's state unchanged.
        Toast.makeText(getHostActivity(), StringRes.reset_notice, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showLoading() {
        // The host can be null while the fragment is detached. Invalidating the options menu makes
        // onCreateOptionsMenu rebuild the items for the new state.
        if (getHostActivity() != null) {
            getHostActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void showDueDate(long dueDate) {
        // Pushes the new time into the detail helper, then rebuilds the menu so that date-related
        // item labels can change.
        Log.i(TAG, "setReminderDate: time={}", dueDate);
        if (detailHelper != null) {
            detailHelper.updateReminder(dueDate);
        }
        getHostActivity().invalidateOptionsMenu();
    }

    @Override
    protected boolean isInputAllowed() {
        // Mocked to-dos never accept input. Otherwise the to-do must exist, be still open, be
        // postable under the base class rules and not be locked.
        if (isMocked()) {
            return false;
        }
        Log.d(TAG, "canEdit() binderTodo={}, isCompleted={}", item, item != null && item.isCompleted());
        return item != null && !item.isCompleted() && super.canPost() && !isLocked();
    }

    /**
     * A completed to-do can be moved only when the user can post, and a locked one can never be
     * moved. Mocked to-dos return false first.
     */
    private boolean canMove() {
        if (isMocked()) {
            return false;
        }
        return (!item.isCompleted() || canPost()) && !isLocked();
    }

    protected boolean isLocked() {
        // Locking applies only to service-account users, and only when the to-do's editable editor
        // type is 10.
        if (SessionManager.getInstance().getCurrentUser().isServiceAccount()) {
            if (item != null && item.getEditableEditorType() == 10) {
                return true;
            }
        }
        return false;
    }

    protected boolean canShowMenuItem() {
        boolean canShowMenuItem = false;
        User user = SessionManager.getInstance().getCurrentUser();
        if (item != null) {
            int type = item.getCompletableEditorType();
            // Because && binds tighter than ||, this is true for type 10 with a service account,
            // or for type 20 when there is no assignee or the assignee is someone else.
            if (type == 10 && user.isServiceAccount() ||
                    type == 20 && (item.getAssignee() == null || (!item.getAssignee().isMyself()))) {
                canShowMenuItem = true;
            }
        }
        return canShowMenuItem;
    }

    public boolean canShowAddAction() {
        // A user-type binder never offers pinning. A binder with access type 0 always does. With
        // no binder, or any other access type, the result depends on whether the current user is a
        // standard user.
        if (binder != null && binder.isUserType()) {
            return false;
        }
        if (binder != null && binder.getAccessType() == 0) {
            return true;
        }
        return SessionManager.getInstance().getCurrentUser().isStandardUser();
    }

    @Override
    public void setTodo(Task todo) {
        item = todo;
        // Creates a placeholder Room that carries only the board id, so that later calls such as
        // canShowAddAction and showEditDialog have a binder to read.
        if (binder == null) {
            binder = new Room();
            binder.setBoardId(todo.getBinderId());
        }
        if (detailHelper != null) {
            detailHelper.updateTodo(item);
            detailHelper.setCanPost(canPost());
            detailHelper.attachActivity(getHostActivity());
        }
        showEmptyView();
        updateInputVisibility();

        // Keyboard focus is requested only for users who can post, and only after a 1000 ms delay
        // through the shared handler, which gives the views time to settle.
        if (canPost()) {
            if (shouldShowKeyboard()) {
                handler.postDelayed(() -> delayedRefresh(), 1000);
            }
        }
    }

    @Override
    public void showEmptyView() {
        Log.d(TAG, "notifyBaseObjectUpdate mBaseObject = ", item);
        super.showEmptyView();
        // Rebuilds the menu. For a mocked to-do it also reloads the to-do by its workflow step id
        // through the presenter.
        requireActivity().invalidateOptionsMenu();
        if (isMocked()) {
            presenter.loadBinderTodo(item.getWorkflowStep().getStepId());
        }
    }

    private void delayedRefresh() {
        setInputHasFocus(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("action_kill_activity");
        // Uses the same action string that killActivityReceiver checks. onDestroy unregisters the
        // receiver.
        LocalBroadcasts.getInstance(getContext()).registerReceiver(killActivityReceiver, filter);
        if (getArguments().containsKey("BinderTodoVO")) {
            // The to-do must be unwrapped before presenter.initWithTodo further down, which
            // receives whatever item holds at that point.
            BinderTodoVO vo = ParcelUtils.unwrap(getArguments().getParcelable("BinderTodoVO"));
            item = vo.toBinderTodo();
        }

        if (getArguments().containsKey("workflow_step_position")) {
            workflowStepPosition = getArguments().getInt("workflow_step_position", -1);
        }

        if (item != null) {
            // The transaction helper and chat controller are created only when a to-do came in
            // through the arguments. The controller is looked up by the binder id and may be
            // missing, in which case chatPermission is left as it was.
            attachmentHelper = new BinderTransaction(this, attachmentCallback, this, this, this.item.getBinderId());
            chatController = (MeetActionHandler) ServiceRegistry.getInstance().getService(item.getBinderId(), "ChatController");
            if (null != chatController) {
                chatPermission = chatController.getChatPermission();
            }
        }

        if (getArguments() != null) {
            // A missing preview type counts as 102, which is the mode with an editable menu.
            workflowPreviewType = getArguments().getInt("workflow_preview_type", 102);
        }
        feedSequence = getArguments().getLong("feed_sequence", 0);
        presenter.initWithTodo(this.item);
        if (getArguments().containsKey("arg_start_from_tag")) {
            int startFrom = getArguments().getInt("arg_start_from_tag");
            // Start-from values 1 and 4 both tell the presenter that the screen was opened from
            // the user's own to-do list.
            presenter.setFromMyTodoList(startFrom == 1 || startFrom == 4);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setVisibility(View.VISIBLE);

        // Use the Toolbar as ActionBar
        FragmentActivity activity = getHostActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = ((AppCompatActivity) activity);
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                if (workflowStepPosition == -1) {
                    // Computes the step position from the binder when the arguments did not supply
                    // one.
                    workflowStepPosition = WorkflowUtil.getStepPosition(binder, item);
                }
                if (workflowStepPosition == -1) {
                    // A to-do outside any workflow step gets the owner's preferred name as title
                    // and its formatted creation time as subtitle.
                    BinderMember owner = item.getOwner();
                    long created = item.getCreatedTime();
                    actionBar.setTitle(UserNameUtil.getPreferredName(owner));
                    actionBar.setSubtitle(DateFormatUtils.formatTodayTime(created));
                } else {
                    // For example, position 0 shows the first-step title, and position 3 passes 3
                    // into the step title format. Preview types other than 102 use the matching
                    // preview strings.
                    if (workflowPreviewType == 102) {
                        if (workflowStepPosition == 0) {
                            actionBar.setTitle(getString(StringRes.first_step_title));
                        } else {
                            actionBar.setTitle(getString(StringRes.step_title, workflowStepPosition));
                        }
                    } else {
                        if (workflowStepPosition == 0) {
                            actionBar.setTitle(getString(StringRes.preview_first_step_title));
                        } else {
                            actionBar.setTitle(getString(StringRes.preview_step_title, workflowStepPosition));
                        }
                    }
                }
            }
            // The options menu is turned on only when the host is an AppCompatActivity, so other
            // hosts show no menu items.
            setHasOptionsMenu(true);
        }
        toolbar.setNavigationIcon(ResourceIds.navigation_icon);
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        // Toolbar children 1 and 2 are wired up when present, because getChildAt returns null for
        // an index out of range. Both open the owner's profile for non-workflow to-dos.
        View button = toolbar.getChildAt(1);
        if (button != null) {
            button.setOnClickListener(v -> onFirstToolbarButtonClick(v));
        }
        button = toolbar.getChildAt(2);
        if (button != null) {
            button.setOnClickListener(v -> onSecondToolbarButtonClick(v));
        }

        if (attachmentHelper != null) {
            // Starts the attachment transaction once the view exists. It is null when no to-do
            // came in the arguments.
            attachmentHelper.start();
        }
        if (item != null && detailHelper != null && isMocked()) {
            detailHelper.updateTodo(item);
        }

        if (isMocked()) {
            // Mocked to-dos load their data with the temporary view token from the arguments, not
            // with a real binder.
            final String viewToken = getArguments().getString("workflow_step_temp_binder_view_token");
            presenter.loadBinderTodo(viewToken);
        }
    }

    private void onNavigationClick(View v) {
        showRetry();
    }

    private void onFirstToolbarButtonClick(View v) {
        if (item != null && workflowStepPosition == -1) {

            // open contact
            openProfile(item.getOwner());
        }
    }

    private void onSecondToolbarButtonClick(View v) {
        if (item != null && workflowStepPosition == -1) {

            // open contact
            openProfile(item.getOwner());
        }
    }

    @Override
    protected void populateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    protected void onExtraContextItem(MenuItem item, ChatFeedItem feed) {
        // Ignores a selection that has no feed. The item id picks the action, and ids that do not
        // match any case do nothing.
        if (feed == null) return;
        Comment selectedFeedItem = feed.getFeed().getTodoComment();
        switch (item.getItemId()) {
            case 1020:
                // Copying shows the comment's copy text in a toast.
                String text = CommentTextUtil.getCopyText(selectedFeedItem);
                ToastUtils.showToast(getHostActivity(), text);
                break;
            case 1021:
                // Marks the feed as the one being edited and sets reply mode 5. onCommentSubmitted
                // later sends the text against this feed and then clears it.
                editingFeed = feed.getFeed();
                replyTarget = selectedFeedItem;
                replyMode = 5;
                showReplyPanel();
                break;
            case 1022:
                // With the confirmation flag on, deletion waits for a dialog; with it off, the
                // reply is deleted at once.
                if (FeatureFlags.getInstance().isEnabled(FeatureFlags2.delete_reply_confirm)) {
                    showDeleteReplyDialog(feed.getFeed());
                } else {
                    deleteChatReply(feed.getFeed());
                }
                break;
            case 1013:
                onDeleteAttachment(feed.getFeed().getTodoReference());
                break;
        }
    }

    public void onDeleteAttachment(Binder2 binder) {
        if (presenter != null) {
            presenter.deleteTodoAttachment(binder);
        }
    }

    @Override
    protected void deleteChatReply(Feed feed) {
        presenter.deleteComment3(feed);
    }

    @Override
    public void onConfirmDialogResult(DialogFragmentBase dlgFragment) {
        // For the attachment-delete dialog, builds a Binder2 that holds only the object id and
        // item id from the dialog arguments, which is enough to identify the attachment for the
        // presenter. Any other dialog tag goes to the base class.
        String tag = dlgFragment.getTag();
        if ("delete_todo_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle bundle = dlgFragment.getArguments();
                String objectId = bundle.getString("objectId");
                String itemId = bundle.getString("itemId");
                Binder2 attachment = new Binder2();
                attachment.setObjectId(objectId);
                attachment.setItemId(itemId);
                onDeleteAttachment(attachment);
            }
        } else {
            super.onConfirmDialogResult(dlgFragment);
        }
    }

    @Override
    public void showAttachments(List<Binder2> binders) {
        if (detailHelper != null) {
            detailHelper.showAttachments(binders);
        }
    }

    @Override
    public void refreshAttachments() {
        Log.i(TAG, "updateUI");
        if (detailHelper != null) {
            // Rebinds the whole to-do in the helper rather than only the attachment list.
            detailHelper.bindTodo(item);
        }
    }

    @Override
    protected boolean shouldShowInputBar() {
        // Mocked to-dos never show the input bar. Otherwise it appears only when hasAddFileControl
        // allows it.
        if (isMocked()) {
            return false;
        }
        return hasAddFileControl();
    }

    @Override
    public void onObjectSelected(Item binderObject) {
        if (isMocked()) {
            // Mocked to-dos open the object against the presenter's draft binder and to-do, and do
            // nothing until both exist. Real to-dos need both binder and item, and pass a
            // different set of flags.
            if (presenter.getDraftBinder() == null || presenter.getTodo() == null) {
                return;
            }
            BinderNavigator.openObject(getHostActivity(), presenter.getDraftBinder(), presenter.getTodo(), binderObject,
                    true, true, false, isStartedFromTag(), false, false);
        } else {
            if (binder != null && item != null) {
                BinderNavigator.openObject(getHostActivity(), binder, item, binderObject,
                        true, false, false, isStartedFromTag(), true, true);
            }
        }
    }

    @Override
    protected void sendComment() {
        // Takes a local copy of the field and returns when the input view is absent. The text then
        // goes through onCommentSubmitted.
        AutoCompleteTextView inputView = this.inputView;
        if (inputView == null) {
            return;
        }
        onCommentSubmitted(inputView.getText().toString());
    }

    @Override
    protected TodoPresenter createFlowPresenter() {
        return new TodoPresenter();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only preview type 102 gets items from this method.
        if (workflowPreviewType != 102) {
            return;
        }
        boolean hasWorkflowStep = item.getWorkflowStep() != null;
        if (item.getOwner() != null) {
            boolean isMyself = item.getOwner().isMyself();
        }
        // For a workflow step, the menu is limited to edit content (1034), plus self-reject (1035)
        // when not opened from the tag view, or "show binder" (1023) when it was.
        if (hasWorkflowStep) {
            if (WorkflowUtil.canEditContent(item) && super.canPost()) {
                menu.add(0, 1034, 0, StringRes.edit_content);
            }
            if (!isStartedFromTag()) {
                if (WorkflowUtil.canRemoveStep(item.getWorkflowStep()) && super.canPost()) {
                    menu.add(0, 1035, 0, StringRes.self_reject);
                }
            } else {
                menu.add(0, 1023, 0, StringRes.show_binder);
            }
        } else {
            boolean canEditContent = false;
            // Edit content (1030) is offered when input is allowed. The reminder item below
            // appears only when edit content was not added, and its label depends on whether a
            // reminder (a value above 0) is already set.
            if (workflowPreviewType == 102 && isInputAllowed()) {
                canEditContent = true;
                menu.add(0, 1030, 0, StringRes.edit_content);
            }
            if (workflowPreviewType == 102 && canEditRemind2() && !canEditContent) {
                if (item.getReminderDate() > 0) {
                    menu.add(0, 1031, 0, StringRes.edit_remind_date);
                } else {
                    menu.add(0, 1031, 0, StringRes.set_remind_date);
                }
            }
            // The due-date item shows for an open to-do.
            if (workflowPreviewType == 102 && canEditRemind2()) {
                menu.add(0, 1027, 0, StringRes.set_due_date);
            }

            // Reopen appears for a completed to-do the user can post to. It is hidden only when
            // the to-do is locked and canShowMenuItem is also true.
            if (workflowPreviewType == 102 && item != null && item.isCompleted() && super.canPost() && !(isLocked() && canShowMenuItem())) {
                menu.add(0, 1029, 0, StringRes.reopen_todo);
            }

            // When no settings object exists, copy-to is allowed by default. It is offered only
            // for an open to-do.
            boolean comment = AppContext.getInstance().getSettings() != null ? AppContext.getInstance().getSettings().isEnabled() : true;
            if (comment && item != null && !item.isCompleted()) {
                menu.add(0, 1004, 0, StringRes.copy_to);
            }
            // The pin label follows the current pin: an empty pin offers pin, otherwise unpin. The
            // tag view uses its own label pair and always adds "show binder".
            if (isStartedFromTag()) {
                if (canShowAddAction()) {
                    menu.add(0, 1026, 0, getString((TextUtils.isEmpty(item.getPin()) ?
                            StringRes.tag_pin : StringRes.tag_unpin)));
                }
                menu.add(0, 1023, 0, StringRes.show_binder);
            } else {
                if (canShowAddAction()) {
                    menu.add(0, 1026, 0, getString((TextUtils.isEmpty(item.getPin()) ?
                            StringRes.pin : StringRes.unpin)));
                }
            }
            // Delete is never offered in the tag view. It requires canMove, plus either a standard
            // user or editable editor type 0.
            if (!isStartedFromTag() && canMove() && (SessionManager.getInstance().getCurrentUser().isStandardUser()
                    || (item != null && (item.getEditableEditorType() == 0)))) {
                MenuItem mi = menu.add(0, 1002, 0, StringRes.delete);
                // Colours the whole title with the delete colour through a span covering 0 to its
                // length.
                SpannableString s = new SpannableString(mi.getTitle());
                s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), ColorRes2.delete_text_color)), 0, s.length(), 0);
                mi.setTitle(s);
            }
        }
        // Closes the options menu when no item was added, so an empty overflow is not left open.
        if (menu.size() == 0) {
            getHostActivity().closeOptionsMenu();
        }
    }

    private void clickOnCopyTo() {
        Log.i(TAG, "clickOnCopyTo");
        if (presenter != null) {
            // false selects copy. clickOnMove passes true for move through the same presenter
            // call.
            presenter.copyOrMoveTo(false);
        }
    }

    private void clickOnMove() {
        Log.i(TAG, "clickOnMove");
        if (presenter != null) {
            presenter.copyOrMoveTo(true);
        }
    }

    private void clickOnDelete() {
        // Rejects a missing or already deleted to-do before asking for confirmation.
        if (item == null || item.isDeleted()) {
            Log.w(TAG, "clickOnDelete: invalid to-do object!");
            return;
        }

        BinderActionUtil.showConfirmAlert(requireContext(), item.getTitle(),
                (dialog, which) -> onDeleteConfirmed(dialog, which));
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        // Checks again on confirm, because the to-do may have been deleted while the dialog was
        // open.
        if (item == null || item.isDeleted()) {
            Log.w(TAG, "clickOnDelete: click positive button, invalid to-do object!");
            return;
        }
        if (presenter != null) {
            presenter.delete();
        }
    }

    @Override
    public void closeView() {
        Toast.makeText(getHostActivity(), StringRes.close_view_notice, Toast.LENGTH_LONG).show();
    }

    @Override
    public void refreshObject() {
        if (rootView != null) {
            SnackbarUtils.showSnackbarRes(rootView, StringRes.refresh_object_notice, -1);
        }
    }

    @Override
    public void onFlowStepAdded() {
        if (rootView != null) {
            SnackbarUtils.showSnackbarRes(rootView, StringRes.flow_step_added_notice, -1);
        }
    }

    @Override
    public void refreshStep() {
        if (rootView != null) {
            SnackbarUtils.showSnackbarRes(rootView, StringRes.refresh_step_notice, -1);
        }
    }

    @Override
    public void showNoticeDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.setTitle(StringRes.notice_dialog_title).setMessage(StringRes.notice_dialog_message).setCancelable(false)
                .setNegativeButton(StringRes.notice_dialog_dismiss, null);
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known id starts its own action. super.onOptionsItemSelected is still called for
        // every id, and its result is returned.
        int id = item.getItemId();
        switch (id) {
            case 1002:
                clickOnDelete();
                break;
            case 1004:
                clickOnCopyTo();
                break;
            case 1008:
                clickOnMove();
                break;
            case 1026:
                // An empty pin means the to-do is unpinned now, so passing true pins it. A set pin
                // passes false and unpins it.
                boolean empty = TextUtils.isEmpty(this.item.getPin());
                presenter.setPinned("todo", this.item.getId(), empty);
                break;
            case 1023:
                AppServices.openFeed(this.item.getBinderId(), feedSequence, null);
                break;
            case 1034:
                // A mocked to-do opens the editor directly with its step's board id. A real one
                // first asks for confirmation through showEditDialog.
                if (isMocked()) {
                    Log.d(TAG, "MENU_ID_EDIT_CONTENT: editing mocked to-do: {}...", this.item);
                    startActivity(NewActionActivity.createTodoIntent(requireContext(), this.item.getWorkflowStep().getBoardId(), this.item, workflowStepPosition));
                } else {
                    Log.d(TAG, "MENU_ID_EDIT_CONTENT: editing to-do base object...");
                    showEditDialog();
                }
                break;
            case 1031:
                // Reminder and due-date changes are ignored for completed to-dos, even if the item
                // is still on screen.
                if (!this.item.isCompleted()) {
                    Attendee.showDatePicker(getContext(), this, this.item.getReminderDate(),
                            "REMIND_DATE_PICKER", this, timestamp -> onReminderDateSelected(timestamp));
                }
                break;
            case 1027:
                if (!this.item.isCompleted()) {
                    showDueDateSelectDialog(this.item.getDueDate());
                }
                break;
            case 1035:
                showSendConfirm(workflowStepPosition, this.item.getWorkflowStep());
                break;
            case 1030:
                showEditDialog();
                break;
            case 1029:
                // false reverses completion, which reopens the to-do.
                onCompleteTodo(false);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the outcome of assigning from the picker. It keeps the fragment and the
     * ActivityResult so that it can read the "contact" extra and show dialogs.
     */
    private class ContactPickCallback implements ResultCallback<String> {
        @Override
        public void onCompleted(String contact) {
            // A to-do in a workflow step goes through renameTodo with a nested callback. Otherwise
            // an empty contact clears the assignee, and a non-empty one assigns the User taken
            // from the result's "contact" extra, skipping the call when that user is null.
            if (item.getWorkflowStep() != null) {
                presenter.renameTodo(contact, new AttachmentDeleteCallback());
            } else {
                if (TextUtils.isEmpty(contact)) {
                    presenter.assignTo(null);
                } else {
                    ContactItem contactItem = result.getData().getParcelableExtra("contact");
                    User user = (User) contactItem.getUser();
                    if (user != null) {
                        presenter.assignTo(user);
                    }
                }
            }
        }

        private final TodoDetailsFragment fragment;
        private final ActivityResult result;

        ContactPickCallback(TodoDetailsFragment fragment, ActivityResult result) {
            this.fragment = fragment;
            this.result = result;
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // Error 120 shows the user-limit alert. Every other code shows the permission dialog,
            // with the in-circle flag set only for 3000.
            if (errorCode == 120) {
                UserCapUtil.showLimitAlert(fragment.requireActivity());
            } else {
                showPermissionDialog(errorCode == 3000);
            }
        }

        private void onPermissionConfirmed(DialogInterface dialog, int which) {
            // Confirming the permission dialog opens the picker again through launchNewAction.
            fragment.launchNewAction();
        }

        final void showPermissionDialog(boolean isInCircle) {
            AndroidUtils.showConfirmDialog(fragment.requireActivity(), isInCircle,
                    (dialog, which) -> onPermissionConfirmed(dialog, which), null);
        }

        /**
         * Nested so it can share showPermissionDialog. Success shows the assignee-changed
         * snackbar, and failure shows the same permission dialog as the outer callback.
         */
        private class AttachmentDeleteCallback implements ResultCallback<Void> {
            @Override
            public void onCompleted(Void binder) {
                SnackbarUtils.showSnackbarRes(rootView, StringRes.assignee_changed_notice, -1);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                showPermissionDialog(errorCode == 3000);
            }
        }
    }

    @Override
    public void onAssigneeChanged() {
        SnackbarUtils.showSnackbarRes(rootView, StringRes.assignee_changed_notice, -1);
    }

    private void onContactResult(ActivityResult resultEntry) {
        // Results are dropped when there is no to-do to assign.
        if (item == null) return;
        BinderActionUtil.handleAssigneeResult(resultEntry, item.getBoardId(), new ContactPickCallback(this, resultEntry));
    }

    private void onReminderDateSelected(long timestamp) {
        if (presenter != null) {
            presenter.setTimestamp(timestamp);
        }
    }

    final void launchNewAction() {
        // Builds a Room with only the board id, so isUserType is read from that single field.
        Room currentBinder = new Room();
        currentBinder.setBoardId(this.item.getBinderId());

        // Forces assigning to the current user only in a user-type binder when the workflow step
        // sits at position 0.
        final boolean isForceAssignToMe = currentBinder.isUserType() && this.item.getWorkflowStep().getPosition() == 0;
        final Intent intent = BinderActionUtil.newReassignIntentForAssignee(requireActivity(),
                this.item.getBinderId(), this.item.getAssignee(), isForceAssignToMe, true);

        // For completable editor type 10, the internal-only flag goes into the nested fragment
        // arguments bundle when the intent has one. Otherwise it is added as a top-level extra.
        if (item.getCompletableEditorType() == 10) {
            Bundle args = intent.getBundleExtra("primary_fragment_args");
            if (args != null) {
                args.putBoolean("arg_is_internal_only", true);
            } else {
                intent.putExtra("arg_is_internal_only", true);
            }
        }
        // The result comes back through the launcher registered in the constructor, to
        // onContactResult.
        activityResultLauncher.launch(intent);
    }

    @Override
    public void onNewActionRequested() {
        Room binder = new Room();
        binder.setBoardId(this.item.getBinderId());
        // Delegates to launchNewAction, which builds its own Room and intent.
        launchNewAction();
    }

    private void showEditDialog() {
        // The title and confirm text differ for user-type binders. Confirming continues in
        // onNewActionConfirmed.
        new AlertDialogBuilder(requireContext())
                .setTitle(binder.isUserType() ? StringRes.edit_todo_title_user_binder : StringRes.edit_todo_title)
                .setMessage(StringRes.edit_todo_message)
                .setNegativeButton(StringRes.cancel, null)
                .setPositiveButton(binder.isUserType() ? StringRes.edit_todo_confirm_user_binder : StringRes.edit_todo_confirm,
                        (dialog, which) -> onNewActionConfirmed(dialog, which))
                .show();
    }

    private void onNewActionConfirmed(DialogInterface dialog, int which) {
        // A user-type binder uses the to-do's own binder id. Otherwise the current binder's board
        // id is used, or an empty string when there is no binder.
        if (binder.isUserType()) {
            startActivity(NewActionActivity.createTodoIntent(requireContext(), getBinderId(), item, workflowStepPosition));
        } else {
            Item it = this.binder;
            String binderId = "";
            if (it != null) {
                binderId = it.getBoardId();
            }
            startActivity(NewActionActivity.createTodoIntent(requireContext(), binderId, item, workflowStepPosition));
        }
    }

    BroadcastReceiver killActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes the whole host activity, not only this fragment, when the kill action
            // arrives.
            if (intent.getAction().equals("action_kill_activity")) {
                getHostActivity().finish();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver does not outlive the fragment.
        LocalBroadcasts.getInstance(getContext()).unregisterReceiver(killActivityReceiver);
    }

    @Override
    public void onTodoDeleted() {
        Log.i(TAG, "closeView");
        super.showRetry();
    }

    public void onCommentSubmitted(String comment) {
        // A null editingFeed sends the text as a new comment, while a set one targets the feed
        // chosen by context item 1021. It is cleared so that the next comment does not reuse it.
        presenter.updateTodoComment2(editingFeed, comment, null);
        editingFeed = null;
    }

    @Override
    public void setCompleted(boolean completed) {
        if (detailHelper != null) {
            // Passes the flag on as the helper's processing state.
            detailHelper.showProcessing(completed);
        }
    }

    protected boolean canEditRemind2() {
        // Follows the same rules as isInputAllowed except the lock check, so a locked but open
        // to-do can still get reminder and due-date items.
        if (isMocked()) {
            return false;
        }
        Log.d(TAG, "canEditRemind() binderTodo={}, isCompleted={}", item, item != null && item.isCompleted());
        return item != null && !item.isCompleted() && super.canPost();
    }

    @Override
    public void setMoveMode(boolean isMove) {
        // Opens FlowConversationFragment as the destination picker with start-from value 3. The
        // current binder is listed only for copy (isMove false), and the source board id is added
        // when a to-do exists.
        Bundle bundle = new Bundle();
        bundle.putInt("action_id", 180);
        bundle.putInt("arg_start_from_tag", 3);
        bundle.putBoolean("show_current_binder", !isMove);
        bundle.putBoolean("show_flow_conversation", false);
        if (item != null) {
            bundle.putString("sourceBoardId", item.getBinderId());
        }
        ActivityNavigator.startFragmentActivity(getHostActivity(),
                BinderNavigator.getActionCode(8),
                FlowConversationFragment.class, bundle);
    }

    @Override
    protected TodoFlowViewHolder createContextHelper() {
        // Inflates the detail layout against the container without attaching it, and keeps the
        // root in rootView for the snackbars. The fragment arguments go to the helper.
        rootView = LayoutInflater.from(getHostActivity()).inflate(LayoutRes.todo_details_fragment, container, false);
        return new TodoFlowViewHolder(getContext(), rootView, this, getArguments());
    }
}
