/*
 * Builds a read-only preview cover for a workflow being created: a branding logo, the current
 * account's name, title and avatar, a welcome text, the topic, today's date, member avatars and up
 * to three workflow steps. All flow data comes from a CreateFlowViewModel scoped to the host
 * activity, so the cover shows whatever the activity has put there. onCreateView only inflates the
 * layout. onViewCreated binds every view, fills the synchronous parts, and starts two asynchronous
 * loads (the logo download and the user list) whose callbacks write into already-bound views.
 * renderSteps sorts the binder's workflow steps by order number and inflates one row per listed
 * step.
 */
package app.flow

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import base.BaseFragment
import app.branding.LogoCache
import color.ColorUtils2
import app.config.AppPlurals
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.config.ColorRes
import app.core.AppContext
import app.meet.ResultCallback
import app.meet.SessionManager
import app.model.Account2
import app.model.BinderEntity
import app.model.Item
import app.model.User
import app.model.UserBinder
import app.model.WorkflowStep
import app.links.BaseListFragment
import app.util.LogoGenerator
import app.util.UserNameUtil
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.MXCoverView
import com.belrazo.util.Log

class FlowCoverFragment : BaseFragment() {

    /**
     * Taken from the activity's ViewModelProvider in onViewCreated, so it must not be read before
     * that call.
     */
    private lateinit var viewModel: CreateFlowViewModel

    private lateinit var logo: ImageView
    private lateinit var nameText: TextView
    private lateinit var titleText: TextView

    private lateinit var avatarView: MXCoverView
    private lateinit var welcomeMsg: TextView

    private lateinit var cover: MXCoverView
    private lateinit var binderTitle: TextView
    private lateinit var timeTv: TextView
    private lateinit var userAvatarListView: MXCoverView

    private lateinit var stepCountTv: TextView
    private lateinit var moreCountTv: TextView
    private lateinit var stepsLayout: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated with attachToRoot false because the fragment adds the returned view
        // to the container itself. The view is also stored in rootView, which is inherited from
        // BaseFragment.
        val root = inflater.inflate(LayoutRes.G1, container, false)
        rootView = root
        return root
    }

    /**
     * Fallback used when the logo download fails. It draws a colored rectangle logo from the
     * group's display name, using a color resolved through the logo view.
     */
    private fun generateColoredRectLogo() {
        val logoName = AppContext.getInstance().groupManager.groupObject.displayName
        val logoBitmap = LogoGenerator.generateColorRectLogo(
            logoName, ColorUtils2.resolveColor(
                logo, ColorRes.m
            )
        )
        setLogoBitmap(logoBitmap)
    }

    /**
     * A non-empty cached path is decoded directly. Otherwise the logo is downloaded: on success
     * the downloaded file is decoded, and on failure a logo is generated locally. A success
     * callback with a null path leaves the logo unchanged.
     */
    private fun showColoredRectLogo() {
        Log.d(TAG, "showColoredRectLogo: ")
        val logoPath: String? = LogoCache.getInstance().coloredRectLogoPath
        if (TextUtils.isEmpty(logoPath)) {
            LogoCache.getInstance()
                .downloadColoredRectMainLogo(object : BinderEntity.DownloadCallback {
                    override fun onDownloadSucceeded(requestId: String, path: String?) {
                        if (path != null) {
                            val logoBitmap = BitmapFactory.decodeFile(path)
                            setLogoBitmap(logoBitmap)
                        }
                    }

                    override fun onDownloadProgress(requestId: String, l: Long, l1: Long) {}
                    // The error code and message are only logged before falling back to a locally
                    // generated logo.
                    override fun onDownloadFailed(requestId: String, i: Int, s1: String?) {
                        Log.e(
                            TAG,
                            "downloadColoredRectMainLogo errorCode=" + i + ",errorMessage=" + s1
                        )
                        generateColoredRectLogo()
                    }
                })
        } else {
            val logoBitmap = BitmapFactory.decodeFile(logoPath)
            setLogoBitmap(logoBitmap)
        }
    }

    private fun setLogoBitmap(logoBitmap: Bitmap) {
        logo.setImageBitmap(logoBitmap)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)
        logo = view.findViewById(IdRes.il)
        // logo is assigned just above this call because both branches of showColoredRectLogo,
        // including the asynchronous callbacks, write into it.
        showColoredRectLogo()

        nameText = view.findViewById(IdRes.KC)
        titleText = view.findViewById(IdRes.gF)
        avatarView = view.findViewById(IdRes.I7)
        welcomeMsg = view.findViewById(IdRes.YF)
        // A null or empty description falls back to the default welcome string.
        if(!TextUtils.isEmpty(viewModel.description)){
            welcomeMsg.text = viewModel.description
        }else{
            welcomeMsg.text = getString(StringRes.hx)
        }
        val currentUser: Account2 = SessionManager.getInstance().getCurrentAccount()
        nameText.text = UserNameUtil.getPlainName(currentUser)
        val title: String? = BaseListFragment.getTitle(currentUser)
        if (!TextUtils.isEmpty(title)) {
            titleText.visibility = View.VISIBLE
            titleText.text = title
        } else {
            // GONE rather than INVISIBLE, so an account without a title leaves no blank line.
            titleText.visibility = View.GONE
        }
        CoverViewHelper.loadItemCover(avatarView, currentUser, false)

        cover = view.findViewById(IdRes.w7)

        binderTitle = view.findViewById(IdRes.uB)
        binderTitle.text = viewModel.topic
        timeTv = view.findViewById(IdRes.XE)


        // The date shown is the current time at view creation, not a stored date. It shows an
        // abbreviated date that includes the year.
        val cal = DateUtils.formatDateTime(
            context,
            System.currentTimeMillis(),
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_ALL
        )
        timeTv.text = cal

        userAvatarListView = view.findViewById(IdRes.b0)

        stepCountTv = view.findViewById(IdRes.FE)
        moreCountTv = view.findViewById(IdRes.GC)
        stepsLayout = view.findViewById(IdRes.sk)

        // With no binder, the cover image and the step section keep whatever the layout defines.
        val binder = viewModel.binder
        if (binder != null) {
            CoverViewHelper.loadBinderCoverSimple(cover, binder)
            renderSteps(binder)
        }

        // At most four avatars are shown. An error is ignored, which leaves the avatar list
        // unfilled.
        viewModel.loadAllUsers(object : ResultCallback<List<User>> {
            override fun onSuccess(result: List<User>?) {
                CoverViewHelper.loadLimitedItems(userAvatarListView, result!!, false, 4)
            }

            override fun onError3(errorCode: Int, message: String?) {
            }

        })
    }

    /**
     * Clearing the rows and resetting visibility first means a repeated call replaces the rows
     * instead of appending duplicates.
     */
    private fun renderSteps(binder: UserBinder) {
        stepsLayout.removeAllViews()
        // INVISIBLE keeps the space of the "more" text even when it has nothing to show.
        moreCountTv.visibility = View.INVISIBLE
        stepCountTv.visibility = View.GONE

        // Without a workflow, the count and "more" views stay hidden as reset above.
        val wf = binder.workflow ?: return

        // sortedWith returns a new list and is stable, so steps with equal order numbers keep
        // their original relative order.
        val steps = wf.steps.sortedWith(StepComparator())
        if (steps.isEmpty()) {
            stepCountTv.visibility = View.GONE
            return
        }

        stepCountTv.visibility = View.VISIBLE
        // The plural form is chosen from steps.size, and the same number is passed as the format
        // argument.
        stepCountTv.text = resources.getQuantityString(
            AppPlurals.f,
            steps.size,
            steps.size
        )

        // Only the first three steps are listed; the rest are summarized in moreCountTv
        if (steps.size > 3) {
            moreCountTv.visibility = View.VISIBLE
            // For example, 5 steps list rows 1 to 3, and the remaining 2 are passed to this
            // string.
            moreCountTv.text = resources.getString(StringRes.Tw, steps.size - 3)
        }

        steps.forEachIndexed { index, step ->
            if (index >= 3) return@forEachIndexed

            // The row is inflated without a parent, so addView gives it the LinearLayout's default
            // layout params.
            val item = LayoutInflater.from(requireContext())
                .inflate(LayoutRes.V4, null)

            item.findViewById<TextView>(IdRes.gF).text = step.stepName

            val numberTv = item.findViewById<TextView>(IdRes.JB)
            val checkIcon = item.findViewById<ImageView>(IdRes.Df)

            // A completed workflow shows a check on every row. Otherwise each row shows its
            // 1-based position in the sorted list, not its orderNumber.
            if(wf.isCompleted){
                numberTv.visibility = View.GONE
                checkIcon.visibility = View.VISIBLE
            }else{
                numberTv.visibility = View.VISIBLE
                checkIcon.visibility = View.GONE
                numberTv.text = "%d".format(index + 1)
            }

            stepsLayout.addView(item)
        }
    }


    /**
     * Orders steps by orderNumber ascending.
     */
    private class StepComparator : Comparator<WorkflowStep> {
        override fun compare(o1: WorkflowStep, o2: WorkflowStep): Int {
            return compareValues(o1.orderNumber, o2.orderNumber)
        }
    }

    companion object {
        private const val TAG = "FlowCoverFragment"
    }
}
