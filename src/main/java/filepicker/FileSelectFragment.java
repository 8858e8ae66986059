/*
 * Lets the user browse a binder's folders and pick files, then publishes the picked items and
 * closes the screen. onCreate reads the fragment arguments (binder id, optional page-type white
 * and black lists, single-select and upload flags) and builds the presenter. onViewCreated wires
 * the toolbar, list and adapter and attaches the view last, which starts loading. The presenter
 * pushes each folder's contents through showFolderContents, where files are filtered by page type
 * before entering the adapter. The search text typed in each folder is kept in folderQueries and
 * put back when navigating up into that folder.
 */
package filepicker;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import app.config.ColorRes;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.ResourceIds;
import app.config.StringRes;
import app.filelist.FileItem;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.Page;
import app.model.Room;

import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.ItemSelectionDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.AppContext;
import color.ColorUtils2;
import ui.WidgetIds;
import base.BaseActivity;
import mvp.MvpFragment;

/**
 * Serves as its own toolbar, selection-decoration, dialog and presenter-view callback, so those
 * collaborators call straight back into this instance.
 */
public class FileSelectFragment extends MvpFragment<FileSelectPresenter> implements
        View.OnClickListener, FolderUpNavigator,
        ItemSelectionDecoration.Listener, BaseActivity.DialogListener, FileSelectView {
    /**
     * Folder now shown; null stands for the binder's root and maps to the "root_directory" key in
     * currentFolderKey.
     */
    private Attachment currentFolder = null;
    /**
     * Created in onCreate only when a binder_id argument exists; while it is null openFolder
     * returns without doing anything.
     */
    private Room binderRequest;
    /**
     * Null when the argument is absent, which turns off white-list filtering in shouldShowItem.
     */
    private ArrayList<Integer> pageTypeWhiteList;
    /**
     * Null when the argument is absent, which turns off black-list filtering in shouldShowItem.
     */
    private ArrayList<Integer> pageTypeBlackList;
    private RecyclerView recyclerView;
    private FileListAdapter adapter;
    /**
     * Built in onViewCreated with disk caching off, center crop, a placeholder and a cross-fade.
     */
    private RequestBuilder<Drawable> thumbnailRequest;
    private ActionBar actionBar;
    private MenuItem doneItem;
    private MenuItem searchItem;
    private SearchView searchView;
    /**
     * Folder key to the last non-empty query typed while in that folder; an empty query removes
     * the entry.
     */
    private final Map<String, String> folderQueries = new HashMap<>();
    /**
     * Set just before moving to a parent folder so the next showFolderContents applies that
     * folder's stored query, then cleared so later reloads keep the adapter's current filter.
     */
    private boolean needsSearchRestore = false;
    /**
     * True while the search action view is expanded; used to hide the list while the query is
     * empty.
     */
    private boolean searchExpanded = false;

    /**
     * Selection belongs to the folder being left, so it is cleared and the done item hidden before
     * the presenter reloads.
     */
    private void openFolder(Attachment folder) {
        if (binderRequest == null) {
            return;
        }
        // Must be set before presenter.setFolder, because the presenter can call
        // showFolderContents synchronously and that reads currentFolderKey.
        currentFolder = folder;
        if (adapter != null) {
            adapter.clearSelection();
        }
        if (doneItem != null) {
            doneItem.setVisible(false);
        }
        updateTitle(folder);
        presenter.setFolder(folder);
    }

    /**
     * Precondition: pageTypeWhiteList is non-null, which shouldShowItem checks. A null page never
     * matches, so a file without a page is hidden whenever a white list is given.
     */
    private boolean isInWhiteList(Page page) {
        if (page == null) {
            return false;
        }
        for (Integer type : pageTypeWhiteList) {
            if (type == page.getPageType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 提交选择结果
     */
    private void submitSelection() {
        // Also covers a menu tap that arrives before onViewCreated has built the adapter.
        if (adapter == null) {
            return;
        }
        List<FileItem> files = adapter.getSelectedItems();
        // Posted before finishing so the event still carries this fragment's arguments, including
        // the action id the presenter reads.
        presenter.postSelection(files, getArguments());
        ActivityNavigator.finishActivity(getActivity());
    }

    /**
     * 根据页面类型白名单和黑名单判断是否展示文件
     */
    private boolean shouldShowItem(BinderFile bf) {
        if (bf == null) {
            return false;
        }
        if (pageTypeWhiteList != null && !isInWhiteList(bf.getPage())) {
            return false;
        }
        if (pageTypeBlackList != null && isInBlackList(bf.getPage())) {
            return false;
        }
        return true;
    }

    /**
     * 根据当前文件夹更新标题
     */
    private void updateTitle(Attachment folder) {
        if (actionBar == null) {
            return;
        }
        if (folder != null && folder.getType() == 20) {
            actionBar.setTitle(getString(StringRes.special_folder_title));
        } else if (folder != null && !TextUtils.isEmpty(folder.getTitle())) {
            actionBar.setTitle(folder.getTitle());
        } else {
            actionBar.setTitle(StringRes.default_title);
        }
    }

    /**
     * Filters the visible list and records the query under the current folder, so navigateUp can
     * restore it later.
     */
    private void applySearchQuery(String query) {
        adapter.getFilter().filter(query);
        if (!TextUtils.isEmpty(query)) {
            folderQueries.put(currentFolderKey(), query);
        } else {
            folderQueries.remove(currentFolderKey());
        }
    }

    /**
     * Example: a folder whose id is 42 gives the key "42".
     */
    private String currentFolderKey() {
        if (currentFolder != null) {
            return String.valueOf(currentFolder.getId());
        }
        return "root_directory";
    }

    /**
     * Precondition: pageTypeBlackList is non-null. With an empty list the loop never runs and the
     * result is false.
     */
    private boolean isInBlackList(Page page) {
        if (page == null) {
            return false;
        }
        for (Integer type : pageTypeBlackList) {
            if (page.getPageType() == 20 && page.getOriginalResource() != null) {
                // 类型为 20 且带有原始资源的页面不会被黑名单过滤
                return false;
            }
            if (type == page.getPageType()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Returns false at the root so the caller can handle back itself.
     */
    @Override
    public boolean navigateUp() {
        if (currentFolder != null) {
            // Set before openFolder because the reload it triggers may reach showFolderContents
            // before this method returns.
            needsSearchRestore = true;
            openFolder(currentFolder.getParent());
            if (searchItem != null) {
                // After openFolder the key belongs to the parent folder, so this looks up the
                // query saved there.
                if (folderQueries.containsKey(currentFolderKey())) {
                    String query = folderQueries.get(currentFolderKey());
                    searchItem.expandActionView();
                    // false puts the text back without submitting it; the listener's
                    // onQueryTextChange still filters the list and stores it again.
                    searchView.setQuery(query, false);
                } else {
                    searchItem.collapseActionView();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only plain files can be checked; folders open on click instead, and locked or unsupported
     * items stay unselectable.
     */
    @Override
    public boolean isItemSelectable(RecyclerView parent, int position, long itemId) {
        if (adapter == null) {
            return false;
        }
        FileItem item = adapter.getItem(position);
        if (item == null) {
            return false;
        }

        return !item.isLocked() && !item.isUnsupported() && !item.isFolder();
    }

    @Override
    public void onItemTouched(View v, int position, long itemId) {

    }

    /**
     * Only folders act on click; files change state through onItemSelectionChanged. Search is
     * collapsed after every click.
     */
    @Override
    public void onItemClick(View v, int position, long itemId) {
        if (adapter == null) {
            return;
        }

        FileItem item = adapter.getItem(position);
        if (item != null && item.isFolder()) {
            openFolder(item.getAttachment());
        }
        searchItem.collapseActionView();
    }

    @Override
    public void onItemDoubleClick(View v, int position, long itemId) {

    }

    @Override
    public void onItemLongClick(View v, int position, long itemId) {

    }

    /**
     * The done item is shown only while the adapter reports at least one selected id.
     */
    @Override
    public void onItemSelectionChanged(View v, int position, long itemId, boolean selected) {
        boolean hasSelection = false;
        if (adapter != null) {
            List<String> selected_ids = adapter.updateSelection(position, selected);
            hasSelection = !selected_ids.isEmpty();
        }
        if (doneItem != null) {
            doneItem.setVisible(hasSelection);
        }
    }

    @Override
    public void showFolderContents(List<Attachment> folders, List<BinderFile> files) {
        if (adapter != null) {
            adapter.clear();
            adapter.setSelectable(true);
            adapter.setSingleSelect(isSingleSelect());

            if (needsSearchRestore) {
                // Null when the folder had no saved search; the adapter receives that null as its
                // filter query.
                String query = folderQueries.get(currentFolderKey());
                adapter.setFilterQuery(query);
                needsSearchRestore = false;
            }
            if (folders != null) {
                for (Attachment folder : folders) {
                    adapter.addFolder(folder);
                }
            }
            if (files != null) {
                for (BinderFile bf : files) {
                    if (shouldShowItem(bf)) {
                        adapter.addFile(bf);
                    }
                }
            }
            adapter.refresh();
        }
    }

    @Override
    public void onDialogPositive(int requestCode) {

    }

    @Override
    public void onDialogNegative(int requestCode) {

    }

    /**
     * Assumes arguments were supplied, since getArguments is dereferenced directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String binderId = getArguments().getString("binder_id", null);
        pageTypeWhiteList = getArguments().getIntegerArrayList("page_type_white_list");
        pageTypeBlackList = getArguments().getIntegerArrayList("page_type_black_list");
        if (binderId != null) {
            binderRequest = new Room();
            binderRequest.setBinderId(binderId);
        }
        presenter = new FileSelectPresenterImpl();
        // The two flags are passed as fixed values: true and false.
        presenter.initialize(binderRequest, true, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_file_select, container, false);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items already in the menu before inflating this fragment's menu.
        menu.clear();
        inflater.inflate(MenuRes.menu_file_select, menu);
        doneItem = menu.findItem(IdRes.menu_done);
        SpannableString spanTitle = new SpannableString(AppContext.getString(StringRes.done));
        // Colors the whole title from index 0 to its length.
        spanTitle.setSpan(new ForegroundColorSpan(ColorUtils2.getColor(requireContext(), ColorRes.action_text_color, 0)), 0, spanTitle.length(), 0);

        doneItem.setTitle(spanTitle);
        // Stays hidden until a selection exists.
        doneItem.setVisible(false);

        searchItem = menu.findItem(IdRes.menu_search);
        searchView = (SearchView) searchItem.getActionView();
        // Keeps the search field open instead of collapsing to an icon; the close button is then
        // hidden and the underline background removed.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);

        ImageView closeButton = searchView.findViewById(IdRes.search_close_btn);
        closeButton.setVisibility(View.GONE);
        closeButton.setImageDrawable(null);
        View underline = searchView.findViewById(WidgetIds.search_underline);
        if (underline != null) {
            underline.setBackground(null);
        }
        searchView.setQueryHint(getString(StringRes.search_hint));
        searchView.clearFocus();
        // The list is hidden while the search view is open and shown again when it closes.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchExpanded = true;
                recyclerView.setVisibility(View.INVISIBLE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                recyclerView.setVisibility(View.VISIBLE);
                searchExpanded = false;
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // With search open and an empty query the list stays hidden; any text shows it
                // again. Returning false lets the SearchView carry on with its default handling.
                recyclerView.setVisibility(searchExpanded && TextUtils.isEmpty(query) ? View.INVISIBLE : View.VISIBLE);
                applySearchQuery(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                recyclerView.setVisibility(searchExpanded && TextUtils.isEmpty(newText) ? View.INVISIBLE : View.VISIBLE);
                applySearchQuery(newText);
                return false;
            }
        });
    }

    /**
     * Only the done item is handled here; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == IdRes.menu_done) {
            submitSelection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Everything in this block depends on an AppCompatActivity host; otherwise actionBar stays
        // null, updateTitle does nothing and no options menu is requested.
        Toolbar toolbar = (Toolbar) view.findViewById(IdRes.toolbar);
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(toolbar);
            actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            setHasOptionsMenu(true);

            updateTitle(currentFolder);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same steps as navigateUp, but at the root the tap falls through to the
                    // activity's back handling.
                    if (currentFolder != null) {

                        needsSearchRestore = true;
                        openFolder(currentFolder.getParent());
                        if (searchItem != null) {
                            if (folderQueries.containsKey(currentFolderKey())) {
                                String query = folderQueries.get(currentFolderKey());
                                searchItem.expandActionView();
                                searchView.setQuery(query, false);
                            } else {
                                searchItem.collapseActionView();
                            }
                        }
                    } else if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }

        // Created before attachView, so contents pushed during loading find an adapter and list in
        // place.
        adapter = new FileListAdapter(binderRequest, this);

        recyclerView = (RecyclerView) view.findViewById(IdRes.recycler_view);
        thumbnailRequest = Glide.with(AppContext.getContext())
                .asDrawable()
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                        .centerCrop()
                        .placeholder(ResourceIds.thumbnail_placeholder))
                .transition(DrawableTransitionOptions.withCrossFade());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        ItemSelectionDecoration decoration =
                new ItemSelectionDecoration(AppContext.getContext(), null);
        decoration.setListener(this);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(linearLayoutManager);
        // With no item animator, rebuilding the list on every reload runs no change animations.
        recyclerView.setItemAnimator(null);
        adapter.setSelectable(true);
        adapter.setSingleSelect(isSingleSelect());
        adapter.setUploadMode(isUploadingSelect());
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        //设置滚动隐藏键盘
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                AndroidUtils.hideSoftKeyboard2(getActivity(), recyclerView);
            }
        });
        // The empty-binder layout is always hidden on this screen.
        View mLayoutNoBinder = view.findViewById(IdRes.layout_no_binder);
        mLayoutNoBinder.setVisibility(View.GONE);
        // Done last: attaching starts the fetch and listener that lead to showFolderContents.
        presenter.attachView(this);
    }

    /**
     * False when the argument is missing.
     */
    private boolean isSingleSelect() {
        return getArguments().getBoolean("single_select", false);
    }

    /**
     * False when the argument is missing.
     */
    private boolean isUploadingSelect() {
        return getArguments().getBoolean("uploading_select", false);
    }
}
