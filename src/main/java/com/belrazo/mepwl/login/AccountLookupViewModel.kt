/*
 * Looks up an account on a domain through the shared account service, passing the email or phone
 * as exactly one of two query arguments chosen by checkActive.
 */
package com.belrazo.mepwl.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.meet.ResultCallback
import app.meet.BinderService

class AccountLookupViewModel(application: Application) :
    AndroidViewModel(application) {
    fun lookupAccount(domain: String, emailOrPhoneNum: String, checkActive: Boolean, callback: ResultCallback<Void?>) {
        // With checkActive true the value goes in the second query slot and the first is null;
        // with false it is the reverse.
        BinderService.getInstance().getAccountService().queryAccount(
            domain,
            if (checkActive) null else emailOrPhoneNum,
            if (checkActive) emailOrPhoneNum else null,
            callback
        )
    }
}
