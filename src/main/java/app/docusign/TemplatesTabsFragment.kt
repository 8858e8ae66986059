/*
 * Hosts a two-page ViewPager2 with tab headers: page 0 is a DSFoldersFragment given this
 * fragment's arguments, and page 1 is a DSAccountFragment. TabLayoutMediator keeps the tabs and
 * pages in step and asks configureTab for each tab's title.
 */
package app.docusign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import base.BaseFragment
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes

class TemplatesTabsFragment : BaseFragment() {

    private lateinit var tabLayout: TabLayout

    private lateinit var viewPager: ViewPager2

    private lateinit var viewModel: DSTemplateListViewModel

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        viewModel =
            ViewModelProvider(requireActivity()).get(DSTemplateListViewModel::class.java)

        tabLayout = view.findViewById(IdRes.nw)
        viewPager = view.findViewById(IdRes.pH)
        // Built from this fragment, so the page fragments belong to its child FragmentManager
        // and lifecycle. This fragment's own arguments go only to the folders page.
        viewPager.adapter = TabsPagerAdapter(this, arguments)

        // attach() creates one tab per adapter page and calls the lambda for each, so the tab
        // count follows getItemCount.
        TabLayoutMediator(
            tabLayout,
            viewPager
        ) { tab, position ->
            configureTab(
                tab,
                position
            )
        }.attach()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(LayoutRes.q1, container, false)

    /**
     * Titles only positions 0 and 1, matching the two pages the adapter creates; any further
     * position would get an untitled tab.
     */
    private fun configureTab(
        tab: TabLayout.Tab,
        position: Int
    ) {
        if (position == 0) {
            tab.text = getString(StringRes.jp)
        } else if (position == 1) {
            tab.text = getString(StringRes.g)
        }
    }

    class TabsPagerAdapter(
        fragment: Fragment,
        private val args: Bundle?
    ) :
        FragmentStateAdapter(fragment) {

        /**
         * Position 0 builds the folders page with the stored arguments; every other position, here
         * only 1, builds the account page.
         */
        override fun createFragment(position: Int): Fragment {
            return if (position == 0) {
                DSFoldersFragment.newInstance(args)
            } else {
                DSAccountFragment()
            }
        }

        /**
         * Must stay in step with createFragment and configureTab, which handle only positions 0
         * and 1.
         */
        override fun getItemCount(): Int {
            return 2
        }
    }

    companion object {
        /**
         * Sets a non-null, empty Bundle, so the folders page receives arguments and copies them
         * into the intents it starts.
         */
        fun newInstance(): TemplatesTabsFragment {
            val args = Bundle()
            val fragment = TemplatesTabsFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
