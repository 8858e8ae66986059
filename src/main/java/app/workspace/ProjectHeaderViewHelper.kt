/*
 * Binds a project header layout: title and subtitle text, a banner image, a cover image, and two
 * avatar strips that split members into a clients group and an internal group. The constructor
 * looks up each view once and wires the click handlers. Title and subtitle taps open a dialog only
 * when one of the texts is ellipsized, while the member strips, divider and share button go to the
 * caller's listener. Banner loading first shows a tinted placeholder bitmap and then replaces it
 * with a downloaded file or a default banner. release() recycles that shared placeholder, so it
 * must come after the last banner load.
 */
package app.workspace

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.text.Layout
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.divider.MaterialDivider
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.MXCoverView

import app.model.BinderMember
import model.FileDownloader.DownloadCallback
import app.model.Participant
import app.model.Room
import app.model.User
import app.model.UserBinder
import app.model.Workflow

import app.R

import app.util.WorkflowUtil

import color.ColorUtils2

import user.UserManager

import dialog.AlertDialogBuilder

/**
 * A null memberClickListener is passed as is to the four member-related views, so they get no
 * click handler.
 */
class ProjectHeaderViewHelper(
    private val context: Context,
    itemView: ViewGroup,
    memberClickListener: View.OnClickListener? = null,
) {

    private val bannerView: ImageView = itemView.findViewById(R.id.banner)
    private val coverView: MXCoverView = itemView.findViewById(R.id.cover)
    private val titleView: TextView = itemView.findViewById(R.id.title)
    private val subtitleView: TextView = itemView.findViewById(R.id.subtitle)
    private val shareButton: Button = itemView.findViewById(R.id.btn_share)
    private val redDotView: View = itemView.findViewById(R.id.iv_red_dot)
    private val requestsBadge: ImageView = itemView.findViewById(R.id.iv_requests_badge)

    private val clientsCoverView: MXCoverView = itemView.findViewById(R.id.clients_cover)
    private val divider: MaterialDivider = itemView.findViewById(R.id.divider)
    private val internalCoverView: MXCoverView = itemView.findViewById(R.id.internal_cover)

    /**
     * Built on first use as a 20×20 fill of the accent color at alpha 30 of 255, shown while a
     * banner loads. The color is resolved through bannerView.
     */
    private val placeholderBitmap by lazy {
        val bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)
        bitmap.setHasAlpha(true)
        val accentColor = ColorUtils2.getColor(bannerView, R.color.accent_color)
        val r = Color.red(accentColor)
        val g = Color.green(accentColor)
        val b = Color.blue(accentColor)
        bitmap.eraseColor(Color.argb(30, r, g, b))
        bitmap
    }

    private val defaultComparator = Comparator<User> { user1, user2 ->
        compareMembers(user1, user2)
    }
    /**
     * Used only for the clients strip; defaultComparator orders the internal strip.
     */
    private val flaggedFirstComparator = Comparator<User> { user1, user2 ->
        compareMembersByRole(user1, user2)
    }

    private var popupWindow: PopupWindow? = null
    private var dialog: AlertDialog? = null

    init {
        titleView.setOnClickListener {
            onTitleClicked(it)
        }
        subtitleView.setOnClickListener {
            onSubtitleClicked(it)
        }
        clientsCoverView.setOnClickListener(memberClickListener)
        internalCoverView.setOnClickListener(memberClickListener)
        divider.setOnClickListener(memberClickListener)
        shareButton.setOnClickListener(memberClickListener)
    }

    private fun resolveDefaultBannerRes(): Int = R.drawable.default_banner

    /**
     * Without a stored default banner id, this downloads the banner and shows the file on success
     * or the bundled drawable on failure. Otherwise it loads the id straight through Glide. Both
     * paths skip loading when the host Activity is finishing or destroyed.
     */
    private fun loadDefaultBanner() {
        val defaultBannerId = UserManager.getInstance().getDefaultBanner()
        if (TextUtils.isEmpty(defaultBannerId)) {
            UserManager.getInstance().downloadDefaultBanner(object : DownloadCallback {
                override fun onProgress(requestId: String?, const: Long, total: Long) {
                }

                override fun onFailure(requestId: String?, code: Int, message: String?) {
                    bannerView.setImageResource(resolveDefaultBannerRes())
                }

                override fun onSuccess(requestId: String?, filePath: String?) {
                    if (context is Activity) {
                        if (context.isFinishing || context.isDestroyed) {
                            Log.i("ProjectHeaderViewHelper", "activity is destroy")
                            return
                        }
                    }
                    Glide.with(bannerView).load(filePath).into(bannerView)
                }
            })
        } else {
            try {
                if (context is Activity) {
                    if (context.isFinishing || context.isDestroyed) {
                        Log.i("ProjectHeaderViewHelper", "activity is destroy")
                        return
                    }
                }
                Glide.with(bannerView).load(defaultBannerId).into(bannerView)
            } catch (e: IllegalArgumentException) {
                Log.w("ProjectHeaderViewHelper", "loadBanner: $e")
            }
        }
    }

    /**
     * Order: the current user first. Then, for two BinderMember values, active before inactive,
     * and among two active ones, those neither suspended nor disabled first. Everything else falls
     * back to case-insensitive name order. Example: active "Bo" against active, suspended "Al"
     * returns -1, so Bo comes before Al despite the name.
     */
    private fun compareMembers(user1: User, user2: User): Int {
        if (user1.isMyself2()) {
            return -1
        }

        if (user2.isMyself2()) {
            return 1
        }

        if (user1 is BinderMember && user2 is BinderMember) {
            if (user1.isActive && !user2.isActive) {
                return -1
            } else if (!user1.isActive && user2.isActive) {
                return 1
            }

            if (user1.isActive && user2.isActive) {
                if ((user1.isSuspended || user1.isDisabled)
                    && (!user2.isSuspended && !user2.isDisabled)
                ) {
                    return 1
                } else if ((!user1.isSuspended && !user1.isDisabled)
                    && (user2.isSuspended || user2.isDisabled)
                ) {
                    return -1
                }
            }
        }

        val name1 = user1.name
        val name2 = user2.name

        return name1.compareTo(name2, true)
    }

    /**
     * Placeholder-id users come before registered ones. Ties go to defaultComparator, so inside
     * each group the rules of compareMembers apply.
     */
    private fun compareMembersByRole(user1: User, user2: User): Int {
        val isInvited1 = user1.isPlaceholderId()
        val isInvited2 = user2.isPlaceholderId()
        if (isInvited1 && !isInvited2) {
            return -1
        }

        if (isInvited2 && !isInvited1) {
            return 1
        }

        return defaultComparator.compare(user1, user2)
    }

    /**
     * Shows the full title as the custom dialog title and the full subtitle as the message. The
     * dialog is stored in dialog so that dismissDialog can close it.
     */
    private fun showTitleDialog() {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.room_dialog_title, null)
        val textView = view.findViewById<TextView>(R.id.textview)
        textView.text = titleView.text.toString()
        dialog = AlertDialogBuilder(context)
            .setCustomTitle(view)
            .setMessage(subtitleView.text.toString())
            .setPositiveButton(R.string.Done, null)
            .show()
    }

    /**
     * Opens the dialog when either the title or the subtitle is cut off, and does nothing when
     * both fit.
     */
    private fun onTitleClicked(view: View) {
        val titleView = view as TextView
        val ell1 = isEllipsized(titleView)
        val ell2 = isEllipsized(subtitleView)
        if (ell1 || ell2) {
            Log.d("ProjectHeaderViewHelper", "onCreate: title/subtitle too long.")
            showTitleDialog()
        }
    }

    private fun onSubtitleClicked(view: View) {
        val subtitleView = view as TextView
        val ell1 = isEllipsized(subtitleView)
        val ell2 = isEllipsized(titleView)
        if (ell1 || ell2) {
            Log.d("ProjectHeaderViewHelper", "onCreate: title/subtitle too long.")
            showTitleDialog()
        }
    }

    /**
     * The popup is built only once. While popupWindow is set, even after it is dismissed, later
     * calls do nothing, so the tip appears at most once for each helper.
     */
    private fun showPopup() {
        if (popupWindow == null) {
            val inflater = LayoutInflater.from(context)
            val popupView = inflater.inflate(R.layout.room_tips_team_views, null)

            // create the popup window
            val width = ViewGroup.LayoutParams.WRAP_CONTENT
            val height = ViewGroup.LayoutParams.WRAP_CONTENT
            val focusable = true
            // This local shadows the property, so the click lambdas and the delayed show capture a
            // non-null reference.
            val popupWindow = PopupWindow(popupView, width, height, focusable)

            this.popupWindow = popupWindow

            // Both the dismiss button and a tap anywhere on the popup content close it.
            val dismissButton: MaterialButton = popupView.findViewById(R.id.dismiss_tips_btn)
            dismissButton.setOnClickListener {
                popupWindow.dismiss()
            }

            popupView.setOnClickListener {
                popupWindow.dismiss()
            }

            popupWindow.isOutsideTouchable = false

            // Showing waits 1000 ms and is skipped if clientsCoverView is no longer attached to a
            // window by then.
            Handler().postDelayed({
                if (clientsCoverView.isAttachedToWindow) {
                    popupWindow.showAsDropDown(clientsCoverView)
                }
            }, 1000)
        }
    }

    /**
     * Only the last line is checked. A null Layout, as before the view is laid out, counts as not
     * ellipsized. Example: a two-line layout with 5 characters elided on line index 1 returns
     * true.
     */
    private fun isEllipsized(textView: TextView): Boolean {
        val layout: Layout = textView.getLayout() ?: return false
        val lines = layout.lineCount
        return lines > 0 && layout.getEllipsisCount(lines - 1) > 0
    }

    /**
     * Splits members into a clients strip and an internals strip, and optionally shows the invite
     * tip.
     */
    fun updateMemberList(
        members: List<User>,
        binderMembers: List<BinderMember>? = null,
        workflow: Workflow? = null,
        userToIds: List<String>? = null,
        needInvite: Boolean = false,
    ) {
        Log.d("ProjectHeaderViewHelper", "reloadMemberList: ")
        val registeredUsers = members
            .filter {
                !it.isPlaceholderId
            }

        // Workflow user ids take precedence over userToIds. When both are null, participants is
        // null and clients holds only placeholder members.
        val participants = if (workflow != null) {
            WorkflowUtil.collectUserIds(workflow)
        } else {
            userToIds?.toSet()
        }

        // clients are the listed participants plus every placeholder member
        val clients = members
            .filter {
                (participants != null && it.userId in participants) || it.isPlaceholderId
            }.toMutableList()

        // Internals are every member whose userId is not among the clients. Example: A (id1, a
        // participant), B (id2) and C (placeholder) give clients [A, C] and internals [B].
        val clientUserIds = clients.map(User::getUserId)
        val internals = members.filter {
            it.userId !in clientUserIds
        }.toMutableList()

        if (clients.isEmpty()) {
            clientsCoverView.setVisibility(View.GONE)
        } else {
            clientsCoverView.setVisibility(View.VISIBLE)
            // Cover mode is set only around the load call and cleared right after it, so the flag
            // does not stay on these User objects.
            clients.forEach { it.setCoverMode(true) }
            clients.sortWith(flaggedFirstComparator)
            // The clients strip is loaded with a limit argument of 4; the internal strip below
            // uses 2.
            CoverViewHelper.loadLimitedItems(clientsCoverView, clients, true, 4)
            clients.forEach { it.setCoverMode(false) }
        }

        // The divider is hidden first and shown again only when both groups are non-empty, so it
        // never separates a single strip.
        divider.setVisibility(View.GONE)

        if (internals.isEmpty()) {
            internalCoverView.setVisibility(View.GONE)
        } else {
            if (clients.isNotEmpty()) {
                divider.setVisibility(View.VISIBLE)
            }
            internalCoverView.setVisibility(View.VISIBLE)
            internals.forEach { it.setCoverMode(true) }
            internals.sortWith(defaultComparator)
            CoverViewHelper.loadLimitedItems(internalCoverView, internals, true, 2)
            internals.forEach { it.setCoverMode(false) }
        }

        // The tip popup needs both the caller's request and at least one placeholder member.
        if (!needInvite) {
            return
        }

        val hasPlaceholder = members.any { it.isPlaceholderId() }
        if (hasPlaceholder) {
            showPopup()
        }
    }

    /** Shows members, the selected ones (role holders) as the clients group. */
    fun updateMembers(members: List<Participant>, selectedUserIds: List<String>) =
        updateMemberList(members.filterIsInstance<User>(), userToIds = selectedUserIds)

    fun resetBanner() {
        Log.d("ProjectHeaderViewHelper", "resetBanner: ")
        bannerView.setImageBitmap(null)
    }

    fun setCoverVisible(show: Boolean) {
        Log.d("ProjectHeaderViewHelper", "showCoverView: show=$show")
        // INVISIBLE keeps the cover's layout space, unlike the GONE used for the other views.
        coverView.setVisibility(if (show) View.VISIBLE else View.INVISIBLE)
    }

    fun setSubtitle(subtitle: String?) {
        Log.d("ProjectHeaderViewHelper", "showSubtitle: subtitle=$subtitle")
        subtitleView.text = subtitle
        // A null or empty subtitle removes the view from layout rather than leaving a blank line.
        if (!subtitle.isNullOrEmpty()) {
            subtitleView.setVisibility(View.VISIBLE)
        } else {
            subtitleView.setVisibility(View.GONE)
        }
    }

    fun setTitle(title: String) {
        Log.d("ProjectHeaderViewHelper", "showTitle: title=$title")
        titleView.text = title
    }

    /**
     * Recycles the shared placeholder. A later showBanner or loadBanner would set the recycled
     * bitmap, so call this only at teardown.
     */
    fun release() {
        Log.d("ProjectHeaderViewHelper", "cleanup: ")
        placeholderBitmap.recycle()
    }

    /**
     * The reference is cleared only when the dialog was showing; a dialog that is already hidden
     * stays referenced.
     */
    fun dismissDialog() {
        Log.d("ProjectHeaderViewHelper", "dismissDialogIfNeeded: ")
        dialog?.apply {
            if (isShowing) {
                dismiss()
                dialog = null
            }
        }
    }

    /**
     * The callback fires once right after the placeholder is set. It fires again only after a
     * downloaded banner is shown, not on failure and not on the default-banner path.
     */
    fun showBanner(binderObject: Room, callback: (() -> Unit)? = null) {
        bannerView.setImageBitmap(placeholderBitmap)
        callback?.invoke()
        if (binderObject.hasBanner()) {
            Log.d("ProjectHeaderViewHelper", "showBanner: downloading banner...")
            binderObject.uploadBanner(object : DownloadCallback {
                override fun onProgress(requestId: String?, current: Long, total: Long) {
                }

                override fun onFailure(requestId: String?, code: Int, message: String?) {
                    Log.e(
                        "ProjectHeaderViewHelper",
                        "showBanner: code=$code, message=$message"
                    )
                    bannerView.setImageResource(resolveDefaultBannerRes())
                }

                override fun onSuccess(
                    requestId: String?,
                    bannerFilePath: String?
                ) {
                    // An empty path leaves the placeholder in place. decodeFile returns null for
                    // an unreadable file, which leaves the view empty after resetBanner.
                    if (!TextUtils.isEmpty(bannerFilePath)) {
                        resetBanner()
                        val bitmap = BitmapFactory.decodeFile(bannerFilePath)
                        bannerView.setImageBitmap(bitmap)
                        callback?.invoke()
                    }
                }
            })
        } else {
            loadDefaultBanner()
        }
    }

    /**
     * Same flow as showBanner for a UserBinder template, without a callback. On download failure
     * it only logs, so the placeholder stays instead of the bundled default.
     */
    fun loadBanner(template: UserBinder) {
        Log.d("ProjectHeaderViewHelper", "loadBanner: ")
        bannerView.setImageBitmap(placeholderBitmap)
        if (template.hasBanner()) {
            Log.d("ProjectHeaderViewHelper", "showBanner: downloading banner...")
            template.uploadBanner(object : DownloadCallback {
                override fun onProgress(requestId: String?, current: Long, total: Long) {
                }

                override fun onFailure(requestId: String?, code: Int, message: String?) {
                    Log.e(
                        "ProjectHeaderViewHelper",
                        "showBanner: code=$code, message=$message"
                    )
                }

                override fun onSuccess(
                    requestId: String?,
                    bannerFilePath: String?
                ) {
                    if (!TextUtils.isEmpty(bannerFilePath)) {
                        resetBanner()
                        val bitmap = BitmapFactory.decodeFile(bannerFilePath)
                        bannerView.setImageBitmap(bitmap)
                    }
                }
            })
        } else {
            loadDefaultBanner()
        }
    }

    fun loadCover(binderObject: Room) {
        Log.d("ProjectHeaderViewHelper", "loadCover: ")
        // Cover content comes from the Room here, while loadCoverFromTemplate fills the same view
        // from a UserBinder.
        CoverViewHelper.loadConversationCover(coverView, binderObject)
    }

    fun loadCoverFromTemplate(template: UserBinder) {
        Log.d("ProjectHeaderViewHelper", "loadCover: ")
        CoverViewHelper.loadBinderCoverSimple(coverView, template)
    }

    fun setRequestsBadgeVisible(visible: Boolean) {
        // GONE, so a hidden badge takes no layout space.
        requestsBadge.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
