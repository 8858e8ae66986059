package notifications

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import app.text.StringUtil
import app.config.IdRes
import app.config.LayoutRes
import app.config.ResourceIds
import app.config.StringRes
import app.core.AppContext
import app.feed.action.TransactionFormatter
import app.meet.ResultCallback
import app.meet.SessionManager
import app.model.Document2
import app.model.Task
import app.model.Transaction
import app.model.UserBinder
import app.model.UserNotification
import app.model.UserRelation
import app.user.UserBinderService
import app.util.BinderUtil
import app.util.DateFormatUtils
import app.util.DateTimeUtils
import app.util.Preferences
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.MXCoverView
import java.util.Collections

class UserNotificationAdapter(context: Context?) : RecyclerView.Adapter<ViewHolder>() {

    private val context: Context = context!!
    val notifications: MutableList<UserNotification> = ArrayList()
    private var lastTimestamp: Long? = 0L
    lateinit var mListener: ActionListener

    private val notificationComparator =
        Comparator<UserNotification> { a, b -> compareNotifications(a, b) }

    interface ActionListener {
        fun onTeamClicked(teamId: String, userNotification: UserNotification)
        fun onRemoveNotification(userNotification: UserNotification)
        fun onSignatureRequested(document: Document2, userNotification: UserNotification)
        fun onTransactionClicked(transaction: Transaction, userNotification: UserNotification)
        fun onMeetingClicked(userNotification: UserNotification)
        fun onRelationClicked(relation: UserRelation, userNotification: UserNotification)
        fun onBinderClicked(userNotification: UserNotification)
        fun onTodoClicked(todo: Task, userNotification: UserNotification)
    }

    fun setListener(listener: ActionListener) {
        mListener = listener
    }

    fun setNotifications(userNotifications: List<UserNotification>) {
        lastTimestamp = SessionManager.getInstance().user.notificationReadTime

        notifications.clear()
        if (Preferences.getBoolean(context, GuideMessageKey.guideKey, true) as Boolean) { //insert the guide notification
            notifications.add(0, UserNotification("", ""))
        }
        notifications.addAll(userNotifications)
        Collections.sort(notifications, notificationComparator)
        notifyDataSetChanged()
    }

    fun addNotifications(userNotifications: List<UserNotification>) {
        notifications.addAll(userNotifications)
        Collections.sort(notifications, notificationComparator)
        notifyDataSetChanged()
    }

    fun removeNotifications(userNotifications: List<UserNotification>) {
        notifications.removeAll(userNotifications)
        notifyDataSetChanged()
    }

    /**
     * The guide notification comes first, then the newest notifications by timestamp.
     */
    private fun compareNotifications(a: UserNotification, b: UserNotification): Int {
        if(StringUtil.isEmpty(a.type)){
            return -1
        }else if(StringUtil.isEmpty(b.type)){
            return 1
        }
        var r = 0
        if (a.createdTime > b.createdTime) {
            r = -1
        } else if (a.createdTime < b.createdTime) {
            r = 1
        }
        return r
    }

    fun resort() {
        Collections.sort(notifications, notificationComparator)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return notifications.size
    }

    override fun getItemViewType(position: Int): Int {
        return if(StringUtil.isEmpty(notifications[position].type) )1 else 2
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        if (viewType == 1) {
            val view =
                LayoutInflater.from(context).inflate(LayoutRes.item_notification_guide, viewGroup, false)
            return DeleteViewHolder(view)
        } else {
            val view =
                LayoutInflater.from(context).inflate(LayoutRes.item_notification, viewGroup, false)
            return NotificationViewHolder(view)
        }
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        if (viewHolder is NotificationViewHolder) {
            val holder: NotificationViewHolder = viewHolder
            val userNotification = notifications[position]

            if(userNotification.isFlow){
                holder.flowIndicator?.visibility = View.VISIBLE
            }else{
                holder.flowIndicator?.visibility = View.GONE
            }
            holder.actionImage.visibility = View.VISIBLE
            holder.actionFlowImage.visibility = View.GONE
            if (userNotification.type == "TASM") {
                CoverViewHelper.loadColorCover(holder.actionImage, intArrayOf(ResourceIds.cover_todo))
                holder.actionText.setText(StringRes.notification_tasm)
                val binderName = userNotification.params[1]
                holder.titleText.text = binderName
                val todo = Task()
                todo.setBinderId(userNotification.binderId)
                todo.setItemId(userNotification.getItemId(userNotification.todoSequence))
                holder.itemView.setOnClickListener { mListener.onTodoClicked(todo, userNotification) }
            }else if (userNotification.type == "TRPM") {
                CoverViewHelper.loadColorCover(holder.actionImage, intArrayOf(ResourceIds.cover_todo))
                holder.actionText.setText(StringRes.notification_trpm)
                val binderName = userNotification.params[1]
                holder.titleText.text = binderName
                val todo = Task()
                todo.setBinderId(userNotification.binderId)
                todo.setItemId(userNotification.getItemId(userNotification.todoSequence))
                holder.itemView.setOnClickListener { mListener.onTodoClicked(todo, userNotification) }
            }else if (userNotification.type == "TDAM") {
                CoverViewHelper.loadColorCover(holder.actionImage, intArrayOf(ResourceIds.cover_todo))
                holder.actionText.setText(StringRes.notification_tdam)
                val binderName = userNotification.params[1]
                holder.titleText.text = binderName
                val todo = Task()
                todo.setBinderId(userNotification.binderId)
                todo.setItemId(userNotification.getItemId(userNotification.todoSequence))
                holder.itemView.setOnClickListener { mListener.onTodoClicked(todo, userNotification) }
            }else if (userNotification.type == "TBDM") {
                CoverViewHelper.loadColorCover(holder.actionImage, intArrayOf(ResourceIds.cover_todo))
                holder.actionText.setText(StringRes.notification_tbdm)
                val binderName = userNotification.params[1]
                holder.titleText.text = binderName
                val todo = Task()
                todo.setBinderId(userNotification.binderId)
                todo.setItemId(userNotification.getItemId(userNotification.todoSequence))
                holder.itemView.setOnClickListener { mListener.onTodoClicked(todo, userNotification) }
            }else if (userNotification.type == "TADM") {
                CoverViewHelper.loadColorCover(holder.actionImage, intArrayOf(ResourceIds.cover_todo))
                val date = app.util.DateFormatUtils.formatTimeOfDay(userNotification.todoDueDate)
                holder.actionText.text = context.getString(StringRes.notification_tadm, date)
                val binderName = userNotification.params[1]
                holder.titleText.text = binderName
                val todo = Task()
                todo.setBinderId(userNotification.binderId)
                todo.setItemId(userNotification.getItemId(userNotification.todoSequence))
                holder.itemView.setOnClickListener { mListener.onTodoClicked(todo, userNotification) }
            } else if (userNotification.type == "SAM" || userNotification.type == "SHM") {
                CoverViewHelper.loadColorCover(holder.actionImage, intArrayOf(ResourceIds.cover_signature))
                holder.actionText.setText(StringRes.notification_sam)
                val binderName = userNotification.params[1]
                holder.titleText.text = binderName
                val document = Document2()
                document.setBinderId(userNotification.binderId)
                document.setItemId(userNotification.getItemId(userNotification.signatureSequence))
                holder.itemView.setOnClickListener { mListener.onSignatureRequested(document, userNotification) }
            } else if (userNotification.type == "SDAM") {
                CoverViewHelper.loadColorCover(holder.actionImage, intArrayOf(ResourceIds.cover_signature))
                holder.actionText.setText(StringRes.notification_sdam)
                val binderName = userNotification.params[1]
                holder.titleText.text = binderName
                val document = Document2()
                document.setBinderId(userNotification.binderId)
                document.setItemId(userNotification.getItemId(userNotification.signatureSequence))
                holder.itemView.setOnClickListener { mListener.onSignatureRequested(document, userNotification) }
            } else if (userNotification.type == "SBDM") {
                CoverViewHelper.loadColorCover(holder.actionImage, intArrayOf(ResourceIds.cover_signature))
                holder.actionText.setText(StringRes.notification_sbdm)
                val binderName = userNotification.params[1]
                holder.titleText.text = binderName
                val document = Document2()
                document.setBinderId(userNotification.binderId)
                document.setItemId(userNotification.getItemId(userNotification.signatureSequence))
                holder.itemView.setOnClickListener { mListener.onSignatureRequested(document, userNotification) }
            } else if (userNotification.type == "SADM") {
                CoverViewHelper.loadColorCover(holder.actionImage, intArrayOf(ResourceIds.cover_signature))
                val date = DateFormatUtils.formatTimeOfDay(userNotification.signatureDueDate)
                holder.actionText.text = context.getString(StringRes.notification_sadm, date)
                val binderName = userNotification.params[1]
                holder.titleText.text = binderName
                val document = Document2()
                document.setBinderId(userNotification.binderId)
                document.setItemId(userNotification.getItemId(userNotification.signatureSequence))
                holder.itemView.setOnClickListener { mListener.onSignatureRequested(document, userNotification) }
            } else if (userNotification.type == "TREM") {
                val transaction = Transaction()
                transaction.setBinderId(userNotification.binderId)
                transaction.setItemId(userNotification.getItemId(userNotification.transactionSequence))
                val ids : IntArray
                when (userNotification.transactionType) {
                    "TRANSACTION_TYPE_ACKNOWLEDGE" -> {
                        ids = intArrayOf(ResourceIds.cover_acknowledge)
                        holder.actionText.setText(StringRes.notification_trem_acknowledge)
                    }
                    "TRANSACTION_TYPE_FILE_REQUEST" -> {
                        ids = intArrayOf(ResourceIds.cover_file_request)
                        holder.actionText.setText(StringRes.notification_trem_file)
                    }
                    "TRANSACTION_TYPE_DOCUSIGN" -> {
                        ids = intArrayOf(ResourceIds.cover_docusign)
                        holder.actionText.setText(StringRes.notification_trem_docusign)
                    }
                    "TRANSACTION_TYPE_FORM_REQUEST" -> {
                        ids = intArrayOf(ResourceIds.cover_form)
                        holder.actionText.setText(StringRes.notification_trem_form)
                    }
                    "TRANSACTION_TYPE_LAUNCH_WEB_APP" -> {
                        ids = intArrayOf(ResourceIds.cover_web_app)
                        holder.actionText.setText(StringRes.notification_trem_web_app)
                    }
                    "TRANSACTION_TYPE_APPROVAL" -> {
                        ids = intArrayOf(ResourceIds.cover_approval)
                        holder.actionText.setText(StringRes.notification_trem_approval)
                    }
                    else -> {
                        ids = IntArray(1)
                        ids.set(0, TransactionFormatter.of(userNotification.transactionType).icon(userNotification.transactionSubType).resId)
                        holder.actionText.text = TransactionFormatter.of(userNotification.transactionType).title(context, userNotification).text
                    }
                }
                CoverViewHelper.loadColorCover(holder.actionImage,ids)
                val binderName = userNotification.params[1]
                holder.titleText.text = binderName
                holder.itemView.setOnClickListener { mListener.onTransactionClicked(transaction, userNotification) }
            } else if (userNotification.type == "TRBDM") {
                val transaction = Transaction()
                transaction.setBinderId(userNotification.binderId)
                transaction.setItemId(userNotification.getItemId(userNotification.transactionSequence))
                val ids:IntArray
                when (userNotification.transactionType) {
                    "TRANSACTION_TYPE_ACKNOWLEDGE" -> {
                        ids = intArrayOf(ResourceIds.cover_acknowledge)
                        holder.actionText.setText(StringRes.notification_trbdm_acknowledge)
                    }
                    "TRANSACTION_TYPE_FILE_REQUEST" -> {
                        ids = intArrayOf(ResourceIds.cover_file_request)
                        holder.actionText.setText(StringRes.notification_trbdm_file)
                    }
                    "TRANSACTION_TYPE_DOCUSIGN" -> {
                        ids = intArrayOf(ResourceIds.cover_docusign)
                        holder.actionText.setText(StringRes.notification_trbdm_docusign)
                    }
                    "TRANSACTION_TYPE_FORM_REQUEST" -> {
                        ids = intArrayOf(ResourceIds.cover_form)
                        holder.actionText.setText(StringRes.notification_trbdm_form)
                    }
                    "TRANSACTION_TYPE_LAUNCH_WEB_APP" -> {
                        ids = intArrayOf(ResourceIds.cover_web_app)
                        holder.actionText.setText(StringRes.notification_trbdm_web_app)
                    }
                    "TRANSACTION_TYPE_APPROVAL" -> {
                        ids = intArrayOf(ResourceIds.cover_approval)
                        holder.actionText.setText(StringRes.notification_trbdm_approval)
                    }
                    else -> {
                        ids = IntArray(1)
                        ids.set(0, TransactionFormatter.of(userNotification.transactionType).icon(userNotification.transactionSubType).resId)
                        holder.actionText.text = TransactionFormatter.of(userNotification.transactionType).title(context, userNotification).text
                    }
                }
                CoverViewHelper.loadColorCover(holder.actionImage,ids)
                val binderName = userNotification.params[1]
                holder.titleText.text = binderName
                holder.itemView.setOnClickListener { mListener.onTransactionClicked(transaction, userNotification) }
            } else if (userNotification.type == "TRADM") {
                val transaction = Transaction()
                transaction.setBinderId(userNotification.binderId)
                transaction.setItemId(userNotification.getItemId(userNotification.transactionSequence))
                val date = DateFormatUtils.formatTimeOfDay(userNotification.transactionDueDate)
                val ids:IntArray
                when (userNotification.transactionType) {
                    "TRANSACTION_TYPE_ACKNOWLEDGE" -> {
                        ids = intArrayOf(ResourceIds.cover_acknowledge)
                        holder.actionText.text = context.getString(StringRes.notification_tradm_acknowledge, date)
                    }
                    "TRANSACTION_TYPE_FILE_REQUEST" -> {
                        ids = intArrayOf(ResourceIds.cover_file_request)
                        holder.actionText.text = context.getString(StringRes.notification_tradm_file, date)
                    }
                    "TRANSACTION_TYPE_DOCUSIGN" -> {
                        ids = intArrayOf(ResourceIds.cover_docusign)
                        holder.actionText.text = context.getString(StringRes.notification_tradm_docusign, date)
                    }
                    "TRANSACTION_TYPE_FORM_REQUEST" -> {
                        ids = intArrayOf(ResourceIds.cover_form)
                        holder.actionText.text = context.getString(StringRes.notification_tradm_form, date)
                    }
                    "TRANSACTION_TYPE_LAUNCH_WEB_APP" -> {
                        ids = intArrayOf(ResourceIds.cover_web_app)
                        holder.actionText.text = context.getString(StringRes.notification_tradm_web_app, date)
                    }
                    "TRANSACTION_TYPE_APPROVAL" -> {
                        ids = intArrayOf(ResourceIds.cover_approval)
                        holder.actionText.text = context.getString(StringRes.notification_tradm_approval, date)
                    }
                    else -> {
                        ids = IntArray(1)
                        ids.set(0, TransactionFormatter.of(userNotification.transactionType).icon(userNotification.transactionSubType).resId)
                        holder.actionText.text = TransactionFormatter.of(userNotification.transactionType).title(context, userNotification).text
                    }
                }
                CoverViewHelper.loadColorCover(holder.actionImage,ids)
                val binderName = userNotification.params[1]
                holder.titleText.text = binderName
                holder.itemView.setOnClickListener { mListener.onTransactionClicked(transaction, userNotification) }
            } else if (userNotification.type == "TRROM") {
                val transaction = Transaction()
                transaction.setBinderId(userNotification.binderId)
                transaction.setItemId(userNotification.getItemId(userNotification.transactionSequence))
                holder.actionText.setText(StringRes.notification_trrom)
                CoverViewHelper.loadColorCover(holder.actionImage, intArrayOf(ResourceIds.cover_file_request))
                val binderName = userNotification.params[1]
                holder.titleText.text = binderName
                holder.itemView.setOnClickListener { mListener.onTransactionClicked(transaction, userNotification) }
            } else if (userNotification.type == "TRAM") {
                val transaction = Transaction()
                transaction.setBinderId(userNotification.binderId)
                transaction.setItemId(userNotification.getItemId(userNotification.transactionSequence))
                val ids:IntArray
                when (userNotification.transactionType) {
                    "TRANSACTION_TYPE_ACKNOWLEDGE" -> {
                        ids = intArrayOf(ResourceIds.cover_acknowledge)
                        holder.actionText.setText(StringRes.notification_tram_acknowledge)
                    }
                    "TRANSACTION_TYPE_FILE_REQUEST" -> {
                        ids = intArrayOf(ResourceIds.cover_file_request)
                        if (userNotification.hasComment()) {
                            holder.actionText.setText(StringRes.notification_tram_file_commented)
                        } else {
                            holder.actionText.setText(StringRes.notification_tram_file)
                        }
                    }
                    "TRANSACTION_TYPE_DOCUSIGN" -> {
                        ids = intArrayOf(ResourceIds.cover_docusign)
                        holder.actionText.setText(if (userNotification.isCompleted) StringRes.notification_tram_docusign_completed else StringRes.notification_sam)
                    }
                    "TRANSACTION_TYPE_FORM_REQUEST" -> {
                        ids = intArrayOf(ResourceIds.cover_form)
                        holder.actionText.setText(StringRes.notification_tram_form)
                    }
                    "TRANSACTION_TYPE_LAUNCH_WEB_APP" -> {
                        ids = intArrayOf(ResourceIds.cover_web_app)
                        holder.actionText.setText(StringRes.notification_tram_web_app)
                    }
                    "TRANSACTION_TYPE_APPROVAL" -> {
                        ids = intArrayOf(ResourceIds.cover_approval)
                        holder.actionText.setText(StringRes.notification_tram_approval)
                    }
                    else -> {
                        ids = IntArray(1)
                        ids.set(0, TransactionFormatter.of(userNotification.transactionType).icon(userNotification.transactionSubType).resId)
                        holder.actionText.text = TransactionFormatter.of(userNotification.transactionType).title(context, userNotification).text
                    }
                }
                CoverViewHelper.loadColorCover(holder.actionImage,ids)
                val binderName = userNotification.params[1]
                holder.titleText.text = binderName
                holder.itemView.setOnClickListener { mListener.onTransactionClicked(transaction, userNotification) }
            } else if (userNotification.type == "UCASM") {
                val relation = UserRelation(
                    SessionManager.getInstance().user.objectId,
                    userNotification.getItemId(userNotification.relationSequence)
                )
                CoverViewHelper.loadItemCover(holder.actionImage, relation, false)
                holder.actionText.setText(StringRes.notification_ucasm)
                val binderName = userNotification.params[1]
                holder.titleText.text = binderName
                holder.itemView.setOnClickListener {
                    mListener.onRelationClicked(
                        relation,
                        userNotification
                    )
                }
            } else if (userNotification.type == "UCAIM") {
                val relation = UserRelation(
                    SessionManager.getInstance().user.objectId,
                    userNotification.getItemId(userNotification.relationSequence)
                )
                CoverViewHelper.loadItemCover(holder.actionImage, relation, false)
                holder.actionText.setText(StringRes.notification_ucaim)
                val binderName = userNotification.params[0]
                holder.titleText.text = binderName
                holder.itemView.setOnClickListener {
                    mListener.onRelationClicked(
                        relation,
                        userNotification
                    )
                }
            } else if (userNotification.type == "GIM") {
                CoverViewHelper.loadInitialsCover(
                    holder.actionImage, userNotification.teamID
                )
                holder.actionText.setText(StringRes.notification_gim)
                val binderName = userNotification.params[1]
                holder.titleText.text = binderName
                holder.itemView.setOnClickListener {
                    mListener.onTeamClicked(
                        userNotification.teamID,
                        userNotification
                    )
                }
            } else if (userNotification.type == "GAMM" || userNotification.type == "GMGM") {
                if (userNotification.type == "GMGM") {
                    CoverViewHelper.loadUrlCover(
                        holder.actionImage, userNotification.teamID
                    )
                } else {
                    CoverViewHelper.loadInitialsCover(
                        holder.actionImage, userNotification.teamID
                    )
                }
                holder.actionText.setText(StringRes.notification_gamm)
                val binderName = userNotification.params[1]
                holder.titleText.text = binderName
                holder.itemView.setOnClickListener {
                    mListener.onTeamClicked(
                        userNotification.teamID,
                        userNotification
                    )
                }
            } else if (userNotification.type == "BTOM") {
                val useIconCover = userNotification.isFlow
                val binder = AppContext.getInstance().binderService.getBinder(userNotification.binderId)
                if(useIconCover){
                        holder.actionText.setText(StringRes.notification_btom_flow)
                        holder.actionImage.visibility = View.INVISIBLE
                        holder.actionFlowImage.visibility = View.VISIBLE
                    CoverViewHelper.loadBinderIcon(holder.actionFlowImage, binder)

                }else {
                    holder.actionText.setText(StringRes.notification_btom)
                    if(binder != null) {
                        CoverViewHelper.loadBinderCoverSimple(holder.actionImage, binder)
                    }else{
                        val me = SessionManager.getInstance().user
                        CoverViewHelper.loadItemCover(holder.actionImage, me, false)
                    }
                }
                holder.flowIndicator?.visibility = View.GONE
                if(binder != null) {
                    holder.titleText.text = BinderUtil.getBinderDisplayTitle(binder)
                }else {
                    holder.titleText.text = userNotification.params[1]
                }
                holder.itemView.setOnClickListener { mListener.onBinderClicked(userNotification) }
            } else if (userNotification.type == "BIRMM") {
                val useIconCover = userNotification.isFlow
                val binder = AppContext.getInstance().binderService.getBinder(userNotification.binderId)
                holder.actionText.setText(StringRes.notification_birmm)
                if(useIconCover){
                    holder.actionImage.visibility = View.INVISIBLE
                    holder.actionFlowImage.visibility = View.VISIBLE
                    CoverViewHelper.loadBinderIcon(holder.actionFlowImage, binder)
                }else if(binder != null) {
                    CoverViewHelper.loadBinderCoverSimple(holder.actionImage, binder)
                }else{
                    val me = SessionManager.getInstance().user
                    CoverViewHelper.loadItemCover(holder.actionImage, me, false)
                }
                holder.flowIndicator?.visibility = View.GONE
                if(binder != null) {
                    holder.titleText.text = BinderUtil.getBinderDisplayTitle(binder)
                }else {
                    holder.titleText.text = userNotification.params[1]
                }
                holder.itemView.setOnClickListener { mListener.onBinderClicked(userNotification) }
            } else if (userNotification.type == "BORMM") {
                val useIconCover = userNotification.isFlow
                val binder = AppContext.getInstance().binderService.getBinder(userNotification.binderId)
                holder.actionText.setText(StringRes.notification_bormm)
                if(useIconCover){
                    holder.actionImage.visibility = View.INVISIBLE
                    holder.actionFlowImage.visibility = View.VISIBLE
                    CoverViewHelper.loadBinderIcon(holder.actionFlowImage, binder)
                }else if(binder != null) {
                    CoverViewHelper.loadBinderCoverSimple(holder.actionImage, binder)
                }else{
                    val me = SessionManager.getInstance().user
                    CoverViewHelper.loadItemCover(holder.actionImage, me, false)
                }
                holder.flowIndicator?.visibility = View.GONE
                if(binder != null) {
                    holder.titleText.text = BinderUtil.getBinderDisplayTitle(binder)
                }else {
                    holder.titleText.text = userNotification.params[1]
                }
                holder.itemView.setOnClickListener { mListener.onBinderClicked(userNotification) }
            } else if (userNotification.type == "MTOM") {
                CoverViewHelper.loadColorCover(holder.actionImage, intArrayOf(ResourceIds.cover_mtom))
                holder.actionText.setText(StringRes.notification_mtom)
                val binderName = userNotification.params[1]
                holder.titleText.text = binderName
                holder.itemView.setOnClickListener { mListener.onMeetingClicked(userNotification) }
            } else if (userNotification.type == "MBM") {
                CoverViewHelper.loadColorCover(holder.actionImage, intArrayOf(ResourceIds.cover_mbm))
                holder.actionText.text = holder.actionText.resources.getString(StringRes.notification_mbm, userNotification.params[0])
                val binderName = userNotification.params[1]
                holder.titleText.text = binderName
                holder.itemView.setOnClickListener { mListener.onMeetingClicked(userNotification) }
            }
            holder.timeText.text =
                DateTimeUtils.formatAge(userNotification
                    .createdTime)

            if (StringUtil.isEmpty(userNotification.binderId)) {
                holder.workspaceText.visibility = View.GONE
            } else {
                UserBinderService.getInstance()
                    .binderManager
                    .queryUserBinder(userNotification.binderId, object : ResultCallback<UserBinder?> {
                        override fun onSuccess(userBinder: UserBinder?) {
                            if (userBinder == null) {
                                holder.workspaceText.visibility = View.GONE
                            } else {
                                holder.workspaceText.visibility = View.VISIBLE
                                holder.workspaceText.text = "・" + holder.workspaceText.context.getString(
                                    StringRes.notification_workspace, BinderUtil
                                        .getBinderDisplayTitle(userBinder)
                                )
                            }
                        }

                        override fun onError3(i: Int, s: String?) {
                            holder.workspaceText.visibility = View.GONE
                        }
                    })
            }

            if (userNotification.createdTime >= lastTimestamp!!) {
                holder.unreadIndicator.visibility = View.VISIBLE
            } else {
                holder.unreadIndicator.visibility = View.INVISIBLE
            }

            if (position == itemCount - 1) {
                holder.divider.visibility = View.GONE
            } else {
                holder.divider.visibility = View.VISIBLE
            }
            holder.itemView.setOnCreateContextMenuListener { menu: ContextMenu, view: View?, contextMenuInfo: ContextMenu.ContextMenuInfo? ->
                val removeItem = menu.add(StringRes.notification_menu_remove)
                removeItem.setOnMenuItemClickListener {
                    mListener.onRemoveNotification(userNotification)
                    true
                }
            }
        }else if(viewHolder is DeleteViewHolder){
            // Tint the delete icon white in dark mode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(this.context)) {
                viewHolder.deleteButton.setColorFilter(Color.WHITE)
            }else{
                viewHolder.deleteButton.colorFilter = null
            }
            viewHolder.deleteButton.setOnClickListener(View.OnClickListener {
                Preferences.putBoolean(context, GuideMessageKey.guideKey,false)
                notifications.removeAt(0)
                notifyDataSetChanged()
            })
        }
    }

    class NotificationViewHolder(itemView: View) : ViewHolder(itemView) {
        val unreadIndicator: ImageView = itemView.findViewById(IdRes.unread_indicator)
        val actionImage: MXCoverView = itemView.findViewById(IdRes.action_item_image)
        val actionFlowImage: MXCoverView = itemView.findViewById(IdRes.action_item_flow_image)
        val flowIndicator: WorkFlowIndicator? = itemView.findViewById(IdRes.workflow_indicator)
        val actionText: TextView = itemView.findViewById(IdRes.tv_action_item_action)
        val titleText: TextView = itemView.findViewById(IdRes.tv_action_item_title)
        val timeText: TextView = itemView.findViewById(IdRes.tv_action_item_time)
        val divider: View = itemView.findViewById(IdRes.divider_view)
        val workspaceText: TextView = itemView.findViewById(IdRes.tv_action_item_workspace)
    }

    class DeleteViewHolder(itemView: View) :ViewHolder(itemView){
        val deleteButton: ImageView = itemView.findViewById(IdRes.action_item_delete)
    }

    object GuideMessageKey{
        val guideKey = "show_guide_message_for_notification"
    }
}
