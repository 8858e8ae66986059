/*
 * Lets the user build the ordered list of signers for a signature document. Signers are picked
 * through a contact picker, reordered by long-press drag, removed by swiping, and saved through
 * the presenter when Next is tapped. onCreate reads the arguments into binderId, editMode, the
 * signature file and any template signees, and hands them to a new presenter. onViewCreated binds
 * the views and then attaches this fragment as the presenter's view, which calls back through the
 * SignFieldsView methods. Edit mode and create mode differ in what the list starts with, how Next
 * saves, what leaving does, and where the signing document opens.
 */
package app.binder.signee;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.pageview.sign.dragrecyclerview.DragableRecyclerView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity;
import com.belrazo.util.Log;

import app.model.BinderMember;
import app.model.Document2;
import app.model.Room;
import app.model.SigningRequest;
import app.model.User;
import app.model.Workflow;
import app.model.WorkflowStep;

import app.config.ColorRes;
import app.config.ColorRes2;
import app.config.DimenRes;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.ResourceIds;
import app.config.StringRes;

import app.meet.ResultCallback;

import app.contacts.ContactItem;
import app.util.BinderActionUtil;

import parcel.ParcelUtils;
import app.core.AppContext;
import app.text.StringUtil;
import color.ColorUtils2;
import dialog.AlertDialogBuilder;
import annotation.AnnotationManager;
import contract.ContactPickContract;
import base.BaseFragment;
import swipemenu.SwipeMenu;
import swipemenu.SwipeMenuCreator;
import swipemenu.SwipeMenuItem;

import java.util.ArrayList;
import java.util.List;

public class SelectSignersFragment extends BaseFragment implements SignFieldsView, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private final String logTag = "SelectSignersFragment";
    /**
     * Read from the "e_sign_is_edit" argument in onCreate. When true, the adapter is seeded with
     * the room's users, Next saves without changing sign mode, leaving deletes the sign document,
     * and showDocument pushes the next step in place instead of starting an activity.
     */
    private boolean editMode = false;
    private String binderId;
    /**
     * Built in onCreate with only binderId set. It is given to the presenter and read for its user
     * type, users and last workflow.
     */
    private Room signFlow;
    private SignFieldsPresenter presenter;
    private Document2 signatureFile;

    private TextView topLabel;
    private TextView bottomLabel;
    private SwitchCompat selectAllSwitch;
    private DragableRecyclerView signersList;

    /**
     * Set only when the arguments carry a workflow binder id and a non-empty signee list.
     * Otherwise it stays null and no template fields reach the presenter.
     */
    private List<SigningRequest> realSignees;
    private AppCompatTextView placeholderView;
    private MaterialButton addButton;
    private TextView emptyHint;

    private MenuItem nextMenuItem;
    /**
     * Registered while the fragment is constructed, because the activity-result API needs
     * registration before the fragment is created. Picker results arrive in onMemberPicked.
     */
    private final ActivityResultLauncher<Intent> memberPickerLauncher = registerForActivityResult(new ContactPickContract(), result -> SelectSignersFragment.this.onMemberPicked(result));


    private FieldListAdapter adapter;

    /**
     * Builds the picker intent launched from the add button. The role-support flag follows
     * canSkipSequentialOrder, while create-edit and role-enable are always true.
     */
    private Intent createReassignIntent() {
        Room binder = new Room(binderId);
        Intent intent = new Intent(requireActivity(), ReassignMemberActivity.class);
        Bundle args = new Bundle();
        args.putInt("invite_type", 28);
        args.putParcelable("BinderObjectVO", ParcelUtils.wrap(BinderObjectVO.from(binder)));
        args.putBoolean("is_create_edit", true);
        args.putBoolean("is_role_supprot", canSkipSequentialOrder());
        args.putBoolean("is_role_enable", true);
        intent.putExtras(args);
        return intent;
    }

    /**
     * The checked listener drives edit mode. The click listener marks annotations dirty only on
     * user taps, because setChecked from setCanSign fires the checked listener but not the click
     * listener.
     */
    private void bindHeaderViews() {
        topLabel = rootView.findViewById(IdRes.top_label);
        bottomLabel = rootView.findViewById(IdRes.bottom_label);
        selectAllSwitch = rootView.findViewById(IdRes.select_all_switch);

        selectAllSwitch.setOnCheckedChangeListener(this);

        selectAllSwitch.setOnClickListener(view ->
                AnnotationManager.getInstance().setDirty(true)
        );
    }

    /**
     * Source and target of the current drag move. They are set on each move step and reset to 0
     * when the drag ends.
     */
    private int dragToPosition;
    int dragFromPosition;

    private void setupSignersList() {
        signersList = rootView.findViewById(IdRes.signers_list);
        // With no item animator, moves and rebinds apply at once, without animation.
        signersList.setItemAnimator(null);

        // Any exception thrown while laying out children is caught and logged. A list whose data
        // changed under the recycler view therefore logs an error instead of ending the app.
        signersList.setLayoutManager(new LinearLayoutManager(requireContext()) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    Log.e(logTag, "java.lang.IndexOutOfBoundsException: Inconsistency detected");
                }
            }
        });
        // Each row's swipe menu has exactly one delete item, so onSwipeMenuItemClick acts only on
        // index 0.
        signersList.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {// create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(requireContext());
                deleteItem.setBackground(ColorRes2.swipe_delete_background);// set item background
                deleteItem.setWidth(AppContext.getDimensionPixelSize(DimenRes.swipe_menu_width));// set item width
                deleteItem.setTitle(AppContext.getString(StringRes.delete));// set item title
                deleteItem.setTitleSize(18);
                deleteItem.setTitleColor(ColorUtils2.getColor(requireContext(), ColorRes.swipe_menu_title_color, 0));
                menu.addMenuItem(deleteItem);// add to menu
            }
        });
        signersList.setSwipeEnable(true);
        signersList.setLongPressDragEnabled(true);

        adapter = new FieldListAdapter();
        // In edit mode the list starts with the room's current users followed by its deleted
        // users. For a user-type room, the owner also comes from the last workflow when one
        // exists.
        if (editMode) {
            List<BinderMember> users = signFlow.getUsers(true);
            users.addAll(signFlow.getDeletedUsers());
            adapter.setSigners(users);
            if (signFlow.isUserType()) {
                Workflow workflow = signFlow.getLastWorkflow();
                if (workflow != null) {
                    adapter.setOwner(workflow);
                }
            }
        }
        signersList.setAdapter(adapter);
        signersList.setOnItemDragListener(new DragableRecyclerView.OnItemDragListener() {

            @Override
            public void onItemMove(RecyclerView parent, RecyclerView.ViewHolder dragViewHolder, int dragPos, RecyclerView.ViewHolder targetViewHolder, int targetPos, int scrollX, int scrollY) {
                // The adapter data is moved on every reported step, so the list order already
                // matches the screen when the drag ends.
                dragFromPosition = dragPos;
                dragToPosition = targetPos;
                adapter.moveItem(dragFromPosition, dragToPosition);
            }

            @Override
            public void onItemDragEnd(RecyclerView parent, RecyclerView.ViewHolder viewHolder) {
                // The highlight set in onItemDragStart is cleared, annotations are marked dirty,
                // and every row is rebound, not just the moved one. For example, a move from 2 to
                // 0 shifts rows 0 through 2.
                dragFromPosition = 0;
                dragToPosition = 0;

                if (viewHolder != null) {
                    viewHolder.itemView.setBackgroundColor(0);
                }

                AnnotationManager.getInstance().setDirty(true);

                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            }

            @Override
            public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
                if (viewHolder != null) {
                    viewHolder.itemView.setBackgroundResource(ResourceIds.dragging_item_background);
                }
            }

            @Override
            public boolean isDragBlocked() {
                return false;
            }

        });
        signersList.setOnSwipedMenuItemClickListener((position, direction, menu, index) ->
                onSwipeMenuItemClick(position, direction, menu, index)
        );
    }

    /**
     * Returns true only for a user-type room when the skip-step argument is non-empty and a step
     * built from the room's binder id and that step id reports status 0. Every other case returns
     * false. Arguments must be non-null here.
     */
    private boolean canSkipSequentialOrder() {
        if (signFlow != null && signFlow.isUserType()) {
            String skipStepId = getArguments().getString("work_flow_step_id_for_skip_sequential_order");
            if (!StringUtil.isEmpty(skipStepId)) {
                WorkflowStep step = new WorkflowStep();
                step.setBinderId(signFlow.getBinderId());
                step.setStepId(skipStepId);
                if (step.getStatus() == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs only after the user confirms the dialog shown from handlePickedSigner; it then adds the
     * signer and switches to the list state.
     */
    private void onReplaceConfirmed(User newUser, DialogInterface dialog, int which) {
        adapter.addItem(newUser);
        updateEmptyState(true);
    }

    /**
     * Removing a row marks annotations dirty and hides the hint once no selection is left. When
     * the list becomes empty, it falls back to the placeholder and disables Next.
     */
    private void onSwipeMenuItemClick(int position, int direction, SwipeMenu menu, int index) {
        if (index == 0) {
            if (adapter != null) {
                AnnotationManager.getInstance().setDirty(true);
                adapter.removeItem(position);
                if (!adapter.hasSelection()) {
                    emptyHint.setVisibility(View.GONE);
                }
                if (adapter.getItems().size() == 0) {
                    updateEmptyState(false);
                }
            }
        }
    }

    /**
     * Cancelled results and results without data are ignored, and the session key is cleared
     * before use. A room that is not user-type first runs a reassignment check, whose callback
     * continues in handlePickedSigner or shows the error dialog. A user-type room skips the check.
     */
    private void onMemberPicked(final ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            final ContactItem contactItem = result.getData().getParcelableExtra("contact");
            final User newUser = (User) contactItem.getUser();
            newUser.setSessionKey(null);
            if (!signFlow.isUserType()) {
                BinderActionUtil.checkCanReassign(requireActivity(), newUser, new PickedSignerCallback(this, result, newUser));
            } else {
                handlePickedSigner(result, newUser);
            }
        }
    }

    /**
     * Only the positive button acts; Cancel just closes the dialog.
     */
    private void showExitDialog() {
        new AlertDialogBuilder(requireActivity()).setTitle(StringRes.exit_dialog_title).setMessage(StringRes.exit_dialog_message).setPositiveButton(StringRes.exit_dialog_ok, (dialog, which) -> onLeaveConfirmed(dialog, which)).setNegativeButton(StringRes.cancel, null).show();
    }

    /**
     * In edit mode the presenter deletes the sign document; otherwise it finishes the signing.
     */
    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        if (editMode) {
            presenter.deleteSignDocument();
        } else {
            presenter.finishSigning();
        }
    }

    /**
     * The given arguments are copied into a new bundle. onCreate and later methods rely on
     * getArguments() being non-null, which this guarantees.
     */
    public static SelectSignersFragment newInstance(Bundle args) {
        Bundle bundle = new Bundle();
        bundle.putAll(args);
        final SelectSignersFragment fragment = new SelectSignersFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Passing true shows the labels and switch, hides the placeholder and enables Next; false does
     * the reverse. Each view is null-checked, so calling this before the views or the menu exist
     * only updates what is already bound.
     */
    private void updateEmptyState(boolean empty) {
        if (placeholderView != null) {
            placeholderView.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        if (topLabel != null) {
            topLabel.setVisibility(empty ? View.VISIBLE : View.INVISIBLE);
        }
        if (bottomLabel != null) {
            bottomLabel.setVisibility(empty ? View.VISIBLE : View.INVISIBLE);
        }
        if (selectAllSwitch != null) {
            selectAllSwitch.setVisibility(empty ? View.VISIBLE : View.INVISIBLE);
        }
        if (nextMenuItem != null) {
            updateNextMenu(empty);
        }
    }

    /**
     * Only the custom action view is enabled or disabled, not the menu item itself. Callers must
     * ensure nextMenuItem is non-null.
     */
    private void updateNextMenu(Boolean enabled) {
        Log.d(logTag, "updateNextMenu: enabled=$enabled");
        if (nextMenuItem.getActionView() != null) {
            nextMenuItem.getActionView().setEnabled(enabled);
        }
    }

    /**
     * Called directly or from PickedSignerCallback. A signer already in the list, or one with a
     * placeholder id, is added at once. Otherwise, a non-board member is added only after the
     * confirm dialog. A board member is added at once, after an info dialog for team board
     * members. result.getData() must be non-null, which onMemberPicked checks.
     */
    final void handlePickedSigner(final ActivityResult result, final User newSigner) {
        AnnotationManager.getInstance().setDirty(true);
        final boolean isBoardMember = result.getData().getBooleanExtra("is_board_member", false);
        final boolean isTeamBoardMember = result.getData().getBooleanExtra("is_team_board_member", false);
        boolean newSignerExists = false;

        final List<User> existSigners = adapter.getItems();
        if(existSigners != null) {
            for (User existSigner : existSigners) {
                // Matching is by user id, so the new signer's id must be non-null; the first match
                // ends the scan.
                if (newSigner.getUserId().equals(existSigner.getUserId())) {
                    newSignerExists = true;
                    break;
                }
            }
        }

        if (newSignerExists || newSigner.isPlaceholderId()) {
            adapter.addItem(newSigner);
            updateEmptyState(true);
        } else {
            if (!isBoardMember) {
                AndroidUtils.showDeleteConfirmDialog(requireActivity(), (dialog, which) -> onReplaceConfirmed(newSigner, dialog, which));
            } else {
                if (isTeamBoardMember) {
                    AndroidUtils.showInfoDialog(requireContext(), newSigner.isServiceAccount());
                }
                adapter.addItem(newSigner);
                updateEmptyState(true);
            }
        }
    }

    @Override
    public void setSignButtonEnabled(boolean enabled) {
        final String title = enabled ? AppContext.getString(StringRes.sign_mode_error_title) : AppContext.getString(StringRes.sign_error_title);
        final String message = enabled ? AppContext.getString(StringRes.sign_mode_error_message) : AppContext.getString(StringRes.sign_error_message);

        new AlertDialogBuilder(requireActivity()).setTitle(title).setMessage(message).setNegativeButton(StringRes.close, null).setPositiveButton(StringRes.refresh, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.refresh();
            }
        }).show();
    }

    @Override
    public void showError() {

    }

    @Override
    public void showDocument(String file_binder_id, Document2 file) {
        if (editMode) {
            Bundle args = new Bundle();
            if (getArguments().containsKey("workflow_binder_id")) {
                args.putString("workflow_binder_id", getArguments().getString("workflow_binder_id"));
            }
            args.putString("workflow_step_id", getArguments().getString("workflow_step_id"));
            args.putString("mock_signature_id", getArguments().getString("mock_signature_id"));
            args.putString("work_flow_binder_id_for_skip_sequential_order", getArguments().getString("work_flow_binder_id_for_skip_sequential_order"));
            args.putString("work_flow_step_id_for_skip_sequential_order", getArguments().getString("work_flow_step_id_for_skip_sequential_order"));

            args.putString("binderId", file_binder_id);
            BinderFileVO fileVO = new BinderFileVO();
            fileVO.copyFrom(file);
            args.putParcelable("BinderFileVO", ParcelUtils.wrap(fileVO));
            args.putString("edit_org_binder_id", binderId);
            args.putString("edit_org_signature_id", signatureFile.getId());
            args.putBoolean("e_sign_is_edit", true);

            SigneeNextFragment nextFrag = SigneeNextFragment.newInstance(args);
            getParentFragmentManager().beginTransaction().add(IdRes.fragment_container, nextFrag, "edit_esign").addToBackStack(null).commit();
        } else {
            Intent intent = ESignActivity.createIntent(requireActivity(), file_binder_id, file, 1);
            startActivity(intent);
        }
    }

    @Override
    public void setCanSign(boolean canSign) {
        updateEmptyState(true);
        if (selectAllSwitch != null) {
            selectAllSwitch.setChecked(canSign);
        }
        if (addButton != null) {
            addButton.setEnabled(true);
        }
    }

    @Override
    public void showFields(List<User> fields) {
        if (adapter != null) {
            adapter.setItems(fields);
        }
    }

    @Override
    public void showSignCompleted() {
        requireActivity().finish();
    }

    @Override
    public void refreshSignStatus() {
        requireActivity().finish();
    }

    @Override
    public void setSaveButtonEnabled(boolean enabled) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (adapter != null) {
            adapter.setEditMode(isChecked);
            adapter.notifyDataSetChanged();
        }
        if (signersList != null) {
            signersList.setLongPressDragEnabled(isChecked);
        }
        if (presenter != null) {
            presenter.setSignEnabled(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.add_button) {
            memberPickerLauncher.launch(createReassignIntent());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // A workflow binder id takes priority over "binderId". Template signees are read and
        // converted to signing requests only in that case.
        if (getArguments().containsKey("workflow_binder_id")) {
            binderId = getArguments().getString("workflow_binder_id");
            List<BinderSigneeVO> signees = (List<BinderSigneeVO>) ParcelUtils.unwrap(getArguments().getParcelable("workflow_esign_real_signees"));
            if (signees != null && !signees.isEmpty()) {
                realSignees = new ArrayList<>(signees.size());
                for (BinderSigneeVO signeeVO : signees) {
                    SigningRequest signingRequest = signeeVO.toBinderSignee();
                    realSignees.add(signingRequest);
                }
            }
        } else {
            binderId = getArguments().getString("binderId");
        }
        editMode = getArguments().getBoolean("e_sign_is_edit", false);

        BinderFileVO binderFileVO = (BinderFileVO) ParcelUtils.unwrap(getArguments().getParcelable("BinderFileVO"));
        if (binderFileVO != null) {
            // signatureFile stays null without this argument, although edit-mode showDocument and
            // the presenter setup in onViewCreated read it.
            signatureFile = binderFileVO.toSignatureFile();
        }

        signFlow = new Room();
        signFlow.setBinderId(binderId);

        // The presenter exists before any view does. It receives the view only at the end of
        // onViewCreated.
        presenter = new SignFieldsPresenterImpl();
        presenter.setSignFlow(signFlow);
        if (realSignees != null) {
            presenter.setTemplateFields(realSignees);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_select_signers, container, false);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(MenuRes.menu_select_signers, menu);

        // The Next item uses a custom button as its action view, so its clicks go through
        // onNextClicked into onOptionsItemSelected. It starts disabled until updateEmptyState
        // enables it.
        nextMenuItem = menu.findItem(IdRes.menu_next);
        MenuButton nextButton = new MenuButton(requireContext());
        nextButton.setText(getString(StringRes.next));
        nextButton.setOnClickListener(view -> SelectSignersFragment.this.onNextClicked(view));

        nextMenuItem.setActionView(nextButton);
        updateNextMenu(Boolean.FALSE);

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void onNextClicked(View view) {
        onOptionsItemSelected(nextMenuItem);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroyView only detaches the view. Here the presenter is cleaned up and dropped,
        // after which the null checks elsewhere skip presenter calls.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the adapter reports a selection, the hint is shown and nothing is saved. In edit
        // mode the fields are saved directly. Otherwise progress is shown, and if the switch is
        // off, sign mode is turned off first, with the fields saved only after that succeeds. On
        // failure, progress is hidden and the error dialog opens.
        if (item.getItemId() == IdRes.menu_next) {
            if (adapter != null && adapter.hasSelection()) {
                emptyHint.setVisibility(View.VISIBLE);
                return super.onOptionsItemSelected(item);
            }

            if (presenter != null) {
                if (editMode) {
                    presenter.saveFields(adapter.getItems());
                } else {
                    showProgress();
                    // selectAllSwitch is bound in onViewCreated before Next can be tapped.
                    if (!selectAllSwitch.isChecked()) {
                        presenter.changeSignMode(false, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                presenter.saveFields(adapter.getItems());
                            }

                            @Override
                            public void onError3(int i, String s) {
                                hideProgress();
                                setSignButtonEnabled(i == 3000);
                            }
                        });
                    } else {
                        presenter.saveFields(adapter.getItems());
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        if (getBaseActivity() != null) {
            ((AppCompatActivity) getBaseActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getBaseActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Navigation always asks for confirmation before leaving.
        toolbar.setNavigationOnClickListener(v -> onNavigationClicked(v));

        // setupSignersList creates the adapter before bindHeaderViews attaches the switch listener
        // that reads it.
        setupSignersList();
        bindHeaderViews();

        placeholderView = rootView.findViewById(IdRes.placeholder_view);
        addButton = rootView.findViewById(IdRes.add_button);
        addButton.setOnClickListener(this);

        emptyHint = rootView.findViewById(IdRes.empty_hint);
        // Edit mode gives the signature file to the presenter as the base document; create mode
        // gives it as the sign document. setView runs last, after the views are bound and the
        // presenter has its mode and document.
        presenter.setOwnSigning(editMode);
        if (editMode) {
            presenter.setBaseDocument(signatureFile);
        } else {
            presenter.setSignDocument(signatureFile);
        }
        presenter.setView(this);
    }

    private void onNavigationClicked(View view) {
        showExitDialog();
    }
}
