package com.talmelor.central.auth

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

/** Starts an OAuth sign-in (OAuthActivity) and hands its result back to the fragment. */
object OAuthLauncher {

    /** Must be called before the fragment is started, as every activity-result registration. */
    @JvmStatic
    fun register(
        fragment: Fragment,
        onSuccess: (AuthResult?) -> Unit,
        onFailure: (Int, String?) -> Unit
    ): ActivityResultLauncher<Intent> =
        fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                onSuccess(AuthResult.from(result.data))
            } else {
                onFailure(result.resultCode, result.data?.getStringExtra(OAuthActivity.EXTRA_ERROR))
            }
        }

    @JvmStatic
    fun registerForAuth(
        fragment: Fragment,
        onSuccess: (AuthResult?) -> Unit,
        onFailure: (Int, String?) -> Unit
    ): ActivityResultLauncher<Intent> = register(fragment, onSuccess, onFailure)
}

/** Registers the OAuth sign-in result for a fragment (see OAuthLauncher.register). */
fun registerAuthLauncher(
    fragment: Fragment,
    onSuccess: (AuthResult?) -> Unit,
    onFailure: (Int, String?) -> Unit
): ActivityResultLauncher<Intent> = OAuthLauncher.register(fragment, onSuccess, onFailure)
