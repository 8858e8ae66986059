/*
 * Collects a name and an optional description for a new workspace. The Next action view is enabled
 * only while the trimmed title is non-empty. On Next, the trimmed values are stored on a
 * WorkspaceViewModel scoped to the activity, where other fragments of the same activity can get
 * the same instance. AddRolesFragment is then shown through MXStackActivity.
 */
package app.workspace

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.widget.MenuButton
import app.config.IdRes
import app.config.LayoutRes
import app.config.MenuRes
import app.config.StringRes
import base.BaseFragment

class NewBlankWorkspaceFragment : BaseFragment(), TextWatcher {

    private lateinit var titleEditText: TextInputEditText
    private lateinit var descriptionEditText: TextInputEditText
    private var nextMenuItem: MenuItem? = null
    private var nextActionView: View? = null

    private lateinit var viewModel: WorkspaceViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(LayoutRes.t2, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activityT1 = requireActivity()
        // Scoped to the activity rather than to this fragment, so the values set in
        // createWorkspace outlive this fragment.
        viewModel = ViewModelProvider(activityT1).get(WorkspaceViewModel::class.java)
        val toolbar = view.findViewById<Toolbar>(IdRes.yx)
        toolbar.title = getString(StringRes.Mz)
        toolbar.setNavigationOnClickListener(View.OnClickListener { v -> onBackClicked(v) })
        // The menu is inflated straight into the toolbar, not through the options-menu callbacks.
        toolbar.inflateMenu(MenuRes.K)

        nextMenuItem = toolbar.menu.findItem(IdRes.wm)

        val nextButton = MenuButton(requireContext())
        // Looks up a child view inside the new MenuButton and makes it visible; it is null if the
        // button has no view with that id.
        nextActionView = nextButton.findViewById(IdRes.I3)
        nextActionView?.visibility = View.VISIBLE
        // Starts disabled because the title field begins empty; updateNextButton changes this as
        // the user types.
        nextButton.isEnabled = false
        nextButton.text = getString(StringRes.Wh)
        nextButton.setOnClickListener { v -> onNextClicked(v) }
        // The `!!` throws if the toolbar menu has no item with this id.
        nextMenuItem!!.actionView = nextButton

        titleEditText = view.findViewById(IdRes.bb)
        descriptionEditText = view.findViewById(IdRes.Da)
        titleEditText.addTextChangedListener(this)
        descriptionEditText.addTextChangedListener(this)
    }

    private fun updateNextButton() {
        val button = nextMenuItem?.actionView
        if (button != null) {
            // Whitespace-only titles keep the button disabled: "   " trims to empty, while " A "
            // trims to "A" and enables it.
            button.isEnabled = !TextUtils.isEmpty(titleEditText.text?.trim())
        }
    }

    private fun onBackClicked(view: View) {
        requireActivity().finish()
    }

    private fun onNextClicked(view: View) {
        createWorkspace()
    }

    private fun createWorkspace() {
        Log.d("NewBlankWorkspaceFragment", "performNewWorkspace: ")
        viewModel.inputName = titleEditText.text?.trim().toString()
        viewModel.description = descriptionEditText.text?.trim().toString()

        val activity = requireActivity() as MXStackActivity
        val fm = activity.supportFragmentManager
        // Reuses an instance already registered under the tag, so repeated taps do not create a
        // second one.
        var fragment = fm.findFragmentByTag(AddRolesFragment.FRAGMENT_TAG)
        if (fragment == null) {
            fragment = AddRolesFragment.newInstance()
        }
        activity.showFragment(fragment, AddRolesFragment.FRAGMENT_TAG)
        // Hides the keyboard and drops focus once the next fragment is requested, so the keyboard
        // does not stay open over it.
        AndroidUtils.hideSoftKeyboard2(requireContext(), rootView)
        rootView.clearFocus()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        updateNextButton()
    }

    override fun afterTextChanged(s: Editable?) {}
}
