/*
 * Shows the portal domains found for an email or phone number and lets the user pick one to sign
 * in to. `newInstance` stores the identifier under either the email or the phone key, along with
 * the domain list. `onCreate` turns each domain into a `Group2` and keeps only those whose suffix
 * passes `FeatureUtils`. `onViewCreated` then fills the list or shows an empty state.
 * `PortalAdapter` gets this fragment as its listener, so a tap reaches `onAccountSelected`, which
 * opens either the add-account flow or the onboarding login. The list must be filled in `onCreate`
 * before `onViewCreated` reads it.
 */
package com.belrazo.mepwl.login

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import theme.ThemeColors
import cf.FeatureUtils
import com.talmelor.summitven.R
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.util.Log
import app.core.ClientFactory
import app.model.Group2
import app.config.AppServices
import app.links.AccountLauncher
import base.BaseFragment
import com.belrazo.binder.ui.util.ActivityNavigator
import java.util.ArrayList

class YourPortalsFragment : BaseFragment(), AccountSelectListener {

    /**
     * Filled only in `onCreate` and read by the view setup. Domains that fail the suffix check
     * never get in.
     */
    private val portals = mutableListOf<Group2>()

    /**
     * Email wins when non-empty. With `newInstance(id, true, list)` only the phone key is set, so
     * email is null and the phone is returned. If neither key is set, the result is null.
     */
    private fun getEmailOrPhone(): String? {
        val email = arguments?.getString(KEY_EMAIL)
        val phone = arguments?.getString(KEY_PHONE)
        return if (!email.isNullOrEmpty()) email else phone
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { bundle ->
            val domainList = bundle.getStringArrayList(KEY_PORTALS)!!
            for (domain in domainList) {
                val portal = Group2(ClientFactory.getClient(), domain)
                // A domain whose suffix does not match is logged and dropped, so with 3 domains
                // and 1 mismatch the list shows 2.
                if (FeatureUtils.isDomainSuffixMatched(context, portal.orgDomain)) {
                    portals.add(portal)
                } else {
                    Log.w(TAG, "Domain {}'s suffix is not matched", portal.orgDomain)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_your_portals, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(R.id.your_portals_toolbar)
        toolbar.setNavigationOnClickListener { onToolbarNavigationClick(it) }

        val titleText = view.findViewById<TextView>(R.id.your_portals_title)
        val subtitleText = view.findViewById<TextView>(R.id.tv_your_portals_subtitle)

        val tryDiffGroup = view.findViewById<Group>(R.id.group_try_diff)

        val portalRecycleView = view.findViewById<RecyclerView>(R.id.rv_portals)
        portalRecycleView.layoutManager = LinearLayoutManager(context)
        // Uses `PortalListDivider`, so the last row gets no divider space.
        portalRecycleView.addItemDecoration(PortalListDivider(context).apply {
            setDrawable(resources.getDrawable(R.drawable.portal_list_divider))
        })

        portalRecycleView.isNestedScrollingEnabled = false
        val adapter = PortalAdapter(context, this)
        portalRecycleView.adapter = adapter

        // With nothing left after filtering, the list and the "try different" group are hidden.
        // The title and subtitle switch to the not-found texts.
        if (portals.isEmpty()) {
            titleText.setText(R.string.no_portals_found)
            subtitleText.setText(R.string.could_not_find_any_portal_urls)
            portalRecycleView.visibility = View.GONE
            tryDiffGroup.visibility = View.GONE
        } else {
            titleText.setText(R.string.your_portals)
            // The subtitle is filled with the email or phone from the arguments.
            subtitleText.text =
                getString(R.string.your_portals_subtitle, getEmailOrPhone())
            portalRecycleView.visibility = View.VISIBLE
            tryDiffGroup.visibility = View.VISIBLE
        }

        // The adapter gets the list even when it is empty, which leaves it with no rows.
        adapter.setPortals(portals)

        val tryDiffText = view.findViewById<TextView>(R.id.tv_try_diff)
        tryDiffText.setTextColor(ThemeColors.getInstance().getPrimaryColor())

        tryDiffText.setOnClickListener { onTryDifferentClick(it) }
    }

    private fun onTryDifferentClick(view: View) {
        val activity = activity
        // Prefers the activity's own `navigateBack` when it implements `OnBackPressedListener`.
        // Otherwise it sends a back press through the dispatcher.
        if (activity is OnBackPressedListener) {
            activity.navigateBack()
        } else {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun onToolbarNavigationClick(view: View) {
        // Does nothing if the fragment is already detached.
        activity?.onBackPressed()
    }

    override fun onAccountSelected(group: Group2) {
        Log.d(TAG, "onPortalClicked: ")

        // Both multi-account support and permission to add an account are needed for the
        // add-account path. Either way, the back stack is first popped to the target activity and
        // then a new session is created from the chosen group.
        if (FeatureUtils.isMultiAccountSupported() && AppServices.canAddAccount()) {
            ActivityNavigator.getInstance().popTo(AddAccountActivity::class.java)

            AccountLauncher.launch(
                context,
                group.orgDomain, group.newSession(),
                null, null, null,
                false, true
            )
        } else {
            ActivityNavigator.getInstance().popTo(OnBoardingActivity::class.java)

            startActivity(
                OnBoardingActivity.createLoginIntent(
                    context, group.orgDomain, group.newSession(),
                    null, null, false, true, null, true
                )
            )
        }
    }

    /**
     * `DividerItemDecoration` is extended only to change the spacing for the last item.
     */
    class PortalListDivider(context: Context?) :
        DividerItemDecoration(context, DividerItemDecoration.VERTICAL) {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // No divider below the last item
            if (parent.getChildAdapterPosition(view) == state.itemCount - 1) {
                outRect.setEmpty()
            } else {
                super.getItemOffsets(outRect, view, parent, state)
            }
        }
    }

    companion object {
        private const val KEY_EMAIL = "email"
        private const val KEY_PHONE = "phone"
        private const val KEY_PORTALS = "portals"

        private const val TAG = "YourPortalsFragment"

        /**
         * `isPhoneNumber` decides which key holds `accountId`, so only one of the email and phone
         * keys is set.
         */
        @JvmStatic
        fun newInstance(
            accountId: String, isPhoneNumber: Boolean, groupIdList: ArrayList<String>
        ): YourPortalsFragment {
            val fragment = YourPortalsFragment()
            val argument = Bundle()
            if (isPhoneNumber) {
                argument.putString(KEY_PHONE, accountId)
            } else {
                argument.putString(KEY_EMAIL, accountId)
            }
            argument.putStringArrayList(KEY_PORTALS, groupIdList)
            fragment.arguments = argument
            return fragment
        }
    }
}
