/*
 * Hosts a searchable contact list under a toolbar and sends a picked contact either to a
 * social-channel screen or to the presenter. onCreate creates and initializes the presenter.
 * onViewCreated builds the toolbar, list, adapter and callbacks, then attaches this view, after
 * which the presenter pushes contacts through showContacts. The searching flag is set by expanding
 * or collapsing the search action, read by showContacts and the adapter callbacks, and passed to
 * the adapter as its hide-when-empty switch. After each filter pass the adapter reports a count,
 * and the fragment switches between the list and the no-data view.
 */
package app.contacts2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.social.CreateSocialChannelActivity;
import com.belrazo.mepsdk.widget.MXNoDataView;

import app.core.AppCore;
import app.config.AppServices;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;
import app.core.AppContext;
import app.links.InsetsHelper;
import app.links.ViewMargins;
import app.model.UserRelation;
import mvp.MvpFragment;
import app.util.SnackbarUtils;

import java.util.List;

import widget.SearchViewIds;

public class ContactPickerFragment extends MvpFragment<ContactPickerPresenter> implements ContactPickerView, FilterableListAdapter.ListEventListener {
    /**
     * The adapter calls onContactPicked when a row's button is tapped, and onCountChanged after
     * every filter pass. hasQuery is true only when a non-empty query matched nothing.
     */
    interface PickerCallbacks {
        void onContactPicked(UserRelation contact);
        void onCountChanged(int count, boolean hasQuery);
    }

    private MXNoDataView noDataView;
    /**
     * True while the search action view is expanded. An empty query then shows no rows instead of
     * all of them.
     */
    private boolean searching;
    private FilterableListAdapter adapter;

    private Toolbar toolbar;
    private RecyclerView recyclerView;

    /**
     * Does nothing until onViewCreated has created the adapter. Filtering runs asynchronously, so
     * the list changes after this returns.
     */
    private void applySearch(String query) {
        if (adapter != null) {
            adapter.applyQuery(query, searching);
        }
    }

    /**
     * Expects onViewCreated to have set adapter, recyclerView and noDataView. A null or empty
     * filtered list hides the list and picks "no results" text while searching, or "no contacts"
     * text otherwise.
     */
    private void updateEmptyState() {
        List<UserRelation> filteredItems = adapter.getFilteredItems();
        if (filteredItems == null || filteredItems.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            if (searching) {
                noDataView.setTitle(AppContext.getString(StringRes.no_results_title));
                noDataView.setInfo(AppContext.getString(StringRes.no_results_info));
            } else {
                noDataView.setTitle(AppContext.getString(StringRes.no_contacts_title));
                noDataView.setInfo(AppContext.getString(StringRes.no_contacts_info));
            }
        } else {
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The host activity must be an AppCompatActivity for the casts. Returns early when
     * getHostActivity gives null.
     */
    private void setupToolbar() {
        if (getHostActivity() == null) {
            return;
        }

        ((AppCompatActivity)getHostActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The top inset becomes the toolbar's top margin and the bottom inset becomes the root view's
     * bottom margin. Every other margin keeps its current value.
     */
    private void applyInsets(View view, int top, int bottom) {
        ViewMargins.setMargins(toolbar, ViewKt.getMarginLeft(toolbar), top, ViewKt.getMarginRight(toolbar), ViewKt.getMarginBottom(toolbar));
        ViewMargins.setMargins(view, ViewKt.getMarginLeft(view), ViewKt.getMarginTop(view), ViewKt.getMarginRight(view), bottom);
    }

    /*
     * ContactPickerView
     */
    @Override
    public void showContacts(List<UserRelation> contacts) {
        // While searching, incoming contacts are dropped rather than stored, so the adapter keeps
        // its previous items.
        if (searching) return;

        adapter.setItems(contacts);
    }

    @Override
    public void openChat(String binderId) {
        AppServices.openChat(binderId, 0L, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to request code 1002 returning RESULT_OK. Any other result passes through
        // without feedback.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            SnackbarUtils.showSnackbarRes(super.getView(), StringRes.action_completed, 0);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, so the search action would not
        // appear.
        setHasOptionsMenu(true);

        presenter = new ItemListPresenter();
        // The presenter exists from here on, but it gets its view only at the end of
        // onViewCreated.
        presenter.initialize(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.menu_search, menu);

        MenuItem menuItem = menu.findItem(IdRes.action_search);
        SearchView searchView = (SearchView) menuItem.getActionView();

        // Both calls keep the search field open as a text box instead of collapsing it to an icon.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);

        ImageView searchIcon = (ImageView)searchView.findViewById(IdRes.search_icon);
        searchIcon.setVisibility(View.GONE);
        searchIcon.setImageDrawable(null);

        View searchPlate = searchView.findViewById(SearchViewIds.search_plate);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }

        searchView.setQueryHint(getString(StringRes.search_hint));

        // Both expand and collapse re-filter with an empty query. Expanding sets searching to
        // true, so the list empties until the user types. Collapsing sets it to false, so every
        // item comes back.
        menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searching = false;
                applySearch("");
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The flag must change before applySearch, because applySearch hands it to the
                // adapter.
                searching = true;
                applySearch("");
                return true;
            }
        });

        // Every keystroke and every submit re-filters. Returning false leaves SearchView to do its
        // own default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applySearch(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applySearch(newText);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the host activity instead of navigating back within it.
        if (item.getItemId() == android.R.id.home) {
            this.getHostActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setTitle(StringRes.contact_picker_title);
        setupToolbar();

        // The insets listener is registered only on Lollipop and later. Earlier versions keep the
        // layout margins.
        if (AndroidUtils.isLollipopOrLater()) {
            View root = view.findViewById(IdRes.root);
            InsetsHelper.addInsetsListener(requireActivity(), (top, bottom) -> applyInsets(root, top, bottom));
        }

        recyclerView = view.findViewById(IdRes.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new FilterableListAdapter();
        adapter.setEventListener(this);
        // Runs on the main thread after each filter publish. Example: searching with an empty
        // query gives count 0 and hasQuery false, so the empty list stays visible and no-data
        // stays hidden. Not searching with count 0 gives the "no contacts" state.
        adapter.setSelectionListener(new PickerCallbacks() {
            @Override
            public void onCountChanged(int count, boolean hasQuery) {
                if (hasQuery) {
                    updateEmptyState();
                    return;
                }

                if (!searching && count == 0) {
                    updateEmptyState();
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onContactPicked(UserRelation contact) {
                // For a Meet user, a contact with a non-empty channel id opens
                // CreateSocialChannelActivity. Every other contact goes to the presenter.
                boolean isMeet = AppCore.getInstance().getUserManager().getCurrentUser().isMeet();
                if (isMeet && !TextUtils.isEmpty(contact.getChannelId())) {
                    startActivity(CreateSocialChannelActivity.createIntent(getContext(), contact, false));
                } else {
                    if (presenter != null) {
                        presenter.onContactSelected(contact);
                    }
                }
            }
        });

        // Assigned before any filter result can be published, because publishing happens later on
        // the main thread.
        noDataView = view.findViewById(IdRes.no_data_view);
        recyclerView.setAdapter(adapter);
        // Attached last, so showContacts always finds the adapter and views ready.
        presenter.attachView(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the parent
        // itself.
        return inflater.inflate(LayoutRes.fragment_contact_picker, parent, false);
    }
}
