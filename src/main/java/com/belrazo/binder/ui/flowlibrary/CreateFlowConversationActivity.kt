/*
 * Hosts the flow-creation screens. createIntent packs an optional template and workspace id into
 * an Intent. onCreate unpacks them into a shared CreateFlowViewModel and then puts
 * AssignRolesFragment in the fragment container. Each back stack change calls refreshToolbar,
 * which picks the navigation icon from the stack depth and the title from the fragment now in the
 * container. The toolbar and view stub fields are assigned in onCreate and must exist before
 * refreshToolbar first runs.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.view.ViewStub
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import base.BaseActivity
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.util.Log
import com.belrazo.util.capitalizeWords
import app.topic.details.AddDetailsFragment
import app.flow.AssignRolesFragment
import app.flow.CreateFlowViewModel
import flow.FlowDetailsFragment
import app.flow.FlowPreviewFragment
import app.model.UserBinder
import parcel.ParcelUtils
import res.R

class CreateFlowConversationActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    private lateinit var toolbarTitle: AppCompatTextView
    private lateinit var toolbar: Toolbar
    private lateinit var viewStub: ViewStub

    companion object Starter {
        /**
         * Used as the toolbar navigation click handler; it goes through onBackPressed, so it
         * behaves like the system back key.
         */
        private fun navigateBack(activity: CreateFlowConversationActivity, view: View) {
            activity.onBackPressed()
        }

        fun createIntent(
            context: Context,
            template: UserBinder?,
            blankWorkspaceId: String?
        ): Intent {
            val intent: Intent = Intent(context, CreateFlowConversationActivity::class.java)

            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so
            // the flag is added only for an Application context.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // A template goes into the intent only when isBoardType200 is true. Any other template
            // is logged and dropped, so the screen opens with no binder, the same as with a null
            // template.
            if (template != null) {
                if (!template.isBoardType200) {
                    Log.w("CreateFlowConversation", "getStartIntent: not a workflow template!")
                } else {
                    val vo = UserBinderVO()
                    vo.copyFrom(template)
                    intent.putExtra("UserBinderVO", ParcelUtils.wrap(vo))
                }
            }

            // Null and empty ids both leave the extra out, so blankWorkspaceId later reads back as
            // null.
            if (!TextUtils.isEmpty(blankWorkspaceId)) {
                intent.putExtra("blank_workspace_id", blankWorkspaceId)
            }

            return intent
        }
    }

    /**
     * Rebuilt from the intent on every read by unwrapping the UserBinderVO extra and converting it
     * with toUserBinder. It is null when there is no intent or no extra.
     */
    private val userBinder: UserBinder?
        get() {
            val intent = intent
            val parcelable: Parcelable? = if (intent != null) {
                // The typed getParcelableExtra overload exists from API 33; older releases use the
                // deprecated untyped form.
                if (Build.VERSION.SDK_INT >= 33) {
                    intent.getParcelableExtra("UserBinderVO", Parcelable::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Parcelable>("UserBinderVO")
                }
            } else {
                null
            }
            val vo = ParcelUtils.unwrap(parcelable) as UserBinderVO?
            return vo?.toUserBinder()
        }

    private val blankWorkspaceId: String?
        get() {
            return intent?.getStringExtra("blank_workspace_id")
        }

    /**
     * Refresh the toolbar state
     */
    private fun refreshToolbar() {
        // Depth picks the icon: with one pushed screen the count is 1 and a back arrow shows, and
        // at the root the count is 0 and a close icon shows.
        val count: Int = supportFragmentManager.backStackEntryCount
        Log.d("CreateFlowConversation", "refreshToolbar: count=$count")
        if (count > 0) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)
        }

        val current: Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)
        Log.d("CreateFlowConversation", "refreshToolbar: current=$current")
        val isPreview = current is FlowPreviewFragment
        // The view stub is hidden for every fragment except FlowPreviewFragment; while the preview
        // is current, its visibility is left unchanged. Fragments not named below keep the
        // previous title.
        if (!isPreview) {
            viewStub.visibility = View.GONE
        }
        if (current is AssignRolesFragment) {
            toolbarTitle.text = capitalizeWords(getString(R.string.assign_roles))
        } else if (current is AddDetailsFragment) {
            toolbarTitle.text = capitalizeWords(getString(R.string.add_details))
        } else if (current is FlowDetailsFragment) {
            toolbarTitle.text = capitalizeWords(getString(R.string.add_details))
        } else if (isPreview) {
            toolbarTitle.text = capitalizeWords(getString(R.string.flow_preview_create))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_create_flow_conversation)
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbarTitle = toolbar.findViewById<AppCompatTextView>(R.id.toolbar_title)
        super.setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
        }
        toolbar.setNavigationOnClickListener({ view: View -> navigateBack(this, view) })

        viewStub = findViewById<ViewStub>(R.id.view_stub)
        val binderModel =
            ViewModelProvider(this).get(CreateFlowViewModel::class.java)
        // Both values go into the activity-scoped view model, where fragments of this activity can
        // read them. They are assigned again from the intent on each onCreate, including after a
        // configuration change.
        binderModel.binder = userBinder
        binderModel.binderObjectData = blankWorkspaceId

        val fm: FragmentManager = supportFragmentManager
        // On recreation the fragment manager restores its fragments, so the first fragment is
        // added only on a fresh start to avoid a duplicate.
        if (savedInstanceState == null) {
            val assignRolesFragment: AssignRolesFragment = AssignRolesFragment.newInstance()
            fm.beginTransaction()
                .add(R.id.fragment_container, assignRolesFragment)
                .commit()
            // commit is asynchronous. Running pending transactions now lets refreshToolbar below
            // find AssignRolesFragment in the container and set its title.
            fm.executePendingTransactions()
        }
        fm.addOnBackStackChangedListener(this)
        refreshToolbar()
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

}
