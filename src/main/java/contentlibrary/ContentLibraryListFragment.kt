package contentlibrary

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.R
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.common.DialogFragmentBase
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.form.FormActivity
import com.belrazo.binder.ui.form.ViewType
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.util.Log
import app.model.BinderFile
import model.BinderFolder
import app.model.BinderTransaction
import app.model.Document2
import app.model.Item
import app.model.Room
import app.model.Task
import app.model.Transaction
import app.model.WorkflowStep
import app.config.ColorRes
import app.config.IdRes
import app.config.LayoutRes
import app.config.MenuRes
import app.config.ResourceIds
import app.config.StringRes
import app.util.BinderActionUtil
import app.util.BinderUtil
import app.integration.api.JumioApi
import app.core.AppContext
import app.sdk.AppUtils
import mvp.MvpFragment
import java.util.ArrayList
import org.parceler.Parcels

open class ContentLibraryListFragment : MvpFragment<ContentLibraryPresenter>(),
    ContentLibraryView, ContentLibraryAdapter.AdapterListener {
    /**
     * Main-thread debounce for search: performSearch posts what=2000 with an 800 ms delay and
     * removes any pending one first. Only a keyword left unchanged for 800 ms reaches the
     * presenter. For example, typing "in" at t=0 and "inv" at t=300 drops the first message, and
     * "inv" is searched at t=1100.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Runs the search once the keyword has stopped changing
            if (msg.what == 2000) {
                // The list is emptied before the first-page request so results for an older
                // keyword do not stay on screen; the scroll listener passes true for later pages
                // instead.
                mAdapter.getItems().clear()
                mAdapter.notifyDataSetChanged()
                presenter.search(keyword, false)
            }
        }
    }
    /**
     * When true, onCreateOptionsMenu inflates no search menu, so it must be set before the options
     * menu is created.
     */
    var mSearchDisabled = false
    /**
     * These lateinit views and the adapter are assigned in onViewCreated; reading them earlier,
     * for example calling performSearch before the view exists, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mProgressBar: View
    lateinit var mRecyclerView: RecyclerView
    lateinit var mEmptyView: TextView
    lateinit var mNewActionBtn: MaterialButton
    lateinit var mAdapter: ContentLibraryAdapter
    /**
     * True between expansion and collapse of the search item. It makes the click and edit handlers
     * use getSearchObjectId, lets query changes reach performSearch, and allows the scroll
     * listener to page.
     */
    private var mIsSearchMode = false
    private var binderId: String? = null
    private var signFileEnabled = true
    private var fileEnabled = true
    private var supportTransaction = false
    private var enableTodo = false
    /**
     * Unwrapped from the "BinderFolderVO" argument; when it is null, the file openers pass an
     * empty BinderFolderVO.
     */
    private var binderFolder: BinderFolder? = null
    /**
     * Read from "arg_action_type", defaulting to 0. Zero means plain browsing; any other value
     * switches the presenter to step mode and selects icons, labels and the new-action target.
     */
    var actionType = 0
        private set
    var actionSubtype: String? = null
        private set
    lateinit var toolbar: MaterialToolbar
    /**
     * True when this instance shows the shared content gallery; it removes the search menu, sets
     * the shared group id and makes load errors show an empty list instead of a dialog.
     */
    private var isContentGallery = false
    /**
     * Trimmed query text. Because every string contains "", an empty keyword makes matchesSearch
     * accept any entity whose checked fields are non-null.
     */
    protected var keyword: String = ""
    /**
     * Snapshot of the adapter items taken when search expands; onEntitiesLoaded takes its Room
     * group matches from here, since the debounce handler empties the adapter itself.
     */
    val entities: MutableList<Item> = ArrayList<Item>()
    /**
     * Gates the content-gallery entry that setEntities may append.
     */
    var showGroupItem = true
    /**
     * Paging flag for search: set to true on expand and on each query change, set to false on
     * collapse or when an appended page comes back empty; the scroll listener pages only while it
     * is true.
     */
    var hasMore = true

    /**
     * Reads the Parceler-wrapped WorkflowStepVO stored under "WorkflowStepVO", using the typed
     * getParcelable on API 33 and later and the older overload below it. When the unwrapped value
     * object is null the result is null, and each caller then skips its step action.
     */
    private fun loadWorkflowStep(): WorkflowStep? {
        val arguments = this.arguments
        val param: Parcelable?
        if (arguments != null) {
            param = if (Build.VERSION.SDK_INT >= 33) {
                arguments.getParcelable("WorkflowStepVO", Parcelable::class.java)
            } else {
                arguments.getParcelable<Parcelable?>("WorkflowStepVO")
            }
        } else {
            param = null
        }
        val stepVO: WorkflowStepVO? = Parcels.unwrap(param) as WorkflowStepVO?
        return stepVO?.toWorkflowStep()
    }

    /**
     * Insert position for a new step, taken from "step_position" and defaulting to 100 when the
     * key is absent; requireArguments throws if the fragment has no arguments.
     */
    private val stepPosition: Int
        get() = if (this.requireArguments().containsKey("step_position")) this.requireArguments()
            .getInt("step_position", 100) else 100

    private fun createTodoFromTemplate(todo: Task) {
        Log.d("ContentLibraryList", "createTodoFromTemplate: ")
        val step = this.loadWorkflowStep()
        if (step != null) {
            Log.d("ContentLibraryList", "createTodoFromTemplate: step=" + step)
            val mStepPosition = this.stepPosition
            val objectId: String = step.getObjectId()
            this.startActivity(
                NewActionActivity.IntentFactory.createTodoTemplateIntentAtStep(
                    this.requireContext(), objectId, step,
                    todo, mStepPosition
                )
            )
        }
    }

    /**
     * Same flow as createTodoFromTemplate for transaction templates, also passing the template's
     * type to the intent factory.
     */
    private fun createTransactionFromTemplate(template: Transaction) {
        Log.d("ContentLibraryList", "createTransactionFromTemplate: template=" + template)
        val step = this.loadWorkflowStep()
        if (step != null) {
            Log.d("ContentLibraryList", "createTransaction: step=" + step)
            val mStepPosition = this.stepPosition
            val objectId: String = step.getObjectId()
            this.startActivity(
                NewActionActivity.IntentFactory.createTransactionTemplateIntentAtStep(
                    this.requireContext(),
                    objectId, template.getType(), step, template, mStepPosition
                )
            )
        }
    }

    override fun openStepAction() {
        val step = this.loadWorkflowStep()
        when (actionType) {
            30 -> if (step != null) {
                BinderActionUtil.newTransaction(this.requireContext(), step, 30, this.stepPosition)
            }

            31 -> if (step != null) {
                BinderActionUtil.newTransaction(this.requireContext(), step, 40, this.stepPosition)
            }

            40 -> if (step != null) {
                BinderActionUtil.newTransaction(this.requireContext(), step, 10, this.stepPosition)
            }

            41 -> if (step != null) {
                BinderActionUtil.newTransaction(this.requireContext(), step, 20, this.stepPosition)
            }

            60 -> if (step != null) {
                BinderActionUtil.newTodo(this.requireContext(), step, this.stepPosition)
            }

            73 -> if (actionSubtype == "Jumio") {
                if (step != null) {
                    BinderActionUtil.newIntegrationTransaction(
                        this.requireContext(),
                        step,
                        78,
                        this.stepPosition,
                        JumioApi::class.java
                    )
                }
            }

            74 -> if (step != null) {
                BinderActionUtil.newTransaction(this.requireContext(), step, 79, this.stepPosition)
            }
        }
    }

    /**
     * Passes a fresh Task holding only the object id and id instead of the adapter's item; in
     * search mode the object id comes from getSearchObjectId.
     */
    override fun onTodoItemClick(binderTodo: Task) {
        Log.d("ContentLibraryList", "onTodoItemClick: mIsSearchMode=" + mIsSearchMode)
        val clonedTodo = Task()
        clonedTodo.setObjectId(if (mIsSearchMode) binderTodo.getSearchObjectId() else binderTodo.getObjectId())
        clonedTodo.setId(binderTodo.getId())
        presenter.openTodo(clonedTodo)
    }

    /**
     * Sets the header icon, its label and the new-action button text from actionType; 74 reuses
     * the icon and label of 60. For 73 with the accepted subtype, the tinted background is dropped
     * and FIT_CENTER replaces CENTER. Any other 73 subtype keeps only the background and scale set
     * above. mNewActionBtn must already be bound.
     */
    override fun bindActionIcon(iconView: ImageView?, iconLabel: TextView?) {
        iconView?.setBackgroundColor(MaterialColors.getColor(iconView, ColorRes.actionIconBackground))
        iconView?.scaleType = ImageView.ScaleType.CENTER
        when (actionType) {
            30 -> {
                iconView?.setImageResource(ResourceIds.actionIcon30)
                iconLabel?.setText(StringRes.newActionLabel30)
                mNewActionBtn.setText(StringRes.newActionLabel30)
            }

            31 -> {
                iconView?.setImageResource(ResourceIds.actionIcon31)
                iconLabel?.setText(StringRes.newActionLabel31)
                mNewActionBtn.setText(StringRes.newActionLabel31)
            }

            40 -> {
                iconView?.setImageResource(ResourceIds.actionIcon40)
                iconLabel?.setText(StringRes.newActionLabel40)
                mNewActionBtn.setText(StringRes.newActionLabel40)
            }

            41 -> {
                iconView?.setImageResource(ResourceIds.actionIcon41)
                iconLabel?.setText(StringRes.newActionLabel41)
                mNewActionBtn.setText(StringRes.newActionLabel41)
            }

            60 -> {
                iconView?.setImageResource(ResourceIds.actionIcon60)
                iconLabel?.setText(StringRes.newActionLabel60)
                mNewActionBtn.setText(StringRes.newActionLabel60)
            }

            73 -> if (actionSubtype == "Jumio") {
                iconView?.background = null
                iconView?.scaleType = ImageView.ScaleType.FIT_CENTER
                iconView?.setImageResource(ResourceIds.actionIconJumio)
                iconLabel?.setText(StringRes.newActionLabelJumio)
                mNewActionBtn.setText(StringRes.newActionLabelJumio)
            }

            74 -> {
                iconView?.setImageResource(ResourceIds.actionIcon60)
                iconLabel?.setText(StringRes.newActionLabel60)
                mNewActionBtn.setText(StringRes.newActionLabel60)
            }
        }
    }

    /**
     * Like onTodoItemClick: the presenter gets a new Transaction carrying only the id and the
     * search or regular object id.
     */
    override fun onTransactionItemClick(binderTransaction: Transaction) {
        Log.d("ContentLibraryList", "onTransactionItemClick: mIsSearchMode=" + mIsSearchMode)
        val clonedTransaction = Transaction()
        clonedTransaction.setObjectId(if (mIsSearchMode) binderTransaction.getSearchObjectId() else binderTransaction.getObjectId())
        clonedTransaction.setId(binderTransaction.getId())
        presenter.openTransaction(clonedTransaction)
    }

    /**
     * A deleted file only shows a notice. A Document2 opens as a template with this fragment's
     * arguments plus binderId under two keys. Any other file opens view-only with position
     * comments turned off, together with the current folder.
     */
    override fun onFileItemClick(binderFile: BinderFile) {
        if (binderFile.isDeleted()) {
            showDeleteFileDialog()
        } else if (binderFile is Document2) {
            val args: Bundle = Bundle()
            args.putAll(this.getArguments())
            args.putString("work_flow_binder_id_for_skip_sequential_order", binderId)
            args.putString("extra_args_content_library_dst_binder_id", binderId)
            BinderNavigator.openTemplate(
                this.getContext(), Room(
                    binderFile.getObjectId()
                ), binderFile, false, false, args
            )
        } else {
            val binderFolderVO: BinderFolderVO = BinderFolderVO()
            if (binderFolder != null) {
                binderFolderVO.copyFrom(binderFolder!!)
            }
            val bundle = Bundle()
            bundle.putBoolean("extra_can_do_position_comments", false)
            bundle.putBoolean("extra_is_view_only", true)
            BinderNavigator.openFile(
                this.getContext(),
                Room(binderFile.getObjectId()),
                binderFile,
                false,
                binderId,
                binderFolderVO,
                bundle
            )
        }
    }

    /**
     * Intentionally empty; clicks on work binders are not handled in this list.
     */
    override fun onWorkBinderClick(binderObject: Room) {
    }

    /**
     * Despite its name, creates and initializes the presenter; open so a subclass can supply
     * another one. onCreate calls it before configuring the presenter, so the presenter must exist
     * by then.
     */
    open fun initAdapter() {
        presenter = ContentLibraryPresenter2()
        presenter.initialize(null)
    }

    /**
     * Case-insensitive substring test of the keyword against fields that depend on the type.
     * Document2 is tested before BinderFile, so a document that is also a BinderFile is matched on
     * five fields and not only its name. For example, the keyword "Lease" matches a Transaction
     * whose subtitle is "lease renewal". Item types not listed return false.
     */
    protected fun matchesSearch(entity: Item): Boolean {
        if (entity is Document2) {
            if (entity.getName().lowercase().contains(keyword.lowercase())) {
                return true
            }
            if (entity.getOriginalName().lowercase().contains(keyword.lowercase())) {
                return true
            }
            if (entity.getDescription().lowercase().contains(keyword.lowercase())) {
                return true
            }
            if (entity.getTemplateName().lowercase().contains(keyword.lowercase())) {
                return true
            }
            if (entity.getTemplateDescription().lowercase().contains(keyword.lowercase())) {
                return true
            }
        } else if (entity is BinderFile) {
            // Plain files match on their name alone.
            return entity.getName().lowercase().contains(keyword.lowercase())
        } else if (entity is Transaction) {
            if (entity.getTitle().lowercase().contains(keyword.lowercase())) {
                return true
            }
            if (entity.getSubtitle().lowercase().contains(keyword.lowercase())) {
                return true
            }
            if (entity.getTemplateName().lowercase().contains(keyword.lowercase())) {
                return true
            }
            if (entity.getTemplateDescription().lowercase().contains(keyword.lowercase())) {
                return true
            }
        } else if (entity is Task) {
            // Task getters may return null; comparing with true counts a null field as no match,
            // so a task whose four fields are all null never matches, even for an empty keyword.
            if (entity.getName()?.lowercase()?.contains(keyword.lowercase()) == true) {
                return true
            }
            if (entity.getDescription()?.lowercase()?.contains(keyword.lowercase()) == true) {
                return true
            }
            if (entity.getTemplateName()?.lowercase()?.contains(keyword.lowercase()) == true) {
                return true
            }
            if (entity.getTemplateDescription()?.lowercase()?.contains(keyword.lowercase()) == true) {
                return true
            }
        } else if (entity is Room) {
            // Rooms match on the same display title that openBinderFolder uses.
            if (BinderUtil.getDisplayTitle(entity).lowercase()
                    .contains(keyword.lowercase())
            ) {
                return true
            }
        }

        return false
    }

    /**
     * A first page (append false) replaces the list; an empty appended page ends paging. Results
     * are filtered again here, and group rooms come from the entities snapshot. The group header
     * and groups are added only when the header is absent, and the result header only once.
     * Example: 2 matching rooms and 5 results give [groupHeader, room1, room2, resultHeader,
     * r1..r5]; a later page of 3 appends just those 3.
     */
    override fun onEntitiesLoaded(result: List<Item>, append: Boolean) {
        if (!append) {
            mAdapter.getItems().clear()
        } else if (result.isEmpty()) {
            hasMore = false
        }
        val list = ArrayList<Item>()
        for (item in result) {
            if (matchesSearch(item)) {
                list.add(item)
            }
        }
        val groups: MutableList<Item> = ArrayList<Item>()
        for (item in entities) {
            if (item is Room) {
                if (BinderUtil.getDisplayTitle(item).lowercase()
                        .contains(keyword.lowercase())
                ) {
                    groups.add(item)
                }
            }
        }
        if (groups.isNotEmpty() &&
            !mAdapter.getItems().contains(mAdapter.getGroupHeader())
        ) {
            mAdapter.getItems().add(mAdapter.getGroupHeader())
            mAdapter.getItems()
                .addAll(groups)
        }
        if (list.isNotEmpty()) {
            if (!mAdapter.getItems().contains(mAdapter.getResultHeader())) {
                mAdapter.getItems().add(mAdapter.getResultHeader())
            }
            mAdapter.getItems().addAll(list)
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Opens the folder's file list in a stacked activity, forwarding this fragment's arguments and
     * flags with the room as a wrapped BinderObjectVO. Request code 1001 ties the result back to
     * onActivityResult, and the tag carries the room's object id.
     */
    override fun openBinderFolder(binderObj: Room) {
        val title = BinderUtil.getDisplayTitle(binderObj)
        val bundle = Bundle()
        bundle.putAll(arguments)
        val binderObjectVO = BinderObjectVO()
        binderObjectVO.copyFrom(binderObj)
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO))
        bundle.putBoolean("KEY_SIGN_FILE", signFileEnabled)
        bundle.putBoolean("key_is_search", mIsSearchMode)
        bundle.putBoolean("arg_is_support_transaction", supportTransaction)
        bundle.putBoolean("arg_enable_file_in_content_library", fileEnabled)
        bundle.putBoolean("arg_is_content_gallery", isContentGallery)
        bundle.putString("title", title)
        ActivityNavigator.startFragmentForResult(
            requireActivity(),
            this,
            1001,
            MXStackActivity::class.java,
            ContentLibraryFileListFragment::class.java.getName(),
            bundle,
            "ContentLibraryFileListFragment-" + binderObj.getObjectId()
        )
    }

    /**
     * An empty keyword clears and hides the list, empty view and button at once without querying;
     * any other keyword is searched through the 800 ms debounce. The pending message is removed in
     * both cases, so clearing the field also cancels a queued search.
     */
    open fun performSearch(keyword: String) {
        this.keyword = keyword
        handler.removeMessages(2000)
        if (this.keyword.isEmpty()) {
            mAdapter.getItems().clear()
            mAdapter.notifyDataSetChanged()
            mRecyclerView.visibility = View.GONE
            mEmptyView.visibility = View.GONE
            mNewActionBtn.visibility = View.GONE
        } else {
            handler.sendEmptyMessageDelayed(2000, 800)
        }
    }

    /**
     * Pushes a new instance of this same fragment with "arg_is_content_gallery" forced to true; in
     * that instance onCreate sets the shared group id and no search menu is created.
     */
    override fun openContentGallery() {
        val bundle = Bundle()
        bundle.putAll(arguments)
        bundle.putBoolean("arg_is_content_gallery", true)
        ActivityNavigator.startFragment(
            this.getActivity(),
            MXStackActivity::class.java,
            ContentLibraryListFragment::class.java.getName(),
            bundle,
            ContentLibraryListFragment::class.java.getName()
        )
    }

    /**
     * Only browsing mode (actionType 0) gets the custom navigation icon and description; open for
     * subclasses.
     */
    open fun updateNavigation() {
        if (actionType == 0) {
            toolbar.setNavigationIcon(ResourceIds.navigationIcon)
            toolbar.setNavigationContentDescription(StringRes.navigationDescription)
        }
    }

    /**
     * This fragment is passed as the positive-button listener; the dialog uses the same tag as the
     * template-deleted notice.
     */
    fun showDeleteFileDialog() {
        val builder = DialogFragmentBase.Builder(
            this.getActivity()
        )
        builder.setMessage(AppContext.getString(StringRes.fileDeletedMessage))
        builder.setPositiveButton(StringRes.ok, this)
        super.showDialog(builder.create(), "delete_file_alert_dlg")
    }

    /**
     * showProgress and showContent toggle the progress bar and the list as opposites; the empty
     * view is left to the adapter observer.
     */
    public override fun showProgress() {
        mProgressBar.visibility = View.VISIBLE
        mRecyclerView.visibility = View.GONE
    }

    public override fun showContent() {
        mProgressBar.visibility = View.GONE
        mRecyclerView.visibility = View.VISIBLE
    }

    /**
     * Finishes the host activity when one is attached.
     */
    public override fun close() {
        val activity: Activity? = this.getActivity()
        if (activity != null) {
            activity.finish()
        }
    }

    /**
     * Acts only on the 1001 result from openBinderFolder with RESULT_OK. When extras are missing,
     * the creation dialog still shows, but with a null room, so dismissing it changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            val extras = data?.getExtras()
            var binderObjectVO: BinderObjectVO? = null
            if (data != null && extras != null) {
                val param: Parcelable?
                if (Build.VERSION.SDK_INT >= 33) {
                    param = extras.getParcelable("BinderObjectVO", Parcelable::class.java)
                } else {
                    param = extras.getParcelable<Parcelable?>("BinderObjectVO")
                }
                binderObjectVO = Parcels.unwrap(param) as BinderObjectVO?
            }

            showCreatedDialog(binderObjectVO?.toBinderObject())
        }
    }

    /**
     * Order matters: the arguments fill the fields first, then the feature config can veto
     * e-signing, then initAdapter creates the presenter that the rest of the method configures.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle: Bundle? = this.getArguments()
        if (bundle != null) {
            binderId = bundle.getString("binder_id")
            signFileEnabled = bundle.getBoolean("arg_enable_esign_in_content_library", true)
            fileEnabled = bundle.getBoolean("arg_enable_file_in_content_library", true)
            if (bundle.containsKey("BinderFolderVO")) {
                val param: Parcelable?
                if (Build.VERSION.SDK_INT >= 33) {
                    param = bundle.getParcelable("BinderFolderVO", Parcelable::class.java)
                } else {
                    param = bundle.getParcelable<Parcelable?>("BinderFolderVO")
                }
                binderFolder = (Parcels.unwrap(param) as BinderFolderVO).toBinderFolder()
            }
            supportTransaction = bundle.getBoolean("arg_is_support_transaction", false)
            enableTodo = bundle.getBoolean("arg_enable_todo_in_content_library", false)
            actionType = bundle.getInt("arg_action_type")
            actionSubtype = bundle.getString("arg_action_subtype")
            isContentGallery = bundle.getBoolean("arg_is_content_gallery", false)
        }
        // E-signing stays on only when both the argument (default true) and the feature config
        // allow it; without a feature config, the argument value is kept.
        if (AppUtils.getInstance().getFeatureConfig() != null) {
            signFileEnabled = signFileEnabled && AppUtils.getInstance()
                .getFeatureConfig().isESignEnabled()
        }
        this.initAdapter()
        // Browse mode passes the four content switches; step mode ignores them and filters by
        // actionType instead.
        if (actionType == 0) {
            presenter.setSignFileEnabled(signFileEnabled)
            presenter.setFileEnabled(fileEnabled)
            presenter.setSupportTransaction(supportTransaction)
            presenter.setTodoEnabled(enableTodo)
        } else {
            presenter.setStepMode(true)
            // Only list the templates that fit the step's action type
            when (actionType) {
                // The filter value does not equal actionType, e.g. 30 gives 16 and 40 gives 4;
                // types 20 and 50 get filters here though openStepAction has no case for them.
                20 -> presenter.setActionFilter(32)
                30 -> presenter.setActionFilter(16)
                31 -> presenter.setActionFilter(128)
                40 -> presenter.setActionFilter(4)
                41 -> presenter.setActionFilter(8)
                50 -> presenter.setActionFilter(2)
                60 -> presenter.setActionFilter(64)
                // Any other 73 subtype leaves step mode on with no filter set.
                73 -> if (actionSubtype == "Jumio") {
                    presenter.setActionFilter(512)
                }

                74 -> {
                    presenter.setActionFilter(256)
                    presenter.setTodoEnabled(true)
                }
            }
        }
        // The gallery lists the shared library group taken from the current group.
        if (this.isContentGallery) {
            presenter.setSharedGroupId(
                AppUtils.getInstance().getGroupManager().getGroup().getSharedContentLibraryGroupId()
            )
        }
    }

    /**
     * Only inflates the layout; the view lookups and wiring happen in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(LayoutRes.fragmentContentLibraryList, container, false)
        return view
    }

    /**
     * The search field is shown already expanded, with its close button hidden and emptied and the
     * plate background removed.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (!this.mSearchDisabled && !isContentGallery) {
            inflater.inflate(MenuRes.contentLibrarySearch, menu)
            val searchItem = menu.findItem(IdRes.menu_search)
            val searchView =
                searchItem.getActionView() as SearchView
            searchView.setIconified(false)
            searchView.setIconifiedByDefault(false)
            val clear =
                searchView.findViewById<View>(R.id.search_close_btn) as ImageView
            clear.visibility = View.GONE
            clear.setImageDrawable(null)
            searchView.setQueryHint(this.getString(StringRes.searchHint))
            val searchPlate = searchView.findViewById<View>(R.id.search_plate)
            if (searchPlate != null) {
                searchPlate.setBackground(null)
            }

            // Query changes count only in search mode and restart paging; submit is consumed
            // without action, since the debounce does the searching.
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(s: String): Boolean {
                    if (mIsSearchMode) {
                        hasMore = true
                        performSearch(s.trim())
                    }
                    return true
                }

                override fun onQueryTextSubmit(s: String): Boolean {
                    return true
                }
            })
            searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                // Snapshots the current adapter items into entities before any search empties the
                // adapter, so onEntitiesLoaded can still find group rooms.
                override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                    mRecyclerView.visibility = View.GONE
                    mIsSearchMode = true
                    hasMore = true
                    mEmptyView.setText(StringRes.emptySearchText)
                    entities.clear()
                    entities.addAll(mAdapter.getItems())
                    return true
                }

                // Removing the pending message keeps a late debounced search from clearing the
                // list after reload repopulates it.
                override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                    handler.removeMessages(2000)
                    mRecyclerView.visibility = View.VISIBLE
                    mIsSearchMode = false
                    hasMore = false
                    mEmptyView.setText(StringRes.emptyListText)
                    presenter.reload()
                    return true
                }
            })
        }
    }

    /**
     * The toolbar becomes the support action bar; the options menu is enabled only when an action
     * bar exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity: AppCompatActivity? = this.getActivity() as AppCompatActivity?
        if (activity != null) {
            this.toolbar = view.findViewById(IdRes.toolbar)
            activity.setSupportActionBar(toolbar)
            val actionBar: ActionBar? = activity.getSupportActionBar()
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                this.setHasOptionsMenu(true)
            }

            toolbar.setNavigationOnClickListener { v: View? ->
                this.onNavigationClick(v)
            }
            // Step mode takes precedence over gallery mode for the title.
            if (actionType != 0) {
                toolbar.setTitle(this.getString(StringRes.stepActionTitle))
            } else if (isContentGallery) {
                toolbar.setTitle(this.getString(StringRes.contentGalleryTitle))
            }
            this.updateNavigation()
        }
        mProgressBar = view.findViewById(IdRes.progressbar)
        mEmptyView = view.findViewById(IdRes.tv_empty)
        mNewActionBtn = view.findViewById(IdRes.btn_new_action)
        this.mNewActionBtn.setOnClickListener { v: View? ->
            this.onNewActionClick(
                v
            )
        }
        mRecyclerView = view.findViewById(IdRes.recyclerView)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        // The adapter is created with this fragment as its listener. The listed step types put it
        // in action mode and label the button; a 73 with another subtype gets neither. It must
        // exist before attachView, because presenter callbacks write into it.
        mAdapter = ContentLibraryAdapter(this.getActivity(), this)
        when (actionType) {
            30 -> {
                mNewActionBtn.setText(StringRes.newActionLabel30)
                mAdapter.setActionMode(true)
            }

            31 -> {
                mNewActionBtn.setText(StringRes.newActionLabel31)
                mAdapter.setActionMode(true)
            }

            40 -> {
                mNewActionBtn.setText(StringRes.newActionLabel40)
                mAdapter.setActionMode(true)
            }

            41 -> {
                mNewActionBtn.setText(StringRes.newActionLabel41)
                mAdapter.setActionMode(true)
            }

            60 -> {
                mNewActionBtn.setText(StringRes.newActionLabel60)
                mAdapter.setActionMode(true)
            }

            73 -> if (actionSubtype == "Jumio") {
                mNewActionBtn.setText(StringRes.newActionLabelJumio)
                mAdapter.setActionMode(true)
            }

            74 -> {
                mNewActionBtn.setText(StringRes.newActionLabel60)
                mAdapter.setActionMode(true)
            }
        }
        mRecyclerView.adapter = mAdapter
        // Runs on notifyDataSetChanged, which is the only notification this fragment sends. all()
        // is true for an empty list, so [] and [footer] both show the empty view. In that state
        // the new-action button appears for 30, 31, 40, 41, 60 and 74, and for 73 only with the
        // accepted subtype.
        mAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                // The list counts as empty when it holds nothing but the footer item
                if (mAdapter.getItems().all { item ->
                        item == mAdapter.getFooterItem()
                    }) {
                    mEmptyView.visibility = View.VISIBLE
                    mRecyclerView.visibility = View.GONE
                    if (actionType != 30 && actionType != 31 && actionType != 40 &&
                        actionType != 41 && actionType != 60
                    ) {
                        if (actionType == 73) {
                            if (actionSubtype == "Jumio") {
                                mNewActionBtn.visibility = View.VISIBLE
                            } else {
                                mNewActionBtn.visibility = View.GONE
                            }
                        } else if (actionType == 74) {
                            mNewActionBtn.visibility = View.VISIBLE
                        } else {
                            mNewActionBtn.visibility = View.GONE
                        }
                    } else {
                        mNewActionBtn.visibility = View.VISIBLE
                    }
                } else {
                    mEmptyView.visibility = View.GONE
                    mNewActionBtn.visibility = View.GONE
                    mRecyclerView.visibility = View.VISIBLE
                }
            }
        })
        // Paging triggers only when scrolling settles (state 0 is SCROLL_STATE_IDLE), while
        // searching with hasMore set, and when the last row is visible. For example, with 20 rows
        // and row 19 visible, the next page is requested. Any manager other than
        // LinearLayoutManager gives -1, which can only equal itemCount - 1 when there are no rows.
        mRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                var lastVisibleItem: Int
                super.onScrollStateChanged(rv, newState)
                if (newState != 0) {
                    return
                }
                if (!mIsSearchMode || !hasMore) {
                    return
                }
                val layoutManager: RecyclerView.LayoutManager? = rv.layoutManager
                if (layoutManager is LinearLayoutManager) {
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                } else {
                    lastVisibleItem = -1
                }
                // Load the next page of search results at the end of the list
                if (lastVisibleItem == rv.layoutManager!!.itemCount - 1) {
                    presenter.search(keyword, true)
                }
            }
        })
        // Attached last so presenter callbacks find the adapter and views already bound.
        presenter.attachView(this)
    }

    /**
     * As with clicks, the presenter gets a new object carrying only the id and the search or
     * regular object id; Document2 stays a Document2 and anything else becomes a plain BinderFile.
     */
    override fun onFileEdit(binderFile: BinderFile) {
        if (binderFile is Document2) {
            val document2 = Document2()
            if (mIsSearchMode) {
                document2.setObjectId(binderFile.getSearchObjectId())
            } else {
                document2.setObjectId(binderFile.getObjectId())
            }
            document2.setId(binderFile.getId())
            presenter.editFile(document2)
        } else {
            val binderFolderVO: BinderFolderVO = BinderFolderVO()
            if (binderFolder != null) {
                binderFolderVO.copyFrom(binderFolder!!)
            }
            val attachment = BinderFile()
            if (mIsSearchMode) {
                attachment.setObjectId(binderFile.getSearchObjectId())
            } else {
                attachment.setObjectId(binderFile.getObjectId())
            }
            attachment.setId(binderFile.getId())
            presenter.editFile(attachment)
        }
    }

    /**
     * Error 3000 gets its own title and message. Retry goes to this_onDeleteConfirmed, which
     * repeats the search or reloads.
     */
    override fun showError(errorCode: Int, errorMessage: String?) {
        showContent()
        val builder = MaterialAlertDialogBuilder(this.requireActivity())
        if (errorCode == 3000) {
            builder.setTitle(StringRes.errorCode3000Title).setMessage(StringRes.errorCode3000Message)
        } else {
            builder.setTitle(StringRes.errorTitle).setMessage(StringRes.errorMessage)
        }
        builder.setNegativeButton(
            StringRes.cancel,
            null as DialogInterface.OnClickListener?
        ).setPositiveButton(StringRes.retry) { dialog: DialogInterface?, which: Int ->
            this.this_onDeleteConfirmed(
                dialog,
                which
            )
        }.show()
    }

    /**
     * Replaces the list with a browse result. The gallery entry is appended only when
     * showGroupItem is set, this is not the gallery, and the shared group id is non-empty. The
     * footer is appended when the adapter has one. The contains checks prevent duplicates, and
     * prepareItems runs before the notify.
     */
    override fun setEntities(result: List<Item>) {
        mAdapter.getItems().clear()
        mAdapter.getItems().addAll(result)
        if (showGroupItem) {
            if (!isContentGallery) {
                val gallery: String =
                    AppUtils.getInstance().getGroupManager().getGroup().getSharedContentLibraryGroupId()
                if (gallery.isNotEmpty() &&
                    !mAdapter.getItems().contains(mAdapter.getContentGalleryItem())
                ) {
                    mAdapter.getItems().add(mAdapter.getContentGalleryItem())
                }
            }
        }

        if (mAdapter.hasFooterItem() &&
            !mAdapter.getItems().contains(mAdapter.getFooterItem())
        ) {
            mAdapter.getItems().add(mAdapter.getFooterItem())
        }
        mAdapter.prepareItems()
        mAdapter.notifyDataSetChanged()
    }

    /**
     * In the gallery a failed load just shows an empty list, which the adapter observer then turns
     * into the empty view; elsewhere an error dialog with retry appears.
     */
    override fun onLoadError(errorCode: Int, errorMessage: String?) {
        if (isContentGallery) {
            showContent()
            mAdapter.getItems().clear()
            mAdapter.notifyDataSetChanged()
        } else {
            showError(errorCode, errorMessage)
        }
    }

    /**
     * A deleted template shows a notice. Type 50 opens a form preview, with the workflow step in
     * step mode and without one in browse mode. Other types add a transaction from the template,
     * at the step in step mode or in binderId otherwise.
     */
    override fun onTransactionClick(transaction: Transaction) {
        if (transaction.isDeleted()) {
            showTemplateDeleteDialog()
        } else if (actionType != 0) {
            Log.d("ContentLibraryList", "openTransaction: add step")
            // Templates of type 50 open in a form preview
            if (transaction.getType() == 50) {
                openFormPreview(transaction, this.loadWorkflowStep())
            } else {
                createTransactionFromTemplate(transaction)
            }
        } else {
            Log.d("ContentLibraryList", "openTransaction: new action")
            if (transaction.getType() == 50) {
                openFormPreview(transaction)
            } else {
                Log.d("ContentLibraryList", "openTransaction: add from template")
                this.startActivity(
                    NewActionActivity.IntentFactory.createTransactionTemplateIntent(
                        this.requireContext(),
                        binderId ?: "", transaction
                    )
                )
            }
        }
    }

    override fun onTodoOpen(binderTodo: Task) {
        Log.d("ContentLibraryList", "openTodo: binderTodo=" + binderTodo)
        if (binderTodo.isDeleted()) {
            Log.d("ContentLibraryList", "openTodo: template is deleted!")
            this.showTemplateDeleteDialog()
        } else if (actionType != 0) {
            Log.d("ContentLibraryList", "openTodo: add step")
            createTodoFromTemplate(binderTodo)
        } else {
            Log.d("ContentLibraryList", "openTodo: add from template")
            this.startActivity(
                NewActionActivity.IntentFactory.createTodoTemplateIntent(
                    this.requireContext(),
                    binderId ?: "", binderTodo
                )
            )
        }
    }

    /**
     * Shares the dialog tag with showDeleteFileDialog.
     */
    private fun showTemplateDeleteDialog() {
        Log.d("ContentLibraryList", "showTemplateDeleteDialog: ")
        val builder = DialogFragmentBase.Builder(
            this.getActivity()
        )
        builder.setMessage(AppContext.getString(StringRes.templateDeletedMessage))
        builder.setPositiveButton(StringRes.ok, this)
        super.showDialog(builder.create(), "delete_file_alert_dlg")
    }

    /**
     * Toolbar navigation finishes the whole host activity.
     */
    private fun onNavigationClick(target: View?) {
        val activity: Activity? = this.getActivity()
        if (activity != null) {
            activity.finish()
        }
    }

    /**
     * The new-action button starts a blank step action through openStepAction.
     */
    private fun onNewActionClick(view: View?) {
        this.openStepAction()
    }

    /**
     * Retry target of showError: search mode reruns performSearch with the current keyword, which
     * waits out the debounce again (or clears the list when empty), and browse mode reloads
     * through the presenter.
     */
    private fun this_onDeleteConfirmed(
        dialog: DialogInterface?,
        which: Int
    ) {
        if (mIsSearchMode) {
            performSearch(keyword)
        } else {
            presenter.reload()
        }
    }

    /**
     * The OK button has an empty handler because the work is done in the dismiss listener, so both
     * OK and a cancel reach onCreatedDialogDismissed.
     */
    private fun showCreatedDialog(binderObj: Room?) {
        this.showContent()
        val builder = MaterialAlertDialogBuilder(this.requireActivity())
        builder.setTitle(StringRes.creation_done_title).setMessage(StringRes.creation_done_message)
        builder.setPositiveButton(StringRes.ok) { _: DialogInterface?, _: Int ->
        }.setCancelable(true).setOnDismissListener { dialog: DialogInterface? ->
            this.onCreatedDialogDismissed(
                dialog,
                binderObj
            )
        }
        builder.show()
    }

    /**
     * Passes the created room to the adapter as a one-item update, then refreshes; a null room
     * leaves the list as it is.
     */
    private fun onCreatedDialogDismissed(
        dialog: DialogInterface?,
        binderObj: Room?
    ) {
        if (binderObj != null) {
            mAdapter.updateItems(listOf(binderObj))
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * step defaults to null for browse-mode previews. The form gets a BinderTransaction built from
     * the template's object id and id, and stepPosition is read from the arguments in both modes.
     */
    private fun openFormPreview(
        file: Transaction,
        step: WorkflowStep? = null
    ) {
        Log.d("ContentLibraryList", "openTransaction: opening form preview...")
        val requireContext = requireContext()
        val intent: Intent =
            FormActivity.Companion.newIntent(
                requireContext,
                ViewType.TEMPLATE_PREVIEW,
                binderId ?: "",
                BinderTransaction(file.getObjectId(), file.getId()),
                step,
                newPosition = stepPosition
            )
        startActivity(intent)
    }

    companion object
}
