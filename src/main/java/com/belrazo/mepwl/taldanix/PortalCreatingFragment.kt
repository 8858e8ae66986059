/*
 * Drives a portal creation screen. It builds a domain from the organization name and asks the
 * activity-scoped CreatePortalViewModel to check it. On success it asks the view model to create
 * the portal and then copy templates, each step started from the previous step's observer. Each
 * finished step posts revealNextStep to the handler, which uncovers one more progress element, and
 * the last one slides the layout up and fades in the final panel. The start button calls doLogin,
 * whose result saves the domain, opens BuildWorkspaceActivity and finishes this activity, and each
 * failure dialog also finishes it.
 */
package com.belrazo.mepwl.taldanix

import android.animation.ObjectAnimator
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.button.MaterialButton
import com.google.android.material.divider.MaterialDivider
import com.google.android.material.imageview.ShapeableImageView
import com.talmelor.summitven.R
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepwl.taldanix.builder.BuildWorkspaceActivity
import analytics.Analytics
import app.taldanix.CreatePortalViewModel
import app.data.Resource
import app.links.LogoProvider
import app.meet.RegistrationInfo
import app.model.OrgGroup
import base.BaseFragment
import app.util.Preferences
import app.util.UserNameUtil
import java.util.UUID
import java.util.regex.Pattern

class PortalCreatingFragment : BaseFragment() {
    /**
     * Scoped to the activity in onCreate, so its step statuses outlive this fragment's view.
     */
    private lateinit var viewModel: CreatePortalViewModel

    private lateinit var rootView: ConstraintLayout
    private lateinit var titleText: AppCompatTextView
    private lateinit var dividerOne: MaterialDivider
    private lateinit var dividerTwo: MaterialDivider
    private lateinit var groupOne: Group
    private lateinit var groupTwo: Group
    private lateinit var groupThree: Group
    private lateinit var groupFour: ConstraintLayout
    private lateinit var stepTwoText: AppCompatTextView
    private lateinit var alphaLayout: View
    private lateinit var orgLogo: ShapeableImageView
    private lateinit var startButton: MaterialButton

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_portal_creating, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity())[CreatePortalViewModel::class.java]
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; the !! throws if that thread
     * has none.
     */
    private val handler = Handler(Looper.myLooper()!!)

    /**
     * One runnable serves every reveal. Each run uncovers a single element, so the number of posts
     * decides how far the progress goes.
     */
    private val runnable = Runnable {
        revealNextStep()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the delayed first reveal and any queued reveals, so none runs after the fragment
        // is destroyed.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootView = view.findViewById(R.id.root_layout)
        titleText = view.findViewById(R.id.tv_create_portal_title)
        dividerOne = view.findViewById(R.id.divider_step_one)
        dividerTwo = view.findViewById(R.id.divider_step_two)
        groupOne = view.findViewById(R.id.group_step_one)
        groupTwo = view.findViewById(R.id.group_step_two)
        groupThree = view.findViewById(R.id.group_step_three)
        groupFour = view.findViewById(R.id.group_step_four)
        stepTwoText = view.findViewById(R.id.tv_step_one)
        alphaLayout = view.findViewById(R.id.sricm_layout)
        orgLogo = view.findViewById(R.id.iv_org_logo)

        // First of six reveals in the normal flow: one here, two after the domain check, two after
        // creation and one after the template copy. These match the six elements revealNextStep
        // uncovers.
        handler.postDelayed(runnable, 1000L)

        val fullName = arguments?.getString("fullName")
        val orgName = arguments?.getString("orgName")
        // A null orgName gives an empty prefix, so the domain starts with "-unit".
        val orgPrefix = orgName?.let { sanitizeOrgName(it) } ?: ""

        // Example: orgName "Acme Co." sanitizes to "AcmeCo", giving "AcmeCo-unit" followed by the
        // suffix resource.
        val desiredDomain = "$orgPrefix-unit${resources.getString(R.string.moxo_domain_suffix)}"
        // A view made again (the screen turned) finds the steps already started in the shared
        // view model: their statuses come back to the observers below and are not started again.
        if (viewModel.domainStatus.value == null) {
            viewModel.checkPortalAvailability(desiredDomain)
        }

        // These observers follow the view lifecycle, and LiveData hands the latest status to a
        // newly attached observer. That replay is why the later steps are guarded by null checks.
        viewModel.loginStatus.observe(viewLifecycleOwner) {
            handleSetupResult(it)
        }
        viewModel.copyStatus.observe(viewLifecycleOwner) {
            handleStepResult(it)
        }
        viewModel.domainStatus.observe(viewLifecycleOwner) {
            handleSignupResult(fullName, orgName, orgPrefix, it)
        }
        viewModel.createStatus.observe(viewLifecycleOwner) {
            handleVersionResult(it)
        }

        startButton = view.findViewById(R.id.btn_get_started)
        startButton.setOnClickListener {
            Analytics.get().track("")
            viewModel.doLogin()
        }
    }

    private fun handleSetupResult(status: Resource<*>) {
        when (status.status) {
            Resource.Status.COMPLETED -> {
                dismissProgress()

                // The login result's data is the base domain; a null value leaves the stored
                // preference untouched.
                val domain = status.data as String?
                if (domain != null) {
                    Preferences.putString(context, "key_pref_app_base_domain", domain)
                }
                startActivity(BuildWorkspaceActivity.createIntent(requireActivity()))
                // Finishing the host activity keeps back navigation from returning to this screen.
                requireActivity().finish()
            }
            Resource.Status.REQUESTING -> {
                showProgress()
            }
            Resource.Status.FAILED -> {
                dismissProgress()
                AndroidUtils.showMessageDialog(requireContext()) {
                    closeOnSetupFailure()
                }
            }
            else -> {}
        }
    }

    /**
     * Any template-copy status, completed or not, reveals one step. In the normal sequence this is
     * the sixth post, which uncovers groupFour and starts the final animation.
     */
    private fun handleStepResult(status: Resource<*>) {
        if (status.status == Resource.Status.COMPLETED) {
            handler.post(runnable)
        } else {
            handler.post(runnable)
        }
    }

    private fun handleSignupResult(
        fullName: String?,
        orgName: String?,
        orgPrefix: String,
        status: Resource<*>,
    ) {
        when (status.status) {
            Resource.Status.COMPLETED -> {
                // status.data is the domain the check accepted, possibly a fallback with a random
                // suffix. First and last names are split from fullName by UserNameUtil.
                val info = RegistrationInfo(
                    UserNameUtil.getFirstName(fullName) ?: "",
                    UserNameUtil.parseLastName(fullName),
                    fullName ?: "",
                    orgName ?: "",
                    status.data as String
                )
                // Two posts uncover the next two hidden elements in chain order.
                handler.post(runnable)
                handler.post(runnable)
                // Skipped when a creation status already exists, as after the view is recreated
                // and this observer receives the replayed domain status.
                if (viewModel.createStatus.value == null) {
                    viewModel.createPortal(info)
                }
            }

            Resource.Status.FAILED -> {
                if (status.code == 409) {
                    // Domain already taken: retry with a random suffix
                    val random = UUID.randomUUID().toString().substring(0, 4)
                    // A UUID's first four characters are hex digits, e.g. "3f9a", giving
                    // "AcmeCo-unit3f9a" plus the suffix. Each further 409 repeats this with a new
                    // value.
                    val fallbackDomain =
                        "$orgPrefix-unit$random${resources.getString(R.string.moxo_domain_suffix)}"
                    viewModel.checkPortalAvailability(fallbackDomain)
                } else {
                    // Any other failure ends the flow once the dialog callback runs.
                    AndroidUtils.showMessageDialog(requireContext()) {
                        closeOnRetryFailure()
                    }
                }
            }

            else -> {}
        }
    }

    private fun handleVersionResult(status: Resource<*>) {
        when (status.status) {
            Resource.Status.COMPLETED -> {
                handler.post(runnable)
                handler.post(runnable)
                // Loads the logo after creation, reading the session's orgId at that point.
                loadOrgLogo()
                val version = AndroidUtils.getVersionName(requireContext(), "6.1.0")
                // Same replay guard as for createPortal, so templates are copied only once per
                // view model.
                if (viewModel.copyStatus.value == null) {
                    viewModel.copyTemplates(version)
                }
            }

            Resource.Status.FAILED -> {
                AndroidUtils.showMessageDialog(requireContext()) {
                    closeOnVersionFailure()
                }
            }
            else -> {}
        }
    }

    private fun closeOnRetryFailure() {
        requireActivity().finish()
    }

    private fun closeOnVersionFailure() {
        requireActivity().finish()
    }

    private fun closeOnSetupFailure() {
        requireActivity().finish()
    }

    private fun revealNextStep() {
        // Each call uncovers only the first hidden element in the chain groupOne, dividerOne,
        // groupTwo, dividerTwo, groupThree, groupFour, and each test requires the previous element
        // to be visible. Once all are visible a call does nothing. The chain advances only if
        // these elements start as GONE.
        if (groupOne.visibility == View.GONE) {
            groupOne.visibility = View.VISIBLE
        } else if (groupOne.visibility == View.VISIBLE && dividerOne.visibility == View.GONE) {
            dividerOne.visibility = View.VISIBLE
        } else if (dividerOne.visibility == View.VISIBLE && groupTwo.visibility == View.GONE) {
            groupTwo.visibility = View.VISIBLE
        } else if (groupTwo.visibility == View.VISIBLE && dividerTwo.visibility == View.GONE) {
            dividerTwo.visibility = View.VISIBLE
        } else if (dividerTwo.visibility == View.VISIBLE && groupThree.visibility == View.GONE) {
            groupThree.visibility = View.VISIBLE
        } else if (groupThree.visibility == View.VISIBLE && groupFour.visibility == View.GONE) {
            groupFour.visibility = View.VISIBLE
            alphaLayout.visibility = View.VISIBLE
            animateStepFour()
        }
    }

    private fun animateStepFour() {
        val array = IntArray(2)
        // Example: if stepTwoText's top sits 600 px from the screen top, the root slides up 600 px
        // over two seconds, which brings that text to the top edge.
        stepTwoText.getLocationOnScreen(array)
        rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        val animator = ObjectAnimator.ofFloat(rootView, "translationY", 0.toFloat(), -array[1].toFloat())
        animator.duration = 2000

        animator.interpolator = LinearInterpolator()
        animator.start()
        // Fades groupFour in over the same two seconds, running alongside the slide.
        val animator2 = ObjectAnimator.ofFloat(groupFour, "alpha", 0.3f, 1.0f)
        animator2.duration = 2000
        animator2.start()

    }

    private fun sanitizeOrgName(input: String): String {
        // Removes every character other than ASCII letters, digits and hyphens, dropping rather
        // than replacing them, e.g. "Café Co" becomes "CafCo". A name made only of symbols yields
        // an empty prefix.
        val pattern = Pattern.compile("[^0-9a-zA-Z-]")
        val matcher = pattern.matcher(input)
        val trimmed = matcher.replaceAll("")
        return trimmed
    }

    private fun loadOrgLogo() {
        val group = OrgGroup(viewModel.session?.orgId)
        val logoUrl = group.mainWhiteSquareLogoUrl
        // A null or empty URL falls back to LogoProvider's default background and group drawable.
        if (!TextUtils.isEmpty(logoUrl)) {
            val options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
            // Glide.with(this) ties the request to the fragment's lifecycle. DiskCacheStrategy.ALL
            // caches both the original and the transformed image.
            Glide.with(this@PortalCreatingFragment)
                .load(logoUrl)
                .apply(options)
                .into(object : CustomTarget<Drawable>() {
                    override fun onLoadCleared(placeholder: Drawable?) {}

                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?,
                    ) {
                        // Removes any background, such as the default one the fallback branch
                        // sets, before showing the loaded logo.
                        orgLogo.setBackgroundDrawable(null)
                        orgLogo.setImageDrawable(resource)
                    }
                })
        } else {
            orgLogo.setBackgroundDrawable(LogoProvider.defaultBackground(requireContext()))
            orgLogo.setImageDrawable(LogoProvider.logoDrawable(requireContext(), group))
        }
    }

    companion object {

    }
}
