/*
 * Renders a to-do flow card in a list: a header with name, description and due date, an action
 * button, attachment actions, and one row per signee with its position, avatar, name and status
 * label. bind calls updateViews, which sets the warning, the header, the button state, the date,
 * the actions and the signee rows; refreshAll repeats the last four without touching the warning
 * or the button. Display data comes from getBinder(), which prefers an override document over
 * mItem, while the template, workflow-step and lock checks mostly read mItem. A Bundle passed to
 * the constructor picks a preview type and supplies role mappings, role labels, assigned users and
 * the template's real signees. findRealSignee uses those real signees to swap each template signee
 * for its concrete counterpart, matched by order number.
 */
package app.todo;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.belrazo.binder.ui.action.AttachmentViewsKt;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;
import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import app.model.BinderMember;
import app.model.Document2;
import app.model.Item;
import app.model.Room;
import app.model.SigningRequest;
import app.model.User;
import app.model.WorkflowRole;
import app.model.WorkflowStep;

import app.config.ColorRes;
import app.config.ColorRes2;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import app.config.StringRes;

import app.steps.ApprovalHelper;
import app.links.FeatureChecks;
import app.action.FlowDetailsHolder;

import app.util.BinderUtil;
import app.util.BinderActionUtil;
import app.util.DateFormatUtils;
import app.util.UserNameUtil;
import app.util.WorkflowUtil;

import app.participant.ParticipantUtils;
import app.util.CollectionUtils;
import app.core.AppContext;
import app.base.AppDelegate;
import color.ColorUtils;
import parcel.ParcelUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TodoFlowViewHolder extends FlowDetailsHolder<Document2> {

    private static final String TAG = TodoFlowViewHolder.class.getSimpleName();

    /**
     * Kept after construction because bindSignee reads assigned roles and binder ids from it on
     * every bind; it can be null when the short constructor is given null.
     */
    private Bundle args;
    private ViewGroup contentContainer;
    private ViewGroup actionGroup;
    private LinearLayout actionContainer;
    private LinearLayout signeesContainer;
    private TextView warningText;
    private TextView titleText;
    private ImageView iconView;
    private TextView nameText;
    private TextView subtitleText;
    private TextView dateText;
    private TextView progressText;
    private Button actionButton;
    private View buttonBar;
    private TextView extraText;
    /**
     * Unparcelled from args; its int keys are compared, as strings, with a signee's order number,
     * and the matching value is the role id that bindSignee checks against label or assigned-role
     * keys.
     */
    private SparseArray<String> mSigneeMapping;
    /**
     * When set, getBinder() returns it instead of mItem, so the name, due date, signees and status
     * flags shown come from this document.
     */
    private Document2 binderOverride = null;
    /**
     * Read by bind: when false, the whole card content is hidden and no view is refreshed, so
     * setVisible must be called before bind to take effect.
     */
    private boolean visible = true;
    public boolean archived = false;
    public boolean previewMode = false;
    public boolean editMode = false;

    /**
     * Cache for shouldShowCoverAction; the constructor fills it from the first real signee that
     * has a binder id, and otherwise it is filled lazily from mItem.
     */
    private String binderId = "";

    /**
     * Role id to display label, used only in the PREVIEW_WITHOUT_ASSIGNED_ROLES case of
     * bindSignee.
     */
    private Map<String /* roleID */, String /* label */> mRoleLabels;
    /**
     * Concrete signees of a template, matched to template signees by order number in
     * findRealSignee; set from args or through setRealSignees.
     */
    private List<SigningRequest> mRealSignees;

    /**
     * Decides whether the current user can act on the flow, which gates the enabled action button
     * in updateViews. Non-templates need a current signee that is the user and an unlocked item.
     * Templates never check the lock and instead resolve real signees: a sequential template
     * checks only the current signee, while a parallel one returns true if any unfinished signee
     * resolves to the user.
     */
    private boolean hasActionableSignee() {
        SigningRequest signee = this.mItem.getCurrentSignee();
        if (this.mItem.isTemplate()) {
            if (this.mItem.isSequential()) {
                if (signee == null) return false;
                return findRealSignee(signee).getUser().isMyself();
            } else {
                // Check any of non-final signees are actionable
                for (SigningRequest s : this.mItem.getSignees()) {
                    if (!s.isFinished()) {
                        if (findRealSignee(s).getUser().isMyself()) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        // For example, a current signee who is the user on a locked item gives false, and the
        // button bar is hidden.
        return signee != null && signee.getUser().isMyself() && !this.mItem.isLocked();
    }

    /**
     * Always returns true, so the popup treats every click as handled; only the reassign item does
     * work, and only when a listener is attached.
     */
    private boolean handleMenuItem(SigningRequest signee, MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_REASSIGN:
                if (mListener != null) {
                    mListener.onReassign(signee);
                }
                return true;
        }
        return true;
    }

    /**
     * Builds a popup anchored on the row's more icon with a single reassign entry; the clicked
     * signee is captured in the lambda so handleMenuItem knows whom to reassign.
     */
    private void showSignerMenu(ImageView anchor, final SigningRequest signee, final View view) {
        final PopupMenu popupMenu = new PopupMenu(this.mContext, anchor);
        popupMenu.getMenu().add(0, MENU_ITEM_REASSIGN, 0, StringRes.reassign);
        popupMenu.setOnMenuItemClickListener(item -> handleMenuItem(signee, item));
        popupMenu.show();
    }

    /**
     * Decides whether a signee row shows the more icon that opens the reassign menu. Each check
     * can only veto: preview types with assigned or unassigned-role labels, archived cards,
     * read-only rooms, and non-owners when the org disables reassign all return false. Only
     * signees in state 1 or 2 pass, the reassign rule is checked against the real signee's user,
     * and the final answer is whether the channel is personal.
     */
    private boolean shouldShowCoverAction(SigningRequest signee) {
        // PREVIEW_WITH_UNASSIGNED_ROLES is not in this set, so that preview type still goes
        // through the remaining checks.
        boolean isPreview = mPreviewType == PREVIEW_WITH_ASSIGNED_ROLES
                || mPreviewType == PREVIEW_WITHOUT_ASSIGNED_ROLES;
        if (isPreview || archived) {
            return false;
        }

        // Falls back to the item's binder id when the constructor found none, and stores it so
        // later rows skip this lookup.
        if (TextUtils.isEmpty(binderId)) {
            binderId = mItem.getBinderId();
        }

        Room channel = new Room(binderId);
        if (channel.isReadOnly()) {
            return false;
        }
        if (!AppContext.getInstance().getOrgConfig().isReassignEnabled() && !channel.isOwner()) {
            return false;
        }

        int signState = signee.getState();
        // Template signees have no live state, so they are treated as state 1 and pass the state
        // check below.
        if (mItem.isTemplate()) {
            signState = 1;
        }
        if (signState != 2 && signState != 1) {
            return false;
        }

        BinderMember creator = channel.getOwner();
        User owner = findRealSignee(signee).getUser();
        if (!BinderActionUtil.canReassignAction(creator, getBinder().getCreator(), owner, true)) {
            return false;
        }
        return BinderUtil.isPersonalChannel(channel);
    }

    /**
     * Returns the concrete signee for a template signee, the first real signee with the same order
     * number. For non-templates, or when there are no real signees or no match, the argument
     * itself comes back, so callers never get null from here.
     */
    private SigningRequest findRealSignee(SigningRequest signee) {
        if (!mItem.isTemplate()) {
            return signee;
        }

        if (CollectionUtils.isEmpty(mRealSignees)) return signee;

        for (SigningRequest s : mRealSignees) {
            if (s.getOrderNumber() == signee.getOrderNumber()) {
                return s;
            }
        }

        return signee;
    }

    /**
     * Refreshes the whole card. The warning runs first, once mItem is non-null.
     */
    public void updateViews() {
        // Nothing is drawn until the base class has an item; a card bound without one keeps
        // whatever its views last showed.
        if (mItem != null) {
            updateWarning();
            updateHeader();
            // update header
            titleText.setText(mContext.getString(StringRes.todo_flow));
            iconView.setImageResource(ResourceIds.ic_todo_flow);

            // Button rules in priority order: completed hides the bar; archived shows a disabled
            // button; templates hide it only in the unassigned-roles preview when nobody is
            // actionable and otherwise show it disabled; live items show an enabled button only
            // when the user can act and either the org enables flow actions or the item has a
            // workflow step.
            if (getStatus() == STATUS_COMPLETED) {
                buttonBar.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
            } else if (archived) {
                buttonBar.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setEnabled(false);
            } else if (mItem.isTemplate()) {
                if (mPreviewType == PREVIEW_WITH_UNASSIGNED_ROLES && !hasActionableSignee()) {
                    buttonBar.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                } else {
                    buttonBar.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setEnabled(false);
                }

            } else {
                if (hasActionableSignee() && (AppContext.getInstance().getOrgConfig().isFlowActionEnabled() || mItem.getWorkflowStep() != null)) {
                    buttonBar.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setEnabled(true);
                } else {
                    buttonBar.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                }
            }
            // Runs after the button logic; the date, actions and signee rows read getBinder(), so
            // an override set earlier shows here.
            updateHeader();
            updateDate();
            updateActions();
            updateProgress();

        }
    }

    @Override
    public void bind(int state) {
        // The base bind runs first so the item and status it sets are in place before the views
        // are refreshed.
        super.bind(state);
        if (visible) {
            updateViews();
        } else {
            // Only the content container is hidden; nothing is refreshed, so the hidden card keeps
            // its old contents until it is bound visible again.
            if (contentContainer != null) {
                contentContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(View v, int position) {

    }

    @Override
    public void onClick(View v) {
        // Only the card's action button is handled here; every other click goes to the base class.
        if(v.getId() == IdRes.btn1) {
            Document2 doc = this.mItem;
            // A deleted document cannot be opened, so the tap does nothing.
            if (doc.isDeleted()) return;
            // A new Room carrying only the binder id is enough for the navigator to open this
            // document in it.
            Room room = new Room();
            room.setId(mBinder.getId());

            BinderNavigator.openDocument(mContext, room, doc, false);
        } else {
            super.onClick(v);
        }
    }

    /**
     * The due date comes from getBinder(); zero or negative means no due date and hides the label.
     */
    public void updateDate() {
        long startDate = getBinder().getDueDate();
        if(dateText != null) {
            dateText.setVisibility(startDate > 0 ? View.VISIBLE : View.GONE);
            if (startDate > 0) {
                // Live items show the formatted time and color it by urgency; templates, edit mode
                // and preview mode show a duration instead.
                if (!mItem.isTemplate() && !editMode && !previewMode) {
                    // The last argument is true for declined or completed items, which also get
                    // the neutral color below.
                    dateText.setText(DateFormatUtils.formatActivityTime(mContext, startDate, mItem.isDeclined() || mItem.isCompleted()));
                    if (mItem.isDeclined() || mItem.isCompleted()) {
                        dateText.setTextColor(ColorUtils.getThemeColor(dateText, ColorRes.secondaryTextColor));
                    } else if (DateFormatUtils.isToday(startDate)) {
                        dateText.setTextColor(ContextCompat.getColor(mContext, ColorRes2.overdue));
                    } else if (startDate < System.currentTimeMillis()) {
                        dateText.setTextColor(ContextCompat.getColor(mContext, ColorRes2.overdue));
                    } else {
                        dateText.setTextColor(ColorUtils.getThemeColor(dateText, ColorRes.secondaryTextColor));
                    }
                } else {
                    dateText.setTextColor(ColorUtils.getThemeColor(dateText, ColorRes.secondaryTextColor));
                    // The unassigned-roles preview uses the due_in string, and the other preview
                    // types use preview_due_in, both filled with the formatted duration.
                    if (mPreviewType == PREVIEW_WITH_UNASSIGNED_ROLES) {
                        dateText.setText(mContext.getResources().getString(StringRes.due_in,
                                DateFormatUtils.formatDuration(mContext, startDate)));
                    } else {
                        dateText.setText(mContext.getResources().getString(StringRes.preview_due_in,
                                DateFormatUtils.formatDuration(mContext, startDate)));
                    }
                }

            }
        }
    }

    /**
     * The action group is always shown, even if showActions adds nothing.
     */
    public void updateActions() {
        actionGroup.setVisibility(View.VISIBLE);
        // Old action views are removed first because each refresh adds them again, and skipping
        // this would duplicate them.
        if (actionContainer != null) {
            actionContainer.removeAllViews();
        }
        AttachmentViewsKt.showActions(getBinder(), mContext, actionContainer, mListener);
    }

    /**
     * Chooses the name, user and cover style for one signee row by preview type, then hands them
     * to bindSigneeRow. In the two assigned-role preview cases, a signee whose role id finds no
     * match gets no row at all, because the case ends in break without binding.
     */
    protected void bindSignee(SigningRequest signee, int position) {
        if (signee == null) {
            return;
        }

        String roleId;
        Map<String, UserObjectVO> assignedRoles;
        switch (mPreviewType) {

            case PREVIEW_WITHOUT_ASSIGNED_ROLES:
                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, mSigneeMapping={}", mSigneeMapping);
                // roleId stays null when there is no mapping or no key matches, and then the label
                // loop below never matches.
                roleId = null;
                if (mSigneeMapping != null) {
                    for (int i = 0; i < mSigneeMapping.size(); i++) {
                        if (String.valueOf(mSigneeMapping.keyAt(i)).equals(signee.getOrderNumber())) {
                            roleId = mSigneeMapping.valueAt(i);
                            break;
                        }
                    }
                }
                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", mRoleLabels);
                if (mRoleLabels != null) {
                    // A label key matches when it is a substring of roleId, so with several
                    // overlapping keys the map's iteration order decides which label wins.
                    for (String labelRoleId : mRoleLabels.keySet()) {
                        if (!TextUtils.isEmpty(roleId) && roleId.contains(labelRoleId)) {
                            Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                            String label = mRoleLabels.get(labelRoleId);
                            User user = signee.getUser();
                            // The row shows the role label and a placeholder cover, marked as a
                            // variable signer.
                            bindSigneeRow(signee, user, label, position, true);
                            return;
                        }
                    }
                }
                break;

            case PREVIEW_WITH_ASSIGNED_ROLES:
                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, mSigneeMapping={}", mSigneeMapping);
                roleId = null;
                if (mSigneeMapping != null) {
                    for (int i = 0; i < mSigneeMapping.size(); i++) {
                        if (String.valueOf(mSigneeMapping.keyAt(i)).equals(signee.getOrderNumber())) {
                            roleId = mSigneeMapping.valueAt(i);
                            break;
                        }
                    }
                }
                // Assigned roles are unparcelled from args on every call; this line needs args to
                // be non-null.
                assignedRoles = ParcelUtils.unparcel(args.getParcelable(OPTION_WORKFLOW_ASSIGNED_ROLES));
                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, assignedRoles={}", assignedRoles);
                if (assignedRoles != null) {
                    for (String roleLabel : assignedRoles.keySet()) {
                        if (!TextUtils.isEmpty(roleId) && roleId.contains(roleLabel)) {
                            UserObjectVO assignedUser = assignedRoles.get(roleLabel);
                            if (assignedUser != null) {
                                User user = assignedUser.toUserObject();
                                Log.d(TAG, "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, show assigned role name");
                                // A matched assigned user is shown by short name with a real
                                // avatar, not as a variable signer.
                                bindSigneeRow(signee, user, UserNameUtil.getShortName(user), position, false);
                                return;
                            }
                        }
                    }
                }
                break;

            case PREVIEW_WITH_UNASSIGNED_ROLES:
                if (mItem.isTemplate()) {
                    // The displayed user comes from the real signee, while the role id below comes
                    // from the template signee.
                    User signeeUser = findRealSignee(signee).getUser();

                    // Find the role of the matching signee
                    roleId = "";
                    List<SigningRequest> signees = mItem.getSignees();
                    if (signees != null) {
                        // The loop does not break, so if several template signees share an order
                        // number the last one's role name is used.
                        for (SigningRequest signingRequest : signees) {
                            if (signee.getOrderNumber() == signingRequest.getOrderNumber()) {
                                roleId = ParticipantUtils.getRoleName(signingRequest.getUser());
                            }
                        }
                    }

                    // A Room built from the item's binder id gives access to the workflow that
                    // holds variable labels.
                    Room channel = new Room();
                    channel.setId(mItem.getBinderId());

                     if (channel.getWorkflow() != null && signeeUser.isRole()) {
                        Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                        // position is 1-based, as built in updateProgress, so position - 1 picks
                        // the template signee at the same index in mItem's list.
                        SigningRequest realSignee = mItem.getSignees().get(position - 1);
                        String label = WorkflowUtil.getVariableLabel(mContext, channel.getWorkflow(), roleId);
                        bindSigneeRow(realSignee, realSignee.getUser(), label, position, true);
                    } else {
                         bindSigneeRow(signee, signeeUser, UserNameUtil.getShortName(signeeUser), position, false);
                     }
                } else {
                    User assignedUser = signee.getUser();
                    // A role user on a non-template item is labelled from the workflow roles of
                    // the binder named in args.
                    if (assignedUser.isRole()) {
                        String binderId = args.getString(OPTION_WORKFLOW_BINDER_ID, "");
                        if (!TextUtils.isEmpty(binderId)) {
                            Room channel = new Room();
                            channel.setId(binderId);
                            if (channel.getWorkflow() != null) {
                                List<WorkflowRole> roles = channel.getWorkflow().getRoles();
                                Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", mRoleLabels);
                                if (roles != null) {
                                    for (WorkflowRole role : roles) {
                                        // A role matches when its name equals the user's role
                                        // name; the first match supplies the workflow variable
                                        // label.
                                        if (ParticipantUtils.getRoleName(assignedUser).equals(role.getRoleName())) {
                                            Log.d(TAG, "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                                            String label = WorkflowUtil.getVariableLabel(mContext, channel.getWorkflow(), role.getRoleName());
                                            bindSigneeRow(signee, assignedUser, label, position, true);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        // Fallback when there is no binder id, no workflow or no matching role:
                        // the short name is shown but the row keeps the variable-signer
                        // placeholder cover.
                        bindSigneeRow(signee, assignedUser, UserNameUtil.getShortName(signee.getUser()), position, true);
                    } else {
                        // Concrete users are resolved inside the binder from args, trying the
                        // workflow binder id first and then the edit-org binder id.
                        String binderId = args.getString(OPTION_WORKFLOW_BINDER_ID, "");
                        if (TextUtils.isEmpty(binderId)) {
                            binderId = args.getString(OPTION_EDIT_ORG_BINDER_ID, "");
                        }
                        String name = TextUtils.isEmpty(binderId) ? UserNameUtil.getShortName(signee.getUser())
                                : UserNameUtil.getShortName(ParticipantUtils.findUser(binderId, signee.getUser()));
                        bindSigneeRow(signee, assignedUser, name, position, false);
                    }
                }
                break;
            default:
                // Outside preview, each signee is shown as itself with its short name and real
                // avatar.
                bindSigneeRow(signee, signee.getUser(), UserNameUtil.getShortName(signee.getUser()), position, false);
                break;
        }
    }

    /**
     * Rebuilds the signee rows from scratch and sets the progress label. Old rows are removed
     * first because bindSigneeRow adds a new row each time.
     */
    public void updateProgress() {
        signeesContainer.removeAllViews();
        Document2 document = getBinder();
        List<SigningRequest> signees = document.getSignees();
        int finishedCount = 0;
        for (int i = 0; i < signees.size(); i++) {
            // Positions are 1-based, so the first signee is shown as 1 and bindSignee can index
            // with position - 1.
            bindSignee(signees.get(i), i + 1);
            if (signees.get(i).isFinished()) {
                finishedCount++;
            }
        }
        // Label priority: declined, then completed, then a completed card status, then an approval
        // step, and otherwise a finished count; for example 1 finished of 3 signees shows 1/3, and
        // an empty list shows 0/0.
        if (document.isDeclined()) {
            progressText.setText(mContext.getString(StringRes.declined));
            progressText.setTextColor(mContext.getResources().getColor(ColorRes2.declined));
        } else if (document.isCompleted()) {
            progressText.setText(mContext.getString(StringRes.completed));
            progressText.setTextColor(mContext.getResources().getColor(ColorRes2.completed));
        } else if (getStatus() == STATUS_COMPLETED) {
            progressText.setText(mContext.getString(StringRes.completed));
            progressText.setTextColor(mContext.getResources().getColor(ColorRes2.completed));
        } else if (document.getWorkflowStep() != null && document.getWorkflowStep().getType() == STEP_TYPE_APPROVAL) {
            progressText.setText(mContext.getString(StringRes.pending_approval));
            progressText.setTextColor(ColorUtils.getThemeColor(progressText, ColorRes.secondaryTextColor));
        } else {
            progressText.setTextColor(ColorUtils.getThemeColor(dateText, ColorRes.secondaryTextColor));
            progressText.setText(String.valueOf(finishedCount) + "/" + String.valueOf(signees.size()));
        }
    }

    public void updateHeader() {
        // Name and description come from getBinder(), so an override document's text is shown.
        String title = getBinder().getName();
        nameText.setText(title);
        String subtitle = getBinder().getDescription();
        // An empty or null description hides the subtitle instead of leaving a blank line.
        if(!TextUtils.isEmpty(subtitle)) {
            subtitleText.setText(subtitle);
            subtitleText.setVisibility(View.VISIBLE);
        } else {
            subtitleText.setVisibility(View.GONE);
        }
    }

    /**
     * Warns only for new templates in the unassigned-roles preview; every other case hides the
     * warning.
     */
    public void updateWarning() {
        if (mItem.isTemplate() && mPreviewType == PREVIEW_WITH_UNASSIGNED_ROLES && getStatus() == STATUS_NEW) {
            warningText.setVisibility(View.VISIBLE);
            List<SigningRequest> signees = getBinder().getSignees();
            boolean hasVariables = false;
            for (SigningRequest signee : signees) {
                // Real signees are checked so that a template whose slot is filled by a role shows
                // the roles warning; one role signee is enough to stop the scan.
                if (findRealSignee(signee).getUser().isRole()) {
                    hasVariables = true;
                    break;
                }
            }

            if (hasVariables) {
                warningText.setText(mContext.getString(StringRes.template_roles_warning));
            } else {
                warningText.setText(mContext.getString(StringRes.template_warning));
            }
        } else {
            warningText.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the same parts as the end of updateViews but leaves the warning, title, icon and
     * button untouched.
     */
    public void refreshAll() {
        updateHeader();
        updateDate();
        updateActions();
        updateProgress();
    }

    public TodoFlowViewHolder(Context ctx, View view, Listener listener, Bundle args) {
        // Delegates with archived set to false.
        this(ctx, view, listener, false, args);
    }
    /**
     * Looks up every view once by id, attaches the click listener to the action button, and reads
     * the preview options from args.
     */
    public TodoFlowViewHolder(Context ctx, View view, Listener listener, boolean archived, Bundle args) {
        super(ctx, view, listener, archived);
        contentContainer = (ViewGroup)view.findViewById(IdRes.todo_flow_content);
        warningText = (TextView)view.findViewById(IdRes.warning);
        titleText = (TextView)view.findViewById(IdRes.title);
        iconView = (ImageView)view.findViewById(IdRes.icon);
        nameText = (TextView)view.findViewById(IdRes.name);
        subtitleText = (TextView)view.findViewById(IdRes.description);
        dateText = (TextView)view.findViewById(IdRes.due_date);
        actionGroup = (ViewGroup)view.findViewById(IdRes.actions_layout);
        actionContainer = (LinearLayout) view.findViewById(IdRes.actions_container);
        signeesContainer = (LinearLayout)view.findViewById(IdRes.signees_container);
        progressText = (TextView)view.findViewById(IdRes.progress);

        actionButton = (Button) view.findViewById(IdRes.btn1);
        // The holder itself handles the click; see onClick.
        actionButton.setOnClickListener(this);
        buttonBar = view.findViewById(IdRes.button_bar);
        extraText = (TextView) view.findViewById(IdRes.extra);

        this.args = args;
        if (args != null) {
            // The mapping, preview type, role labels and real signees are read only when args is
            // present; otherwise these fields stay unset.
            mSigneeMapping = ((SparseArray<String>)ParcelUtils.unparcel(args.getParcelable(OPTION_WORKFLOW_ESIGN_SIGNEES)));
            // When the key is missing, the preview type defaults to PREVIEW_WITH_UNASSIGNED_ROLES.
            mPreviewType = args.getInt(OPTION_WORKFLOW_PREVIEW_TYPE, PREVIEW_WITH_UNASSIGNED_ROLES);
            mRoleLabels = ParcelUtils.unparcel(args.getParcelable(OPTION_WORKFLOW_ROLE_LABELS));
            List<BinderSigneeVO> signeeList = ((List<BinderSigneeVO>)ParcelUtils.unparcel(args.getParcelable(OPTION_WORKFLOW_ESIGN_REAL_SIGNEES)));
            // A null or empty list leaves mRealSignees unset, so findRealSignee returns template
            // signees unchanged.
            if (signeeList != null && !signeeList.isEmpty()) {
                Log.d(TAG, "onCreate: init with real signees");
                mRealSignees = new ArrayList<>(signeeList.size());
                for (BinderSigneeVO signeeVO : signeeList) {
                    // Each value object is converted to a signee and appended; the first non-empty
                    // binder id becomes the cached binderId.
                    Item signee = signeeVO.toBinderSignee();
                    ((List) mRealSignees).add(signee);
                    if (TextUtils.isEmpty(binderId)) {
                        binderId = signee.getBinderId();
                    }
                }
            }
        }

        Log.d(TAG, "TodoFlowViewHolder: mPreviewType={}", mPreviewType);
    }

    /**
     * Display source: the override when set, otherwise the bound item.
     */
    private Document2 getBinder() {
        return binderOverride != null ? binderOverride : mItem;
    }

    /**
     * Takes effect on the next bind or refresh, not immediately.
     */
    public void setBinderOverride(Document2 binderOverride) {
        this.binderOverride = binderOverride;
    }

    /**
     * Replaces the list findRealSignee searches; rows change only on the next bind or refresh.
     */
    public void setRealSignees(List<SigningRequest> realSignees) {
        mRealSignees = realSignees;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Inflates and fills one signee row and adds it to signeesContainer. Null signee or user adds
     * nothing. The row is highlighted only when the card is not completed, not in an approval
     * step, not in edit or preview mode, the effective state is 2 and the binder is unlocked.
     */
    protected void bindSigneeRow(SigningRequest signee, User assignedUser, String userName,
                                 int position, boolean isVariableSigner) {
        if (signee == null || assignedUser == null) {
            return;
        }
        WorkflowStep nextStep = mItem.getWorkflowStep();
        Document2 binder = getBinder();
        boolean isApprover = nextStep != null && nextStep.getType() == STEP_TYPE_APPROVAL;
        int signeeState;
        // On archived cards, a sequential flow keeps real states for positions after the first,
        // while the first position and every parallel signee are shown as state 2; templates then
        // override everything to state 1.
        if (archived) {
            if (binder.isSequential() && position != 1) {
                signeeState = signee.getState();
            } else {
                signeeState = 2;
            }
        } else {
            signeeState = signee.getState();
        }
        if (mItem.isTemplate()) {
            signeeState = 1;
        }
        View signeeRow;
        boolean isHighLight;
        if (getStatus() == STATUS_COMPLETED || isApprover || editMode || previewMode) {
            signeeRow = LayoutInflater.from(mContext).inflate(LayoutRes.todo_flow_item_signee_regular, null, false);
            isHighLight = false;
        } else {
            if (signeeState == 2 && !binder.isLocked()) {
                signeeRow = LayoutInflater.from(mContext).inflate(LayoutRes.todo_flow_item_signee_highlight2, null, false);
                isHighLight = true;
            } else {
                signeeRow = LayoutInflater.from(mContext).inflate(LayoutRes.todo_flow_item_signee_regular, null, false);
                isHighLight = false;
            }
        }
        signeesContainer.addView(signeeRow);
        View indicator = signeeRow.findViewById(IdRes.dash);
        if (indicator != null) {
            // The dash linking rows is hidden for parallel flows and for single-signee flows.
            if (!binder.isSequential() || binder.getSignees().size() == 1) {
                indicator.setVisibility(View.GONE);
            }
        }

        final MXCoverView coverView = signeeRow.findViewById(IdRes.cover);
        // A first alpha from the highlight; it is set again at the end once the disabled state is
        // known.
        coverView.setAlpha(isHighLight ? 1.0f : 0.6f);
        TextView nameText = (TextView)signeeRow.findViewById(IdRes.signee_name);
        TextView meLabel = (TextView)signeeRow.findViewById(IdRes.me_label);
        TextView status = (TextView)signeeRow.findViewById(IdRes.signee_status);
        TextView preAuthorize = (TextView)signeeRow.findViewById(IdRes.signee_hint);
        boolean isDisabled;
        ImageView choice = (ImageView)signeeRow.findViewById(IdRes.more);
        MXGroupStepsProgressView progressView = (MXGroupStepsProgressView) signeeRow.findViewById(IdRes.steps_progress);

        ImageView emailIcon = (ImageView) signeeRow.findViewById(IdRes.linked_account_icon);
        // The linked-account icon appears only for users with a linked account.
        boolean isFdsUser = FeatureChecks.hasLinkedAccount(assignedUser);
        emailIcon.setVisibility(isFdsUser ? View.VISIBLE : View.GONE);

        nameText.setText(userName);

        meLabel.setVisibility(assignedUser.isMyself() ? View.VISIBLE : View.GONE);

        // Update cover
        coverView.setVisibility(View.VISIBLE);
        // Variable signers get a placeholder cover instead of an avatar.
        if (isVariableSigner) {
            CoverViewHelper.loadPlaceholder(coverView);
        } else {
            CoverViewHelper.loadItemCover(coverView, assignedUser, false);
        }

        TextView seqText = signeeRow.findViewById(IdRes.seq_id);
        seqText.setText(String.valueOf(position));
        // Highlighted rows color their sequence number with the accent color.
        if (isHighLight)
            seqText.setTextColor(ColorUtils.getThemeColor(seqText, ColorRes.accentColor));

        // The more icon and its reassign popup appear only when shouldShowCoverAction allows it.
        if (shouldShowCoverAction(signee)) {
            choice.setVisibility(View.VISIBLE);
            choice.setImageResource(ResourceIds.ic_more);
            choice.setColorFilter(new LightingColorFilter(0xFF000000, mContext.getResources().getColor(ColorRes2.icon_tint)));
            choice.setOnClickListener(v -> {
                showSignerMenu(choice, signee, v);
            });
        } else {
            choice.setVisibility(View.GONE);
        }

        // Defaults: secondary text color on the status background; cases that clear bgColor get
        // plain text without a background.
        int color = ColorUtils.getAttrColor(mContext, ColorRes.secondaryTextColor, 0);
        int bgColor = mContext.getResources().getColor(ColorRes2.status_background);
        String statusString;
        // In a completed card, states up to 2 read as completed, while states 3 and 4 keep their
        // done or declined text.
        if (signeeState <= 2 && getStatus() == STATUS_COMPLETED) {
            statusString = mContext.getString(StringRes.completed);
        } else if (editMode || previewMode) {
            statusString = mContext.getString(StringRes.waiting);
        } else if (isApprover) {
            statusString = mContext.getString(StringRes.pending_approval);
        } else {
            // For example, state 3 shows done in the completed color with no background, state 1
            // shows waiting on the background, and an unknown state shows empty text with color 0
            // and no background.
            switch (signeeState) {
                case 0:
                    statusString = mContext.getString(StringRes.not_started);
                    break;
                case 1:
                    statusString = mContext.getString(StringRes.waiting);
                    color = ColorUtils.getAttrColor(mContext, ColorRes.secondaryTextColor, 0);
                    break;
                case 2:
                    statusString = mContext.getString(StringRes.in_progress);
                    color = ColorUtils.getThemeColor(status, ColorRes.accentColor);
                    bgColor = 0;
                    break;
                case 3:
                    statusString = mContext.getString(StringRes.done);
                    color = mContext.getResources().getColor(ColorRes2.completed);
                    bgColor = 0;
                    break;
                case 4:
                    statusString = mContext.getString(StringRes.signee_declined);
                    color = mContext.getResources().getColor(ColorRes2.declined);
                    bgColor = 0;
                    break;
                case 5:
                    statusString = mContext.getString(StringRes.completed);
                    break;
                default:
                    statusString = "";
                    bgColor = 0;
                    color = 0;
                    break;
            }
        }
        // A zero bgColor means no background, so the plain text helper is used.
        if (bgColor != 0) {
            ApprovalHelper.setStatusTextWithBackground(status, statusString, color, bgColor);
        } else {
            ApprovalHelper.setStatusText(status, statusString, color);
        }

        isDisabled = false;
        // Deactivated or deleted users hide the status and show a hint instead; deleted takes
        // precedence over deactivated in the hint text.
        if (assignedUser.isDeactivated() || assignedUser.isDeleted()) {
            status.setVisibility(View.GONE);
            preAuthorize.setVisibility(View.VISIBLE);
            String authorizeHint = AppDelegate.getString(StringRes.user_deactivated);
            preAuthorize.setText(assignedUser.isDeleted() ? AppDelegate.getString(StringRes.user_deleted) : authorizeHint);
            preAuthorize.setTextColor(ColorUtils.getThemeColor(preAuthorize, ColorRes.hintTextColor));
            isDisabled = true;
        } else {
            status.setVisibility(View.VISIBLE);
            preAuthorize.setVisibility(View.GONE);
        }

        nameText.setAlpha(isDisabled ? 0.6f : 1.0f);
        status.setAlpha(isDisabled ? 0.6f : 1.0f);
        // Recomputed so a disabled user's cover is dimmed even on a highlighted row.
        coverView.setAlpha(isHighLight && !isDisabled ? 1.0f : 0.6f);
    }

    /**
     * Bundle keys read in the constructor and in bindSignee.
     */
    private static final String OPTION_WORKFLOW_ESIGN_SIGNEES = "workflow_esign_signees";
    private static final String OPTION_WORKFLOW_PREVIEW_TYPE = "workflow_preview_type";
    private static final String OPTION_WORKFLOW_ROLE_LABELS = "workflow_role_labels";
    private static final String OPTION_WORKFLOW_ASSIGNED_ROLES = "workflow_assigned_roles";
    private static final String OPTION_WORKFLOW_ESIGN_REAL_SIGNEES = "workflow_esign_real_signees";
    private static final String OPTION_WORKFLOW_BINDER_ID = "workflow_binder_id";
    private static final String OPTION_EDIT_ORG_BINDER_ID = "edit_org_binder_id";

    /**
     * Preview types compared against mPreviewType, which the constructor reads from args.
     */
    private static final int PREVIEW_WITH_UNASSIGNED_ROLES = 102;
    private static final int PREVIEW_WITH_ASSIGNED_ROLES = 101;
    private static final int PREVIEW_WITHOUT_ASSIGNED_ROLES = 100;

    /**
     * Menu item id added in showSignerMenu and matched in handleMenuItem.
     */
    private static final int MENU_ITEM_REASSIGN = 2022;
    /**
     * Compared against getStatus(); STATUS_NEW gates the template warning and STATUS_COMPLETED
     * drives the completed button, progress and row states.
     */
    private static final int STATUS_NEW = 10;
    private static final int STATUS_COMPLETED = 30;
    /**
     * Compared against the workflow step type to detect an approval step.
     */
    private static final int STEP_TYPE_APPROVAL = 50;
}
