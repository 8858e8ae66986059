/*
 * Hosts EditEmailPhoneFragment to edit either an email address or a phone number. newIntent packs
 * the edit type and the values that are not null into the intent. onCreate copies the type and the
 * matching value into the fragment's arguments and adds the fragment. Pressing Back while that
 * fragment is shown closes the whole activity.
 */
package com.belrazo.mepsdk.profile.editor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.config.IdRes
import app.config.LayoutRes
import base.BaseActivity
import profile.edit.EditEmailPhoneFragment

class EditEmailPhoneActivity : BaseActivity() {

    override fun onBackPressed() {
        val fEditEmailPhone = supportFragmentManager.findFragmentById(IdRes.fragment_container)
        if (fEditEmailPhone is EditEmailPhoneFragment) {
            // Finishing here skips popping the fragment's back-stack entry, which would otherwise
            // leave an empty container on screen before a second Back.
            finish()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context, editType: Int, email: String?, phoneNumber: String?): Intent {
            return Intent(context, EditEmailPhoneActivity::class.java).apply {
                putExtra("arg_edit_type", editType)
                // Null values are left out, so getStringExtra in onCreate returns null for them.
                if (email != null) {
                    putExtra("arg_email", email)
                }
                if (phoneNumber != null) {
                    putExtra("arg_phone", phoneNumber)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_edit_email_phone)

        // A missing type falls back to 0, the email case.
        val editType = intent.getIntExtra("arg_edit_type", 0)
        val email = intent.getStringExtra("arg_email")
        val phone = intent.getStringExtra("arg_phone")

        val argument = Bundle()
        argument.putInt("arg_edit_type", editType)
        // 0 edits the email address, 1 the phone number
        when (editType) {
            0 -> { argument.putString("arg_email", email) }
            1 -> { argument.putString("arg_phone", phone) }
        }

        val editEmailPhoneFragment = EditEmailPhoneFragment()
        editEmailPhoneFragment.arguments = argument
        // The tag check stops a second copy from being added on recreation, because the fragment
        // manager restores the earlier fragment under the same tag.
        if (supportFragmentManager.findFragmentByTag("EditEmailPhoneFragment") == null) {
            supportFragmentManager.beginTransaction()
                .add(IdRes.fragment_container, editEmailPhoneFragment, "EditEmailPhoneFragment")
                .addToBackStack("EditEmailPhoneFragment")
                .commit()
        }
    }
}
