/*
 * Binds one workflow to-do Task into a list row: header, name, subtitle, due date, attachments,
 * reminder, assignee row, status and an action panel. refresh() and updateTodo() both lead to
 * bindTodo, which first sets the action panel from the mode, preview type, read-only flag and
 * processing flags, then runs the update helpers and last shows the spacer if any step set
 * spaceVisible. Clicking the action button sets processing and calls the listener.
 * showProcessing(true) swaps in a text that a main-looper Handler hides after 3000 ms, and the
 * next bindTodo clears that state and binds again. The preview type comes from the
 * "workflow_preview_type" argument, defaults to 102, and decides how the assignee is named.
 */
package todo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.belrazo.binder.ui.action.AttachmentViewsKt;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;
import com.belrazo.binder.ui.widget.ProcessingView;
import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import app.model.Binder2;
import app.model.BinderMember;
import app.model.Room;
import app.model.Task;
import app.model.User;
import app.model.WorkflowStep;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import app.config.ColorRes;
import app.config.ColorRes2;
import app.config.StringRes;

import app.links.FeatureChecks;

import app.steps.ApprovalHelper;

import app.action.FlowDetailsHolder;

import app.util.BinderActionUtil;
import app.util.BinderUtil;
import app.util.DateFormatUtils;
import app.util.UserNameUtil;

import color.ColorUtils2;

import app.core.AppContext;

import java.util.List;
import java.util.Map;

import parcel.ParcelUtils;

/**
 * item, listener, context, features, submitEnabled, refreshBlocked, previewType and getMode() are
 * not declared here; they come from FlowDetailsHolder, which holds the Task being shown.
 */
public class TodoFlowViewHolder extends FlowDetailsHolder<Task> {

    private static final String TAG = "TodoFlowViewHolder";
    /**
     * Message code for the delayed hide; the handler reacts only to this code, and bindTodo
     * removes pending messages with it.
     */
    private static final int REQUEST_AUTO_HIDE_TODO_OVERLAY = 101;

    private TextView noticeText;
    private TextView titleText;
    private ImageView iconView;
    private TextView nameText;
    private TextView subtitleText;
    private TextView dueDateText;
    private ViewGroup stepsContainer;
    private LinearLayout stepsList;
    private Button actionButton;
    private TextView actionText;
    private TextView reminderText;
    private View actionPanel;
    private ProcessingView processingView;
    private LinearLayout assigneeContainer;
    private TextView statusText;
    private Space spacer;

    /**
     * Set by the action-button click; while true, bindTodo shows the spinner instead of the button
     * until showProcessing(true) clears it.
     */
    private boolean processing = false;
    /**
     * True from showProcessing(true) until the delayed hide fires or the next bindTodo resets it
     * and binds again.
     */
    private boolean transientState = false;
    /**
     * Worked out again on each bindTodo: reset to false, set by the action-panel branches and by
     * updateReminder, then used to show or hide the spacer.
     */
    private boolean spaceVisible = false;
    /**
     * Kept because updateAssignee reads the role maps from it later, for preview types 100 and
     * 101.
     */
    private Bundle arguments;

    /**
     * Public entry point; it always passes false as the base flag.
     */
    public TodoFlowViewHolder(Context context, View itemView, Listener listener, Bundle arguments) {
        this(context, itemView, listener, false, arguments);
    }

    private TodoFlowViewHolder(Context context, View itemView, Listener listener, boolean flag, Bundle arguments) {
        super(context, itemView, listener, flag);
        noticeText = (TextView) itemView.findViewById(IdRes.RC);
        titleText = (TextView) itemView.findViewById(IdRes.qF);
        iconView = (ImageView) itemView.findViewById(IdRes.xh);
        nameText = (TextView) itemView.findViewById(IdRes.gF);
        subtitleText = (TextView) itemView.findViewById(IdRes.OE);
        dueDateText = (TextView) itemView.findViewById(IdRes.lB);
        stepsContainer = (ViewGroup) itemView.findViewById(IdRes.Bk);
        stepsList = (LinearLayout) itemView.findViewById(IdRes.Ck);
        actionButton = (Button) itemView.findViewById(IdRes.o2);
        // The holder is the click listener; onClick handles this button's id and sends other views
        // to the base class.
        actionButton.setOnClickListener(this);
        actionText = (TextView) itemView.findViewById(IdRes.wz);
        // actionText gets its color, text and background once here; later code only changes
        // whether it is shown.
        actionText.setTextColor(this.context.getResources().getColor(ColorRes2.p));
        actionText.setText(this.context.getString(StringRes.E4));
        actionText.setBackgroundResource(ResourceIds.q6);
        reminderText = (TextView) itemView.findViewById(IdRes.MD);
        actionPanel = itemView.findViewById(IdRes.ki);
        processingView = (ProcessingView) itemView.findViewById(IdRes.gq);
        assigneeContainer = (LinearLayout) itemView.findViewById(IdRes.Gv);
        statusText = (TextView) itemView.findViewById(IdRes.br);
        spacer = (Space) itemView.findViewById(IdRes.Zu);
        this.arguments = arguments;
        // Without arguments the preview type keeps its inherited value; with arguments but no key
        // it becomes 102.
        if (arguments != null) {
            previewType = arguments.getInt("workflow_preview_type", 102);
        }
        Log.d(TAG, "TodoFlowViewHolder: mPreviewType={}", Integer.valueOf(previewType));
    }

    /**
     * Returns false when read-only, when there is no workflow step and the task is claimable, when
     * there is a step and someone else is assigned, or in mode 30. A step with no assignee still
     * allows actions.
     */
    private boolean canShowActions() {
        if (item.isReadOnly()) {
            return false;
        }
        if (item.getWorkflowStep() == null && isClaimable()) {
            return false;
        }
        if (item.getWorkflowStep() != null && item.getAssignee() != null && !item.getAssignee().isMyself2()) {
            return false;
        }
        // Check item mode
        if (getMode() == 30) {
            return false;
        }
        return true;
    }

    /**
     * Runs on the main looper, so the visibility changes posted by showProcessing happen on the UI
     * thread.
     */
    Handler hideHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == REQUEST_AUTO_HIDE_TODO_OVERLAY) {

                if (actionPanel != null)
                    actionPanel.setVisibility(View.GONE);

                if (actionText != null)
                    actionText.setVisibility(View.GONE);

                // Cleared so the next bindTodo takes the normal branches instead of rebinding.
                transientState = false;
            }
        }
    };

    /**
     * Only id 2022, the single entry added by showAssigneeMenu, calls the listener; the owner view
     * gets its own callback. It returns true for every item, so the click is always consumed.
     */
    private boolean onPopupItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == 2022) {
            if (isOwnerView()) {
                if (listener != null) {
                    listener.onAssigneeMenuClickedByOwner();
                }

            } else {
                if (listener != null) {
                    listener.onAssigneeMenuClicked();
                }
            }
            return true;

        }
        return true;
    }

    private void showAssigneeMenu(ImageView anchor, View view) {
        PopupMenu popup = new PopupMenu(context, anchor);
        // One entry with id 2022, labelled with StringRes.Fk; onPopupItemClick matches on that id.
        popup.getMenu().add(0, 2022, 0, StringRes.Fk);
        popup.setOnMenuItemClickListener(item -> TodoFlowViewHolder.this.onPopupItemClick(item));
        popup.show();

    }

    /**
     * A due date of 0 or less hides the view. Previews use the neutral color and a formatted
     * duration, with string K7 for type 102 and J7 otherwise, then return before the overdue
     * coloring. Other tasks show the activity time. If they are not read-only, a date that is
     * today or already past is colored ColorRes2.d0. For example, yesterday's date on an open task
     * is not today but is below currentTimeMillis, so it turns d0.
     */
    private void updateDueDate(Task task) {
        long dueDate = task.getDueDate();
        if (dueDateText != null) {
            dueDateText.setVisibility((dueDate > 0) ? View.VISIBLE : View.GONE);

            if (dueDate > 0) {
                if (item.isPreview()) {
                    dueDateText.setTextColor(ColorUtils2.getViewColor(dueDateText, ColorRes.j));
                    if (previewType == 102) {

                        dueDateText.setText(context.getResources().getString(StringRes.K7, DateFormatUtils.formatDuration(context, dueDate)));
                    } else {

                        dueDateText.setText(context.getResources().getString(StringRes.J7, DateFormatUtils.formatDuration(context, dueDate)));
                    }
                    return;
                } else {
                    dueDateText.setText(DateFormatUtils.formatActivityTime(context, dueDate, task.isReadOnly()));
                }

                if (!task.isReadOnly()) {
                    if (DateFormatUtils.isToday(dueDate)) {
                        dueDateText.setTextColor(ContextCompat.getColor(context, ColorRes2.d0));
                    } else if (dueDate < System.currentTimeMillis()) {
                        dueDateText.setTextColor(ContextCompat.getColor(context, ColorRes2.d0));
                    } else {
                        dueDateText.setTextColor(ColorUtils2.getViewColor(dueDateText, ColorRes.j));
                    }
                } else {
                    dueDateText.setTextColor(ColorUtils2.getViewColor(dueDateText, ColorRes.j));
                }
            }
        }
    }

    /**
     * False for a null item or the owner view. Otherwise a Room is built for the task's binder id,
     * and true needs BinderUtil to report it as a personal channel and the item not to be
     * read-only.
     */
    protected boolean canReassign() {
        if (item == null || isOwnerView()) {
            return false;
        }

        Room team = new Room();
        team.setBoardId(item.getBinderId());
        if (BinderUtil.isPersonalChannel(team))
            if (!item.isReadOnly() && (BinderActionUtil.canReassignAction(team.getOwner(),
                    item.getRequester(),
                    item.getAssignee(),
                    true) || !isOwnerView())) {
                return true;
            }

        return false;
    }

    /**
     * Claimable means editor type 10 with the feature enabled, or type 20 when nobody or someone
     * else is assigned. For example, type 20 assigned to the current user gives false.
     */
    protected boolean isClaimable() {
        if (item != null) {
            Task task = item;
            int completableType = task.getCompletableEditorType();
            return completableType == 10 && features.isEnabled()
                    || (completableType == 20
                    && (item.getAssignee() == null || !item.getAssignee().isMyself2()));
        }
        return false;


    }

    /**
     * Gated first by submitEnabled. With a workflow step, submitting needs a non-preview,
     * non-read-only task outside mode 30 that is assigned to the current user. Without a step, any
     * task that is not claimable can be submitted.
     */
    public boolean canSubmit() {
        if (!submitEnabled) {
            return false;
        }

        if (item.getWorkflowStep() != null) {
            if (item.isPreview()) {
                return false;
            }
            if (item.isReadOnly()) {
                return false;
            }
            if (getMode() == 30) {
                return false;
            }
            return item.getAssignee() != null && item.getAssignee().isMyself2();
        } else {
            return !isClaimable();
        }
    }

    /**
     * Does nothing for false or when actionText is missing. For true, it hides the button and
     * spinner, shows actionText and queues the hide 3000 ms later. Repeated calls queue one
     * message each; bindTodo removes all of them at once.
     */
    public void showProcessing(boolean transientState) {
        if (this.actionText != null && transientState) {
            this.transientState = true;
            this.processing = false;
            this.actionPanel.setVisibility(View.VISIBLE);
            this.actionButton.setVisibility(View.GONE);
            this.processingView.setVisibility(View.GONE);
            this.actionText.setVisibility(View.VISIBLE);
            Message message = new Message();
            message.what = REQUEST_AUTO_HIDE_TODO_OVERLAY;
            hideHandler.sendMessageDelayed(message, 3000);
        }
    }

    /**
     * A null assignee shows the StringRes.ns text with no user. Types 100 and 101 look up the
     * first map key found inside the user id, for example key "r1" in id "r1-abc". When no key
     * matches, bindAssignee is not called and the previous assignee row stays.
     */
    protected void updateAssignee(BinderMember assignee) {

        if (null != assignee) {

            String userIdString = assignee.getUserId();
            Log.d(TAG, "getAssigneeName: userId={}", userIdString);
            switch (previewType) {
                case 100:

                    Parcelable parcelable = arguments.getParcelable("workflow_role_labels");
                    // The map type is assumed by an unchecked cast of the unwrapped parcelable; a
                    // wrong entry type would only fail when a value is used.
                    Map<String, String> labels = (Map<String, String>) ParcelUtils.unwrap(parcelable);

                    Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", labels);

                    if (labels != null) {
                        for (String key : labels.keySet()) {
                            if (!TextUtils.isEmpty(userIdString) && userIdString.contains(key)) {
                                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                                // Shown as a role: the label replaces the name and the cover gets
                                // a placeholder.
                                bindAssignee(assignee, labels.get(key), true);
                                // Stops at the first matching key, so with several matches the
                                // map's iteration order decides which label is used.
                                break;

                            }
                        }
                    }
                    break;
                case 101:
                    Parcelable assignedRoles = arguments.getParcelable("workflow_assigned_roles");
                    Map<String, UserObjectVO> assignedRolesMap = (Map<String, UserObjectVO>) ParcelUtils.unwrap(assignedRoles);
                    Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, assignedRoles={}", assignedRolesMap);
                    if (assignedRolesMap != null) {
                        for (String key : assignedRolesMap.keySet()) {
                            if (!TextUtils.isEmpty(userIdString) && userIdString.contains(key)) {
                                UserObjectVO vo = assignedRolesMap.get(key);
                                if (vo != null) {
                                    // Type 101 maps the role to a real user, so the row shows that
                                    // user's cover, short name and flags.
                                    User user = vo.toUserObject();
                                    Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, show assigned role name");
                                    bindAssignee(user, UserNameUtil.getShortName(user), false);
                                    break;
                                }
                            }
                        }
                    }

                    break;
                default:
                     // Other preview types and live tasks: a role is shown only when one of the
                     // step's assignee variable names occurs in the user id.
                     WorkflowStep workflowStep = item.getWorkflowStep();

                    boolean showRole = false;

                    if (workflowStep != null) {
                        List<String> variableNames = workflowStep.getAssigneesVarNames();

                        for (String name : variableNames) {
                            if (userIdString.contains(name)) {
                                //it's a role only for matching workflow roles
                                showRole = true;
                                break;
                            }
                        }
                    }

                    if (workflowStep != null && showRole) {

                        Room team = new Room();
                        team.setBoardId(item.getBoardId());

                        // With no last workflow for the room, the method returns without binding
                        // any assignee.
                        if(team.getLastWorkflow()==null){
                            return;
                        }
                        Map<String, String> roleLabels = team.getLastWorkflow().getRoleLabels();

                        if(roleLabels!=null) {
                            for (String key : roleLabels.keySet()) {
                                if (!TextUtils.isEmpty(userIdString) && userIdString.contains(key)) {
                                    Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                                    bindAssignee(assignee, roleLabels.get(key), true);
                                    break;

                                }
                            }
                        }

                    } else {

                        // A normal member is shown by preferred name with their own cover.
                        bindAssignee(assignee, UserNameUtil.getPreferredName(assignee), false);
                    }


                    break;

            }
        } else {
            bindAssignee(null, context.getString(StringRes.ns), false);
        }


    }

    /**
     * A positive time shows the formatted reminder and marks the spacer as needed. A zero or
     * negative time only hides the text and leaves spaceVisible as bindTodo set it.
     */
    public void updateReminder(long reminderTime) {
        if (reminderTime > 0) {
            reminderText.setVisibility(View.VISIBLE);
            reminderText.setText(context.getString(StringRes.al,
                    DateFormatUtils.formatActivityTime(context, reminderTime, false)));
            spaceVisible = true;
        } else {
            reminderText.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty hides the attachment section. Otherwise the list is cleared before each
     * attachment is added again, so binding twice does not duplicate views.
     */
    public void updateSteps(List<Binder2> steps) {
        if (steps == null || steps.isEmpty()) {
            stepsContainer.setVisibility(View.GONE);
        } else {
            stepsContainer.setVisibility(View.VISIBLE);
            if (stepsList != null) {
                stepsList.removeAllViews();
            }

            for (Binder2 b : steps) {
                addStep(b);
            }
        }
    }

    /**
     * A null model is ignored. The header, name and subtitle are set first, then the action panel,
     * then the status text, then the helpers; the spacer is set last because the reminder helper
     * can still set spaceVisible.
     */
    public void bindTodo(Task model) {
        if (model == null) {
            return;
        }

        String title = model.getName();
        nameText.setText(title);

        String subTitle = model.getSubtitle();
        if (!TextUtils.isEmpty(subTitle)) {
            subtitleText.setText(subTitle);
            subtitleText.setVisibility(View.VISIBLE);
        } else {
            subtitleText.setVisibility(View.GONE);
        }

        String headerTitle = context.getString(StringRes.yq);
        titleText.setText(headerTitle);

        iconView.setImageResource(ResourceIds.Y0);

        BinderMember assignee = model.getAssignee();
        // Reset before the branches so a spacer from an earlier bind does not carry over.
        spaceVisible = false;

        // Mode 30 hides the whole action area, whatever the preview or processing state.
        if (getMode() == 30) {
            actionPanel.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            processingView.setVisibility(View.GONE);
            actionText.setVisibility(View.GONE);
        } else {
            if (item.isPreview()) {
                // A type-102 preview hides the actions unless the current user is the assignee;
                // any other preview shows the button but disabled.
                if (previewType == 102 &&
                        (assignee == null || !assignee.isMyself2())) {
                    actionPanel.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    processingView.setVisibility(View.GONE);
                    actionText.setVisibility(View.GONE);
                } else {

                    actionPanel.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    processingView.setVisibility(View.GONE);
                    actionText.setVisibility(View.GONE);
                    actionButton.setEnabled(false);
                    spaceVisible = true;
                }

            } else {


                // Leaving the transient state: the flags and any pending hide message are cleared
                // before the recursive call, so the second pass takes one of the other branches
                // and recurses no further.
                if (transientState) {
                    this.processing = false;
                    this.transientState = false;
                    // Add this to clear the hide overlay message
                    hideHandler.removeMessages(REQUEST_AUTO_HIDE_TODO_OVERLAY);
                    bindTodo(model);
                } else if (processing) {
                    this.actionPanel.setVisibility(View.VISIBLE);
                    this.processingView.setVisibility(View.VISIBLE);
                    this.actionText.setVisibility(View.GONE);
                    this.actionButton.setVisibility(View.GONE);
                    spaceVisible = true;
                } else if (!model.isReadOnly()) {
                    actionButton.setVisibility(canShowActions() ? View.VISIBLE : View.GONE);
                    actionPanel.setVisibility(canShowActions() ? View.VISIBLE : View.GONE);
                    actionText.setVisibility(View.GONE);
                    processingView.setVisibility(View.GONE);
                    actionButton.setEnabled(canSubmit());
                    if (canShowActions()) {
                        spaceVisible = true;
                    }

                } else {
                    // Read-only tasks hide the panel only; its children keep whatever visibility
                    // they had.
                    actionPanel.setVisibility(View.GONE);
                }

            }
        }


        // Status order: read-only text E4, then mode 30 text L3, then step status 50 text Tn; any
        // other case shows the literal "0/1".
        if (item.isReadOnly()) {
            statusText.setText(context.getString(StringRes.E4));
            statusText.setTextColor(context.getResources().getColor(ColorRes2.h0));

        } else {
            if (getMode() == 30) {
                statusText.setText(context.getString(StringRes.L3));
                statusText.setTextColor(context.getResources().getColor(ColorRes2.j0));

            } else {
                if (item.getWorkflowStep() != null && item.getWorkflowStep().getStatus() == 50) {
                    statusText.setText(context.getString(StringRes.Tn));
                    statusText.setTextColor(ColorUtils2.getViewColor(statusText, ColorRes.j));
                } else {
                    statusText.setTextColor(ColorUtils2.getViewColor(statusText, ColorRes.j));
                    statusText.setText("0/1");
                }
            }
        }

        updateDueDate(model);
        updateSteps(model.getTodoReferences());
        updateReminder(model.getReminderTime());
        updateAssignee(model.getAssignee());

        spacer.setVisibility(spaceVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Reason 0 is dropped while refreshBlocked is set; other reasons always refresh. The notice
     * shows only for a type-102 preview in mode 10, with text fm when the assignee has a
     * placeholder id and text O otherwise.
     */
    @Override
    public void refresh(int reason) {
        if (refreshBlocked && reason == 0) {
            return;
        }

        super.refresh(reason);

        bindTodo(item);

        if (item != null && item.isPreview() && previewType == 102 &&
                getMode() == 10) {
            noticeText.setVisibility(View.VISIBLE);
            if (item.getAssignee() != null && item.getAssignee().isPlaceholderId())
                noticeText.setText(context.getString(StringRes.fm));
            else
                noticeText.setText(context.getString(StringRes.O));
        } else {
            noticeText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.o2) {
            // Set before the listener call, so any bindTodo made from inside the callback already
            // takes the processing branch.
            processing = true;
            if (listener != null) {
                listener.onActionButtonClicked(true);
            }
            actionButton.setVisibility(View.GONE);
            processingView.setVisibility(View.VISIBLE);
        } else {
            super.onClick(v);
        }
    }

    /**
     * True only with the feature enabled and editable editor type 10; canReassign and the assignee
     * menu branch on it.
     */
    protected boolean isOwnerView() {
        if (features.isEnabled() && item != null) {
            Task task = item;

            if (task.getEditableEditorType() == 10) {
                return true;
            }
        }
        return false;
    }

    /**
     * Child clicks are ignored in this holder.
     */
    @Override
    public void onChildClick(View view, int pos) {

    }

    private void addStep(Binder2 step) {
        // Appends the attachment's views into stepsList; updateSteps clears the list beforehand.
        AttachmentViewsKt.showAttachments(step, context, stepsList, listener);
    }

    /**
     * Replaces the assignee row with a fresh view. Layout Y5 is used only when the task is active:
     * not read-only, not a preview, not mode 30 and not on hold (step status 50); otherwise Z5 is
     * used. userObject may be null, and isRole switches the cover to a placeholder.
     */
    protected void bindAssignee(User userObject, String name, boolean isRole) {

        assigneeContainer.removeAllViews();
        WorkflowStep workflowStep = item.getWorkflowStep();
        boolean isOnHold = workflowStep != null && workflowStep.getStatus() == 50;
        boolean workflowConditionsMet = !item.isReadOnly() &&
                !item.isPreview() &&
                getMode() != 30 &&
                !isOnHold;
        // Inflated without a parent and then added, so the container's existing views were removed
        // first to keep a single row.
        View view = workflowConditionsMet ? LayoutInflater.from(context).inflate(LayoutRes.Y5, null, false) :
                LayoutInflater.from(context).inflate(LayoutRes.Z5, null, false);
        assigneeContainer.addView(view);
        View spaceView = view.findViewById(IdRes.hj);
        if (spaceView != null) {
            spaceView.setVisibility(View.GONE);
        }
        MXCoverView coverView = (MXCoverView) view.findViewById(IdRes.We);
        coverView.setAlpha(workflowConditionsMet ? 1.0f : 0.6f);

        TextView nameView = (TextView) view.findViewById(IdRes.yz);
        TextView meView = (TextView) view.findViewById(IdRes.Nh);
        TextView statusText = (TextView) view.findViewById(IdRes.Oy);
        TextView disabledText = (TextView) view.findViewById(IdRes.Py);

        ImageView removeBtn = view.findViewById(IdRes.Xg);
        MXGroupStepsProgressView stepsProgressView = view.findViewById(IdRes.Gy);
        ImageView verifiedIcon = view.findViewById(IdRes.zb);
        // The verified icon and the "me" label both need a user, so the null-assignee and role
        // rows hide them.
        verifiedIcon.setVisibility(userObject != null && FeatureChecks.isAvailableFor(userObject) ? View.VISIBLE : View.GONE);
        nameView.setText(name);
        meView.setVisibility(userObject != null && userObject.isMyself2() ? View.VISIBLE : View.GONE);


        coverView.setVisibility(View.VISIBLE);

        if (isRole) {
            CoverViewHelper.loadPlaceholder(coverView);
        } else {
            CoverViewHelper.loadItemCover(coverView, userObject, false);
        }

        // Preview types 100 and 101 never show the reassign button.
        boolean isPreview = (previewType == 100
                || previewType == 101);

        Room team = new Room();
        team.setBoardId(item.getBinderId());
        User teamOwner = team.getOwner();

        if (!isPreview && canReassign()) {
            removeBtn.setVisibility(View.VISIBLE);
            removeBtn.setImageResource(ResourceIds.C2);
            // The button opens the one-item assignee popup anchored on itself.
            removeBtn.setOnClickListener(v -> showAssigneeMenu(removeBtn, v));
        } else {
            removeBtn.setVisibility(View.GONE);
        }

        //Initialize alpha values
        float alpha = 1f;
        // Styled statuses share these two colors; read-only and active statuses use plain
        // showStatus with their own color.
        int statusColor = ColorUtils2.getThemeAttrColor(context, ColorRes.j, 0);
        int stepsColor = context.getResources().getColor(ColorRes2.i0);
        if (item.isReadOnly()) {
            ApprovalHelper.showStatus(statusText, context.getResources().getString(StringRes.E4),
                    context.getResources().getColor(ColorRes2.h0));
        } else {
            if (getMode() == 30) {
                ApprovalHelper.showStatusStyled(statusText, context.getResources().getString(StringRes.L3),
                        statusColor, stepsColor);

            } else {
                if (item.isPreview()) {
                    ApprovalHelper.showStatusStyled(statusText, context.getResources().getString(StringRes.Ai),
                            statusColor, stepsColor);
                } else {
                    if (isOnHold) {
                        ApprovalHelper.showStatusStyled(statusText, context.getResources().getString(StringRes.Tn),
                        statusColor, stepsColor);
                    } else {
                        ApprovalHelper.showStatus(statusText, context.getResources().getString(StringRes.xc),
                                ColorUtils2.getViewColor(statusText, ColorRes.m));

                    }
                }
            }
        }

        boolean disabled = false;
        // Disabled and guest users replace the status with a label; guests get Qs, other disabled
        // users Ps.
        if (userObject != null && (userObject.isDisabled() ||  userObject.isGuestAccount())) {
            disabled = true;
            statusText.setVisibility(View.GONE);
            disabledText.setVisibility(View.VISIBLE);
            String text = AppContext.getString(StringRes.Ps);
            if (userObject.isGuestAccount()) {
                text = AppContext.getString(StringRes.Qs);
            }
            disabledText.setText(text);
            disabledText.setTextColor(ColorUtils2.getViewColor(disabledText, ColorRes.c));
        } else {
            statusText.setVisibility(View.VISIBLE);
            disabledText.setVisibility(View.GONE);
        }

        // Name and status fade to 0.6 for disabled users. The cover fades when the user is
        // disabled or the task is inactive. For example, an enabled user on a preview keeps the
        // name at 1.0 while the cover drops to 0.6.
        alpha = disabled ? 0.6f : 1.0f;
        nameView.setAlpha(alpha);
        statusText.setAlpha(alpha);

        alpha = (alpha != 1.0f || !workflowConditionsMet) ? 0.6f : 1.0f;
        coverView.setAlpha(alpha);

    }


    /** Shows this to-do (after it was loaded or changed). */
    public void updateTodo(Task todo) {
        // setItem comes first because bindTodo and its helpers read item as well as their
        // argument.
        setItem(todo);
        bindTodo(todo);
    }

    /** Shows the to-do's attachments. */
    public void showAttachments(List<Binder2> attachments) {
        // Same path as bindTodo uses, so the section is hidden on null or empty and rebuilt
        // otherwise.
        updateSteps(attachments);
    }
}
