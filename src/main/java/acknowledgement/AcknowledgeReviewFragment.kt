/*
 * Shows the attachments of one Transaction as a list and records which ones the user has opened.
 * The submit button is enabled only once every listed attachment has been opened. onCreate unpacks
 * the Transaction and hands it to the presenter. onViewCreated builds the toolbar and list,
 * registers on the EventBus and binds the presenter, which then pushes attachments back through
 * setAttachments, addAttachments, refreshAttachments and removeAttachments. The attachments and
 * selectedIds lists are shared by the adapter, the button logic and the outgoing events. Leaving
 * posts the opened sequences, confirming posts them and finishes, and matching bus events end the
 * screen after an alert.
 */
package acknowledgement

import android.content.Context
import android.content.DialogInterface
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.action.ActionObjectSubscriber
import app.config.IdRes
import app.config.LayoutRes
import app.config.ResourceIds
import app.config.StringRes
import app.core.AppContext
import dialog.AlertDialogBuilder
import event.BusEvent
import app.flow2.FileMenuOptions
import app.model.Binder2
import app.model.BinderFile
import app.model.Item
import app.model.Page
import app.model.Room
import app.model.Transaction
import app.model.WorkflowStep
import base.BaseActivity
import mvp.MvpFragment
import parcel.ParcelUtils
import app.util.BinderActionUtil
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belrazo.binder.ui.action.FileViewHolder
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.vo.BinderTransactionVO
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class AcknowledgeReviewFragment : MvpFragment<AcknowledgeReviewPresenter>(), AcknowledgeReviewView,
    BaseActivity.DialogListener {
    lateinit var binderTransaction: Transaction
    private lateinit var toolbar: Toolbar

    lateinit var recyclerView: RecyclerView

    private lateinit var actionButton: Button
    lateinit var adapter: AttachmentAdapter
    /**
     * The adapter reads this same list instance, so it is only changed in place. The private
     * setter keeps that instance from being replaced.
     */
    var attachments: MutableList<Binder2> = ArrayList<Binder2>()
        private set
    /**
     * Subscribed to the transaction in onViewCreated and unsubscribed in onDestroyView, so it
     * lives as long as the view.
     */
    private var loader: ActionObjectSubscriber? = null
    /**
     * Ids of attachments the user has opened or that were passed in as already read. Membership is
     * all that is checked, so a repeated id changes nothing.
     */
    var selectedIds: MutableList<String> = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Newer API levels need the typed getParcelable overload and older ones only have the
        // untyped call. Both paths feed the same ParcelUtils conversion.
        var arg: Parcelable? = null
        if (requireArguments().containsKey("BinderTransactionVO")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arg = requireArguments().getParcelable(
                    "BinderTransactionVO",
                    Parcelable::class.java
                )
            } else {
                arg = requireArguments().getParcelable<Parcelable?>("BinderTransactionVO")
            }
            val transactionVO = ParcelUtils.fromParcel<BinderTransactionVO>(arg)
            binderTransaction = transactionVO.toBinderTransaction()
        }
        // The presenter is created and given the transaction here, before any view exists.
        // Attachments are fetched only later, when bindView runs in onViewCreated.
        presenter = AcknowledgeReviewPresenter()
        presenter.initWith(binderTransaction)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_acknowledge_review, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in onViewCreated, so a recreated view does not leave a
        // second registration behind.
        EventBus.getDefault().unregister(this)
        if (loader != null) {
            loader!!.unsubscribe()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow reports the opened attachments before closing the activity. The method
        // still returns the superclass result.
        if (item.getItemId() == android.R.id.home) {
            this.postSelectedAttachments()
            requireActivity().finish()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Redraws the check marks and the button state. onItemClick only records the id and does
        // not redraw anything itself.
        adapter.notifyDataSetChanged()
        updateActionButton()
    }

    @Subscribe
    fun onSubscribeEvent(busEvent: BusEvent) {
        val busEventType = busEvent.type
        // Each branch that reacts to this transaction or its step shows an alert and then posts
        // 222 before finishing. Any other subscriber on the default bus receives that 222 too.
        when (busEventType) {
            223 -> {
                val transaction = busEvent.getPayload() as Transaction
                // Only events whose payload equals this screen's transaction react. Events for
                // other transactions fall through silently.
                if (transaction == binderTransaction) {
                    BinderActionUtil.showDeleteConfirmAlert(requireContext(), StringRes.transaction_deleted_message) {
                        EventBus.getDefault().post(BusEvent(222))
                        requireActivity().finish()
                    }
                }
            }

            224 -> {
                val step = busEvent.getPayload() as WorkflowStep
                if (step == binderTransaction.workflowStep) {
                    BinderActionUtil.showDeleteAlert(requireContext()) {
                        EventBus.getDefault().post(BusEvent(222))
                        requireActivity().finish()
                    }
                }
            }

            222 -> requireActivity().finish()
            227 -> {
                val transaction = busEvent.getPayload() as Transaction
                if (transaction == binderTransaction) {
                    confirmClose()
                }
            }

            else -> {}
        }
    }

    fun confirmClose() {
        BinderActionUtil.showWarningAlert(requireContext()) {
            EventBus.getDefault().post(BusEvent(222))
            requireActivity().finish()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registration happens before the presenter is bound, so bus events can already arrive
        // while attachments are loading.
        EventBus.getDefault().register(this)
        toolbar = view.findViewById<Toolbar>(IdRes.toolbar)
        val activity = getActivity() as AppCompatActivity?
        if (activity != null) {
            activity.setSupportActionBar(toolbar)
            val actionBar = activity.getSupportActionBar()
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                actionBar.setTitle(this.getString(StringRes.review_attachments_title))
                setHasOptionsMenu(true)
            }
        }
        actionButton = view.findViewById<Button>(IdRes.btn_submit)
        recyclerView = view.findViewById<RecyclerView>(IdRes.recyclerView)
        recyclerView.setLayoutManager(LinearLayoutManager(activity))
        adapter = AttachmentAdapter()
        recyclerView.setAdapter(adapter)
        // Bound only after the adapter and action button exist, because setAttachments touches
        // both as soon as results come back.
        presenter.bindView(this)
        actionButton.setOnClickListener { view: View? -> this.onActionClick(view) }
        loader = ActionObjectSubscriber()
        loader!!.subscribe(binderTransaction)
    }

    private fun onActionClick(view: View?) {
        this.showConfirmDialog()
    }

    override fun onBackPressed(): Boolean {
        this.postSelectedAttachments()
        return false
    }

    /**
     * Replaces the whole list, then re-applies any read state passed in the arguments before
     * redrawing.
     */
    override fun setAttachments(attachments: List<Binder2>) {
        this.attachments.clear()
        this.attachments.addAll(attachments)
        this.restoreSelection()
        adapter.notifyDataSetChanged()
        updateActionButton()
    }

    /**
     * Appended attachments start unopened, so they can disable the button again.
     */
    override fun addAttachments(attachments: MutableList<Binder2>?) {
        if (attachments != null) {
            this.attachments.addAll(attachments)
        }
        adapter.notifyDataSetChanged()
        updateActionButton()
    }

    /**
     * The changed items are already in the shared list, so only a redraw and a button check are
     * needed.
     */
    override fun refreshAttachments(attachments: MutableList<Binder2>?) {
        adapter.notifyDataSetChanged()
        updateActionButton()
    }

    override fun removeAttachments(attachments: MutableList<Binder2>?) {
        if (attachments != null) {
            this.attachments.removeAll(attachments)
        }
        adapter.notifyDataSetChanged()
        updateActionButton()
    }

    // The action is enabled only once every attachment has been opened
    private fun updateActionButton() {
        val ids = this.attachments.associateBy { it.getId() }.keys
        val enable = selectedIds.containsAll(ids)
        actionButton.setEnabled(enable)
    }

    // Marks the attachments whose sequences were passed in as already read
    private fun restoreSelection() {
        // The argument is a JSON array of sequence numbers. The TypeToken subclass lets Gson keep
        // the List<Long> element type. For example, "[3,5]" against attachments with sequences 3,
        // 5 and 7 adds the ids of the first two.
        if (requireArguments().containsKey("extra_is_acknowledge_read_attachments")) {
            val sequenceArray = Gson().fromJson<List<Long>>(
                requireArguments().getString("extra_is_acknowledge_read_attachments"),
                object : TypeToken<List<Long>>() {

                }.getType()
            )
            selectedIds.addAll(
                this.attachments
                    .filter { sequenceArray.contains(it.sequence) }
                    .map { it.getId() }
            )
        }
    }

    private fun postSelectedAttachments() {
        // Nothing is posted when nothing was opened. Otherwise the opened ids are mapped back to
        // their sequences in list order and posted as event 238.
        if (!selectedIds.isEmpty()) {
            val posts =
                attachments.filter { selectedIds.contains(it.getId()) }
            val sequenceArray = posts.map { it.sequence }
            EventBus.getDefault()
                .post(BusEvent(sequenceArray, 238))
        }
    }

    private fun confirmAcknowledge(dialog: DialogInterface?, which: Int) {
        // Sends the sequences of every opened attachment as event 210, then closes the activity.
        // The button guard means all attachments are included by then.
        val selectedAttachments =
            attachments.filter { selectedIds.contains(it.getId()) }
        val sequenceArray = selectedAttachments.map { it.sequence }
        EventBus.getDefault().post(BusEvent(sequenceArray, 210))
        requireActivity().finish()
    }

    private fun showConfirmDialog() {
        val builder = AlertDialogBuilder(requireContext())
        builder.setTitle(StringRes.acknowledge_confirm_title)
            .setMessage(StringRes.acknowledge_confirm_message)
            .setCancelable(false)
            .setNegativeButton(StringRes.cancel, null)
            .setPositiveButton(
                StringRes.confirm
            ) { dialog: DialogInterface?, which: Int ->
                this.confirmAcknowledge(
                    dialog,
                    which
                )
            }
        builder.show()
    }

    private fun openFile(context: Context, room: Room?, item: Item, isFlowTransaction: Boolean, ref: Binder2?) {
        // Only Page and BinderFile items open the file menu. Any other item type, or a missing
        // room, does nothing.
        if (room == null) {
            return
        }
        if (item is Page || item is BinderFile) {
            val menuOptions = FileMenuOptions()
            menuOptions.title = this.getString(StringRes.file_menu_title)
            menuOptions.referenceId = ref?.getId()
            menuOptions.subtitle = ""
            menuOptions.readOnly = false
            menuOptions.deletable = false
            val arguments = getArguments()
            BinderNavigator.showFileMenu(
                context,
                room,
                binderTransaction,
                item,
                menuOptions,
                true,
                true,
                isFlowTransaction,
                arguments != null && arguments.getBoolean("extra_is_from_transaction_overview", false),
                true
            )
        }
    }

    private fun onItemClick(ref: Binder2, item: Item, view: View?) {
        // Computed before the id is added, so only the first open of an attachment passes true.
        // Every later open passes false.
        val isFlowTransaction = !selectedIds.contains(ref.getId())
        // Built fresh for each click from the transaction's binder, just to carry it into
        // openFile.
        val room = Room()
        room.setBinder(binderTransaction.getBinder())
        openFile(AppContext.getContext(), room, item, isFlowTransaction, ref)
        if (!selectedIds.contains(ref.getId())) {
            selectedIds.add(ref.getId())
        }
    }

    /**
     * Looks up the row's views once per holder so that rebinding only sets their values.
     */
    class AttachmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var icon: ImageView?
        var title: TextView?
        var subtitle: TextView?
        var button: MaterialButton?

        var container: ViewGroup?
        var checkIcon: ImageView?

        init {
            icon = itemView.findViewById<View>(IdRes.file_thumbnail) as ImageView
            title = itemView.findViewById<View>(IdRes.file_name) as TextView
            subtitle = itemView.findViewById<View>(IdRes.file_info) as TextView
            button = itemView.findViewById<MaterialButton>(IdRes.btn_review)
            container = itemView.findViewById<ViewGroup>(IdRes.attachment_container)
            checkIcon = itemView.findViewById<ImageView>(IdRes.iv_checked)
        }
    }

    inner class AttachmentAdapter : RecyclerView.Adapter<AttachmentViewHolder>() {
        private fun bindAttachment(holder: AttachmentViewHolder, ref: Binder2) {
            // Only the first referenced file is shown for an attachment.
            val items = ref.listReferenceFiles()
            if (items != null && !items.isEmpty()) {
                val file = items.get(0)
                bindFile(holder, file, ref)
            }
        }

        private fun bindFile(holder: AttachmentViewHolder, item: Item, ref: Binder2) {
            if (item is BinderFile) {
                val title = FileViewHolder.displayName(requireContext(), item)
                val subtitle = FileViewHolder.subtitle(requireContext(), item)
                holder.title?.setText(title)
                // INVISIBLE rather than GONE keeps the row height the same whether or not a
                // subtitle exists.
                if (subtitle.length > 0) {
                    holder.subtitle?.setText(subtitle)
                    holder.subtitle?.setVisibility(View.VISIBLE)
                } else {
                    holder.subtitle?.setVisibility(View.INVISIBLE)
                }
                FileViewHolder.bindThumbnail(item, holder.icon!!)
            } else {
                holder.title?.setText("")
                holder.subtitle?.setVisibility(View.INVISIBLE)
            }

            // Both branches set all three views because holders are recycled between rows. Without
            // the else branch, a reused row could keep another attachment's check mark.
            if (selectedIds.contains(ref.getId())) {
                holder.checkIcon?.setVisibility(View.VISIBLE)
                holder.button?.setVisibility(View.INVISIBLE)
                holder.container?.setBackgroundResource(ResourceIds.attachment_selected_background)
            } else {
                holder.checkIcon?.setVisibility(View.INVISIBLE)
                holder.button?.setVisibility(View.VISIBLE)
                holder.container?.setBackground(null)
            }
            // Replaced on every bind so the click always refers to the attachment currently in
            // this row.
            holder.itemView.setOnClickListener { view: View? ->
                this@AcknowledgeReviewFragment.onItemClick(
                    ref,
                    item,
                    view
                )
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
            val inflater = LayoutInflater.from(requireContext())
            val view = inflater.inflate(LayoutRes.item_acknowledge_attachment, parent, false)
            return AttachmentViewHolder(view)
        }

        override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
            val ref = attachments.get(position)
            bindAttachment(holder, ref)
        }

        override fun getItemCount(): Int {
            return attachments.size
        }
    }
}
