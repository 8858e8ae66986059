/*
 * Binds the signers list held by NewEnvelopeViewModel to rows that show a colour swatch, an order
 * number, the action type, the assigned member and an assign switch. The adapter keeps no list of
 * its own: it reads signers and membersByEmail from the model on every bind, so any change there
 * needs a notify call. Flipping a row's switch marks the signer as assigned or unassigned, drops
 * its member mapping when it is unassigned, and rebinds every row. Selection changes and edit taps
 * are reported through the optional OnSignerActionListener.
 */
package app.docusign

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.content.res.ColorStateList
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.config.ArrayRes
import app.config.ColorRes
import app.config.IdRes
import app.config.LayoutRes
import app.config.ResourceIds
import app.config.StringRes
import app.config.StyleRes
import app.links.FeatureChecks
import app.links.TintUtils
import app.model.User
import app.util.UserNameUtil
import color.ColorUtils2
import dialog.AlertDialogBuilder
import model.DSRecipientList
import app.core.AppContext

class SignerAdapter(val viewModel: NewEnvelopeViewModel) :
    RecyclerView.Adapter<SignerAdapter.SignerViewHolder>() {

    /**
     * Callbacks for the hosting screen: onSignerSelectionChanged fires only when the user presses
     * the switch, and onEditSigner only for assigned signers.
     */
    interface OnSignerActionListener {
        fun onSignerSelectionChanged(selected: Boolean)
        fun onEditSigner(signer: DSRecipientList.Item)
    }

    // Running order number handed out while binding; reset before each full rebind.
    var orderCounter : Int = 0
    /**
     * Only hides the number view; bind still sets orderCounter.
     */
    var showOrderNumber = true
    /**
     * This is optional; with no listener, a toggle still updates the signer, but a tap on an
     * assigned subtitle does nothing.
     */
    var listener: OnSignerActionListener? = null

    @SuppressLint("NotifyDataSetChanged")
    fun putMember(id: String, member: User) {
        orderCounter = 0
        viewModel.membersByEmail[id] = member
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun reset() {
        orderCounter = 0
        notifyDataSetChanged()
    }

    private val colors: Array<String>

    /**
     * The array is loaded once through the app context and must hold at least one colour, since
     * bind takes the row position modulo its size.
     */
    init {
        colors = AppContext.getContext().resources.getStringArray(ArrayRes.signer_color);
    }

    override fun onBindViewHolder(holder: SignerViewHolder, position: Int) {
        val signer = viewModel.signers[position]
        holder.bind(signer)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(LayoutRes.select_signer_item, parent, false)
        return SignerViewHolder(view)
    }

    override fun getItemCount() = viewModel.signers.size

    /**
     * Unassigning also forgets the member, so switching the row back on shows the no-member hint
     * until a member is picked again. Every row is rebound because the numbers of later rows
     * change: if A, B and C are assigned as 1, 2 and 3, unassigning B leaves A as 1, B as a bullet
     * and C as 2.
     */
    private fun applySignerToggle(signer: DSRecipientList.Item, selected: Boolean) {
        signer.isUnassigned = !selected
        if (!selected) {
            viewModel.membersByEmail.remove(signer.userId)
        }
        orderCounter = 0
        notifyDataSetChanged()
    }

    private fun showInfoDialog(view: View) {
        AlertDialogBuilder(view.context).apply {
            setTitle(AppContext.getString(StringRes.unassigned_signer_title))
            setMessage(StringRes.unassigned_signer_message)
            setNegativeButton(StringRes.close, null)
        }.show()
    }

    inner class SignerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val orderNumberView: AppCompatTextView = itemView.findViewById(IdRes.select_signer_order_number)
        private val titleView: AppCompatTextView = itemView.findViewById(IdRes.select_signer_title)
        private val subtitleLayout = itemView.findViewById<LinearLayoutCompat>(IdRes.subtitle_layout)
        private val indicatorView = itemView.findViewById<AppCompatImageView>(IdRes.iv_indicator)
        private val subtitleView = itemView.findViewById<AppCompatTextView>(IdRes.select_signer_subtitle)
        private val colorView = itemView.findViewById<View>(IdRes.select_signer_color)
        private val switchView = itemView.findViewById<SwitchCompat>(IdRes.select_signer_switch)
        private val actionTypeText = itemView.findViewById<AppCompatTextView>(IdRes.tv_action_type)
        private val actionTypeIcon = itemView.findViewById<AppCompatImageView>(IdRes.iv_action_type)

        init {
            // bind sets isChecked itself, which also fires this listener; the isPressed check
            // keeps those programmatic changes from being treated as user toggles.
            switchView.setOnCheckedChangeListener { button, isChecked ->
                val signer = itemView.tag as DSRecipientList.Item
                if (button.isPressed) {
                    applySignerToggle(signer, isChecked)
                    listener?.onSignerSelectionChanged(isChecked)
                }
            }

            subtitleLayout.setOnClickListener {
                val signer = itemView.tag as DSRecipientList.Item
                if (signer.isUnassigned) {
                    showInfoDialog(subtitleView)
                } else {
                    listener?.onEditSigner(signer)
                }
            }
        }

        fun bind(signer: DSRecipientList.Item) {
            itemView.tag = signer
            // mutate gives this row its own drawable state, so setting a colour does not recolour
            // other rows that share the background; the layout must provide a GradientDrawable
            // here.
            val background = colorView.background.mutate() as GradientDrawable
            // The swatch colour follows the row position, not the signer: with five colours, row 7
            // uses colours[2].
            val pos = absoluteAdapterPosition % colors.size
            if (signer.isUnassigned) {
                background.setColor(Color.parseColor("#1F1F1F1F"))
            } else {
                background.setColor(Color.parseColor(colors[pos]))
            }

            if (signer.isApprover) {
                actionTypeIcon.setImageResource(ResourceIds.ic_action_approve)
                actionTypeText.text = AppContext.getString(StringRes.action_approve)
            } else {
                actionTypeIcon.setImageResource(ResourceIds.ic_action_sign)
                actionTypeText.text = AppContext.getString(StringRes.action_sign)
            }

            colorView.background = background
            titleView.text = signer.displayName ?: ""
            // Unassigned status is checked first, so a row that still has a mapped member shows
            // the unassigned hint.
            val member = viewModel.membersByEmail[signer.userId]
            if (signer.isUnassigned) {
                subtitleView.text = AppContext.getString(StringRes.unassigned_signer)
                subtitleView.setTextAppearance(subtitleView.context, StyleRes.subtitle_hint)
                indicatorView.visibility = View.GONE
            } else if (member != null) {
                subtitleView.setTextAppearance(subtitleView.context, StyleRes.subtitle_member)
                subtitleView.text = UserNameUtil.getPlainName(member)

                // The external-user badge takes precedence over the placeholder badge; other
                // members show no indicator.
                val indicatorDrawable = if (FeatureChecks.isExternalUser(member)) {
                    AppContext.getDrawable(ResourceIds.ic_external_user)
                } else if (member.isPlaceholderId) {
                    ContextCompat.getDrawable(
                        subtitleView.context,
                        FeatureChecks.getPlaceholderColor()
                    )
                } else {
                    null
                }

                if (indicatorDrawable != null) {
                    indicatorView.visibility = View.VISIBLE
                    indicatorView.setImageDrawable(indicatorDrawable)
                } else {
                    indicatorView.visibility = View.GONE
                }
            } else {
                subtitleView.setTextAppearance(subtitleView.context, StyleRes.subtitle_hint)
                subtitleView.text = AppContext.getString(StringRes.no_member_selected)
                indicatorView.visibility = View.GONE
            }

            val subtitleBg = subtitleLayout.background.mutate() as GradientDrawable
            val orderBackground = orderNumberView.background.mutate() as GradientDrawable
            // Unassigned rows show a bullet instead of a number and use the disabled colour for
            // the title, subtitle and action icon.
            if (signer.isUnassigned) {
                orderNumberView.text = "•"
                orderNumberView.setTextColor(
                    ColorUtils2.getColor(
                        orderNumberView,
                        ColorRes.disabled_color
                    )
                )
                orderBackground.setColor(Color.parseColor("#1F1F1F1F"))
                subtitleView.setTextColor(
                    ColorUtils2.getColor(
                        subtitleView,
                        ColorRes.disabled_color
                    )
                )
                subtitleBg.setColor(Color.parseColor("#1F1F1F1F"))
                titleView.setTextColor(ColorUtils2.getColor(titleView, ColorRes.disabled_color))

                val colorRed = ColorUtils2.getColor(actionTypeIcon, ColorRes.disabled_color)

                TintUtils.setTint(actionTypeIcon, ColorStateList.valueOf(colorRed))
            } else {
                // Numbers count the assigned signers up to this row, whatever the bind order.
                orderCounter = viewModel.signers.subList(0, absoluteAdapterPosition + 1).count { !it.isUnassigned }
                // For example, rows that are assigned, unassigned and assigned give the third row
                // the number 2.
                orderNumberView.text = orderCounter.toString()
                orderBackground.setColor(ColorUtils2.getColor(orderNumberView, ColorRes.order_background))
                orderNumberView.setTextColor(
                    ColorUtils2.getColor(
                        orderNumberView,
                        ColorRes.order_text
                    )
                )
                subtitleView.setTextColor(
                    ColorUtils2.getColor(
                        subtitleView,
                        ColorRes.subtitle_text
                    )
                )
                subtitleBg.setColor(ColorUtils2.getColor(subtitleView, ColorRes.subtitle_background))
                titleView.setTextColor(ColorUtils2.getColor(titleView, ColorRes.title_text))

                val colorBlack = ColorUtils2.getColor(actionTypeIcon, ColorRes.order_text)

                TintUtils.setTint(actionTypeIcon, ColorStateList.valueOf(colorBlack))
            }

            // Disabling the action text for unassigned signers lets any state-based text colour
            // show them as inactive.
            actionTypeText.isEnabled = !signer.isUnassigned

            if (showOrderNumber) {
                orderNumberView.visibility = View.VISIBLE
            } else {
                orderNumberView.visibility = View.GONE
            }

            subtitleLayout.background = subtitleBg
            // This is set after the tag, so if the switch listener fires here it reads this row's
            // signer.
            switchView.isChecked = !signer.isUnassigned
        }
    }
}
