/*
 * Shows one conversation member's avatar, badge, name and subtitle, and lets the user resend that
 * member's invitation. onCreate unwraps the UserBinderVO and BinderMemberVO arguments and creates
 * a ResendInvitationPresenter bound to that binder. onViewCreated then finds the views, binds the
 * member and attaches itself as the presenter's view; that order matters because attachView relies
 * on the service created by attachBinder. A resend tap disables the button and passes the member
 * to the presenter. The presenter answers with showContent on success or showEmpty on failure.
 */
package app.conversation

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.links.FeatureChecks
import app.model.BinderMember
import app.util.SnackbarUtils
import app.util.UserNameUtil
import com.belrazo.binder.ui.vo.BinderMemberVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.MXCoverView
import parcel.ParcelUtils
import app.core.AppContext
import mvp.MvpFragment

/**
 * Fragment for resending the invitation to a member.
 */
class ResendInvitationFragment : MvpFragment<MemberPresenter>(), MemberView {

    /**
     * Snackbar anchor used by showContent; assigned in onViewCreated.
     */
    private lateinit var rootLayout: View

    /*
     *  **************************************************
     *                       Views                      *
     *  **************************************************
     */
    private lateinit var toolbar: Toolbar
    private lateinit var coverView: MXCoverView
    private lateinit var badgeView: ImageView
    private lateinit var nameView: TextView
    private lateinit var titleView: TextView
    private lateinit var resendBtn: Button
    private lateinit var copyBtn: Button

    /**
     * Filled in onCreate; while null, bindMember and the resend tap do nothing.
     */
    private var member: BinderMember? = null

    private val mepTag = "MEP"

    /**
     * Must run only after onViewCreated has assigned the lateinit views, or accessing them throws.
     */
    private fun bindMember() {
        member?.run {
            badgeView.visibility = if (FeatureChecks.isShowBadge(this)) {
                View.VISIBLE
            } else {
                View.GONE
            }
            nameView.text = UserNameUtil.getPreferredName(this)
            // The current user's own entry shows the "You" string instead of a subtitle.
            titleView.text = if (isMyself) {
                AppContext.getString(StringRes.You)
            } else {
                FeatureChecks.subtitleFor(this)
            }
            CoverViewHelper.loadItemCover(coverView, this, false)
        }
    }

    private fun onResendClick(view: View) {
        // Disabled before the request so repeated taps cannot send duplicate invitations; only
        // showEmpty re-enables it, so after a success it stays disabled.
        resendBtn.isEnabled = false
        // Resend invitation
        member?.run {
            presenter.onMemberAdded(this)
        }
    }

    private fun onCopyClick(view: View) {
        copyBtn.isEnabled = false
    }

    /**
     * Called by the presenter when the resend succeeded.
     */
    override fun showContent() {
        SnackbarUtils.showSnackbar(rootLayout, AppContext.getString(StringRes.invitation_sent), 0)
    }

    /**
     * Called by the presenter on failure, so the user can try the resend again.
     */
    override fun showEmpty() {
        resendBtn.isEnabled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val userBinderVO = ParcelUtils.unwrap<UserBinderVO>(
            arguments?.let {
                // From API 33 the typed getParcelable overload is used; older releases fall back
                // to the deprecated untyped one. Both read the same key.
                if (Build.VERSION.SDK_INT >= 33) {
                    it.getParcelable("UserBinderVO", Parcelable::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable<Parcelable>("UserBinderVO")
                }
            }
        )
        member = ParcelUtils.unwrap<BinderMemberVO>(
            arguments?.let {
                if (Build.VERSION.SDK_INT >= 33) {
                    it.getParcelable("BinderMemberVO", Parcelable::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    it.getParcelable<Parcelable>("BinderMemberVO")
                }
            }
        ).toBinderMember()

        // The presenter is created and given its binder here, before onViewCreated calls
        // attachView.
        presenter = ResendInvitationPresenter().also {
            it.attachBinder(userBinderVO.toUserBinder())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts like the back button.
        if (item.itemId == android.R.id.home) {
            requireActivity().onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootLayout = view.findViewById(IdRes.root_layout)
        toolbar = view.findViewById(IdRes.toolbar)
        (activity as? AppCompatActivity)?.also {
            it.setSupportActionBar(toolbar)
            val actionBar = it.supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                setHasOptionsMenu(true)
            }
        }

        coverView = view.findViewById(IdRes.conversation_member_avatar)
        badgeView = view.findViewById(IdRes.conversation_member_badge)
        nameView = view.findViewById(IdRes.conversation_member_name)
        titleView = view.findViewById(IdRes.conversation_member_title)
        resendBtn = view.findViewById(IdRes.btn_resend_invitation)
        resendBtn.setOnClickListener { onResendClick(it) }
        copyBtn = view.findViewById(IdRes.btn_copy_link)
        copyBtn.setOnClickListener { onCopyClick(it) }

        // The member is bound after every view is found, and the presenter is attached last so its
        // callbacks find the views ready.
        bindMember()
        presenter.attachView(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutRes.fragment_resend_invitation, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
