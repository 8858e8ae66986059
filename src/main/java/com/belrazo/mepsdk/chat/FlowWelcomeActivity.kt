/*
 * Shows a welcome screen for a workflow: the binder's cover, the owner's name and title, a welcome
 * message, and, when a jump Intent was supplied, up to three steps assigned to the signed-in user.
 * createIntent packs a UserBinder and an optional jump Intent into extras. onCreate reads them
 * back, chooses which controls show, then hands the binder to a BinderPresenter, whose showBinder
 * callback fills the views. The jump Intent decides the mode: with it, Cancel, Turn on and the
 * close icon all start it and finish; without it, only an info text appears and no steps are
 * listed.
 */
package com.belrazo.mepsdk.chat

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log
import app.config.AppPlurals
import app.config.IdRes
import app.config.LayoutRes
import app.config.ResourceIds
import app.config.StringRes
import app.conversation.BinderPresenter
import app.conversation.BinderView
import app.links.FeatureChecks
import app.meet.SessionManager
import app.model.Room
import app.model.UserBinder
import app.model.Workflow
import app.model.WorkflowStep
import parcel.ParcelUtils
import app.util.UserNameUtil

class FlowWelcomeActivity : BaseActivity(), BinderView {
    private lateinit var mPresenter: BinderPresenter
    private lateinit var stepCountTv: TextView
    private lateinit var noStepsAssigneeTv: TextView
    private lateinit var moreCountTv: TextView
    private lateinit var stepsLayout: LinearLayout
    private lateinit var turnOnOffInfoTv: TextView
    private lateinit var cover: MXCoverView
    private lateinit var title: TextView
    private lateinit var avatar: MXCoverView
    private lateinit var nameView: TextView
    private lateinit var userTitle: TextView
    private lateinit var welcomeMsg: TextView
    private lateinit var mUserBinder: UserBinder
    /**
     * Overwritten in onCreate before the presenter is attached, so bindSteps reads the value that
     * matches the launch extras.
     */
    private var hasJumpIntent = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_flow_welcome)

        val toolbar = findViewById<MaterialToolbar>(IdRes.toolbar)
        toolbar.setNavigationIcon(ResourceIds.ic_toolbar_close)
        toolbar.setNavigationOnClickListener { launchJumpAndFinish() }

        mUserBinder = getUserBinder()
        cover = findViewById(IdRes.cover)
        title = findViewById(IdRes.title)
        avatar = findViewById(IdRes.user_avatar)
        nameView = findViewById(IdRes.name)
        userTitle = findViewById(IdRes.user_title)
        welcomeMsg = findViewById(IdRes.tv_welcome_msg)

        stepCountTv = findViewById(IdRes.tv_step_count)
        noStepsAssigneeTv = findViewById(IdRes.no_steps_assign_to_you)
        moreCountTv = findViewById(IdRes.tv_more_count)
        stepsLayout = findViewById(IdRes.layout_steps)

        turnOnOffInfoTv = findViewById(IdRes.tv_turn_off_on_info)
        val img = findViewById<ImageView>(IdRes.iv_welcome_image)
        val line = findViewById<View>(IdRes.divider_line)
        // The dark image and divider are used only on API 29 and above with dark mode on; every
        // other case uses the light resources.
        if (Build.VERSION.SDK_INT >= 29 && AndroidUtils.isDarkMode(this)) {
            img.setImageResource(ResourceIds.welcome_image_dark)
            line.setBackgroundResource(ResourceIds.divider_bg_dark)
        } else {
            img.setImageResource(ResourceIds.welcome_image_light)
            line.setBackgroundResource(ResourceIds.divider_bg_light)
        }
        val cancelTv = findViewById<Button>(IdRes.btn_cancel)
        val turnOnBtn = findViewById<Button>(IdRes.btn_turn_on)
        val jumpIntent = getJumpIntent()
        if (jumpIntent != null) {
            hasJumpIntent = true
            cancelTv.setOnClickListener { launchJumpAndFinish() }
            // Turn on enables flow mentions for the session before leaving, while Cancel leaves
            // that setting untouched.
            turnOnBtn.setOnClickListener {
                SessionManager.getInstance().setFlowMentionsEnabled(true)
                launchJumpAndFinish()
            }
            cancelTv.visibility = View.VISIBLE
            turnOnBtn.visibility = View.VISIBLE
            turnOnOffInfoTv.visibility = View.GONE
        } else {
            hasJumpIntent = false
            cancelTv.visibility = View.GONE
            turnOnBtn.visibility = View.GONE
            // Without a jump Intent the step summary is hidden and the on/off info text takes the
            // place of the two buttons.
            moreCountTv.visibility = View.GONE
            noStepsAssigneeTv.visibility = View.GONE
            stepCountTv.visibility = View.GONE
            turnOnOffInfoTv.visibility = View.VISIBLE
        }

        // Created last so that every view and hasJumpIntent are set before the presenter's view
        // callbacks can arrive.
        mPresenter = BinderPresenter()
        mPresenter.initialize(mUserBinder)
        mPresenter.attachView(this)
    }

    override fun onDestroy() {
        mPresenter.detachView()
        mPresenter.cleanup()
        super.onDestroy()
    }

    /**
     * A loading callback from the presenter closes this screen rather than showing progress.
     */
    override fun showLoading() {
        finish()
    }

    override fun showError(errorCode: Int, errorMsg: String?) {
        Log.e("WorkflowFragment", "onBinderLoadError: code=$errorCode, message=$errorMsg")
    }

    override fun showBinder(workflow: Workflow) {
        val board = Room()
        board.setBoardId(mUserBinder.getBoardId())
        CoverViewHelper.bindBoardCover(cover, board)
        title.text = board.getName()

        CoverViewHelper.bindAvatar(avatar, board.getOwner(), false)
        nameView.text = UserNameUtil.getDisplayName(board.getOwner())
        userTitle.text = FeatureChecks.getUserTitle(board.getOwner())
        // TextUtils.isEmpty is true for null, so both a missing last workflow and a blank message
        // fall back to the default text.
        if (!TextUtils.isEmpty(board.getLastWorkflow()?.getWelcomeMessage())) {
            welcomeMsg.text = board.getLastWorkflow()?.getWelcomeMessage() ?: ""
        } else {
            welcomeMsg.text = getString(StringRes.default_welcome_message)
        }

        bindSteps(workflow)
    }

    private fun bindSteps(room: Workflow) {
        // Clearing the rows and hiding the summary views first lets a repeated showBinder redraw
        // without stacking duplicate rows.
        stepsLayout.removeAllViews()
        moreCountTv.visibility = View.GONE
        noStepsAssigneeTv.visibility = View.GONE
        stepCountTv.visibility = View.GONE

        if (!hasJumpIntent) return

        val listStep = room.getSteps()
        // 只保留指派给当前用户的step
        val sortedBySidStep = listStep
            .sortedWith(StepComparator())
            .filter {
                // A step is kept if any assignee's user id equals the current user's id;
                // TextUtils.equals also counts two nulls as equal.
                it.assignees
                    .filter { user -> TextUtils.equals(SessionManager.getInstance().getCurrentUser().getUserId(), user.getUserId()) }
                    .isNotEmpty()
            }

        if (sortedBySidStep.isEmpty()) {
            noStepsAssigneeTv.visibility = View.VISIBLE
            stepCountTv.visibility = View.GONE
        } else {
            noStepsAssigneeTv.visibility = View.GONE
            stepCountTv.visibility = View.VISIBLE
            stepCountTv.text =
                resources.getQuantityString(AppPlurals.steps_assigned_count, sortedBySidStep.size, sortedBySidStep.size)
            // Only three rows are drawn, so the rest go to the more label: 5 matching steps give 3
            // rows and a count of 2.
            if (sortedBySidStep.size > 3) {
                moreCountTv.visibility = View.VISIBLE
                moreCountTv.text = resources.getString(StringRes.more_steps_count, sortedBySidStep.size - 3)
            }

            sortedBySidStep.forEachIndexed { index, step ->
                if (index >= 3) {
                    // return@forEachIndexed skips only this element, like continue, so indices 3
                    // and above add nothing.
                    return@forEachIndexed
                }
                val stepView = LayoutInflater.from(this).inflate(LayoutRes.item_welcome_step, null).apply {
                    findViewById<TextView>(IdRes.tv_step_name).text = step.getTitle()
                    val check = findViewById<ImageView>(IdRes.iv_step_icon)
                    if (Build.VERSION.SDK_INT >= 29 && AndroidUtils.isDarkMode(this@FlowWelcomeActivity)) {
                        check.setImageResource(ResourceIds.step_icon_dark)
                    } else {
                        check.setImageResource(ResourceIds.step_icon_light)
                    }
                }
                stepsLayout.addView(stepView)
            }
        }
    }

    private fun getUserBinder(): UserBinder {
        return if (Build.VERSION.SDK_INT >= 33)
            // API 33 added the typed getParcelableExtra, and older releases use the untyped call.
            // Both read the wrapped UserBinderVO that createIntent stored under this key and
            // convert it back to a UserBinder.
            ParcelUtils.unwrap<UserBinderVO>(intent.getParcelableExtra("UserBinderVO", Parcelable::class.java)).toUserBinder()
        else
            ParcelUtils.unwrap<UserBinderVO>(intent.getParcelableExtra<Parcelable>("UserBinderVO") as? Parcelable).toUserBinder()
    }

    /**
     * Returns null when no jump Intent was supplied; on older APIs the as? cast also yields null
     * for an extra that is not an Intent.
     */
    private fun getJumpIntent(): Intent? {
        return if (Build.VERSION.SDK_INT >= 33)
            intent.getParcelableExtra("jump_intent", Intent::class.java)
        else
            intent.getParcelableExtra<Parcelable>("jump_intent") as? Intent
    }

    private fun launchJumpAndFinish() {
        getJumpIntent()?.let { startActivity(it) }
        finish()
    }

    class StepComparator : Comparator<WorkflowStep> {
        override fun compare(lhs: WorkflowStep, rhs: WorkflowStep): Int {
            // compareValues puts a null sequence before any non-null one, so steps sort in
            // ascending sequence order.
            return compareValues(lhs.sequence, rhs.sequence)
        }

    }

    companion object FlowWelcomeLauncher {
        private const val KEY_USER_BINDER = "UserBinderVO"
        private const val KEY_JUMP_INTENT = "jump_intent"

        @JvmStatic
        fun createIntent(context: Context, binder: UserBinder, originIntent: Intent?): Intent {
            val intent = Intent(context, FlowWelcomeActivity::class.java)
            // Starting an activity from an Application context requires a new task. From an
            // Activity, CLEAR_TOP finishes any activities above an existing instance of this
            // screen in the task.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            val userBinderVO = UserBinderVO()
            userBinderVO.copyFrom(binder)
            // The binder is copied into a UserBinderVO and wrapped so it can travel as a
            // Parcelable extra; getUserBinder reverses both steps.
            intent.putExtra(KEY_USER_BINDER, ParcelUtils.wrap(userBinderVO))
            // Left out when null, which puts the screen in its info-only mode.
            originIntent?.let {
                intent.putExtra(KEY_JUMP_INTENT, it)
            }
            return intent
        }
    }
}
