/*
 * Shows a preview of a template's documents: a horizontal strip lists the documents passed in the
 * arguments, a single-choice selection tracker decides which one is open, and each opened document
 * is loaded through the view model and drawn in the PDF view. The view model's file and envelope
 * live data drive the progress, PDF and error handling, while the send button asks the view model
 * to create an envelope and, once that completes, starts the envelope screen with either template
 * or workflow-step extras and finishes the host. The arguments carry the template, the document
 * list, the destination binder id, an optional wrapped workflow step and a step position. An event
 * bus subscription, held from onCreate to onDestroy, finishes the host on one event type.
 */
package app.docusign

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import base.BaseFragment
import com.github.barteksc.pdfviewer.PDFView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.card.MaterialCardView
import com.talmelor.service.docusign.NewEnvelopeActivity
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.util.Log
import model.DocuSignResponse
import model.TemplateList.Template
import model.TemplateResponse.Document2
import event.BusEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import selection.ItemDetailsLookup
import selection.ItemKeyProvider
import selection.SelectionPredicates
import selection.SelectionTracker
import selection.StorageStrategy
import parcel.ParcelUtils
import app.data.Resource
import app.model.WorkflowStep
import java.io.File

class TemplatePreviewFragment : BaseFragment() {

    companion object {
        private const val TAG = "DSTemplatePreview"
        private const val WORKFLOW_STEP_VO = "WorkflowStepVO"
        private const val ARG_DS_TEMPLATE = "ds_template"
        private const val ARG_DOC_LIST = "doc_list"
        // Destination binder id passed to the view model
        private const val ARG_DEST_BINDER_ID = "dest_binder_id"
        // Step position passed on when the envelope is started for a workflow step
        private const val ARG_STEP_POSITION = "step_position"
    }

    /**
     * Size of the argument document list, set only when that list is non-empty; it decides whether
     * the scrim is shown and is the total in the page label.
     */
    private var totalDocCount = 0
    /**
     * Copied from the arguments in onViewCreated; while it is null, opening a document loads
     * nothing, sending does nothing and the page label is left unchanged.
     */
    private var selectedTemplate: Template? = null

    private lateinit var pdfView: PDFView
    private lateinit var viewModel: DSTemplateListViewModel
    private lateinit var docsAdapter: DocsAdapter
    private lateinit var docListView: RecyclerView
    private lateinit var scrimView: View
    /**
     * Behaviour of the scrim view; its callback is added in onViewCreated and removed in
     * onDestroyView, so each view instance pairs one add with one remove.
     */
    private lateinit var behavior: BottomSheetBehavior<View>
    private lateinit var tvName: TextView
    private lateinit var tvPages: TextView
    /**
     * Null until the menu is created; handleSubmitState swaps its action view between the send
     * button and a progress layout.
     */
    private var actionMenuItem: MenuItem? = null

    /**
     * Keys are document ids, and the single-selection predicate means that selecting one document
     * drops the previous selection.
     */
    private lateinit var selectionTracker: SelectionTracker<String>

    // workflow step vo
    private val workflowStep: WorkflowStep?
        get() {
            // From API 33 the typed getParcelable is used, and on earlier releases the deprecated
            // untyped call; the result is null when there are no arguments or no entry.
            val wsParcel: Parcelable? = arguments?.run {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    getParcelable(WORKFLOW_STEP_VO, Parcelable::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    val parcelable = getParcelable<Parcelable>(WORKFLOW_STEP_VO)
                    if (parcelable is Parcelable) parcelable else null
                }
            }
            // Recomputed on every read, so each access unwraps the argument again; the result is
            // null whenever no step was passed.
            val wsVO = ParcelUtils.unwrap<WorkflowStepVO>(wsParcel)
            return wsVO?.toWorkflowStep()
        }

    private val template: Template?
        get() = arguments?.getParcelable(ARG_DS_TEMPLATE)

    /**
     * Falls back to 100 when the key is absent, the same default that getInt would use.
     */
    private val stepPosition: Int
        get() = if (requireArguments().containsKey(ARG_STEP_POSITION)) {
            requireArguments().getInt(ARG_STEP_POSITION, 100)
        } else {
            100
        }

    /**
     * An empty list when there are no arguments or no entry, in which case onViewCreated selects
     * and opens nothing.
     */
    private val docList: List<Document2>
        get() = arguments?.getParcelableArrayList(ARG_DOC_LIST) ?: listOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_ds_template_preview, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The subscription spans the whole fragment lifetime rather than the view's, matching the
        // unregister in onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        behavior.removeBottomSheetCallback(sheetCallback)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The tracker writes its selection before the superclass saves; onViewCreated restores it
        // when a saved state exists.
        selectionTracker.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    private val sheetCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {

            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {

            }
        }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        // Only events of type 234 finish the host activity; every other event is ignored.
        if (event.type == 234) {
            getHostActivity()?.finish()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // view model
        viewModel = ViewModelProvider(this).get(DSTemplateListViewModel::class.java)
        // Set before any request, so createEnvelope can use it and handleSubmitState can read it
        // back for the template intent.
        viewModel.destinationBinderId = getDestBinderId()

        // Both observers are bound to the view lifecycle, so they stop with the view, and after
        // recreation LiveData delivers the latest value to the new observers.
        viewModel.file.observe(viewLifecycleOwner) {
            handleDownloadState(it)
        }
        viewModel.envelope.observe(viewLifecycleOwner) {
            handleSubmitState(it)
        }

        // view
        val titleView: CollapsingToolbarLayout = view.findViewById(R.id.collapsing_toolbar)
        val toolbar: MaterialToolbar = view.findViewById(R.id.toolbar)
        (requireActivity() as? AppCompatActivity)?.run {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener { onBackClicked(it) }

        scrimView = view.findViewById(R.id.scrim)

        // bottom sheet
        behavior = BottomSheetBehavior.from(scrimView)
        behavior.addBottomSheetCallback(sheetCallback)

        pdfView = view.findViewById(R.id.pdf_view)
        docListView = view.findViewById(R.id.docList)
        tvName = view.findViewById(R.id.tv_name)
        tvPages = view.findViewById(R.id.tv_pages)

        docListView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        docsAdapter = DocsAdapter()
        docListView.adapter = docsAdapter

        // Built after the adapter is attached: the key provider maps positions to document ids
        // through the differ's current list, and the details lookup maps touches to holders.
        selectionTracker = SelectionTracker.Builder<String>(
            "doc-id-selection",
            docListView,
            DocKeyProvider(docsAdapter),
            DocItemDetailsLookup(docListView),
            StorageStrategy.createStringStorage()
        ).withSelectionPredicate(
            SelectionPredicates.createSelectSingleAnything()
        ).build()
        selectionTracker.addObserver(selectionListener)

        // Tied to viewLifecycleOwner, so the provider is removed with the view; onMenuItemSelected
        // consumes nothing because taps go to the button inside the send item's action view.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                return false
            }

            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(R.menu.menu_ds_template_preview, menu)
                actionMenuItem = menu.findItem(R.id.action_send)
                setupSendAction()
            }
        }, viewLifecycleOwner)

        selectedTemplate = template
        val title = selectedTemplate?.name ?: ""
        titleView.title = title

        val list = docList

        // The differ starts empty, so this first list is applied at once rather than after a
        // background diff, and the key provider can resolve the first document immediately below.
        docsAdapter.differ.submitList(list)
        if (list.isNotEmpty()) {
            totalDocCount = list.size
            Log.d(TAG, "onViewCreated: totalDocCount=$totalDocCount")
            // Visible only with more than one document: for example, 1 document hides the scrim
            // and 3 show it.
            scrimView.visibility = if (totalDocCount > 1) View.VISIBLE else View.GONE

            val firstDoc = list[0]
            // On a fresh start the first document is selected and opened; after recreation the
            // saved selection is restored instead.
            if (savedInstanceState == null) {
                selectionTracker.select(firstDoc.id ?: "")
                openDocument(firstDoc)
            } else {
                selectionTracker.onRestoreInstanceState(savedInstanceState)
            }
        }
    }

    /**
     * Installs a new button layout as the send item's action view on each call; besides
     * onCreateMenu, it runs after any non-completed submit state to replace the progress layout.
     * It returns early while the menu does not exist.
     */
    private fun setupSendAction() {
        actionMenuItem?.setActionView(R.layout.action_item)
        val actionView = actionMenuItem?.actionView ?: return
        val btnAction: Button = actionView.findViewById(R.id.btn_action)
        btnAction.setText(R.string.send)
        btnAction.setOnClickListener { onSendClicked(it) }
    }

    private fun onBackClicked(view: View) {
        requireActivity().finish()
    }

    private fun onLoadError(t: Throwable) {
        t.printStackTrace()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onRenderError(page: Int, t: Throwable) {
        t.printStackTrace()
    }

    private fun showDocumentName(document: Document2) {
        val name = document.name
        tvName.text = name ?: ""
    }

    /**
     * Swipe is enabled, and load or page errors only print their stack traces.
     */
    private fun showDocument(file: File) {
        Log.d(TAG, "showDocument: ")
        pdfView.fromFile(file)
            .enableSwipe(true)
            .onError { t: Throwable -> onLoadError(t) }
            .onPageError { page: Int, t: Throwable -> onRenderError(page, t) }
            .load()
    }

    /**
     * REQUESTING shows progress; COMPLETED hides it and shows the file only when one is present;
     * FAILED hides it and shows the generic error dialog; any other status is only logged.
     */
    private fun handleDownloadState(resource: Resource<File?>) {
        when {
            resource.status === Resource.Status.REQUESTING -> {
                super.showProgress()
            }

            resource.status === Resource.Status.COMPLETED -> {
                super.hideProgress()
                val data = resource.data
                data?.let { showDocument(it) }
            }

            resource.status === Resource.Status.FAILED -> {
                super.hideProgress()
                AndroidUtils.showErrorDialog(requireContext(), null)
            }

            else -> Log.d(TAG, "onViewCreated: handle " + resource.status)
        }
    }


    /**
     * The name and the page label come from the document's 1-based position; the file then arrives
     * through viewModel.file and handleDownloadState. For example, the second of three documents
     * gives position 2 and a label built from 2 and 3.
     */
    private fun openDocument(document: Document2) {
        Log.d(TAG, "openDocument: ")
        showDocumentName(document)
        val currentPage = docsAdapter.positionOf(document)
        Log.d(TAG, "openDocument: currentPage=$currentPage")
        showPageNumber(currentPage)
        selectedTemplate?.run {
            viewModel.loadDocument(this, document)
        }
    }

    /**
     * Reacts only when an item becomes selected, finding it by id in the differ's current list;
     * deselections and ids that are no longer in the list are ignored.
     */
    private val selectionListener: SelectionTracker.SelectionObserver<String> =
        object : SelectionTracker.SelectionObserver<String>() {
            override fun onItemStateChanged(key: String, selected: Boolean) {
                if (selected) {
                    val doc = docsAdapter.differ.currentList.find { it.id == key }
                    doc?.run {
                        openDocument(doc)
                    }
                }
            }
        }

    /**
     * Does nothing without a template; the outcome arrives through viewModel.envelope and
     * handleSubmitState.
     */
    private fun onSendClicked(view: View?) {
        selectedTemplate?.run {
            viewModel.createEnvelope(this)
        }
    }

    /**
     * REQUESTING replaces the button with a progress layout. COMPLETED requires non-null data and
     * starts the template intent, or the step intent when a workflow step was passed, then
     * finishes the host. Any other status restores the button, and only FAILED also shows the
     * error dialog.
     */
    private fun handleSubmitState(state: Resource<DocuSignResponse?>) {
        when (state.status) {
            Resource.Status.REQUESTING -> {
                actionMenuItem?.setActionView(R.layout.action_item_progress)
            }

            Resource.Status.COMPLETED -> {
                val resp = state.data!!
                val w = workflowStep
                if (null == w) {
                    startActivity(
                        NewEnvelopeActivity.createTemplateIntent(
                            requireContext(),
                            templateId = template?.templateId ?: "",
                            envelopeId = resp.envelopeId ?: "",
                            destBinderId = viewModel.destinationBinderId,
                            signers = viewModel.documents,
                            templateName = template?.name,
                            templateDes = null
                        )
                    )
                    getHostActivity()?.finish()
                } else {
                    // Step branch: passes the step's objectId, the fixed value 70, the step itself
                    // and stepPosition, but no destination binder id.
                    startActivity(
                        NewEnvelopeActivity.createStepIntent(
                            requireContext(),
                            workflowStep!!.objectId,
                            70,
                            workflowStep!!,
                            stepPosition,
                            templateId = template?.templateId ?: "",
                            envelopeId = resp.envelopeId ?: "",
                            signers = viewModel.documents,
                            templateName = template?.name,
                            templateDes = null
                        )
                    )
                    getHostActivity()?.finish()
                }
            }

            else -> {
                // restore send button
                setupSendAction()

                if (state.status === Resource.Status.FAILED) {
                    AndroidUtils.showErrorDialog(requireContext(), null)
                }
            }
        }
    }

    /**
     * Left unchanged while no template is set; for example, page 2 with 3 documents gives the
     * page_of_total string with 2 and 3.
     */
    private fun showPageNumber(page: Int) {
        if (selectedTemplate != null) {
            tvPages.text = getString(R.string.page_of_total,
                page, totalDocCount)
        }
    }

    /**
     * Returns an empty string when the arguments lack the key, and null when there are no
     * arguments.
     */
    private fun getDestBinderId(): String? {
        return arguments?.getString(ARG_DEST_BINDER_ID, "")
    }

    /**
     * The list lives in the AsyncListDiffer, so every count, bind and lookup reads
     * differ.currentList.
     */
    inner class DocsAdapter : RecyclerView.Adapter<DocViewHolder>() {
        private val diffCallback = DocDiffCallback()
        val differ = AsyncListDiffer(this, diffCallback)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocViewHolder {
            val view = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_ds_template_doc, parent, false)
            return DocViewHolder(view)
        }

        override fun onBindViewHolder(holder: DocViewHolder, position: Int) {
            val doc = differ.currentList[position]
            holder.bind(doc)
        }

        override fun getItemCount(): Int {
            return differ.currentList.size
        }

        /**
         * indexOf relies on equals, so a document that is not in the list gives -1 + 1 = 0.
         */
        fun positionOf(doc: Document2): Int {
            return differ.currentList.indexOf(doc) + 1 // page number starts from 1
        }
    }

    inner class DocViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cardView: View = itemView
        private val titleView: TextView = cardView.findViewById(R.id.title)
        private var doc: Document2? = null

        init {
            // A click selects this holder's document and rebinds its row so that bind redraws the
            // border.
            itemView.setOnClickListener { view -> onItemClick(this, this@TemplatePreviewFragment, view) }
        }

        @Suppress("UNUSED_PARAMETER")
        private fun onItemClick(holder: DocViewHolder, fragment: TemplatePreviewFragment, view: View) {
            doc?.run {
                selectionTracker.select(this.id ?: "")

                docsAdapter.notifyItemChanged(holder.bindingAdapterPosition)
            }
        }

        fun bind(doc: Document2) {
            this.doc = doc
            titleView.text = doc.name

            val cardView = cardView as MaterialCardView
            // A selected document gets a 2dp stroke in a fixed grey, and any other document gets a
            // stroke width of 0.
            if (selectionTracker.isSelected(doc.id)) {
                // Draw border
                cardView.setStrokeColor(Color.parseColor("#74777F"))
                cardView.setStrokeWidth(ActivityNavigator.dpToPx(requireContext(), 2f))
            } else {
                // remove border
                cardView.setStrokeWidth(0)
            }
        }

        /**
         * A new details object is created on each read: its position is the binding position and
         * its key is the bound document's id, which is null before the first bind.
         */
        val itemDetails: ItemDetailsLookup.ItemDetails<String>
            get() = object : ItemDetailsLookup.ItemDetails<String>() {
                override fun getPosition(): Int {
                    return bindingAdapterPosition
                }

                override fun getSelectionKey(): String? {
                    return doc?.id
                }
            }
    }

    /**
     * Items match by id, and their contents match by equals, which decides whether a row is
     * rebound after a list change.
     */
    private class DocDiffCallback : DiffUtil.ItemCallback<Document2>() {
        override fun areItemsTheSame(
            oldItem: Document2,
            newItem: Document2,
        ): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(
            oldItem: Document2,
            newItem: Document2,
        ): Boolean {
            return oldItem == newItem
        }
    }

    /**
     * getKey reads the document at the given position, and getPosition returns -1 (from
     * indexOfFirst) when no document has that id.
     */
    inner class DocKeyProvider(private val adapter: DocsAdapter) : ItemKeyProvider<String>(ItemKeyProvider.SCOPE_CACHED) {
        // retrieve key from position
        override fun getKey(position: Int): String? {
            val doc = adapter.differ.currentList[position]
            return doc?.id
        }

        // retrieve position from key
        override fun getPosition(key: String): Int {
            return adapter.differ.currentList.indexOfFirst {
                it.id == key
            }
        }
    }

    inner class DocItemDetailsLookup(private val recyclerView: RecyclerView) :
        ItemDetailsLookup<String>() {
        /**
         * Returns null when the touch is not over any row, so the tracker ignores it; every child
         * is a DocViewHolder because the adapter creates only those.
         */
        override fun getItemDetails(e: MotionEvent): ItemDetailsLookup.ItemDetails<String>? {
            val view = recyclerView.findChildViewUnder(e.x, e.y)
            if (view != null) {
                return (recyclerView.getChildViewHolder(view) as DocViewHolder)
                    .itemDetails
            }
            return null
        }
    }
}
