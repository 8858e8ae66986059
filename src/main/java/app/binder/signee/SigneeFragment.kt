/*
 * Lets the user pick one signer for a signature file and returns the choice to the calling
 * activity. onViewCreated reads the file and an optional preselected signee from the fragment
 * arguments. It shows a warning when nothing is preselected and fills a SigneeAdapter with the
 * file's ordered signees. A menu provider, registered for the view's lifetime, supplies a confirm
 * button that puts the adapter's selection into the result intent and finishes the activity; the
 * up arrow only finishes it.
 */
package app.binder.signee

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderSigneeVO
import app.model.SigningRequest
import app.config.IdRes
import app.config.LayoutRes
import app.config.MenuRes
import app.config.StringRes
import parcel.ParcelUtils
import base.BaseFragment

class SigneeFragment : BaseFragment() {
    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    private var adapter: SigneeAdapter? = null
    private lateinit var warningLayout: View
    /**
     * Preselected signee from the arguments; it stays null when none is passed, and then the
     * warning is shown.
     */
    private var signee: SigningRequest? = null
    private var doneButton: Button? = null

    /**
     * Requires the host to be an AppCompatActivity. The up arrow enabled here arrives as
     * android.R.id.home in the menu provider.
     */
    private fun setupToolbar() {
        if (hostActivity() != null) {
            (hostActivity() as AppCompatActivity).setSupportActionBar(toolbar)
            (hostActivity() as AppCompatActivity).getSupportActionBar()!!
                .setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupMenuProvider() {
        // Tying the provider to viewLifecycleOwner removes it with the view, so it is not added
        // twice after the view is recreated.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(MenuRes.menu_signee_select, menu)
                val doneItem = menu.findItem(IdRes.action_confirm)
                val button = doneItem.actionView
                // The confirm item's action view must contain btn_confirm; a missing action view
                // throws at the !!.
                doneButton = button!!.findViewById<Button>(IdRes.btn_confirm)
                doneButton?.text = getText(StringRes.select_signee_button)
                // Puts the adapter's current selection under the same BinderSigneeVO key this
                // fragment reads its preselection from. It copies element_id and type through
                // unchanged when present, then finishes the host with RESULT_OK.
                doneButton?.setOnClickListener(View.OnClickListener {
                    val intent = Intent()
                    val vo = BinderSigneeVO()
                    vo.copyFrom(adapter?.selectedSignee)
                    intent.putExtra("BinderSigneeVO", ParcelUtils.wrap(vo))
                    val args = getArguments()
                    if ((args != null) && args.containsKey("element_id")) {
                        intent.putExtra("element_id", args.getString("element_id"))
                    }
                    if ((args != null) && args.containsKey("type")) {
                        intent.putExtra("type", args.getString("type"))
                    }
                    val activity = hostActivity()
                    activity?.setResult(Activity.RESULT_OK, intent)
                    if (hostActivity() != null) {
                        hostActivity()!!.finish()
                    }
                })
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Only the up arrow is consumed; returning false lets other handlers process the
                // remaining items.
                if (menuItem.itemId == android.R.id.home) {
                    val activity = hostActivity()
                    activity?.finish()
                    return true
                }
                return false
            }
        }, viewLifecycleOwner)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById<MaterialToolbar>(IdRes.toolbar)
        setupToolbar()
        setupMenuProvider()
        val unwrapColor: Parcelable?
        val args: Bundle? = getArguments()
        unwrapColor = if (args != null) {
            // From API 33 the class-typed getParcelable overload is used; older versions use the
            // untyped form.
            if (Build.VERSION.SDK_INT >= 33) {
                args.getParcelable("BinderFileVO", Parcelable::class.java)
            } else {
                args.getParcelable("BinderFileVO")
            }
        } else {
            null
        }
        // Arguments must carry a wrapped BinderFileVO, because the non-null cast fails otherwise;
        // its signature file supplies the ordered signees.
        val vo = (ParcelUtils.unwrap(unwrapColor) as BinderFileVO)
        val file = vo.toSignatureFile()
        val signeeVo: BinderSigneeVO?
        val args2: Bundle? = getArguments()
        val unwrapColor1: Parcelable?
        if (args2 != null) {
            unwrapColor1 = if (Build.VERSION.SDK_INT >= 33) {
                args2.getParcelable("BinderSigneeVO", Parcelable::class.java)
            } else {
                args2.getParcelable("BinderSigneeVO")
            }
        } else {
            unwrapColor1 = null
        }
        // The signee is optional: a missing argument gives a null VO and no preselection.
        signeeVo =
            ParcelUtils.unwrap(unwrapColor1) as BinderSigneeVO?
        if (signeeVo != null) {
            signee = signeeVo.toBinderSignee()
        }

        warningLayout = view.findViewById<View>(IdRes.warning_layout)
        if (signee != null) {
            warningLayout.visibility = View.GONE
        } else {
            warningLayout.visibility = View.VISIBLE
        }

        recyclerView = view.findViewById<RecyclerView>(IdRes.signees_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        adapter = SigneeAdapter(requireContext())
        // The binder id is set before setSignees, so binder and owner are already in place when
        // rows first bind.
        adapter!!.setOriginalBinderId(getArguments()?.getString("original_binder_id"))
        recyclerView.adapter = adapter
        val signees: List<SigningRequest> = file.orderedSignees
        // With a null signee the adapter selects the first entry of the list.
        adapter!!.setSignees(signees, signee)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? { // Inflate the layout for this fragment
        return inflater.inflate(LayoutRes.fragment_signee_select, container, false)
    }

    companion object {
    }
}
