/*
 * Shows the signees of one signing file as a list, with each row's status and name, and lets the
 * current user reassign a signee when canStartSign allows it. onCreate reads the file, the preview
 * settings and the binder id from the arguments, and hands the binder and the file to the
 * presenter. onViewCreated builds the adapter before attaching the view, because the presenter may
 * ask for refreshSignees straight away. A row's menu calls startSign, which fills the shared
 * SignState and launches the picker; on its result SignCallback submits the reassignment through
 * the presenter.
 */
package app.sign.decline;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import app.util.CollectionUtils;
import app.config.R;
import app.core.AppContext;
import dialog.AlertDialogBuilder;
import event.BusEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.meet.ResultCallback;
import app.model.BinderMember;
import app.model.BinderObject;
import app.model.Document2;
import app.model.Room;
import app.model.SigningRequest;
import app.model.User;
import app.model.UserBinder;
import app.model.Workflow;
import app.model.WorkflowStep;
import mvp.MvpFragment;
import parcel.ParcelUtils;
import contract.ContactPickContract;
import app.util.BinderActionUtil;
import app.util.BinderUtil;
import app.util.SnackbarUtils;
import app.util.UserCapUtil;
import app.util.UserNameUtil;
import app.util.WorkflowUtil;

import com.belrazo.binder.ui.common.BaseListAdapter;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SignStatusFragment extends MvpFragment<SignStatusPresenter> implements SignStatusView {

    /**
     * Holds what the reassignment flow needs between launching the picker and submitting: the
     * binder and step item the request goes to, the signee chosen from a row (after
     * resolveSignee), and the member it is currently assigned to.
     */
    public static final class SignState {
        public String binderId;
        public String stepItemId;
        public SigningRequest selectedSignee;
        public User assignee;
    }

    SignState state = new SignState();

    /**
     * When true, stepItemId comes from the arguments, and each row is matched to a real signee by
     * sequence in resolveSignee.
     */
    public boolean mockStep = false;

    private SigneeAdapter adapter;

    private Document2 signatureFile;

    private String fileName;

    /**
     * Maps a signee's sequence number to its role name; bindAssigneeName reads it for preview
     * types 100 and 101.
     */
    private SparseArray<String> signeeNames;

    /**
     * Role-name keys mapped to the labels shown in preview type 100; a key matches when the role
     * name contains it.
     */
    private Map<String, String> roleLabels;

    /**
     * Role-name keys mapped to the users assigned to them, shown in preview type 101.
     */
    private Map<String, UserObjectVO> assignedRoles;

    /**
     * Signees of the real step, used to swap a preview row for the real signee with the same
     * sequence; null when the arguments carry none.
     */
    private List<SigningRequest> realSignees;

    /**
     * Picks where bindAssigneeName takes a row's name from: 100 role labels, 101 assigned users,
     * 102 the resolved actor; 102 when the argument is missing.
     */
    private int previewType;

    // Launches the assignee picker for the selected signee
    private final ActivityResultLauncher<Intent> signLauncher = registerForActivityResult(
        new ContactPickContract(),
        this::onSignResult
    );

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The presenter must exist before the setBinder and setBinderFile calls below.
        presenter = new SignStatusPresenterImpl();
        // Registered here and unregistered in onDestroy, so onSubscribeEvent receives events for
        // the fragment's whole lifetime.
        EventBus.getDefault().register(this);
        BinderFileVO binderFileVO = null;
        if (super.getArguments() != null) {
            binderFileVO = ParcelUtils.unwrap(super.getArguments().getParcelable("BinderFileVO"));
            signatureFile = binderFileVO.toSignatureFile();
            // fileName is only used in the retry dialog's message.
            fileName = UserNameUtil.getFullName(signatureFile.getCreator());

            signeeNames = ParcelUtils.unwrap(getArguments().getParcelable("workflow_esign_signees"));
            previewType = getArguments().getInt("workflow_preview_type", 102);
            assignedRoles = ParcelUtils.unwrap(getArguments().getParcelable("workflow_assigned_roles"));
            roleLabels = ParcelUtils.unwrap(getArguments().getParcelable("workflow_role_labels"));
            mockStep = getArguments().getBoolean("workflow_step_object_mock");
            // Mock mode takes the step item id from the arguments; otherwise the signature file's
            // own id is the step item.
            if(mockStep) {
                state.stepItemId = getArguments().getString("workflow_not_started_step_item_id");
            } else {
                state.stepItemId = signatureFile.getId();
            }
            List<BinderSigneeVO> signeeList = ParcelUtils.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
            // state.binderId takes the first non-empty binder id among the real signees, which
            // gives this source priority over the two below.
            if (signeeList != null && !signeeList.isEmpty()) {
                Log.d("SignStatusFragment", "onCreate: init with real signees");
                realSignees = new ArrayList<>(signeeList.size());
                // init signees data
                for (BinderSigneeVO signeeVO : signeeList) {
                    SigningRequest signee = signeeVO.toBinderSignee();
                    ((List) realSignees).add(signee);

                    // Set binder id
                    if(TextUtils.isEmpty(state.binderId)) {
                        state.binderId = signee.getBinderId();
                    }
                }
            }
        }

        // The binder can come from a UserBinderVO or from key_binder_id. When both are present,
        // the later setBinder call wins for the presenter, while state.binderId keeps the first
        // non-empty value it was given.
        UserBinderVO selectedUserBinderVO = ParcelUtils.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (selectedUserBinderVO != null) {
            UserBinder selectedUserBinder = selectedUserBinderVO.toUserBinder();
            Room selectedBinder = new Room();
            selectedBinder.setBinderId(selectedUserBinder.getBoardId());
            presenter.setBinder(selectedBinder);
            // Set binder id
            if(TextUtils.isEmpty(state.binderId)) {
                state.binderId = selectedBinder.getBinderId();
            }
        }

        String selectedBinderId = super.getArguments().getString("key_binder_id", "");
        if(!TextUtils.isEmpty(selectedBinderId)) {
            Room selectedBinder = new Room();
            selectedBinder.setBinderId(selectedBinderId);
            presenter.setBinder(selectedBinder);
            // Set binder id
            if(TextUtils.isEmpty(state.binderId)) {
                state.binderId = selectedBinderId;
            }
        }

        // Done last, so the presenter already has its binder; attachView later needs both the
        // binder and the loader this call creates.
        if (binderFileVO != null) {
            presenter.setBinderFile(binderFileVO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sign_details, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the host activity.
        if (item.getItemId() == android.R.id.home) {
            getHostActivity().finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether a row gets the Sign Now menu. Every check must pass: arguments exist, a
     * binder id is known, the current user is an owner or the binder is of user type, the signee's
     * state is 1 or 2, BinderActionUtil allows reassigning from the resolved signee's actor, and
     * the binder is a personal channel.
     */
    private boolean canStartSign(SigningRequest signee) {
        Bundle args = getArguments();
        if (args == null) {
            return false;
        }
        if(TextUtils.isEmpty(state.binderId)) {
            return false;
        }
        Room binder = new Room(state.binderId);
        boolean isSelfAsOwner = AppContext.getInstance().getCurrentUser().isOwner() || binder.isUserType();
        if (!isSelfAsOwner) {
            return false;
        }

        int signState = signee.getSignState();
        if (!(signState == 2 || signState == 1)) {
            return false;
        }

        BinderMember owner = binder.getOwner();
        User creator = signatureFile.getCreator();
        User assignee = resolveSignee(signee).getActor();
        if (!BinderActionUtil.canReassignAction(owner, creator, assignee, true)) {
            return false;
        }

        return BinderUtil.isPersonalChannel(binder);
    }

    /**
     * In mock mode, returns the first real signee whose sequence equals the row's. Otherwise, and
     * also with no real signees or no match, it returns the row itself. Example: a preview row
     * with sequence 2, among real signees with sequences 1 and 2, resolves to the second real
     * signee.
     */
    private SigningRequest resolveSignee(SigningRequest signee) {
        SigningRequest resolved = signee;
        if(!mockStep) {
            return resolved;
        }
        if(CollectionUtils.isEmpty(realSignees)) {
            return resolved;
        }
        for (SigningRequest realSignee : realSignees) {
            if(realSignee.getSequence() == signee.getSequence()) {
                resolved = realSignee;
                break;
            }
        }
        return resolved;
    }

    /**
     * Binds SigningRequest rows to list_item_signee views, caching the child views in a ViewHolder
     * stored as each view's tag.
     */
    private class SigneeAdapter extends BaseListAdapter<SigningRequest> {

        public SigneeAdapter(Context context) {
            super(context);
        }

        private class ViewHolder {
            MXCoverView coverView;
            TextView nameView;
            TextView statusView;
            TextView timeView;
            TextView detailView;
            ImageView menuButton;
            View statusRow;
            View divider;
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            ViewHolder holder = new ViewHolder();
            View v = LayoutInflater.from(context).inflate(R.layout.list_item_signee, null);
            holder.coverView = v.findViewById(R.id.item_cover);
            holder.nameView = v.findViewById(R.id.signee_name);
            holder.timeView = v.findViewById(R.id.signature_time);
            holder.detailView = v.findViewById(R.id.signee_reject_detail);
            holder.menuButton = v.findViewById(R.id.signee_menu_button);
            holder.statusView = v.findViewById(R.id.signee_status);
            holder.divider = v.findViewById(R.id.divider);
            holder.statusRow = v.findViewById(R.id.status_row);
            v.setTag(holder);
            return v;
        }

        /**
         * 2022 is the id of the only item showSignMenu adds, so any other id is ignored.
         */
        private void onSignMenuItemClick(SigningRequest signee, MenuItem menuItem) {
            int id = menuItem.getItemId();
            if (id == 2022) {
                startSign(signee);
            }
        }

        private void showSignMenu(ViewHolder holder, SigningRequest signee, View button) {
            // The popup is anchored to the row's menu button and holds the single Sign Now item.
            PopupMenu popupMenu = new PopupMenu(SignStatusFragment.this.requireActivity(), holder.menuButton);
            popupMenu.getMenu().add(0, 2022, 0, R.string.Sign_Now);
            popupMenu.setOnMenuItemClickListener(item -> {
                onSignMenuItemClick(signee, item);
                return true;
            });
            popupMenu.show();
        }

        @Override
        protected void bindView(View v, Context context, int position) {
            SigningRequest signee = getItem(position);
            final ViewHolder holder = (ViewHolder) v.getTag();
            bindSignee(holder, signee);
            // The first row has no divider above it.
            holder.divider.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        }

        /**
         * Rows are recycled, so the visibility of the time, detail and status rows is reset on
         * every bind, before the state decides which of them to show.
         */
        private void bindSignee(ViewHolder holder, SigningRequest s) {
            bindAssigneeName(s, holder);

            holder.timeView.setVisibility(View.GONE);
            holder.detailView.setVisibility(View.GONE);
            holder.statusRow.setVisibility(View.INVISIBLE);

            // Here every row reads pending whatever its own state, and the menu button is hidden.
            if (getStepStatus() == 30 && !signatureFile.isFinished()) {
                holder.statusView.setText(R.string.sign_status_pending);
                holder.menuButton.setVisibility(View.INVISIBLE);
                holder.menuButton.setOnClickListener(null);
            } else {
                switch (s.getSignState()) {
                    case 0:
                        holder.statusView.setText(R.string.sign_status_not_started);
                        break;
                    case 1:
                        // Step status 30 reaches this branch only when the file is finished, since
                        // the unfinished case is handled above.
                        if(getStepStatus() == 30) {
                            holder.statusView.setText(R.string.sign_status_pending);
                        } else {
                            holder.statusView.setText(R.string.sign_status_triggered);
                        }
                        break;
                    case 5:
                        holder.statusView.setText(R.string.sign_status_pending);
                        break;
                    case 4:
                        holder.statusView.setText(R.string.sign_status_completed);
                        holder.timeView.setVisibility(View.VISIBLE);
                        Context context = holder.statusView.getContext();
                        // The time row repeats the completed label, followed by the update time as
                        // formatted by formatChatTime.
                        String completedStatus = context.getString(R.string.sign_status_completed) + " " + AndroidUtils.formatChatTime(holder.timeView.getContext(), s.getUpdatedTime());
                        holder.timeView.setText(completedStatus);
                        break;
                    case 3:
                        holder.statusView.setText(R.string.sign_status_rejected);
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.detailView.setVisibility(View.VISIBLE);
                        Context ctx = holder.statusView.getContext();
                        String rejectedStatus = ctx.getString(R.string.sign_status_rejected_on) + "  " + AndroidUtils.formatChatTime(holder.timeView.getContext(), s.getUpdatedTime());
                        holder.timeView.setText(rejectedStatus);
                        // The decline message is shown in double quotes, so Not mine becomes "Not
                        // mine"; with no message, the detail row stays hidden.
                        if (!TextUtils.isEmpty(s.getMessage())) {
                            holder.detailView.setText(String.format("\"%s\"", s.getMessage()));
                        } else {
                            holder.detailView.setVisibility(View.GONE);
                        }
                        break;
                    case 2:
                        // The wording differs when the actor is the current user; this state
                        // assumes the actor is non-null.
                        if (s.getActor().isMyself2()) {
                            holder.statusView.setText(R.string.sign_status_you_have_been_notified);
                        } else {
                            holder.statusView.setText(R.string.sign_status_notified);
                        }
                        break;
                }

                // The listener is cleared when the menu is hidden, so a recycled row cannot keep
                // another signee's handler.
                if (canStartSign(s)) {
                    holder.menuButton.setVisibility(View.VISIBLE);
                    holder.menuButton.setOnClickListener(view -> showSignMenu(holder, s, view));
                } else {
                    holder.menuButton.setVisibility(View.INVISIBLE);
                    holder.menuButton.setOnClickListener(null);
                }
            }
        }

        /**
         * Sets the row's cover and name from the source chosen by previewType. Types 100 and 101
         * first take the role name whose sequence key equals the signee's sequence. They then use
         * the first map key, in the map's iteration order, that the role name contains; role name
         * Approver2 with keys Approver and Approver2 can match either key. Any branch that finds
         * nothing falls through to the default at the end, which shows the unresolved signee's
         * actor.
         */
        private void bindAssigneeName(SigningRequest signee, ViewHolder holder) {
            if(previewType == 100) {
                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, mSigneeMapping={}", signeeNames);
                String roleName = "";
                if(signeeNames != null) {
                    for (int i = 0; i < signeeNames.size(); i++) {
                        int sequence = signeeNames.keyAt(i);
                        if(signee.getSequence() == sequence) {
                            roleName = signeeNames.valueAt(i);
                            break;
                        }
                    }
                }
                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", roleLabels);
                if(roleLabels != null) {
                    for (String key : roleLabels.keySet()) {
                        if(!TextUtils.isEmpty(roleName) && roleName.contains(key)) {
                            Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                            // Variable role names get the placeholder cover; other role names get
                            // the cover of an empty User.
                            if(WorkflowUtil.isVariableName(roleName)) {
                                CoverViewHelper.loadPlaceholder(holder.coverView);
                            } else {
                                CoverViewHelper.loadItemCover(holder.coverView, new User(), false);
                            }
                            holder.nameView.setText(roleLabels.get(key));
                            return;
                        }
                    }
                }
            } else if(previewType == 101) {
                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, mSigneeMapping={}", signeeNames);
                String roleName = "";
                if(signeeNames != null) {
                    for (int i = 0; i < signeeNames.size(); i++) {
                        int sequence = signeeNames.keyAt(i);
                        if(signee.getSequence() == sequence) {
                            roleName = signeeNames.valueAt(i);
                            break;
                        }
                    }
                }
                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, assignedRoles={}", assignedRoles);
                if(assignedRoles != null) {
                    for (String key : assignedRoles.keySet()) {
                        if(!TextUtils.isEmpty(roleName) && roleName.contains(key)) {
                            UserObjectVO userVO = assignedRoles.get(key);
                            if(userVO != null) {
                                User user = userVO.toUserObject();
                                Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, show assigned role name");
                                CoverViewHelper.loadItemCover(holder.coverView, user, false);
                                holder.nameView.setText(UserNameUtil.getDisplayName(user));
                                return;
                            }
                        }
                    }
                }
            } else if(previewType == 102) {
                // In mock mode, the actor comes from the matching real signee, so a preview row
                // displays whoever the real step assigned.
                SigningRequest resolved = resolveSignee(signee);
                User user = resolved.getActor();
                if(user != null) {
                    // Placeholder ids are labelled from the current step's variables;
                    // getCurrentStep returns null unless the binder is of user type.
                    if(user.isPlaceholderId()) {
                        Workflow currentStep = getCurrentStep();
                        String userId = user.getUserId();
                        holder.nameView.setText(WorkflowUtil.getVariableLabel(requireContext(), currentStep, userId));
                        CoverViewHelper.loadPlaceholder(holder.coverView);
                    } else {
                        CoverViewHelper.loadItemCover(holder.coverView, user, false);
                        // Try to show the role name for the variable first
                        boolean continueToRawUserName = true;
                        // Applies only in mock mode with an extra_sr_flow_binder_id argument: the
                        // first workflow variable key contained in the user id replaces the
                        // display name with that variable's value; with no match, the display name
                        // is shown.
                        if (signatureFile != null && mockStep && getArguments() != null && getArguments().containsKey("extra_sr_flow_binder_id")) {
                            Room binder = new Room();
                            binder.setBinderId(getArguments().getString("extra_sr_flow_binder_id"));
                            Workflow lastWorkflow = binder.getLastWorkflow();
                            Map<String, String> variables = lastWorkflow == null ? null : lastWorkflow.getVariables();
                            if(variables != null) {
                                for (String key : variables.keySet()) {
                                    if(!TextUtils.isEmpty(user.getUserId()) && user.getUserId().contains(key)) {
                                        continueToRawUserName = false;
                                        Log.d("SignStatusFragment", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                                        holder.nameView.setText(variables.get(key));
                                        break;
                                    }
                                }
                            }
                        }
                        if(continueToRawUserName) {
                            holder.nameView.setText(UserNameUtil.getDisplayName(user));
                        }
                    }
                    // Returns whenever an actor exists, so in this mode the default below runs
                    // only for a missing actor.
                    return;
                }
            }
            // Default behavior
            User user = signee.getActor();
            CoverViewHelper.loadItemCover(holder.coverView, user, false);
            holder.nameView.setText(UserNameUtil.getDisplayName(user));
        }
    }

    /**
     * Returns the status of the last workflow of the presenter's binder, or 0 when there is no
     * presenter, binder or workflow; 30 makes every row of an unfinished file read pending.
     */
    protected int getStepStatus() {
        if (presenter == null || presenter.getBinder() == null) {
            return 0;
        }
        Room binder = presenter.getBinder();
        Workflow lastWorkflow = binder.getLastWorkflow();
        if (lastWorkflow != null) {
            return lastWorkflow.getStatus();
        } else {
            return 0;
        }
    }

    /**
     * Event type 221 reloads the real signees from a Document2 addressed by the stored step item
     * and binder ids, then rebinds the rows. The reload is skipped when there were no real
     * signees. It changes the mapping resolveSignee uses, while the rows themselves still come
     * from the signature file.
     */
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        int eventId = event.getType();
        if (eventId == 221) {
            if (realSignees != null && realSignees.size() > 0) {
                // Update signee list
                Document2 lastSignatureFile = new Document2();
                lastSignatureFile.setItemId(state.stepItemId);
                lastSignatureFile.setBinderId(state.binderId);
                realSignees = lastSignatureFile.getSignees();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // toolbar
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (getHostActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) getHostActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // A non-empty placeholder title makes the toolbar hold a title view; child 0 is
                // ellipsized only if it is a TextView, and then the file name replaces the
                // placeholder.
                actionBar.setTitle(" ");

                // Ellipsize long titles in the middle
                Object title = toolbar.getChildAt(0);
                if (title instanceof TextView) {
                    ((TextView) title).setEllipsize(TextUtils.TruncateAt.MIDDLE);
                }
                actionBar.setTitle(signatureFile.getName());
            }
        }
        // The adapter must exist before attachView, which calls refreshSignees synchronously when
        // the presenter has no binder id.
        adapter = new SigneeAdapter(getContext());
        presenter.attachView(this);
    }

    /** Shows the rows in the screen's list. */
    private void setListAdapter(ListAdapter listAdapter) {
        // Does nothing when the root view or its list is missing.
        ListView list = rootView == null ? null : rootView.findViewById(android.R.id.list);
        if (list != null) {
            list.setAdapter(listAdapter);
        }
    }

    /**
     * Refills the adapter from signatureFile.getSigneesWithDue() and attaches it again, which
     * redraws every row.
     */
    @Override
    public void refreshSignees() {
        adapter.clear();
        adapter.addAll(signatureFile.getSigneesWithDue());
        setListAdapter(adapter);
    }

    private class SignCallback implements ResultCallback<String> {
        /**
         * On success, the string from handleAssigneeResult is submitted with the binder, step item
         * and signee stored by startSign; state.assignee must be set, since its user id is read
         * directly.
         */
        @Override
        public void onSuccess(String signature) {
            // Submit signature
            presenter.submitSignature(state.binderId, state.stepItemId, state.selectedSignee, state.assignee.getUserId(), signature, new SubmitCallback());
        }

        @Override
        public void onError3(int errorCode, String errorMessage) {
            // Error 120 shows the limit alert; any other code shows the confirm dialog, flagged
            // when the code is 3000.
            boolean binderAdmin = errorCode == 3000;
            if (errorCode == 120) {
                UserCapUtil.showLimitAlert(requireActivity());
            } else {
                showErrorDialog(binderAdmin);
            }
        }

        /**
         * The dialog's action reopens the picker for the same signee; resolving the stored signee
         * again yields one with the same sequence.
         */
        private void onRetryCancel(DialogInterface dialog, int which) {
            startSign(state.selectedSignee);
        }

        private void showErrorDialog(boolean binderAdmin) {
            AndroidUtils.showConfirmDialog(requireActivity(), binderAdmin, this::onRetryCancel, null);
        }

        private class SubmitCallback implements ResultCallback<Void> {
            @Override
            public void onSuccess(Void entity) {
                // show success message
                state.selectedSignee = null;
                state.assignee = null;
                SnackbarUtils.showSnackbarRes(rootView, R.string.Reassign_signing_request_successfully, -1);
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                // show failure message
                boolean binderAdmin = errorCode == 3000;
                // A failed submit shows the same dialog, so its action restarts the flow from the
                // picker.
                showErrorDialog(binderAdmin);

            }
        }
    }

    /**
     * Stores the resolved signee and finds the member it is assigned to. With no actor the
     * assignee is null; a placeholder is kept as it is; a BinderMember is used directly. Any other
     * user is looked up by user id, first among the binder's members and then among its deleted
     * members, and stays null if neither list has it. Example: an actor with id u7 who has left
     * the binder is found through getDeletedUsers.
     */
    final void startSign(SigningRequest signee) {
        state.selectedSignee = resolveSignee(signee);
        User user = state.selectedSignee.getActor();
        if (user == null) {
            state.assignee = null;
        } else {
            if (user.isPlaceholderId()) {
                state.assignee = user;
            } else if (!(user instanceof BinderMember)) {
                BinderMember newUser = null;
                Room binder = new Room(state.binderId);

                List<BinderMember> users = binder.getAllUsers();
                for (BinderMember m : users) {
                    if (m.getUserId().equals(user.getUserId())) {
                        newUser = m;
                        break;
                    }
                }
                if (newUser == null) {
                    List<BinderMember> deletedUsers = binder.getDeletedUsers();
                    for (BinderMember m : deletedUsers) {
                        if (m.getUserId().equals(user.getUserId())) {
                            newUser = m;
                            break;
                        }
                    }
                }
                state.assignee = newUser;
            } else {
                state.assignee = (BinderMember) user;
            }
        }
        Room binder = new Room(state.binderId);
        Document2 lastSignatureFile = new Document2();
        lastSignatureFile.setBinderId(state.binderId);
        lastSignatureFile.setItemId(state.stepItemId);
        WorkflowStep workflowStep = lastSignatureFile.getWorkflowStep();
        // The remove option is offered only for a user-type binder whose workflow step status is
        // 0; that binder type also turns off the flag passed as !isUserType.
        boolean showRemove = binder.isUserType() && workflowStep != null && workflowStep.getStatus() == 0;
        signLauncher.launch(BinderActionUtil.newReassignIntent(
            requireActivity(),
            state.binderId,
            state.assignee,
            !binder.isUserType(),
            showRemove,
            true
        ));
    }

    /**
     * Results that arrive with no selected signee are dropped.
     */
    private void onSignResult(ActivityResult result) {
        if (state.selectedSignee == null) {
            return;
        }
        BinderActionUtil.handleAssigneeResult(result, state.binderId, new SignCallback());
    }

    /**
     * Shows finish_sign_error with fileName; its only button closes the host activity.
     */
    @Override
    public void showRetryDialog() {
        new AlertDialogBuilder(requireActivity())
            .setMessage(getString(R.string.finish_sign_error, fileName))
            .setPositiveButton(R.string.Confirm, (d, which) -> onConfirmClicked(d, which))
            .show();
    }

    private void onConfirmClicked(DialogInterface dialog, int which) {
        exitPreview();
    }

    /**
     * Exits preview
     */
    private void exitPreview() {
        ActivityNavigator.finishActivity(getHostActivity());
    }

    /**
     * Gives the binder's last workflow only for user-type binders; otherwise it returns null,
     * which bindAssigneeName passes to getVariableLabel.
     */
    private Workflow getCurrentStep() {
        Room currentUserBinder = new Room(state.binderId);
        if(currentUserBinder.isUserType()) {
            return currentUserBinder.getLastWorkflow();
        }
        return null;
    }

}
