/*
 * Lets the user edit an existing room's title and description. The room is read from a parcel in
 * the fragment arguments, bound to a fragment-scoped WorkspaceViewModel and used to pre-fill both
 * fields. Every text change re-checks whether the input differs from the view model's stored
 * values and enables the Save action view to match. Tapping Save hands the text to viewModel.save,
 * and the saveStatus observer shows progress while requesting, finishes the activity on completion
 * and only hides progress for any other status.
 */
package app.workspace

import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.MenuButton
import app.config.IdRes
import app.config.LayoutRes
import app.config.MenuRes
import app.config.StringRes
import app.model.Room
import app.util.BinderUtil
import app.data.Resource
import parcel.ParcelUtils
import base.BaseFragment

class EditWorkspaceFragment : BaseFragment(), TextWatcher {

    private lateinit var titleEditText: TextInputEditText
    private lateinit var descriptionEditText: TextInputEditText

    private lateinit var viewModel: WorkspaceViewModel

    private var saveMenuItem: MenuItem? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(LayoutRes.t2, container, false)
        return rootView
    }

    /**
     * Reads the lateinit fields and viewModel, so it relies on onViewCreated having assigned them.
     * Both sides are compared after trimming the input: with a stored title "Team" and input "Team
     * " the titles count as equal, so Save stays disabled unless the description also differs.
     */
    private fun updateSaveState() {
        val inputName = titleEditText.text?.trim()
        val binderTitle = viewModel.binderTitle
        val inputDescription = descriptionEditText.text?.trim()
        val binderDescription = viewModel.binderDescription
        // While the menu has not been built, saveMenuItem is null and nothing happens.
        saveMenuItem?.actionView?.let {
            val isEnabled =
                !TextUtils.equals(binderTitle, inputName) || !TextUtils.equals(binderDescription, inputDescription)
            it.isEnabled = isEnabled
        }
    }

    private fun handleViewModelState(resource: Resource<*>?) {
        // A null resource has a null status and falls to the else branch, which only hides
        // progress.
        when (resource?.status) {
            Resource.Status.REQUESTING -> {
                showProgress()
            }
            Resource.Status.COMPLETED -> {
                hideProgress()
                requireActivity().finish()
            }
            else -> {
                hideProgress()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears any items already in the menu before inflating, so only this fragment's menu is
        // shown.
        menu.clear()
        inflater.inflate(MenuRes.K, menu)
        saveMenuItem = menu.findItem(IdRes.wm)

        // The `!!` throws if the inflated menu has no item with this id.
        saveMenuItem!!.let {
            val btn = MenuButton(requireContext())
            btn.text = getString(StringRes.Am)
            btn.setOnClickListener { v -> onSaveClicked(v) }
            it.actionView = btn
            // Sets the initial enabled state, because text set earlier in onViewCreated ran its
            // listener while saveMenuItem was still null.
            updateSaveState()
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun getBinderObject(): Room? {
        // With no arguments, the cast result is null and so is the returned room.
        val binderObjectVO = ParcelUtils.unwrap(arguments?.getParcelable<Parcelable>("BinderObjectVO")) as BinderObjectVO?
        return binderObjectVO?.toBinderObject()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val chat = getBinderObject()

        // Scoped to this fragment, so the view model's state lasts only as long as this fragment.
        viewModel = ViewModelProvider(this).get(WorkspaceViewModel::class.java)
        viewModel.bindBinder(chat)

        // Tied to the view lifecycle, so updates stop once the view is destroyed.
        viewModel.saveStatus.observe(viewLifecycleOwner) { handleViewModelState(it) }

        setHasOptionsMenu(true)
        val toolbar = view.findViewById<Toolbar>(IdRes.yx)
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        (requireActivity() as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onNavigateBack(it) }
        toolbar.setTitle(getString(StringRes.Px))

        view.findViewById<TextInputLayout>(IdRes.Zw)
            .hint = getString(StringRes.bF)
        titleEditText = view.findViewById(IdRes.bb)
        descriptionEditText = view.findViewById(IdRes.Da)

        // The listeners are added before the fields are filled, so setText below also triggers
        // updateSaveState.
        titleEditText.addTextChangedListener(this)
        descriptionEditText.addTextChangedListener(this)

        if (chat != null) {
            val displayTitle = BinderUtil.getChannelDisplayTitle(chat)
            titleEditText.setText(displayTitle)
            // The description field is filled only for a non-empty description; otherwise it stays
            // as inflated.
            if (!chat.description.isNullOrEmpty()) {
                descriptionEditText.setText(chat.description)
            }
        }
    }

    private fun onSaveClicked(v: View) {
        // The untrimmed text is saved, even though the enable check compares trimmed text.
        val inputTitle = titleEditText.text.toString()
        val inputDescription = descriptionEditText.text.toString()
        viewModel.save(inputTitle, inputDescription)
    }

    private fun onNavigateBack(v: View) {
        requireActivity().finish()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        updateSaveState()
    }

    override fun afterTextChanged(s: Editable?) {}
}
