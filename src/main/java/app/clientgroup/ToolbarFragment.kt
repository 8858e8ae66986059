/*
 * Hosts a profile screen that owns its toolbar. After the view is created, that toolbar becomes
 * the activity's action bar with an up arrow.
 */
package app.clientgroup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.config.IdRes
import app.config.LayoutRes
import com.belrazo.mepsdk.profile.ProfileBaseFragment

class ToolbarFragment : ProfileBaseFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_toolbar, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up closes the whole activity, not just this fragment; every other item goes to the
            // parent class.
            requireActivity().finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Turns on options-menu callbacks, so the up press reaches onOptionsItemSelected.
        super.setHasOptionsMenu(true)
        (activity as? AppCompatActivity)?.run {
            setSupportActionBar(view.findViewById<Toolbar>(IdRes.profile_toolbar))
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }
}
