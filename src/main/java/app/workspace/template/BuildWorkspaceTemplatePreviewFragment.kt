/*
 * Shows a preview of a workflow template passed in as a parcelled binder: a banner header row,
 * then one row per milestone, each listing the steps that fall between it and the next milestone.
 * onViewCreated restores the template, fills in the title and description, and wires the continue
 * button. The button copies template details into the view model scoped to the host activity, then
 * either shows a board-limit alert or asks the view model to launch the workspace. The observed
 * flow state drives the progress indicator; on commit it records the flow, opens the created
 * conversation and finishes the activity.
 */
package app.workspace.template

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.FeatureFlags
import app.flow.FlowState
import app.meet.SessionManager
import app.util.BinderActionUtil
import base.BaseFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.divider.MaterialDivider
import com.talmelor.summitven.R
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import limit.BoardLimitChecker
import app.model.UserBinder
import app.model.WorkflowMilestone
import app.model.WorkflowStep
import parcel.ParcelUtils

class BuildWorkspaceTemplatePreviewFragment : BaseFragment() {

    /**
     * Taken from the host activity's scope in onCreate, so other fragments of the same activity
     * share this instance; it must not be read before onCreate.
     */
    private lateinit var viewModel: BuildWorkspaceViewModel

    private lateinit var loadingLayout: ConstraintLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var templateTitle: AppCompatTextView
    private lateinit var templateDescription: AppCompatTextView
    private lateinit var continueButton: MaterialButton
    private lateinit var adapter: TemplateMilestoneAdapter

    /**
     * Null until onViewCreated restores it from the arguments; the adapter and its view holders
     * read this field rather than receiving the template directly.
     */
    private var template: UserBinder? = null

    companion object {
        /**
         * Copies the template into a UserBinderVO and parcels it under the "UserBinderVO" key. A
         * null template leaves the bundle empty, which later makes the fragment stay in its
         * loading state.
         */
        fun newInstance(template: UserBinder?): BuildWorkspaceTemplatePreviewFragment {
            val args = Bundle()

            if (template != null) {
                val tVo = UserBinderVO()
                tVo.copyFrom(template)
                args.putParcelable("UserBinderVO", ParcelUtils.toParcel(tVo))
            }

            val fragment = BuildWorkspaceTemplatePreviewFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Re-read from the view model on every access and used as the key when marking the flow as
     * created after a commit.
     */
    private val flowSessionKey get() = viewModel.templateOrgId

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[BuildWorkspaceViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads the same key that newInstance writes; the nullable cast turns a missing argument
        // into null instead of throwing.
        val tVo = ParcelUtils.fromParcel(
            arguments?.getParcelable("UserBinderVO")
        ) as UserBinderVO?
        loadingLayout = view.findViewById(R.id.loading)
        if (tVo == null) {
            // Without a template the fragment keeps showing the loading state
            loadingLayout.visibility = View.VISIBLE
            // Returning here also skips registering the flowState observer below, so this view
            // never reacts to commit or failure.
            return
        } else
        {
            loadingLayout.visibility = View.GONE
            // Must be set before the adapter is built at the next steps, because the adapter's
            // init block reads this field to split steps among milestones.
            template = tVo.toUserBinder()
            recyclerView = view.findViewById(R.id.recyclerview)
            recyclerView.layoutManager = LinearLayoutManager(requireContext())
            adapter = TemplateMilestoneAdapter()
            recyclerView.adapter = adapter

            templateTitle = view.findViewById(R.id.tv_template_title)
            // Falls back to an empty key when the workflow or its name is missing; the same name
            // key also drives the banner image and the workflow key.
            val key = template!!.workflow?.name ?: ""

            templateTitle.text = TemplateTextUtils.getTitleText(key, requireContext())

            templateDescription = view.findViewById(R.id.tv_template_description)
            val templateKey = template?.workflow?.name ?: ""
            templateDescription.text = TemplateTextUtils.getDescriptionText(templateKey, requireContext())

            continueButton = view.findViewById(R.id.btn_continue)
            continueButton.setOnClickListener {
                // Both fields receive the same template instance.
                viewModel.selectedTemplate = template
                viewModel.binder = template

                // Internal roles are assigned to the current user
                template?.workflow?.roles?.filter { it.roleType == "Internal" }
                    ?.forEach { role ->
                        viewModel.members[role.roleName] = SessionManager.getInstance().currentUser
                    }

                val titleKey = template?.workflow?.name ?: ""
                // The topic stores the localized title text, not the raw workflow name.
                viewModel.topic = TemplateTextUtils.getTitleText(titleKey, requireContext())

                viewModel.description = template?.workflow?.description ?: ""

                val workflowName = template?.workflow?.name ?: ""
                // The workflow key is derived from the name through TemplateTextUtils rather than
                // copied from the workflow.
                viewModel.workflowKey = TemplateTextUtils.getWorkflowKey(workflowName, requireContext())

                // When the limit is reached, launchWorkspace is never called, so this click leaves
                // flowState unchanged and the user stays on the preview.
                if (BoardLimitChecker.isLimitReached()) {
                    Log.d(
                        "BuildWorkspaceTemplatePreviewFragment",
                        "createFlowConversation: boards limit reached."
                    )
                    BoardLimitChecker.showLimitAlert(requireContext(), null, null)
                } else {
                    viewModel.launchWorkspace()
                }

            }
        }

        // Bound to viewLifecycleOwner, so the observer is dropped when the view is destroyed even
        // though the view model outlives it.
        viewModel.flowState.observe(viewLifecycleOwner) { sectionsLoadingState ->
            when (sectionsLoadingState) {
                FlowState.COMMITTING -> {
                    super.showProgress()
                }
                FlowState.COMMITTED -> {
                    super.hideProgress()
                    // Marks the flow as created under flowSessionKey, then opens the new
                    // conversation with role tips enabled; an unset conversation id is passed as
                    // an empty string.
                    FeatureFlags.setFlowCreated(flowSessionKey)
                    val args = android.os.Bundle()
                    args.putBoolean("extra_show_role_tips", true)
                    FeatureFlags.openConversation(
                        viewModel.createdConversationId.value ?: "",
                        0, args, null
                    )
                    // Finishing the activity also ends this preview, so the user cannot return to
                    // it with Back.
                    requireActivity().finish()
                }
                FlowState.FAILED -> {
                    // Failure only hides the progress indicator; the continue button stays active,
                    // so the user can tap it again.
                    super.hideProgress()
                }
                else -> {}
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_build_workspace_template_preview, container, false
        )
    }

    inner class TemplateMilestoneAdapter :
        RecyclerView.Adapter<TemplateMilestoneAdapter.MilestoneViewHolder>() {

        /**
         * A copy of the template's milestone list, kept in the order the workflow gives; setSteps
         * below changes the milestone objects themselves, not just this list.
         */
        private val milestones: MutableList<WorkflowMilestone> = mutableListOf()

        init {
            // Neither list is sorted here; steps are assigned by comparing orderNumber values. For
            // example, milestones with order 1, 5 and 9 and steps with order 2, 3, 6 and 10 give
            // milestone 1 steps 2 and 3, milestone 5 step 6, and milestone 9 step 10. A step whose
            // order equals a milestone's order, or falls below the first milestone's, is assigned
            // to none.
            val sortedSteps = template?.workflow?.steps
            val sortedMilestones = template?.workflow?.milestones
            if (sortedMilestones != null) {
                milestones.addAll(sortedMilestones)
                // Each milestone gets the steps ordered between it and the next milestone
                for (i in milestones.indices) {
                    val currentMilestone = milestones[i]
                    val nextMilestone =
                        if (i + 1 < milestones.size) sortedMilestones[i + 1] else null
                    // The last milestone takes every step after it. When the workflow has no
                    // steps, each milestone receives null, and bindMilestone turns that into an
                    // empty list.
                    currentMilestone.setSteps(if (nextMilestone != null) {
                        sortedSteps?.filter {
                            it.orderNumber > currentMilestone.orderNumber
                                    && it.orderNumber < nextMilestone.orderNumber
                        }
                            ?.sortedBy { it.orderNumber }
                    } else {
                        sortedSteps?.filter { it.orderNumber > currentMilestone.orderNumber }
                            ?.sortedBy { it.orderNumber }
                    })
                }
            }
        }

        /**
         * One holder class serves both the banner and the milestone layouts; its view lookups are
         * nullable, so ids missing from the inflated layout leave those fields null and the bind
         * calls skip them.
         */
        inner class MilestoneViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

            private val bannerImage: AppCompatImageView? =
                itemView.findViewById(R.id.template_banner)

            private val coverView: MXCoverView? =
                itemView.findViewById(R.id.template_cover)
            private val titleText: AppCompatTextView? =
                itemView.findViewById(R.id.tv_initial_information)
            private val actionList: RecyclerView? =
                itemView.findViewById<RecyclerView?>(R.id.action_recyclerview)?.apply {
                    layoutManager = LinearLayoutManager(requireContext())
                }

            /**
             * Picks the banner image from the workflow name and loads the cover from the template,
             * or from an empty UserBinder when there is no template.
             */
            fun bindBanner() {
                val key = template?.workflow?.name ?: ""
                bannerImage?.setImageResource(TemplateTextUtils.getBannerResId(key, requireContext()))
                coverView?.let { CoverViewHelper.loadBinderCoverSimple(it, template ?: UserBinder()) }
            }

            /**
             * Builds a new StepAdapter on every bind, so a recycled holder never shows steps from
             * a milestone it showed before.
             */
            fun bindMilestone(milestone: WorkflowMilestone) {
                titleText?.text = milestone.name

                val steps = milestone.getSteps()

                val stepAdapter = StepAdapter()
                stepAdapter.setSteps(steps ?: emptyList())
                actionList?.adapter = stepAdapter
            }
        }

        inner class StepAdapter :
            RecyclerView.Adapter<StepAdapter.StepViewHolder>() {

            private val steps: MutableList<WorkflowStep> = ArrayList()

            /**
             * Replaces the whole list and triggers a full refresh; the list passed in is copied,
             * not kept.
             */
            fun setSteps(workflowSteps: List<WorkflowStep>) {
                steps.clear()
                steps.addAll(workflowSteps)
                notifyDataSetChanged()
            }

            override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
            ): StepViewHolder {
                val view = layoutInflater.inflate(
                    R.layout.item_build_workspace_template_action,
                    parent,
                    false
                )
                return StepViewHolder(view)
            }

            override fun getItemCount(): Int = steps.size

            override fun onBindViewHolder(
                holder: StepViewHolder,
                position: Int
            ) {
                holder.bindStep(steps[position], position)
            }

            inner class StepViewHolder(itemView: View) :
                RecyclerView.ViewHolder(itemView) {

                private val stepNumber: AppCompatTextView = itemView.findViewById(R.id.tv_step)
                private val typeIcon: ImageView = itemView.findViewById(R.id.iv_type)
                private val actionTitle: AppCompatTextView =
                    itemView.findViewById(R.id.tv_action_title)
                private val actionType: AppCompatTextView =
                    itemView.findViewById(R.id.tv_action_type)

                private val divider1: MaterialDivider = itemView.findViewById(R.id.divider_1)
                private val divider2: MaterialDivider = itemView.findViewById(R.id.divider_2)

                fun bindStep(workflowStep: WorkflowStep, position: Int) {
                    // The number shown is the step's position in the whole workflow sorted by
                    // orderNumber, not its position within this milestone. For example, a
                    // milestone's first step that is third overall shows 3. If the step is not
                    // found, indexOf gives -1 and the label becomes 0.
                    val step = template?.workflow?.steps?.sortedBy { it.orderNumber }?.indexOf(workflowStep)?.plus(
                        1
                    )
                    stepNumber.text = step.toString()
                    typeIcon.setImageResource(
                        BinderActionUtil.getBaseObjectIcon(
                            workflowStep.type,
                            workflowStep.baseObject
                        )
                    )
                    actionTitle.text = BinderActionUtil.getStepName(workflowStep)
                    actionType.text = BinderActionUtil.getStepTypeName(workflowStep, false)

                    // divider2 is hidden on the first row and divider1 on the last row, so a
                    // milestone with a single step shows neither divider.
                    if (position == 0) {
                        divider2.visibility = View.GONE
                    } else {
                        divider2.visibility = View.VISIBLE
                    }

                    if (position == itemCount - 1) {
                        divider1.visibility = View.GONE
                    } else {
                        divider1.visibility = View.VISIBLE
                    }
                }
            }
        }

        // Position 0 is the banner header, the rest are milestones
        override fun onBindViewHolder(
            holder: MilestoneViewHolder,
            position: Int
        ) {
            if (position == 0) {
                holder.bindBanner()
            } else {
                // Adapter positions are shifted by one for the banner, so position 3 binds
                // milestones[2].
                holder.bindMilestone(milestones[position - 1])
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MilestoneViewHolder {
            // View type 0 gets the banner header layout; every other type gets the milestone
            // layout.
            val view = if (viewType == 0) layoutInflater
                .inflate(R.layout.item_build_banner_header, parent, false) else layoutInflater
                .inflate(R.layout.item_build_workspace_template_milestone, parent, false)
            return MilestoneViewHolder(view)
        }

        /**
         * One extra row for the banner, so a template with no milestones still shows the header.
         */
        override fun getItemCount(): Int = milestones.size + 1

        override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1
    }

}
