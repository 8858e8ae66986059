/*
 * Lets the user switch note auto save on or off and either returns the choice to the caller or
 * sends it to the server for a page. onCreate picks the starting value from the page carried in
 * the intent, falling back to the intent's boolean extra and then to true, and checks the matching
 * radio button. Radio changes update autoSaveEnabled and enable the Save button only when it
 * differs from that starting value. Saving returns an RESULT_OK intent when there is no page;
 * otherwise it calls RequestConfig and offers a retry dialog on error.
 */
package com.belrazo.binder.ui.pageview

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RadioGroup

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.Toolbar

import com.belrazo.binder.ui.vo.BinderPageVO
import com.belrazo.util.Log

import dialog.AlertDialogBuilder

import parcel.ParcelUtils

import app.model.Page

import app.config.IdRes
import app.config.LayoutRes
import app.config.MenuRes
import app.config.ResourceIds
import app.config.StringRes

import app.meet.RequestConfig
import app.meet.ResultCallback

import base.BaseActivity

/**
 * Activity for configuring the note auto save setting.
 */
class NoteAutoSaveSettingsActivity : BaseActivity() {

    private lateinit var mRadioGroup: RadioGroup

    private lateinit var mRbEnable: AppCompatRadioButton

    private lateinit var mRbDisable: AppCompatRadioButton

    private lateinit var mSaveBtn: Button

    /**
     * Set only from the "BinderPageVO" extra; when non-null, saveSettings sends a server request
     * instead of returning a result intent.
     */
    private var binderPage: Page? = null

    /**
     * Baseline that the Save button state is compared against; stays true when neither extra
     * supplies a value.
     */
    private var initialAutoSave = true

    private var autoSaveEnabled = true

    companion object {
        private val TAG = "NoteAutoSaveSettingsActivity"

        @JvmStatic
        fun newPageIntent(context: Context?, page: Page?): Intent {
            // The page is copied into a BinderPageVO and wrapped under "BinderPageVO", the key
            // extractBinderPage reads back; a null page adds no extra.
            return Intent(context, NoteAutoSaveSettingsActivity::class.java).apply {
                page?.let {
                    val vo = BinderPageVO()
                    vo.copyFrom(it)
                    putExtra("BinderPageVO", ParcelUtils.wrap(vo))
                }
            }
        }

        @JvmStatic
        fun newAutoSaveIntent(context: Context, isAutoSaveEnabled: Boolean): Intent {
            // saveSettings writes the chosen value back under this same key, so a caller can pass
            // the current setting and read the new one from the result.
            return Intent(context, NoteAutoSaveSettingsActivity::class.java).apply {
                putExtra("initial_auto_save_settings", isAutoSaveEnabled)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_note_auto_save_settings)

        val toolbar = findViewById<Toolbar>(IdRes.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        toolbar.apply {
            setNavigationIcon(ResourceIds.ic_navigation)
            setNavigationOnClickListener { onNavigationClick(it) }
        }

        intent?.let {
            binderPage = extractBinderPage(it)
            initialAutoSave = it.getBooleanExtra("initial_auto_save_settings", true)
        }

        // A page's own setting takes precedence over the one passed in the intent
        initialAutoSave = binderPage?.isAutoSaveNote ?: initialAutoSave
        autoSaveEnabled = initialAutoSave

        mRadioGroup = findViewById(IdRes.group)
        mRbEnable = findViewById(IdRes.rb_enable)
        mRbDisable = findViewById(IdRes.rb_disable)

        // Both buttons are checked before the listener is attached, so setting the initial state
        // does not run handleRadioChecked.
        mRbEnable.isChecked = initialAutoSave
        mRbDisable.isChecked = !initialAutoSave

        mRadioGroup.setOnCheckedChangeListener { group, checkedId ->
            handleRadioChecked(group, checkedId)
        }
    }

    private fun onNavigationClick(view: View?) {
        onBackPressed()
    }

    /**
     * With initialAutoSave true, checking rb_disable sets autoSaveEnabled false and enables Save;
     * checking rb_enable again disables Save. Other ids leave autoSaveEnabled unchanged.
     */
    private fun handleRadioChecked(group: RadioGroup, checkedId: Int) {
        when (checkedId) {
            IdRes.rb_enable -> autoSaveEnabled = true
            IdRes.rb_disable -> autoSaveEnabled = false
        }
        // mSaveBtn is assigned in onCreateOptionsMenu, so this relies on the options menu having
        // been created first.
        mSaveBtn.isEnabled = autoSaveEnabled != initialAutoSave
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(MenuRes.menu_save, menu)
        val saveItem = menu.findItem(IdRes.save_menu)
        // The Save button is the menu item's action view child; it starts disabled because no
        // choice has changed yet.
        mSaveBtn = saveItem.actionView?.findViewById(IdRes.btn_menu)!!
        mSaveBtn.apply {
            text = getText(StringRes.save)
            setOnClickListener { onSaveClick(it) }
            isEnabled = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            IdRes.save -> {
                saveSettings()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun onSaveClick(view: View?) {
        saveSettings()
    }

    private fun saveSettings() {
        Log.d(TAG, "updateNoteAutoSaveSettings()")
        // Even an unchanged value is returned or sent if saving is triggered.
        if (binderPage == null) {
            // Without a page the chosen setting is handed back to the caller
            val data = Intent().apply {
                putExtra("initial_auto_save_settings", autoSaveEnabled)
            }
            setResult(Activity.RESULT_OK, data)
            finish()
        } else {
            // The activity stays open until the callback; on success it finishes without setting a
            // result.
            RequestConfig().updateNoteAutoSave(binderPage, autoSaveEnabled, object : ResultCallback<Void> {
                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "updateNoteAutoSaveSettings() onError, errorCode={}, message={}", errorCode, message)
                    showRetryDialog()
                }

                override fun onSuccess(result: Void?) {
                    finish()
                }
            })
        }
    }

    private fun showRetryDialog() {
        AlertDialogBuilder(this)
            .setTitleRes(StringRes.error_title)
            .setMessageRes(StringRes.error_message)
            .setPositiveButton(StringRes.retry, DialogInterface.OnClickListener { dlg, which -> onDialogPositive(dlg, which) })
            .setNegativeButton(StringRes.cancel, null)
            .showDialog()
    }

    /**
     * Retrying reruns saveSettings with the current autoSaveEnabled; cancel just closes the dialog
     * and leaves the screen open.
     */
    private fun onDialogPositive(dlg: DialogInterface, which: Int) {
        saveSettings()
    }

    /**
     * Reverses newPageIntent's wrapping; a missing extra ends as a null page, which makes saving
     * return a result instead of calling the server.
     */
    private fun extractBinderPage(data: Intent): Page? {
        val extra = data.getParcelableExtra<Parcelable>("BinderPageVO")
        val user = ParcelUtils.unwrap(extra) as BinderPageVO?
        return user?.toBinderPage()
    }
}
