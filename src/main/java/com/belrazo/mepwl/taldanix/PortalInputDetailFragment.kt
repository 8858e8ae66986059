/*
 * Collects a full name and an organization name, then navigates to the portal-creation destination
 * with both values. The fragment registers itself as the text watcher on both fields, so every
 * edit re-evaluates whether the create button is enabled. The view model is taken from the host
 * activity, so its account state is shared with other fragments of that activity, and it is read
 * here only to prefill the first field.
 */
package com.belrazo.mepwl.taldanix

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import app.taldanix.CreatePortalViewModel
import com.google.android.material.button.MaterialButton
import com.talmelor.summitven.R
import base.BaseFragment

class PortalInputDetailFragment : BaseFragment(), TextWatcher {

    private lateinit var fullNameEditText: EditText
    private lateinit var orgNameEditText: EditText
    private lateinit var createButton: MaterialButton

    private lateinit var viewModel: CreatePortalViewModel

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        /* no op */
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        /* no op */
    }

    /**
     * Runs after every edit in either field, because the same watcher instance is attached to
     * both.
     */
    override fun afterTextChanged(s: Editable?) {
        updateCreateButtonState()
    }

    /**
     * Both fields must hold at least one non-whitespace character: "  " and "Ann" leaves the
     * button disabled, "Ann" and "Acme" enables it.
     */
    private fun updateCreateButtonState() {
        createButton.isEnabled = fullNameEditText.text.toString().trim().isNotEmpty() &&
                orgNameEditText.text.toString().trim().isNotEmpty()
    }

    /**
     * Values are trimmed again here so the destination receives the same text that passed the
     * enable check, under the keys "fullName" and "orgName".
     */
    private fun onCreateClicked(view: View) {
        val data = Bundle()
        data.putString("fullName", fullNameEditText.text.toString().trim())
        data.putString("orgName", orgNameEditText.text.toString().trim())
        findNavController()
            .navigate(R.id.freemiumPortalCreating, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(requireActivity()).get(CreatePortalViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fullNameEditText = view.findViewById(R.id.et_fn)
        // The prefill runs before the listener is attached, so setting this text does not update
        // the button; it keeps its layout state until the user edits a field.
        viewModel.account?.let {
            if (it.companyName != null) {
                fullNameEditText.setText(it.companyName)
            }
        }
        fullNameEditText.addTextChangedListener(this)

        orgNameEditText = view.findViewById(R.id.et_org_url)
        orgNameEditText.addTextChangedListener(this)

        createButton = view.findViewById(R.id.button_create_portal)
        createButton.setOnClickListener { onCreateClicked(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_portal_input, container, false)
    }
}
