/*
 * Previews a workflow template and offers a Use button that leads on to flow creation.
 * createIntent packs the template, if isBoardType200 holds, and an optional destination binder id.
 * onCreate builds the toolbar menu, reads the template back into the template field and adds
 * WorkflowPreviewFragment for it. Use calls performUse, which builds a
 * CreateFlowConversationActivity intent from the same extras and either starts it or, once the
 * board limit is reached, passes it to the limit dialog. The activity listens on the default
 * EventBus between onCreate and onDestroy and finishes on a BusEvent with id 235.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import base.BaseActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.EventBus
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import event.BusEvent
import app.flow.WorkflowPreviewFragment
import limit.BoardLimitChecker
import app.model.UserBinder
import parcel.ParcelUtils
import res.R

class UseFlowTemplateActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {

    companion object Starter {
        private fun navigateBack(activity: UseFlowTemplateActivity, view: View) {
            activity.onBackPressed()
        }

        /**
         * Click target for the Use action view built in onCreate.
         */
        private fun onUseClick(activity: UseFlowTemplateActivity, view: View) {
            activity.performUse()
        }

        fun createIntent(
            context: Context,
            template: UserBinder?,
            destBinderId: String?
        ): Intent {
            val intent = Intent(context, UseFlowTemplateActivity::class.java)

            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            if (template != null) {
                // Templates whose isBoardType200 is false are logged and left out, so the preview
                // then gets a null template.
                if (!template.isBoardType200) {
                    Log.w("UseFlowTemplateActivity", "getStartIntent: not a workflow template!")
                } else {
                    val vo = UserBinderVO()
                    vo.copyFrom(template)
                    intent.putExtra("UserBinderVO", ParcelUtils.wrap(vo))
                }
            }

            if (!TextUtils.isEmpty(destBinderId)) {
                intent.putExtra("dest_binder_id", destBinderId)
            }

            return intent
        }
    }

    private lateinit var useMenuItem: MenuItem
    private lateinit var toolbar: MaterialToolbar
    /**
     * Read from the intent once in onCreate and used by refreshToolbar for the title.
     */
    private var template: UserBinder? = null

    /**
     * Refresh the toolbar state
     */
    private fun refreshToolbar() {
        val count: Int = supportFragmentManager.backStackEntryCount
        Log.d("UseFlowTemplateActivity", "refreshToolbar: count=$count")
        // The back arrow is shown at every stack depth, unlike the other screens here, which use a
        // close icon at the root. The count is only logged.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back)

        val current: Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)
        Log.d("UseFlowTemplateActivity", "refreshToolbar: current=$current")
        if (current is WorkflowPreviewFragment) {
            var title = template?.workflow?.title
            // A null workflow, a null title and an empty title all end up as an empty string,
            // which clears the toolbar title.
            if (title.isNullOrEmpty()) {
                title = ""
            }
            toolbar.setTitle(title)
        }
    }

    /**
     * Unwraps the UserBinderVO extra into a UserBinder and returns null when there is no intent or
     * no extra. The typed getParcelableExtra overload is used from API 33 on.
     */
    private fun getUserBinder(): UserBinder? {
        val intent = intent
        val parcelable: Parcelable? = if (intent != null) {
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

    private fun performUse() {
        Log.d("UseFlowTemplateActivity", "performUse: ")
        // The destination binder id goes into the blankWorkspaceId parameter, so the next screen
        // receives it under blank_workspace_id. The intent is built before the limit check so that
        // the dialog can be given it.
        val intent = CreateFlowConversationActivity.Starter.createIntent(
            this, getUserBinder(),
            getDestBinderId()
        )
        // When the board limit is reached, only the dialog is shown and nothing is started here.
        if (BoardLimitChecker.isLimitReached()) {
            Log.d("UseFlowTemplateActivity", "createFlowConversation: boards limit reached.")
            BoardLimitChecker.showLimitDialog(this, intent, null)
            return
        }
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_flow_library)
        // This toolbar is not set as the support action bar, so its menu and title are changed on
        // the toolbar itself.
        toolbar = findViewById<MaterialToolbar>(R.id.toolbar)

        toolbar.setNavigationOnClickListener { view: View -> navigateBack(this, view) }
        val menu: Menu = toolbar.menu
        // The item shows a MenuButton as its action view, and SHOW_AS_ACTION_ALWAYS keeps it on
        // the toolbar rather than in the overflow. Clicks on the button go to onUseClick.
        useMenuItem = menu.add(2, 1001, 0, R.string.Use)
        val button = MenuButton(this)
        button.text = getString(R.string.Use)
        button.setOnClickListener { view -> onUseClick(this, view) }
        useMenuItem.actionView = button
        useMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // This must be assigned before refreshToolbar runs below, because the title comes from
        // this field. On recreation it is read from the intent again.
        template = getUserBinder()
        val fm: FragmentManager = supportFragmentManager
        // Only a fresh start adds the preview fragment; a recreated activity gets it back from the
        // fragment manager.
        if (savedInstanceState == null) {
            val fragment = WorkflowPreviewFragment.factory.newInstance(template)
            fm.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
            // Forces the commit through so that refreshToolbar finds WorkflowPreviewFragment and
            // sets the title.
            fm.executePendingTransactions()
        }
        fm.addOnBackStackChangedListener(this)
        refreshToolbar()
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        when (event.id) {
            // Every other event id is ignored.
            235 -> finish()
            else -> {

            }
        }
    }

    private fun getDestBinderId(): String? {
        return intent?.getStringExtra("dest_binder_id")
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }
}
