/*
 * Answers every ViewModel request with a new BinderMembersViewModel for binderId, cast unchecked
 * to the requested type.
 */
package members.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.lang.Class

class BinderViewModelFactory(private val binderId: String) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return BinderMembersViewModel(binderId) as T
    }
}
