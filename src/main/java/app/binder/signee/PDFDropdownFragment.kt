/*
 * Shows a list of string choices passed in as a JSON array and returns the one the user picks to
 * the host activity as an activity result. Arguments supply the choices, an optional preselected
 * value and a label. The selection lives in two fragment fields, the chosen string and its row
 * index; adapter rows read them when binding and write them when clicked. The confirm menu button
 * is enabled only while the string is non-empty, and pressing it returns that string and finishes
 * the activity.
 */
package app.binder.signee

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.MenuProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.IdRes
import app.config.LayoutRes
import app.config.MenuRes
import app.config.StringRes
import base.BaseFragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.Gson
import com.belrazo.util.Log
import app.text.StringUtil

class PDFDropdownFragment : BaseFragment() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    private var confirmButton: Button? = null
    private var adapter: ChoiceAdapter? = null
    private lateinit var label: AppCompatTextView

    /**
     * The selected value and its row; -1 means no row shows the check mark. Both are shared by the
     * adapter and the confirm handler.
     */
    private var selectedChoice: String? = ""
    private var selectedIndex: Int = -1

    /**
     * Expects a JSON array of strings; an empty argument or a parse failure yields an empty list,
     * so the screen shows no rows.
     */
    private fun loadChoices(): List<String> {
        val choices = ArrayList<String>();
        val arg: String? = arguments?.getString(ARG_KEY_CHOICES)
        if (!StringUtil.isEmpty(arg)) {
            try {
                choices.addAll(
                    Gson().fromJson(
                        arg,
                        arrayOf<String>()::class.java
                    ).asList()
                )
            } catch (e: Exception) {
                Log.i(TAG, "parse choices data failed")
            }
        }
        return choices
    }

    private fun setupToolbar() {
        // Assumes the host is an AppCompatActivity; the up arrow enabled here is handled in
        // setupMenu.
        if (null != hostActivity) {
            (hostActivity as AppCompatActivity).setSupportActionBar(toolbar)
            (hostActivity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupMenu() {
        // Tied to the view lifecycle, so the provider is removed when the view is destroyed.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onMenuItemSelected(item: MenuItem): Boolean {
                if (item.itemId == android.R.id.home) {
                    // Going up finishes the activity without setting a result.
                    hostActivity?.finish()
                    return true
                }
                return false
            }

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(MenuRes.menu_pdf_dropdown, menu)

                val confirmMeuItem = menu.findItem(IdRes.menu_confirm)
                confirmButton = confirmMeuItem.actionView!!.findViewById(IdRes.btn_confirm) as Button
                confirmButton?.text = getText(StringRes.confirm)
                // Sets the enabled state as soon as the button exists, since a preselected choice
                // may already be present.
                updateConfirmButton()
                confirmButton?.setOnClickListener { onConfirm(it) }
            }
        }, viewLifecycleOwner)
    }

    private fun onConfirm(view: View) {
        val data = Intent()
        // The caller reads the pick under ARG_KEY_NEW_SELECT_CHOICE.
        data.putExtra(ARG_KEY_NEW_SELECT_CHOICE, selectedChoice)
        hostActivity?.setResult(Activity.RESULT_OK, data)
        hostActivity?.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutRes.fragment_pdf_dropdown, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(IdRes.toolbar)
        setupToolbar()
        setupMenu()

        selectedChoice = arguments?.getString(ARG_KEY_CAN_SELECT_CHOICE)
        label = view.findViewById(IdRes.pdf_label)
        // Falls back to a generic prompt when no label argument is given.
        label.text = arguments?.getString(ARG_KEY_LABEL) ?: resources.getString(StringRes.Please_Selecct)
        recyclerView = view.findViewById(IdRes.pdf_options_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        adapter = ChoiceAdapter()
        recyclerView.adapter = adapter
        // Choices are set after selectedChoice is read, so setChoices can find the preselected
        // row.
        adapter?.setChoices(loadChoices())
    }

    private fun updateConfirmButton() {
        confirmButton?.isEnabled = !StringUtil.isEmpty(selectedChoice)
    }

    inner class ChoiceAdapter : RecyclerView.Adapter<ChoiceAdapter.ChoiceViewHolder>() {
        private val choices = ArrayList<String>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoiceViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(LayoutRes.item_pdf_choice, parent, false);
            return ChoiceViewHolder(view);
        }

        fun setChoices(choices: List<String>) {
            this.choices.clear()
            this.choices.addAll(choices)
            // indexOf gives -1 when the preselected value is not in the list, so no row is marked,
            // though the confirm button still follows the stored string. For choices A, B, C and a
            // preset of B the index is 1.
            selectedIndex = this.choices.indexOf(selectedChoice)
            // Rebinds every row so the check mark reflects the new index.
            notifyItemRangeChanged(0, itemCount)
        }

        override fun getItemCount(): Int {
            return choices.size;
        }

        override fun onBindViewHolder(holder: ChoiceViewHolder, position: Int) {
            holder.bind(position)
        }

        inner class ChoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val nameView: AppCompatTextView = itemView.findViewById(IdRes.choice_name)
            private val selectedIcon: AppCompatImageView = itemView.findViewById(IdRes.ic_selected)

            fun bind(pos: Int) {
                val name = choices[pos]
                nameView.text = name
                if (selectedIndex == pos) {
                    selectedIcon.visibility = View.VISIBLE
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space, so row text stays aligned
                    // whether or not the row is selected.
                    selectedIcon.visibility = View.INVISIBLE
                }
                // The listener captures the name and position at bind time; the list only changes
                // in setChoices, which rebinds all rows.
                itemView.setOnClickListener {
                    onChoiceClicked(name, pos)
                }
            }

            private fun onChoiceClicked(choice: String, pos: Int) {
                selectedChoice = choice
                selectedIndex = pos
                // All rows are rebound so the old row loses its mark and the new one gains it;
                // clicking C after B moves the index from 1 to 2.
                notifyItemRangeChanged(0, itemCount)
                updateConfirmButton()
            }
        }
    }

    companion object {
        private val TAG: String = "PDFDropdownFragment"

        const val ARG_KEY_NEW_SELECT_CHOICE = "arg_key_new_select_choice"
        const val ARG_KEY_CAN_SELECT_CHOICE = "arg_key_current_selected_choice"
        const val ARG_KEY_CHOICES = "arg_key_choices"
        const val ARG_KEY_LABEL = "arg_key_label";
    }
}
