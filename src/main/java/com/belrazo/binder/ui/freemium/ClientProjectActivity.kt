/*
 * Shows a project screen that switches between an empty state and the project content, depending
 * on whether the view model reports any projects. The empty state shows the group logo and name
 * and the signed-in user's avatar, and tapping the profile area opens account settings. Data and
 * project callbacks from AbsProjectActivity ask the view model for a new project when the current
 * chat or project is missing or deleted, then refresh the empty state, which also locks or unlocks
 * the drawer. Once full access is ready, a timeline fragment fills the drawer. Picking a chat
 * there, or arriving through onNewIntent with a UserBinderVO extra, closes the drawer and selects
 * that project 200 ms later.
 */
package com.belrazo.binder.ui.freemium

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import androidx.core.view.GravityCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.imageview.ShapeableImageView
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.profile.ProfileDetailsActivity
import com.belrazo.mepsdk.timeline.TimelineFragment
import com.belrazo.mepsdk.widget.AvatarHelper
import com.belrazo.mepsdk.widget.MXCoverView
import app.model.UserBinder
import app.config.AppServices
import app.config.R
import app.meet.SessionManager
import app.links.GroupLogoUtil
import app.core.AppContext
import app.workspace.AbsProjectActivity
import parcel.ParcelUtils

class ClientProjectActivity : AbsProjectActivity(), TimelineFragment.TimelineListener {

    /**
     * Bound to the main looper, so the delayed project selection runs on the UI thread.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Assigned in setupViews; onCreate reads it right after super.onCreate, so setupViews must
     * have run by then or the lateinit access throws.
     */
    private lateinit var emptyView: View
    private lateinit var companyLogoView: ShapeableImageView
    private lateinit var companyNameView: TextView
    private lateinit var avatarView: MXCoverView
    private lateinit var orgNameView: TextView
    private lateinit var orgLogoView: ShapeableImageView

    /**
     * Stays null until onFullAccessReady, and onProjectBound skips the timeline update while it is
     * null.
     */
    private var timelineFragment: TimelineFragment? = null

    override fun setupViews() {
        Log.d(TAG, "initEmptyView: ")
        // The layout must be set before inflate(). A ViewStub inflates only once and throws if
        // inflated again.
        emptyViewStub.layoutResource = R.layout.freemium_main_empty_view
        emptyView = emptyViewStub.inflate()
    }

    override fun onDataReady() {
        Log.d(TAG, "onChatDataReady: ")
        val room = viewModel.getCurrentChat()
        // A null or deleted chat means there is nothing valid to show. The empty state is
        // refreshed either way.
        if (room == null || room.isDeleted) {
            Log.d(
                TAG, "onChatDataReady: no projects or the current project is deleted, will pick new one."
            )
            viewModel.pickNewProject()
        }
        refreshEmptyView()
    }

    override fun onDataPending() {
        val room = viewModel.getCurrentChat()
        if (room == null || room.isDeleted) {
            Log.d(
                TAG, "onChatDataUpdated: no projects or the current project is deleted, will pick new one."
            )
            viewModel.pickNewProject()
        } else {
            // Unlike onDataReady, this also checks the project when the chat is still valid. At
            // most one pickNewProject call is made per invocation.
            val project = viewModel.getCurrentProject()
            if (project != null && project.isDeleted) {
                Log.d(
                    TAG, "onChatDataUpdated: no projects or the current project is deleted, will pick new one."
                )
                viewModel.pickNewProject()
            }
        }
        refreshEmptyView()
    }

    override fun onProjectPrepared(project: UserBinder) {
        Log.d(TAG, "beforeProjectOpened: ")
        this.refreshEmptyView()
    }

    override fun onProjectBound(project: UserBinder) {
        Log.d(TAG, "afterProjectOpened: ")
        if (timelineFragment != null) {
            timelineFragment!!.setSelectedProject(project)
        }
        expandIfMembersPresent()
    }

    override fun onOpenChatClicked(project: UserBinder?) {
        project?.let {
            drawerLayout.closeDrawer(GravityCompat.START)
            // The selection runs 200 ms after the drawer starts closing; 'it' is the non-null
            // project captured by let.
            mainHandler.postDelayed({ viewModel.selectProject(it) }, 200)
        }
    }

    override fun onJoinClicked(project: UserBinder?) {
    }

    override fun onFullAccessReady() {
        Log.d(TAG, "addDrawerContent: show timeline as drawer content")
        // A fragment already held by the fragment manager under this tag is reused, so no second
        // one is added after the activity is recreated.
        this.timelineFragment = supportFragmentManager.findFragmentByTag("fragment_timeline") as? TimelineFragment
        if (this.timelineFragment == null) {
            // The cast is unchecked and throws ClassCastException if the factory returns another
            // type.
            this.timelineFragment = AppServices.createTimelineFragment() as TimelineFragment
            supportFragmentManager.beginTransaction().add(
                R.id.timeline_container, this.timelineFragment!!, "fragment_timeline"
            ).commit()
        }
        // The listener is set on both the reused and the new fragment.
        this.timelineFragment!!.setListener(this)
    }

    override fun onInsetsApplied(v: View, windowInsets: WindowInsetsCompat, insets: Insets) {
        // The cast assumes the empty view sits in a CoordinatorLayout. Its bottom margin follows
        // the bottom inset so the content stays above the system bar.
        val params = emptyView.layoutParams as CoordinatorLayout.LayoutParams
        params.bottomMargin = insets.bottom
        emptyView.layoutParams = params
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate: set LOCK_MODE_UNDEFINED")
        // The drawer starts unlocked; refreshEmptyView locks it when there are no projects.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)

        this.companyLogoView = emptyView.findViewById(R.id.company_logo)
        this.refreshLogo(companyLogoView)

        this.companyNameView = emptyView.findViewById(R.id.company_name)
        // The same group name fills both the empty state and the header title.
        val currentGroup = AppContext.getInstance().groupManager.groupObject
        val companyName = currentGroup.displayName
        companyNameView.text = companyName

        this.avatarView = emptyView.findViewById<MXCoverView>(R.id.profile_avatar)
        AvatarHelper.bindAvatar(
            avatarView, SessionManager.getInstance().currentUser, false
        )

        emptyView.findViewById<View>(R.id.profile_container).setOnClickListener { openAccountSettings() }

        // The header views are looked up in the activity layout, not inside the empty view.
        this.orgNameView = findViewById(R.id.header_title)
        orgNameView.text = companyName
        this.orgLogoView = findViewById(R.id.header_logo)
        this.refreshLogo(this.orgLogoView)
    }

    protected override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent: ")
        // Replaces the stored intent, so later getIntent calls see this one.
        this.setIntent(intent)
        if (intent != null) {
            // With no UserBinderVO extra, nothing happens. Otherwise the project goes through
            // onOpenChatClicked, with its drawer close and 200 ms delay.
            val newValue = ParcelUtils.unwrap<UserBinderVO>(intent.getParcelableExtra("UserBinderVO"))
            if (newValue != null) {
                onOpenChatClicked(newValue.toUserBinder())
            }
        }
    }

    private fun refreshEmptyView() {
        val hasProjects = viewModel.hasProjects()
        // With projects, the empty state hides and the drawer unlocks. Without projects, the empty
        // state shows, the bottom drawer hides and the drawer locks closed. The bottom drawer is
        // not made visible again here.
        if (hasProjects) {
            emptyView.visibility = View.GONE
            Log.d(TAG, "refreshEmptyView: set LOCK_MODE_UNDEFINED")
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED)
        } else {
            emptyView.visibility = View.VISIBLE
            bottomDrawer.visibility = View.GONE
            Log.d(TAG, "refreshEmptyView: set LOCK_MODE_LOCKED_CLOSED")
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    @SuppressLint("CheckResult")
    private fun refreshLogo(imageView: ShapeableImageView) {
        Log.d(TAG, "refreshLogo: ")
        val currentGroup = AppContext.getInstance().groupManager.groupObject
        val logoUrl = currentGroup.getMainWhiteSquareLogoUrl()
        // TextUtils.isEmpty treats null as empty, so a missing URL also falls back to the
        // generated background and logo drawable.
        if (TextUtils.isEmpty(logoUrl)) {
            imageView.setBackgroundDrawable(GroupLogoUtil.getLogoBackground(this, currentGroup))
            imageView.setImageDrawable(GroupLogoUtil.getLogoDrawable(this, currentGroup))
        } else {
            // ALL caches both the source image and the decoded result on disk.
            val drawableOptions = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
            // Glide.with(this) ties the request to the activity's lifecycle.
            Glide.with(this)
                .load(logoUrl)
                .apply(drawableOptions)
                .into(LogoTarget(imageView))
        }
    }

    /**
     * On load, it clears the background left by the fallback logo and then sets the fetched
     * drawable.
     */
    private class LogoTarget(view: ShapeableImageView) : CustomTarget<Drawable>() {
        private val view: ShapeableImageView

        init {
            this.view = view
        }

        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            view.setBackgroundDrawable(null)
            view.setImageDrawable(resource)
        }

        override fun onLoadCleared(placeholder: Drawable?) {
        }
    }

    companion object {
        private const val TAG = "ClientProjectActivity"

        @JvmStatic
        fun createIntent(context: Context): Intent {
            val intent = Intent(context, ClientProjectActivity::class.java)

            return intent
        }
    }

    private fun openAccountSettings() {
        Log.d(
            TAG, "performAccountSettings: "
        )

        // Opens the profile details of whoever is currently signed in.
        val currentAccount = SessionManager.getInstance().currentUser
        startActivity(ProfileDetailsActivity.createIntent(this, currentAccount))
    }
}
