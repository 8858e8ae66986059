package app.conversation;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.model.Flow;
import app.model.Task;
import app.model.Transaction;
import app.model.User;
import app.model.UserBinder;
import app.model.Workflow;
import app.model.WorkflowStep;
import base.BaseFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;
import parcel.ParcelUtils;
import todo.TodoDetailsFragment;

/**
 * A flow's steps in order (arguments: "UserBinderVO"), each with the people it names. Subclasses
 * decide whom a step shows and what its opened step is given.
 */
public class WorkflowStepsFragment extends BaseFragment {
    private static final String TAG = "WorkflowFragment";
    private static final int REQUEST_OPEN_STEP = 1;
    private final List<WorkflowStep> steps = new ArrayList<>();
    private RecyclerView list;

    UserBinder getUserBinder() {
        Parcelable p = getArguments() != null ? getArguments().getParcelable("UserBinderVO") : null;
        UserBinderVO vo = ParcelUtils.unwrap(p);
        return vo != null ? vo.toUserBinder() : null;
    }

    /** The bundle an opened step gets: the flow's board, then what the subclass adds. */
    void prepareStepBundle(WorkflowStep step, Bundle args) {
        UserBinder binder = getUserBinder();
        if (binder != null) args.putString("workflow_binder_id", binder.getBoardId());
        addPreviewArguments(step, args);
    }

    protected void addPreviewArguments(WorkflowStep step, @Nullable Bundle arguments) {
        if (arguments != null) arguments.putBoolean("arg_add_step_mode", isEditMode());
    }

    protected List<User> getStepUsers(WorkflowStep step) {
        return new ArrayList<>(step.getPendingAssignees());
    }

    /** The flow's steps as listed, in order. */
    protected List<WorkflowStep> getSteps() {
        return steps;
    }

    /** Lists the rows again, after their people may have changed. */
    protected void refreshRows() {
        if (list != null && list.getAdapter() != null) list.getAdapter().notifyDataSetChanged();
    }

    protected boolean isEditMode() {
        return getArguments() != null && getArguments().getBoolean("arg_add_step_mode");
    }

    public boolean isEnabled() {
        return isAdded();
    }

    /** Reads the steps again. */
    protected void onReset() {
        loadSteps();
    }

    /** A template's own workflow, else the flow running in the conversation (its Flows tab). */
    private Workflow workflow() {
        UserBinder binder = getUserBinder();
        Workflow workflow = binder != null ? binder.getWorkflow() : null;
        return workflow != null || binder == null ? workflow : binder.getLastWorkflow();
    }

    private void loadSteps() {
        steps.clear();
        Workflow workflow = workflow();
        if (workflow == null) {
            onError(404, "no workflow");
            return;
        }
        steps.addAll(workflow.getSteps());
        steps.sort((a, b) -> Float.compare(a.getOrderNumber(), b.getOrderNumber()));
        if (list != null && list.getAdapter() != null) list.getAdapter().notifyDataSetChanged();
    }

    /**
     * A tapped step opens the screen of its kind (e-sign, to-do, transaction ...); a running flow's to-do or
     * transaction (the conversation's Flows tab; no template of its own) opens its details, as the Actions tab does.
     */
    void openStep(WorkflowStep step) {
        Workflow workflow = workflow();
        boolean running = getUserBinder() != null && getUserBinder().getWorkflow() == null;
        if (running && step.getBaseObject() instanceof Task) {
            BinderTodoVO vo = new BinderTodoVO();
            vo.copyFrom(step.getBaseObject());
            Bundle args = new Bundle();
            args.putParcelable("BinderTodoVO", ParcelUtils.wrap(vo));
            ActivityNavigator.openStackFragment(getActivity(), MXStackActivity.class,
                    TodoDetailsFragment.class.getName(), args, "TodoDetailsFragment");
        } else if (running && step.getBaseObject() instanceof Transaction) {
            BinderNavigator.openFlow(getContext(), new Flow(step.getBaseObject().getObjectId(), step.getId()), null);
        } else if (workflow != null) {
            new StepClickHandler(this, REQUEST_OPEN_STEP).invoke(workflow, step);
        }
    }

    protected void onError(int errorCode, String errorMessage) {
        Log.w(TAG, "onError: code={}, message={}", errorCode, errorMessage);
    }

    /** Leaves the preview: back to the previous screen, or closes it. */
    protected void dismissPreview() {
        if (!isAdded()) return;
        if (getParentFragmentManager().getBackStackEntryCount() > 0) {
            getParentFragmentManager().popBackStack();
        } else {
            requireActivity().finish();
        }
    }

    /** A person's name; a role's placeholder (${role name}) reads as the role's label. */
    private String name(User u) {
        String name = u.getDisplayName();
        Workflow workflow = TextUtils.isEmpty(name) ? workflow() : null;
        if (workflow != null) {
            for (Map.Entry<String, String> role : workflow.getRoleLabels().entrySet()) {
                if (String.valueOf(u.getId()).contains("${" + role.getKey() + "}")) return role.getValue();
            }
        }
        return name;
    }

    /** One line per step: its title, then the names of its people. */
    String describe(WorkflowStep step) {
        List<String> names = new ArrayList<>();
        for (User u : getStepUsers(step)) names.add(name(u));
        String title = TextUtils.isEmpty(step.getTitle()) ? step.getStepName() : step.getTitle();
        return names.isEmpty() ? title : title + " - " + TextUtils.join(", ", names);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                row.setPadding(32, 24, 32, 24);
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(describe(steps.get(position)));
                holder.itemView.setOnClickListener(v -> openStep(steps.get(holder.getBindingAdapterPosition())));
            }

            @Override
            public int getItemCount() {
                return steps.size();
            }
        });
        loadSteps();
        return list;
    }
}
