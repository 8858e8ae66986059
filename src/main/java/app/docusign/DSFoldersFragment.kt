/*
 * Shows a fixed list of four template folders and switches between a connect prompt, an empty view
 * and that list, based on state held in an activity-scoped DSTemplateListViewModel. Tapping
 * connect fetches an OAuth state and opens OAuthActivity for DocuSign. A DocuSign result is saved
 * through DocuSignManager, and on success clearUserTagResult is set to COMPLETED, whose observer
 * asks the view model for templates again. The template list observer then picks which layout is
 * visible, while a completed disconnect brings back the connect prompt. Tapping a folder opens
 * DSTemplateListActivity with that folder's key, the view model's keyword and this fragment's
 * arguments.
 */
package app.docusign

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.data.Resource
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.talmelor.central.auth.AuthProvider
import com.talmelor.central.auth.AuthResult
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.central.auth.OAuthLauncher
import com.talmelor.service.docusign.DSTemplateListActivity
import com.belrazo.binder.ui.common.ProgressDialogUtils
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import model.TemplateList.Template
import kotlinx.coroutines.launch

class DSFoldersFragment : BaseFragment() {

    /**
     * Fetched from the activity's ViewModelProvider in onViewCreated, so it is the same instance
     * other fragments of that activity get, and it must not be read before then.
     */
    private lateinit var viewModel: DSTemplateListViewModel

    /**
     * These layouts are toggled so that at most one of them is VISIBLE after each template list
     * update.
     */
    private lateinit var emptyView: ConstraintLayout
    private lateinit var foldersRecyclerView: RecyclerView

    private lateinit var connectLayout: ConstraintLayout
    private lateinit var connectButton: Button

    private lateinit var progressIndicator: CircularProgressIndicator

    /**
     * Created when the fragment is constructed. The first callback handles a returned result and
     * the second a failure with its error code and message. Only a non-null result whose provider
     * is DOCUSIGN goes on to be saved; any other provider shows the unavailable dialog, and a null
     * result does nothing.
     */
    private val authLauncher: ActivityResultLauncher<Intent> = OAuthLauncher.registerForAuth(
        this,
        { authResult ->
            Log.d(TAG, "auth success: $authResult")
            authResult?.let {
                when (it.provider) {
                    AuthProvider.DOCUSIGN ->
                        startDocusignAuth(it)
                    else ->
                        AndroidUtils.showUnavailableDialog(requireContext())
                }
            }
        },
        { errorCode, message ->
            Log.e(TAG, "auth failed: errorCode=$errorCode, message=$message")
            AndroidUtils.showUnavailableDialog(requireContext())
        }
    )

    /**
     * Shows a progress dialog while DocuSignManager saves the result in lifecycleScope, and both
     * callbacks hide it. Success sets clearUserTagResult to COMPLETED, which clearUserTagObserver
     * turns into a fresh template request; failure only shows the unavailable dialog.
     */
    private fun startDocusignAuth(authResult: AuthResult) {
        Log.d(TAG, "doDocusignAuth: ")
        ProgressDialogUtils.showProgress(this.requireContext())
        DocuSignManager.instance.save(
            lifecycleScope,
            authResult,
            {
                ProgressDialogUtils.hideProgress()
                viewModel.clearUserTagResult.value = Resource(Resource.Status.COMPLETED)
            },
            { _, error ->
                ProgressDialogUtils.hideProgress()
                AndroidUtils.showUnavailableDialog(this.requireContext())
            }
        )
    }

    /**
     * A finished disconnect puts the screen back to the connect prompt; any status other than
     * COMPLETED or REQUESTING is ignored.
     */
    private val disconnectObserver = Observer<Resource<*>> {
        when (it.status) {
            Resource.Status.COMPLETED -> {
                hideProgress()
                connectLayout.visibility = View.VISIBLE
                foldersRecyclerView.visibility = View.GONE
                emptyView.visibility = View.GONE
            }
            Resource.Status.REQUESTING -> {
                showProgress()
            }
            else -> {}
        }
    }

    /**
     * Bridges a successful save to a reload: only COMPLETED triggers a new template request.
     */
    private val clearUserTagObserver = Observer<Resource<*>> {
        when (it.status) {
            Resource.Status.COMPLETED -> {
                retrieveDocuSignTemplate()
            }
            else -> {}
        }
    }

    /**
     * Only whether the returned list is empty is used here; the folders on screen come from
     * FoldersAdapter's fixed list, not from this data. Any status other than COMPLETED or
     * REQUESTING still shows the folder list, and FAILED adds a dialog on top.
     */
    private val folderListObserver = Observer<Resource<List<Template>>> {
        when (it.status) {
            Resource.Status.COMPLETED -> {

                progressIndicator.visibility = View.GONE

                // A COMPLETED result with no templates shows emptyView; one or more templates
                // shows the folder list.
                if (it.data.isEmpty()) {
                    connectLayout.visibility = View.GONE
                    foldersRecyclerView.visibility = View.GONE
                    emptyView.visibility = View.VISIBLE
                } else {
                    connectLayout.visibility = View.GONE
                    foldersRecyclerView.visibility = View.VISIBLE
                    emptyView.visibility = View.GONE
                }
            }
            // While loading, only the spinner is shown and all three content layouts are hidden.
            Resource.Status.REQUESTING -> {

                progressIndicator.visibility = View.VISIBLE

                connectLayout.visibility = View.GONE
                foldersRecyclerView.visibility = View.GONE
                emptyView.visibility = View.GONE
            }
            else -> {

                progressIndicator.visibility = View.GONE

                connectLayout.visibility = View.GONE
                foldersRecyclerView.visibility = View.VISIBLE
                emptyView.visibility = View.GONE

                if (it.status == Resource.Status.FAILED) {
                    // This error code gets its own alert instead of the generic one
                    if (it.errorCode == 110001) {
                        AndroidUtils.showAlertDialog(requireContext(),
                            getString(StringRes.w2),
                            getString(StringRes.y2),
                            getString(StringRes.A6),
                            null, null, null, true)
                    } else {
                        AndroidUtils.showUnavailableDialog(requireContext())
                    }
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel =
            ViewModelProvider(requireActivity()).get(DSTemplateListViewModel::class.java)

        // These observers use the lateinit views assigned below, but LiveData only calls observers
        // once the view lifecycle is started, which is after this method has assigned every view.
        viewModel.disconnectResult.observe(viewLifecycleOwner, disconnectObserver)
        viewModel.clearUserTagResult.observe(viewLifecycleOwner, clearUserTagObserver)

        foldersRecyclerView = view.findViewById(IdRes.L8); emptyView =
            view.findViewById(IdRes.J8)
        connectLayout = view.findViewById(IdRes.P8)
        connectButton = view.findViewById(IdRes.R8)
        connectButton.setOnClickListener(::onConnectClicked)

        progressIndicator = view.findViewById(IdRes.Xq)

        viewModel.templateList.observe(viewLifecycleOwner, folderListObserver)
        // A page size of one is enough here, since the observer only checks whether the list is
        // empty.
        viewModel.retrieveTemplateList(pageSize = 1)

        foldersRecyclerView.layoutManager =
            LinearLayoutManager(requireActivity())
        foldersRecyclerView.adapter = FoldersAdapter()
    }

    /**
     * The OAuth state is fetched inside lifecycleScope before the intent is built, so the OAuth
     * screen opens only after that call returns.
     */
    private fun onConnectClicked(view: View) {
        lifecycleScope.launch {

            val state = DocuSignManager.instance.fetchOAuthState()
            Log.d(TAG, "onViewCreated: connecting...")

            authLauncher.launch(
                OAuthActivity.createIntent(
                    requireActivity(),
                    AuthProvider.DOCUSIGN,
                    state,
                    DocuSignManager.instance.getAuthId()
                )
            )
        }
    }

    /**
     * Same one-item request as onViewCreated, called after a successful save to refresh which
     * layout is shown.
     */
    private fun retrieveDocuSignTemplate() {
        viewModel.retrieveTemplateList(pageSize = 1)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.p1, container, false)
    }

    /**
     * Shows these four folders in this order, whatever templates were fetched.
     */
    inner class FoldersAdapter :
        RecyclerView.Adapter<FolderViewHolder>() {

        private val folders = listOf(
            TemplateFilter.MY_TEMPLATES,
            TemplateFilter.SHARED_WITH_ME,
            TemplateFilter.FAVOURITES,
            TemplateFilter.ALL_TEMPLATES
        )

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): FolderViewHolder {
            val item = LayoutInflater.from(parent.context)
                .inflate(LayoutRes.Q4, parent, false)
            return FolderViewHolder(item)
        }

        override fun getItemCount(): Int {
            return folders.size
        }

        override fun onBindViewHolder(
            holder: FolderViewHolder,
            position: Int
        ) {
            val item = folders[position]
            holder.bind(item)
        }
    }

    inner class FolderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        private val folderIcon: ImageView = itemView.findViewById(IdRes.K8)
        private val titleView: TextView = itemView.findViewById(IdRes.G8)

        init {
            // Every row gets the same handler; which folder was tapped is read back from the tag
            // that bind sets.
            itemView.setOnClickListener(::onFolderClicked)
        }

        private fun onFolderClicked(view: View) {
            // The tag is the folder key written by bind: for example, position 2 binds FAVOURITES,
            // so this reads "favorite" and passes it as the filter type.
            val filterType = view.tag as String
            val context = requireContext()

            val keyword = viewModel.keyword
            val intent = DSTemplateListActivity.newIntent(context, filterType, keyword)
            // This fragment's arguments, when present, are copied into the intent as extras
            // alongside the filter and keyword.
            arguments?.let { intent.putExtras(it) }
            startActivity(intent)
        }

        fun bind(folder: TemplateFilter) {
            // Maps each filter to the string key that onFolderClicked sends and to its title; a
            // filter outside these four leaves the row's tag and title unchanged.
            when (folder) {
                TemplateFilter.MY_TEMPLATES -> {
                    itemView.tag = "my"
                    titleView.text = getString(StringRes.Kz)
                }
                TemplateFilter.SHARED_WITH_ME -> {
                    itemView.tag = "shared"
                    titleView.text = getString(StringRes.cB)
                }
                TemplateFilter.FAVOURITES -> {
                    itemView.tag = "favorite"
                    titleView.text = getString(StringRes.by)
                }
                TemplateFilter.ALL_TEMPLATES -> {
                    itemView.tag = "all"
                    titleView.text = getString(StringRes.ow)
                }
                else -> {}
            }
        }
    }

    companion object {
        /**
         * args may be null, in which case folder clicks add no extras to the intent.
         */
        fun newInstance(args: Bundle?): DSFoldersFragment {
            val fragment = DSFoldersFragment()
            fragment.arguments = args
            return fragment
        }

        private const val TAG = "DSFoldersFragment"
    }
}
