/*
 * Shows a screen listing the participants of a meeting request, each row labelled as host,
 * assignee or participant. createIntent packs the contact list and the host and assignee ids into
 * Intent extras, and onCreate reads them back, sorts the list in place, puts the count in the
 * toolbar title and attaches the adapter. The inner adapter reads the activity's contacts, hostId
 * and assigneeId directly, so the list must be sorted before the adapter is set. Each row picks
 * its avatar, title, subtitle and role text from the runtime type of the item's data.
 */
package com.belrazo.binder.ui.meetingrequest

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import com.belrazo.binder.ui.vo.GoogleContact
import com.belrazo.binder.ui.vo.LocalContact
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.MXCoverView
import app.config.FeatureConfig
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.contacts.ContactItem
import app.links.FeatureChecks
import app.model.User
import app.model.WorkflowRole
import app.meet.SessionManager
import app.util.PhoneFormatter
import app.util.UserNameUtil

class MeetRequestParticipantActivity : BaseActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: AppCompatTextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ParticipantAdapter

    /**
     * Filled from the "contacts" extra in onCreate and read by the adapter on every bind and
     * count. It stays null when the Intent carries no extras.
     */
    var contacts: MutableList<ContactItem<*>>? = null
        private set
    /**
     * Both ids default to "" when absent. createIntent may store the same id in both, and the role
     * label handles that case.
     */
    var hostId = ""
        private set
    var assigneeId = ""
        private set

    // Host first, then assignee, then the current user, then by display name
    private val comparator = Comparator<ContactItem<*>> { item1, item2 ->
        val myUserId = SessionManager.getInstance().currentUser.userId
        // Each item's sort key is its userId, or its LocalContact name when the userId is null or
        // empty. The key is what gets matched against hostId, assigneeId and the current user.
        var itemName1 = item1.userId
        if (itemName1.isNullOrEmpty() && item1.data is LocalContact) {
            itemName1 = (item1.data as LocalContact).name
        }
        var itemName2 = item2.userId
        if (itemName2.isNullOrEmpty() && item2.data is LocalContact) {
            itemName2 = (item2.data as LocalContact).name
        }

        // Host checks run before assignee checks, so an item that is both host and assignee ranks
        // as host. Example with host "u1", assignee "u2" and current user "u3": the keys [u3, u2,
        // u1] sort to [u1, u2, u3].
        if (itemName1 == hostId && itemName2 != hostId) {
            return@Comparator -1
        }

        if (itemName2 == hostId && itemName1 != hostId) {
            return@Comparator 1
        }

        if (itemName1 == assigneeId && itemName2 != assigneeId) {
            return@Comparator -1
        }

        if (itemName2 == assigneeId && itemName1 != assigneeId) {
            return@Comparator 1
        }

        if (itemName1 == myUserId && itemName2 != myUserId) {
            return@Comparator -1
        }

        if (itemName2 == myUserId && itemName1 != myUserId) {
            return@Comparator 1
        }

        // If either name is null, compareValues(false, true) gives -1, so named items come before
        // unnamed ones. Two null names compare equal.
        if (item1.displayName == null || item2.displayName == null) {
            return@Comparator compareValues(item1.displayName == null, item2.displayName == null)
        }

        // String.compareTo compares char values, so the order is case-sensitive: "Zoe" sorts
        // before "adam".
        item1.displayName.compareTo(item2.displayName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutRes.activity_meet_request_participant)
        val extras = intent.extras
        if (extras != null) {
            // getParcelableArrayList returns an ArrayList, which is what allows the in-place
            // sortWith below.
            contacts = extras.getParcelableArrayList("contacts")
            hostId = extras.getString("host_id", "")
            assigneeId = extras.getString("assignee_id", "")
        }

        // sortWith is stable, so items the comparator treats as equal keep the order they arrived
        // in.
        contacts?.sortWith(comparator)
        toolbar = findViewById(IdRes.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }

        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbarTitle = toolbar.findViewById(IdRes.toolbar_title)
        // The count comes from the sorted list. It shows 0 when no contacts were passed.
        toolbarTitle.text = String.format(
            "%s (%d)",
            getString(StringRes.participants),
            contacts?.size ?: 0
        )

        recyclerView = findViewById(IdRes.recyclerView_participants)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = ParticipantAdapter()
        recyclerView.adapter = adapter
    }

    inner class ParticipantAdapter :
        RecyclerView.Adapter<ParticipantViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ParticipantViewHolder {
            val view: View = LayoutInflater.from(this@MeetRequestParticipantActivity).inflate(
                LayoutRes.item_meet_request_participant,
                parent, false
            )
            return ParticipantViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: ParticipantViewHolder,
            position: Int
        ) {
            // Holders are recycled, so visibility and alpha are reset first. Otherwise a disabled
            // user's 0.5 alpha would carry over to the next row bound to the same holder.
            val contactItem = contacts!![position]
            val user = contactItem.data
            holder.subtitleView.visibility = View.VISIBLE
            holder.itemContainer.alpha = 1f
            // Data of any type other than the four below gets only the reset above.
            if (user is WorkflowRole) {
                CoverViewHelper.loadColorCover(
                    holder.userAvatar,
                    intArrayOf(FeatureChecks.getRoleCoverColor())
                )
                holder.titleView.text = user.roleLabel
                holder.subtitleView.text = getString(StringRes.role_subtitle)
                holder.externalIndicator.visibility = View.GONE
                // When one id is both host and assignee, both labels are joined with " | ". This
                // happens whenever createIntent filled the host from the assignee.
                if (user.userId == hostId && user.userId == assigneeId) {
                    holder.roleView.text =
                        String.format(
                            "%s | %s",
                            getString(StringRes.host),
                            getString(
                                StringRes.assignee
                            )
                        )
                } else if (user.userId == hostId) {
                    holder.roleView.text = getString(StringRes.host)
                } else if (user.userId == assigneeId) {
                    holder.roleView.text = getString(StringRes.assignee)
                } else {
                    holder.roleView.text = getString(StringRes.participant)
                }
            } else if (user is User) {
                holder.titleView.text = UserNameUtil.getPlainName(user)
                holder.externalIndicator.visibility =
                    if (FeatureChecks.isExternalUser(user)) View.VISIBLE else View.GONE
                // The third argument is true only when presence is enabled, OOO-only mode is off,
                // and the user is not restricted.
                CoverViewHelper.loadItemCover(
                    holder.userAvatar, user, FeatureConfig
                        .isUserPresenceEnabled() && !FeatureConfig.isShowOOOOnly()
                            && !user.isRestrictedUser
                )
                if (user.userId == hostId && user.userId == assigneeId) {
                    holder.roleView.text =
                        String.format(
                            "%s | %s",
                            getString(StringRes.host),
                            getString(
                                StringRes.assignee
                            )
                        )
                } else if (user.userId == hostId) {
                    holder.roleView.text = getString(StringRes.host)
                } else if (user.userId == assigneeId) {
                    holder.roleView.text = getString(StringRes.assignee)
                } else {
                    holder.roleView.text = getString(StringRes.participant)
                }

                // Disabled users get a fixed subtitle and half alpha on the whole row.
                if (user.isDisabled) {
                    holder.subtitleView.setText(StringRes.user_disabled)
                    holder.itemContainer.alpha = 0.5f
                } else {
                    holder.itemContainer.alpha = 1f
                    holder.subtitleView.text = FeatureChecks.getUserSubtitle(user)
                }
            } else if (user is GoogleContact) {
                // Google contacts are always labelled participant, whatever the ids. Their email
                // becomes the subtitle.
                CoverViewHelper.loadUriCover(holder.userAvatar, null)
                holder.titleView.text = getString(StringRes.unnamed_contact)
                holder.subtitleView.text = user.email
                holder.roleView.text = getString(StringRes.participant)
                holder.externalIndicator.visibility = View.GONE
            } else if (user is LocalContact) {
                CoverViewHelper.loadUriCover(holder.userAvatar, null)
                // A named local contact gets a "-" subtitle and a role taken from its userId. An
                // unnamed one shows a formatted phone field and is always a participant.
                if (!user.name.isNullOrEmpty()) {
                    holder.titleView.text = user.name
                    holder.subtitleView.text = "-"
                    if (user.userId == hostId && user.userId == assigneeId) {
                        holder.roleView.text = String.format(
                            "%s | %s",
                            getString(StringRes.host),
                            getString(StringRes.assignee)
                        )
                    } else if (user.userId == hostId) {
                        holder.roleView.text = getString(StringRes.host)
                    } else if (user.userId == assigneeId) {
                        holder.roleView.text = getString(StringRes.assignee)
                    } else {
                        holder.roleView.text = getString(StringRes.participant)
                    }
                } else {
                    holder.titleView.text = getString(StringRes.unnamed_contact)
                    holder.subtitleView.text = PhoneFormatter.formatPhoneField(contactItem)
                    holder.roleView.text = getString(StringRes.participant)
                }
                holder.externalIndicator.visibility = View.GONE
            }
        }

        /**
         * This must return the size of the same list that onBindViewHolder indexes, so positions
         * stay in range.
         */
        override fun getItemCount(): Int {
            return contacts!!.size
        }
    }

    inner class ParticipantViewHolder(private val view: View) :
        RecyclerView.ViewHolder(view) {
        /**
         * itemContainer is the item view itself, so setting its alpha dims the whole row.
         */
        val itemContainer: View
        private val layoutRoot: View
        val titleView: TextView
        val roleView: TextView
        val subtitleView: TextView
        val externalIndicator: ImageView
        val userAvatar: MXCoverView

        init {
            itemContainer = itemView
            layoutRoot = view.findViewById(IdRes.layout_root)
            titleView = view.findViewById(IdRes.tv_title)
            roleView = view.findViewById(IdRes.tv_role)
            subtitleView = view.findViewById(IdRes.tv_subtitle)
            externalIndicator = view.findViewById(IdRes.external_indicator)
            userAvatar = view.findViewById(IdRes.user_avatar)
        }
    }

    companion object {
        /**
         * Builds the Intent this activity reads in onCreate, using the same three extra keys.
         */
        fun createIntent(
            context: Context,
            userList: List<ContactItem<*>>,
            hostId: String?,
            assigneeId: String?
        ): Intent {
            val intent = Intent(context, MeetRequestParticipantActivity::class.java)
            val extras = Bundle()
            @Suppress("UNCHECKED_CAST")
            extras.putParcelableArrayList("contacts", ArrayList(userList))
            // A null or empty hostId falls back to assigneeId. For example, (null, "u2") stores
            // "u2" as both host and assignee. If both ids are null, a null is stored, and
            // getString with a default reads it back as "".
            extras.putString(
                "host_id", if (hostId.isNullOrEmpty()) assigneeId else hostId
            )
            extras.putString("assignee_id", assigneeId)
            intent.putExtras(extras)
            return intent
        }
    }
}
