/*
 * Lists SigningRequest entries as selectable signer rows and tracks which one is chosen. The host
 * first passes the original binder id, which sets binder and, for user-type binders, owner. It
 * then passes the signees and an optional preselection. Each row reads these shared fields when it
 * is bound, and a tap stores the new selection and rebinds every row so the check mark moves to
 * the chosen one.
 */
package app.binder.signee

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.MXCoverView
import ci.UserResolver
import app.model.Room
import app.model.SigningRequest
import app.model.User
import app.model.Workflow
import app.config.ArrayRes
import app.config.DimenRes
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.links.FeatureChecks
import res.ResourceUtils
import app.util.UserNameUtil
import app.util.WorkflowUtil

class SigneeAdapter(context: Context) :
    RecyclerView.Adapter<SigneeAdapter.SigneeViewHolder>() {
    /**
     * Backing list that setSignees replaces as a whole; row positions index straight into it.
     */
    private val signees: ArrayList<SigningRequest>
    /**
     * Ring colours read once from the string array resource. Each entry must be a string
     * Color.parseColor accepts, and rows cycle through them by position.
     */
    private val signerColors: Array<String>
    /**
     * Supplies the owner id used when resolving real users in bind; stays null until
     * setOriginalBinderId gets a non-null id.
     */
    private var binder: Room? = null
    /**
     * Set only for user-type binders; otherwise it stays null, and placeholder labels are looked
     * up with a null workflow.
     */
    private var owner: Workflow? = null
    /**
     * Only setSignees and a row tap change it, so the host reads it back when the user confirms.
     */
    var selectedSignee: SigningRequest? = null
        private set

    init {
        signees = ArrayList<SigningRequest>()
        signerColors = context.resources.getStringArray(ArrayRes.signer_color)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SigneeViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(LayoutRes.item_signee, parent, false)
        return SigneeViewHolder(view)
    }

    /**
     * A null id leaves binder and owner as they were. For a binder that is not of user type, owner
     * keeps any earlier value.
     */
    fun setOriginalBinderId(binderId: String?) {
        if (binderId != null) {
            binder = Room(binderId)
            if (binder!!.isUserType) {
                owner = binder!!.lastWorkflow
            }
        }
    }

    /**
     * An explicit selection wins; otherwise the first signee is chosen. With an empty list and no
     * selection, the previous selectedSignee is kept.
     */
    fun setSignees(binderSignees: List<SigningRequest>, selectedSignee1: SigningRequest?) {
        signees.clear()
        signees.addAll(binderSignees)
        if (selectedSignee1 != null) {
            selectedSignee = selectedSignee1
        } else if (signees.size > 0) {
            selectedSignee = signees[0]
        }
        // Rebinds all rows, as the count may differ, so the check mark matches the selection.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return signees.size
    }

    override fun onBindViewHolder(holder: SigneeViewHolder, position: Int) {
        holder.bind(signees[position], position)
    }

    /**
     * Inner class, so every bind reads the adapter's current colours, binder, owner and selection.
     */
    inner class SigneeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar: MXCoverView
        private val nameView: TextView
        private val emailView: TextView
        private val selectedIcon: AppCompatImageView

        init {
            avatar = itemView.findViewById<MXCoverView>(IdRes.user_avatar)
            nameView = itemView.findViewById<TextView>(IdRes.user_name)
            emailView = itemView.findViewById<TextView>(IdRes.user_email)
            selectedIcon = itemView.findViewById<AppCompatImageView>(IdRes.ic_selected)
        }

        fun bind(signee: SigningRequest, position: Int) {
            var signer: User = signee.actor
            // Colours repeat by position: with 6 colours, position 8 gets index 8 % 6 = 2, the
            // same colour as row 2.
            val index = position % signerColors.size
            val color = signerColors[index]
            val colorValue = Color.parseColor(color)
            // The avatar's layout background must be a GradientDrawable; only its stroke is
            // recoloured, using the width from the dimension resource.
            val background: GradientDrawable = avatar.background as GradientDrawable
            val strokeWidth = ResourceUtils.getDimensionPixelSize(DimenRes.signee_avatar_stroke_width)
            background.setStroke(strokeWidth, colorValue)
            avatar.background = background
            // Placeholder ids have no real user, so the row shows a generic cover, a label found
            // from the workflow variable for that id, and a fixed subtitle.
            if (signer.isPlaceholderId) {
                CoverViewHelper.loadPlaceholder(avatar)
                nameView.text =
                    WorkflowUtil.getVariableLabel(nameView.context, owner, signer.userId)
                emailView.text = emailView.resources.getText(StringRes.placeholder_signee_subtitle)
            } else {
                // Resolves the actor against the binder owner's id; a null result keeps the actor
                // from the request.
                val tmp = UserResolver.resolve(binder?.ownerId, signer)
                if (tmp != null) {
                    signer = tmp
                }
                CoverViewHelper.loadItemCover(avatar, signer, false)
                nameView.text = UserNameUtil.getPlainName(signer)
                emailView.text = FeatureChecks.getContactLabel(signer)
            }

            // The mark shows only on the row whose id equals the selection's id. When nothing is
            // selected, visibility is left as the layout or an earlier bind set it.
            if (selectedSignee != null) {
                if (signee.id == selectedSignee!!.id) {
                    selectedIcon.visibility = View.VISIBLE
                } else {
                    selectedIcon.visibility = View.GONE
                }
            }
            // The listener captures this bind's signee. Notifying the whole range rebinds every
            // row, which hides the old mark and shows the new one.
            itemView.setOnClickListener(View.OnClickListener {
                selectedSignee = signee
                notifyItemRangeChanged(0, signees.size)
            })
        }
    }
}
