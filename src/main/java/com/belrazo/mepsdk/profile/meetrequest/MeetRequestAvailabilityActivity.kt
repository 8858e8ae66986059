/*
 * Hosts the meet-request availability screens under one toolbar that follows whichever fragment
 * fills the content container. onCreate sets the window to draw edge to edge and adds
 * MeetRequestAvailabilityFragment on a fresh start. It also registers for back-stack changes, so
 * updateToolbar resets the title, navigation icon and title sizing each time a fragment is pushed
 * or popped. System bar and keyboard insets are split as padding between the app bar and the
 * content view.
 */
package com.belrazo.mepsdk.profile.meetrequest

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.availability.AvailabilityEditFragment
import app.availability.AvailabilityFragment
import app.availability.AvailabilityViewModel
import app.availability.CalendarSettingsFragment
import app.availability.MeetRequestAvailabilityFragment
import app.availability.ScheduleFragment
import app.config.IdRes
import app.config.LayoutRes
import app.config.ResourceIds
import app.config.StringRes
import base.BaseActivity
import com.google.android.material.appbar.AppBarLayout

class MeetRequestAvailabilityActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {

    /**
     * These lateinit views are set in onCreate before updateToolbar first reads them.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: AppCompatTextView
    /**
     * Scoped to this activity through ViewModelProvider, so it survives configuration changes.
     */
    private lateinit var viewModel: AvailabilityViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Drawing behind the system bars is why the inset padding below is needed; without it the
        // toolbar would sit under the status bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(LayoutRes.activity_meet_request_availability)

        viewModel = ViewModelProvider(this).get(AvailabilityViewModel::class.java)

        toolbar = findViewById(IdRes.toolbar)
        toolbarTitle = toolbar.findViewById(IdRes.toolbar_title)

        super.setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        // The navigation icon acts like the Back key: it pops one back-stack entry, or closes the
        // activity when none is left.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // On recreation the fragment manager restores the fragments itself, so the first fragment
        // is added only on a fresh start.
        if (savedInstanceState == null) {
            val fragment = MeetRequestAvailabilityFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .add(IdRes.fragment_container, fragment).commit()
        }
        // Runs the pending add now, so findFragmentById in updateToolbar already finds the
        // fragment.
        supportFragmentManager.executePendingTransactions()

        updateToolbar()
        supportFragmentManager.addOnBackStackChangedListener(this)

        val container = findViewById<View>(IdRes.content_container)
        val appBarLayout = findViewById<AppBarLayout>(IdRes.app_bar_layout)

        fun applyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            // Keyboard height is included, so while the keyboard is open systemBars.bottom grows
            // and the content padding lifts the content above it.
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            // Top inset goes to the app bar, side and bottom insets to the content view
            appBarLayout.setPadding(
                appBarLayout.paddingLeft,
                systemBars.top,
                appBarLayout.paddingRight,
                appBarLayout.paddingBottom
            )
            container.setPadding(
                systemBars.left,
                container.paddingTop,
                systemBars.right,
                systemBars.bottom
            )
            // Return CONSUMED so insets are not passed to child views
            return WindowInsetsCompat.CONSUMED
        }

        // Runs again whenever insets change, for example when the keyboard shows or hides. Each
        // run sets the padding to absolute values, so the values never pile up.
        ViewCompat.setOnApplyWindowInsetsListener(container) { view, insets ->
            applyWindowInsets(container, insets)
        }
    }

    /**
     * Fires after each push or pop, so the toolbar follows the fragment that is now on top.
     */
    override fun onBackStackChanged() {
        updateToolbar()
    }

    private fun updateToolbar() {
        supportFragmentManager.backStackEntryCount

        // The back arrow is set first as the default; the edit and availability branches then swap
        // it for a close icon.
        toolbar.setNavigationIcon(ResourceIds.ic_toolbar_back)
        // Only the fragment currently in fragment_container decides the title. A fragment that
        // matches no branch leaves the previous title and style in place.
        var fragment = supportFragmentManager.findFragmentById(IdRes.fragment_container)
        if (fragment is MeetRequestAvailabilityFragment) {
            setToolbarTitleStyle(true)
            toolbarTitle.text = getString(StringRes.meet_request_availability_title)
        } else if (fragment is AvailabilityEditFragment) {
            setToolbarTitleStyle(true)
            toolbarTitle.text = getString(StringRes.availability_edit_title)
            toolbar.setNavigationIcon(ResourceIds.ic_toolbar_close)
        } else if (fragment is AvailabilityFragment) {
            setToolbarTitleStyle(true)
            toolbarTitle.text = getString(StringRes.availability_title)
            toolbar.setNavigationIcon(ResourceIds.ic_toolbar_close)
        } else if (fragment is ScheduleFragment) {
            setToolbarTitleStyle(true)
            toolbarTitle.text = getString(StringRes.schedule_title)
        } else if (fragment is CalendarSettingsFragment) {
            fragment = fragment as CalendarSettingsFragment
            val calendarType = fragment.getCalendarType()
            // Only the google type gets its own title; any other value gets the generic calendar
            // settings title.
            if (calendarType == "calendar_type_google") {
                toolbarTitle.text = getString(StringRes.google_calendar_settings_title)
            } else {
                toolbarTitle.text = getString(StringRes.calendar_settings_title)
            }
        }
    }

    /**
     * With true, the title auto-sizes evenly between 12sp and 20sp in 1sp steps, so long titles
     * shrink to fit. With false, auto-sizing is turned off.
     */
    private fun setToolbarTitleStyle(auto: Boolean) {
        if (auto) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                toolbarTitle,
                12,
                20,
                1, TypedValue.COMPLEX_UNIT_SP
            )
        } else {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(
                toolbarTitle,
                TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE
            )
        }
    }
}
