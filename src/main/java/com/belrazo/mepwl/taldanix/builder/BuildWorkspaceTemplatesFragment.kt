/*
 * Shows sample workspace templates in a swipeable pager with a row of dots that tracks the current
 * page. The view model, shared with the host activity, supplies both the template organization id
 * and an observable templates resource. On view creation the fragment resolves an organization id,
 * asks the view model to load templates for it, and shows placeholder pages until a completed
 * result arrives. That result replaces the pager adapter, drops one fixed workflow name and builds
 * a dot adapter sized to the remaining list. Skip records the choice through FeatureFlags and
 * closes the whole activity.
 */
package com.belrazo.mepwl.taldanix.builder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.config.FeatureFlags
import app.model.UserBinder
import app.workspace.template.BuildWorkspaceTemplatePreviewFragment
import app.workspace.template.BuildWorkspaceViewModel
import com.google.android.material.button.MaterialButton
import com.talmelor.summitven.R
import com.belrazo.binder.ui.util.AndroidUtils
import app.core.AppContext
import color.ColorUtils2
import app.data.Resource
import app.text.StringUtil
import base.BaseFragment
import kotlin.math.abs

class BuildWorkspaceTemplatesFragment : BaseFragment() {

    private lateinit var viewModel: BuildWorkspaceViewModel
    private lateinit var skipButton: MaterialButton
    private lateinit var dotsRecyclerview: RecyclerView
    /**
     * Stays null until templates complete, so page-selection callbacks before then update nothing.
     */
    private var dotsAdapter: DotsAdapter? = null

    private lateinit var pagerAdapter: TemplatePagerAdapter

    private fun onSkipClicked(view: View) {
        FeatureFlags.markSkipped(requireActivity())
        requireActivity().finish()
    }

    /**
     * Only the COMPLETED status is handled, so any other status leaves the current pages and dots
     * as they are.
     */
    private fun onTemplatesStateChanged(
        viewPager: ViewPager2,
        resource: Resource<List<UserBinder>>
    ) {
        if (resource.status == Resource.Status.COMPLETED) {
            // A fresh adapter replaces the placeholder one instead of filling it in.
            pagerAdapter = TemplatePagerAdapter(requireActivity())
            viewPager.adapter = pagerAdapter
            val tmpList = mutableListOf<UserBinder>()
            resource.data.forEach {
                val name: String? = it.workflow?.name
                // A template whose workflow or workflow name is null gives a null name, so it is
                // kept.
                if (name != "[Signup] Client Service Project - [Client Name]") {
                    tmpList.add(it)
                }
            }
            val templates = tmpList.toList()
            pagerAdapter.setTemplates(templates)

            viewPager.setPageTransformer(ZoomPageTransformer())
            // Dot count equals the filtered list, so it matches the pager pages once templates are
            // set, unless the list is empty.
            dotsAdapter = DotsAdapter(templates.size)
            dotsRecyclerview.adapter = dotsAdapter
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(BuildWorkspaceViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        skipButton = view.findViewById(R.id.btn_skip)
        skipButton.setOnClickListener { onSkipClicked(it) }

        dotsRecyclerview = view.findViewById(R.id.dot_recyclerview)
        dotsRecyclerview.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        pagerAdapter = TemplatePagerAdapter(requireActivity())
        val viewPager = view.findViewById<ViewPager2>(R.id.viewPager)
        // Keeps up to three pages on each side of the current one attached, so neighbors stay
        // built and visible while the transformer shrinks and fades them.
        viewPager.offscreenPageLimit = 3
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                dotsAdapter?.setSelectedPosition(position)
            }
        })
        viewPager.adapter = pagerAdapter
        viewPager.setPageTransformer(ZoomPageTransformer())

        viewModel.templates.observe(viewLifecycleOwner) {
            onTemplatesStateChanged(viewPager, it)
        }
        // An id from the launching intent wins; otherwise one is taken from the session config for
        // the app version, and if that yields null no load is requested and the placeholders
        // remain.
        val otherOrgId = if (StringUtil.isEmpty(viewModel.templateOrgId)) {
            val sysConf = AppContext.getInstance().session.config
            sysConf.getOrgIdForVersion(AndroidUtils.getAppVersion(requireContext(), "6.1.0"))
        } else {
            viewModel.templateOrgId
        }
        if (otherOrgId != null) {
            viewModel.filterTemplateListWithSignup(otherOrgId)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_build_workspace_templates, container, false)
    }

    inner class TemplatePagerAdapter(fragmentActivity: FragmentActivity) :
        FragmentStateAdapter(fragmentActivity) {
        private val items = mutableListOf<UserBinder>()

        fun setTemplates(templates: List<UserBinder>) {
            items.clear()
            items.addAll(templates)
            notifyDataSetChanged()
        }

        /**
         * With no templates, three placeholder pages are reported, each built with a null template
         * in createFragment.
         */
        override fun getItemCount(): Int {
            return if (items.isEmpty()) {
                3
            } else {
                items.size
            }
        }

        override fun createFragment(position: Int): Fragment {
            return if (items.isEmpty()) {
                BuildWorkspaceTemplatePreviewFragment.newInstance(null)
            } else {
                BuildWorkspaceTemplatePreviewFragment.newInstance(items[position])
            }
        }
    }

    class ZoomPageTransformer : ViewPager2.PageTransformer {
        /**
         * Position is 0 for the centered page and moves toward plus or minus 1 for its neighbors.
         * At 0.5 the scale is max(0.9, 0.5) = 0.9 and the alpha max(0.5, 0.5) = 0.5; the scaled
         * width is 0.9w, so translationX is -(0.9w - 0.81w) / 2 = -0.045w. At 0 the scale is 1 and
         * both translations are 0.
         */
        override fun transformPage(page: View, position: Float) {
            val MIN_SCALE = 0.9f
            val MIN_ALPHA = 0.5f
            val scaleFactor: Float = MIN_SCALE.coerceAtLeast(1 - abs(position))
            val alphaFactor: Float = MIN_ALPHA.coerceAtLeast(1 - abs(position))

            page.scaleX = scaleFactor
            page.scaleY = scaleFactor
            page.alpha = alphaFactor

            val pageWidth = page.width * scaleFactor
            val pageHeight = page.height * scaleFactor

            page.translationX = if (position < 0) {
                (pageWidth - pageWidth * scaleFactor) / 2
            } else {
                -(pageWidth - pageWidth * scaleFactor) / 2
            }

            page.translationY = (pageHeight - pageHeight * scaleFactor) / 2
        }
    }

    inner class DotsAdapter(
        private val dotCount: Int
    ) : RecyclerView.Adapter<DotsAdapter.DotViewHolder>() {

        private var selectedPosition = 0

        /**
         * Rebinds every dot, so the old and new selected dots both refresh their tint.
         */
        fun setSelectedPosition(position: Int) {
            selectedPosition = position
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DotViewHolder {
            val view =
                layoutInflater.inflate(R.layout.item_build_workspace_dot, parent, false)
            return DotViewHolder(view)
        }

        /**
         * The selected dot uses colorOnSurfaceVariant and the others colorSurfaceVariant, resolved
         * from the theme each time a dot is bound.
         */
        override fun onBindViewHolder(holder: DotViewHolder, position: Int) {
            if (position == selectedPosition) {
                holder.dotImage.setColorFilter(
                    ColorUtils2.resolveColor(holder.dotImage, R.attr.colorOnSurfaceVariant))
            } else {
                holder.dotImage.setColorFilter(
                    ColorUtils2.resolveColor(holder.dotImage, R.attr.colorSurfaceVariant))
            }
        }

        override fun getItemCount(): Int {
            return dotCount
        }

        inner class DotViewHolder(
            itemView: View
        ) : RecyclerView.ViewHolder(itemView) {
            val dotImage: AppCompatImageView = itemView.findViewById(R.id.dot_image)
        }
    }
}
