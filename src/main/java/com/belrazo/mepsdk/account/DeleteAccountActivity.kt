/*
 * Runs account deletion as a stack of tagged fragments in IdRes.container: VerifyAccountFragment
 * first, then a PasswordVerifyFragment once a code is sent, then DeleteAccountFragment built from
 * the code that fragment returns. Each step's tag also names its back-stack entry, so a step
 * already present is reused by popping back to it, and onBackPressed uses the first step's tag to
 * skip steps.
 */
package com.belrazo.mepsdk.account

import android.os.Bundle
import app.accountdelete.DeleteAccountFragment
import app.accountdelete.VerificationCallback
import app.accountdelete.VerifyAccountFragment
import base.BaseActivity
import com.belrazo.mepsdk.profile.password.PasswordVerifyFragment
import app.config.IdRes
import app.config.LayoutRes

class DeleteAccountActivity : BaseActivity(), VerificationCallback {

    /**
     * Flag 0 keeps the entry named by tag and pops only the entries above it, so that fragment
     * becomes the top one again.
     */
    private fun popBackStackTo(tag: String) {
        supportFragmentManager.popBackStack(tag, 0)
    }

    override fun onVerificationCodeSent(email: String?, phone: String?) {
        // Only the middle callback argument, the entered code, is used; the email and phone from
        // this call are passed on unchanged.
        val cb = PasswordVerifyFragment.VerifyCallback { _, verificationCode, _ ->
            showDoDeleteAccount(email, phone, verificationCode)
        }
        supportFragmentManager.run {
            val tag = PasswordVerifyFragment.TAG
            var f = findFragmentByTag(tag)
            if (f == null) {
                // Verify by email when available, otherwise by phone
                f = when {
                    // Email is checked first, so when both are present the email path wins.
                    !email.isNullOrEmpty() -> PasswordVerifyFragment.newEmailInstance(
                        null, email,
                        null, 500, false, cb
                    )
                    !phone.isNullOrEmpty() -> PasswordVerifyFragment.newPhoneInstance(
                        null, phone,
                        null, 500, false, cb
                    )
                    else -> null
                }
                // With neither email nor phone set, nothing is added and the current screen stays.
                if (f != null) {
                    beginTransaction().add(IdRes.container, f, tag).addToBackStack(tag).commit()
                }
            } else {
                popBackStackTo(tag)
            }
        }
    }

    fun showDoDeleteAccount(email: String?, phone: String?, verificationCode: String) {
        supportFragmentManager.run {
            val tag = "DoDeleteAccountFragment"
            var f = findFragmentByTag(tag)
            if (f == null) {
                f = DeleteAccountFragment.newInstance(email, phone, verificationCode)
                beginTransaction().add(IdRes.container, f, tag).addToBackStack(tag).commit()
            } else {
                popBackStackTo(tag)
            }
        }
    }


    /**
     * The back press jumps from the final step straight to the first screen, skipping the code
     * screen, and closes the activity from the first screen. Back on the code screen falls through
     * to the default, which pops one entry.
     */
    override fun onBackPressed() {
        with(supportFragmentManager) {
            val fragment = findFragmentById(IdRes.container)
            when (fragment) {
                is DeleteAccountFragment -> {
                    popBackStackTo("PreDeleteAccountFragment")
                }
                is VerifyAccountFragment -> {
                    // The first screen is on the back stack too, so the default back would pop it
                    // and leave an empty container.
                    finish()
                }
                else -> {
                    super.onBackPressed()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_delete_account)
        supportFragmentManager.run {
            // Looking the fragment up by tag first stops a second copy being added when the
            // activity is recreated with restored fragments.
            var f = findFragmentByTag("PreDeleteAccountFragment")
            if (f == null) {
                f = VerifyAccountFragment.newInstance()
                beginTransaction().add(IdRes.container, f, "PreDeleteAccountFragment")
                    .addToBackStack("PreDeleteAccountFragment").commit()
            }
        }
    }

}
