/*
 * Binds a list of signing requests to rows that each show a cycling color swatch, the actor's
 * first name, an owner subtitle with an optional icon, an order number and an enable switch.
 * addSignees, assignMember and the switch handler change entries in the shared signees list, reset
 * orderCount and redraw everything. Disabled rows show a bullet and open an explanatory dialog
 * when tapped. Enabled rows are numbered and report taps and toggles through the ActionListener.
 * That listener must be set before any row is tapped or toggled.
 */
package app.binder.signee

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import color.ColorUtils2
import app.config.R
import app.core.AppContext
import dialog.AlertDialogBuilder
import app.model.Room
import app.model.SigningRequest
import app.model.User
import app.theme.ThemeIcons
import app.util.UserNameUtil

class SigneeAdapter2 : RecyclerView.Adapter<SigneeAdapter2.SigneeViewHolder>() {
    /**
     * Holds only the number last shown by a bind. It is recomputed from the list on every enabled
     * row, so the resets elsewhere keep it at zero between refreshes.
     */
    var orderCount = 0
    lateinit var callback: Room
    /**
     * Keeps the adapter's own list. addSignees copies entries into it instead of keeping the
     * caller's list.
     */
    val signees: MutableList<SigningRequest> by lazy { ArrayList<SigningRequest>() }
    /**
     * Palette loaded in init and indexed by row position. An empty array would make the modulo in
     * onBindViewHolder throw.
     */
    private val signerColors: Array<String>
    lateinit var mActionListener: ActionListener
    /**
     * Both this property and the click handlers go through the lateinit backing field. Reading
     * either before a listener is assigned throws.
     */
    var actionListener: ActionListener
        get() = mActionListener
        set(value) {
            mActionListener = value
        }
    var numbersVisible = true


    private fun showDialog(view: View) {
        val context = view.context
        val builder =
            if (context != null) AlertDialogBuilder(context) else null
        // The dialog only shows a title, a message and a dismiss button, and that button has no
        // handler.
        builder!!.setTitle(AppContext.getString(R.string.signer_disabled_title))
            .setMessage(R.string.signer_disabled_message)
            .setNegativeButton(R.string.dismiss, null)
        builder.show()
    }

    /**
     * isSubmit is the switch's checked state. Checking clears isSubmittedFlag, and unchecking sets
     * it and drops the owner, so a disabled signee never keeps an assignment.
     */
    private fun updateSignee(signee: SigningRequest?, isSubmit: Boolean) {
        signee!!.isSubmittedFlag = !isSubmit
        if (!isSubmit) {
            signee.owner = null
        }
        orderCount = 0
        notifyDataSetChanged()
    }

    fun addSignees(signees: MutableList<SigningRequest>) {
        this.signees.addAll(signees)
        orderCount = 0
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(viewHolder: SigneeViewHolder, position: Int) {
        val signee = signees[position]
        // mutate() gives this row its own drawable state, so the color set here does not leak to
        // other rows that share the inflated background.
        val colorBackground =
            viewHolder.colorView.background.mutate() as GradientDrawable
        // Colors repeat by position. For example, with five palette entries, position 7 takes
        // entry 2.
        colorBackground.setColor(Color.parseColor(signerColors[position % signerColors.size]))
        viewHolder.colorView.background = colorBackground
        // A missing actor leaves the title empty instead of showing stale text from a recycled
        // row.
        viewHolder.title.text = if (signee.actor != null) signee.actor!!.firstName else ""
        if (signee.isSubmittedFlag) {
            viewHolder.subtitle.text = AppContext.getString(R.string.signer_disabled)
            viewHolder.subtitle.setTextAppearance(
                viewHolder.subtitle.context,
                R.style.SignerSubtitle_Disabled
            )
            viewHolder.indicator.visibility = View.GONE
        } else {
            val owner = signee.owner
            if (owner != null) {
                viewHolder.subtitle.setTextAppearance(
                    viewHolder.subtitle.context,
                    R.style.SignerSubtitle_Assigned
                )
                viewHolder.subtitle.text = UserNameUtil.plainName(owner)
                // Placeholder owners are checked first. A service-account owner gets its icon only
                // if it is not also a placeholder.
                var drawable: Drawable? = null
                if (owner.isPlaceholderId) {
                    drawable = ContextCompat.getDrawable(
                        viewHolder.subtitle.context,
                        ThemeIcons.getPlaceholderIcon()
                    )
                } else if (owner.isServiceAccount) {
                    drawable = ContextCompat.getDrawable(
                        viewHolder.subtitle.context,
                        R.drawable.ic_service_account
                    )
                }
                if (drawable != null) {
                    viewHolder.indicator.visibility = View.VISIBLE
                    viewHolder.indicator.setImageDrawable(drawable)
                } else {
                    // The indicator is hidden on every path without an icon, so recycled rows
                    // never keep a previous row's icon.
                    viewHolder.indicator.visibility = View.GONE
                }
            } else {
                viewHolder.subtitle.setTextAppearance(
                    viewHolder.subtitle.context,
                    R.style.SignerSubtitle_Unassigned
                )
                viewHolder.subtitle.text =
                    AppContext.getString(R.string.signer_not_assigned)
                viewHolder.indicator.visibility = View.GONE
            }
        }
        val subtitleBackground =
            viewHolder.subtitleLayout.background.mutate() as GradientDrawable
        // The alpha of 0x1a (26 of 255) keeps the tinted subtitle background faint behind the
        // text.
        subtitleBackground.alpha = 0x1a
        // Disabled signers get a bullet; enabled ones are numbered by position
        if (signee.isSubmittedFlag) {
            viewHolder.orderNumber.text = "•"
            viewHolder.orderNumber.setTextColor(AppContext.getColor(R.color.signer_number_disabled))
            viewHolder.subtitle.setTextColor(
                ColorUtils2.getColor(
                    viewHolder.subtitle,
                    R.attr.signerDisabledColor
                )
            )
            subtitleBackground.setColor(
                ColorUtils2.getColor(
                    viewHolder.subtitle,
                    R.attr.signerDisabledColor
                )
            )
            viewHolder.subtitleLayout.setOnClickListener { showDialog(viewHolder.subtitle) }
        } else {
            // Numbers count the enabled signers up to and including this position, so they do not
            // depend on bind order. Every method that calls notifyDataSetChanged resets it first.
            orderCount = signees.subList(0, position + 1).count { !it.isSubmittedFlag }
            viewHolder.orderNumber.text = orderCount.toString()
            viewHolder.orderNumber.setTextColor(
                ColorUtils2.getColor(
                    viewHolder.orderNumber,
                    R.attr.signerNumberColor
                )
            )
            viewHolder.subtitle.setTextColor(
                ColorUtils2.getColor(
                    viewHolder.subtitle,
                    R.attr.signerActiveColor
                )
            )
            subtitleBackground.setColor(
                ColorUtils2.getColor(
                    viewHolder.subtitle,
                    R.attr.signerActiveColor
                )
            )
            // Tapping an enabled row's subtitle reports the signee to the listener. The adapter
            // itself does not remove the signee from the list.
            viewHolder.subtitleLayout.setOnClickListener { mActionListener.onSigneeRemoved(signee) }
        }
        if (numbersVisible) {
            viewHolder.orderNumber.visibility = View.VISIBLE
        } else {
            viewHolder.orderNumber.visibility = View.GONE
        }
        viewHolder.subtitleLayout.background = subtitleBackground
        // This is set before the new listener is attached, so it may trigger the previous bind's
        // listener on a recycled holder. The isPressed check below keeps that programmatic change
        // from updating a signee.
        viewHolder.colorSwitch.isChecked = !signee.isSubmittedFlag
        viewHolder.colorSwitch.setOnCheckedChangeListener { button: CompoundButton, isSubmit: Boolean ->
            if (button.isPressed) {
                updateSignee(signee, isSubmit)
                mActionListener.onSigneeToggled(isSubmit)
            }
        }
        // The last row hides its divider so the list has no trailing separator.
        if (position == itemCount - 1) {
            viewHolder.divider.visibility = View.GONE
        } else {
            viewHolder.divider.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SigneeViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.item_select_signer, parent, false)
        return SigneeViewHolder(v)
    }

    override fun getItemCount(): Int {
        return signees.size
    }

    /**
     * Only the first signee with a matching id is updated. An unknown id changes nothing but still
     * redraws every row.
     */
    fun assignMember(id: String, member: User) {
        orderCount = 0
        for (signee in signees) {
            if (signee.id == id) {
                signee.owner = member
                break
            }
        }
        notifyDataSetChanged()
    }

    class SigneeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val orderNumber: AppCompatTextView
        val title: AppCompatTextView
        val subtitleLayout: LinearLayoutCompat
        val indicator: AppCompatImageView
        val subtitle: AppCompatTextView
        val colorView: View
        val colorSwitch: SwitchCompat
        val divider: View

        /**
         * Views are looked up once per holder and reused on every bind.
         */
        init {
            orderNumber = itemView.findViewById(R.id.select_signer_order_number)
            title = itemView.findViewById(R.id.select_signer_title)
            subtitleLayout = itemView.findViewById(R.id.subtitle_layout)
            indicator = itemView.findViewById(R.id.iv_indicator)
            subtitle = itemView.findViewById(R.id.select_signer_subtitle)
            colorView = itemView.findViewById(R.id.select_signer_color)
            colorSwitch = itemView.findViewById(R.id.select_signer_switch)
            divider = itemView.findViewById<View>(R.id.divider)
        }
    }

    /**
     * Both callbacks fire only from user interaction on an enabled row's subtitle or on any row's
     * switch.
     */
    interface ActionListener {
        fun onSigneeRemoved(signee: SigningRequest)
        fun onSigneeToggled(isSubmit: Boolean)
    }

    /**
     * This runs after the property initializers above and reads the palette from the application
     * context, not from a view's themed context.
     */
    init {
        val context = AppContext.getContext()
        val resources = context.resources
        signerColors = resources.getStringArray(R.array.signer_color)
    }
}
