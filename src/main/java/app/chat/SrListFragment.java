/*
 * Shows service requests in two tabs, with search, a sort sheet and a create button, and leaves
 * all list display to SrListAdapter. The presenter is attached last in onViewCreated and sends
 * results to showSrList, which updates the tab labels and the adapter. Search text and the sort
 * choice go into the adapter, which sends counts back through onCountChanged. A per-account tip
 * flag in Preferences is read when state is saved and written on restore and on destroy.
 */
package app.chat;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import app.model.UserBinder;

import app.config.ColorRes;
import app.config.FeatureConfig;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;

import app.links.SearchViewHelper;

import app.meet.SessionManager;

import app.util.Preferences;

import theme.ThemeColors;
import color.ColorUtils2;
import app.core.AppContext;
import mvp.MvpFragment;

import java.util.List;

public class SrListFragment extends MvpFragment<TitleCallback> implements SrListView, SrListAdapter.CountListener {
    /**
     * Log tag, also used by SrListAdapter.
     */
    public final static String TAG = SrListFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private SrListAdapter adapter;
    private TabLayout tabs;
    private ExtendedFloatingActionButton createFab;
    private View sortButton;
    private SearchView searchView;

    /**
     * True only when arguments exist and carry embeddable_fragment set to true, as newInstance
     * does.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("embeddable_fragment", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // On recreation, writes the flag saved by onSaveInstanceState back to Preferences. The old
        // instance's onDestroy set it to false after the state was saved, so this puts back the
        // earlier value; a missing entry reads as false.
        if (savedInstanceState != null) {
            Preferences.put(requireContext(), SessionManager.getInstance().getCurrentAccount().getAccountId()
                    +"FIRST_TIME_CREATE_SR_TIP_FLAG ",savedInstanceState
                    .getBoolean("FIRST_TIME_CREATE_SR_TIP_FLAG ", false));
        }
        // The presenter starts before any view exists and gets the view only in onViewCreated.
        presenter = new ItemListPresenter();
        presenter.start(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Check if the fragment is running in embeddable mode.
        if (isEmbeddable()) {
            // The layout is inflated through a clone of the inflater bound to the theme from
            // ThemeColors, so its attributes resolve against that theme.
            final int themeResId = ThemeColors.getInstance().getThemeRes(requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", themeResId);
            final Context themedContext = new ContextThemeWrapper(requireContext(), themeResId);
            // Apply the theme to the current inflater.
            LayoutInflater localInflater = inflater.cloneInContext(themedContext);
            rootView = localInflater.inflate(LayoutRes.sr_list_fragment, container, false);
            searchView = (SearchView) rootView.findViewById(IdRes.sr_search);
            searchView.setBackground(AndroidUtils.createRoundedBackground(themedContext));

            // The search helper is attached only in embeddable mode and only when enhanced search
            // is turned on.
            if(FeatureConfig.isSearchEnhanced()){
                new SearchViewHelper().attach(searchView);
            }
        } else {
            rootView = inflater.inflate(LayoutRes.sr_list_fragment, container, false);
            searchView = (SearchView) rootView.findViewById(IdRes.sr_search);
            // Set search view rounded background
            searchView.setBackground(AndroidUtils.createRoundedBackground(requireContext()));
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the tip flag when this screen is destroyed; onCreate of a recreated instance may
        // restore the saved value.
        Preferences.put(AppContext.getAppContext(),SessionManager.getInstance().getCurrentAccount().getAccountId()
                +"FIRST_TIME_CREATE_SR_TIP_FLAG ", false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current flag, true when unset, under the same key with its trailing space.
        outState.putBoolean("FIRST_TIME_CREATE_SR_TIP_FLAG ",
                (boolean)Preferences.get(AppContext.getAppContext(),SessionManager.getInstance().getCurrentAccount().getAccountId()
                +"FIRST_TIME_CREATE_SR_TIP_FLAG ", true));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tabs and the adapter are set up first because showSrList writes tab labels and uses the
        // adapter; attaching the presenter is therefore the last step.
        initTabs();
        initFab(view);
        sortButton = view.findViewById(IdRes.sr_sort);
        sortButton.setOnClickListener(this::onSortClicked);
        initSearch(view);
        // Found on rootView, which onCreateView set.
        recyclerView = (RecyclerView) rootView.findViewById(IdRes.sr_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SrListAdapter(getContext());
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        presenter.attachView(this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home button finishes the host activity; the event is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            getHostActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }


    private void initTabs() {
        tabs = (TabLayout) rootView.findViewById(IdRes.sr_tabs);
        // Each tab's tag is the string passed to the presenter when that tab is selected.
        // showSrList labels tab 0 with the open count and tab 1 with the closed count.
        tabs.addTab(tabs.newTab().setTag("sr_status_open_tag"));
        tabs.addTab(tabs.newTab().setTag("sr_status_close_tag"));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (presenter != null) {
                    presenter.onTextSubmitted((String) tab.getTag());
                }
            }
        });
    }

    private void initFab(View view) {
        createFab = (ExtendedFloatingActionButton) view.findViewById(IdRes.sr_create_button);
        createFab.setOnClickListener(this::onCreateClicked);
    }

    private void initSearch(View view) {
        // Typing searches only while the text is non-empty, so clearing the box brings back the
        // full list; submitting always searches. Returning false keeps SearchView's default
        // handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                applySearch(newText, !TextUtils.isEmpty(newText));
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                applySearch(query, true);
                return false;
            }
        });
    }

    /**
     * Clears search focus, then shows a bottom sheet with a time option and an activity option and
     * highlights the current sort type (1 when unset).
     */
    private void showSortDialog() {
        if (searchView != null) {
            searchView.clearFocus();
        }
        BottomSheetDialog sortDialog = new BottomSheetDialog(getContext());
        sortDialog.setContentView(LayoutRes.sr_sort_dialog);
        LinearLayout timeLayout = sortDialog.findViewById(IdRes.sort_time_layout);
        LinearLayout actLayout = sortDialog.findViewById(IdRes.sort_activity_layout);
        TextView timeText = sortDialog.findViewById(IdRes.sort_time_text);
        android.graphics.drawable.GradientDrawable shapeDrawable1 = (android.graphics.drawable.GradientDrawable) timeLayout.getBackground();
        TextView actText = sortDialog.findViewById(IdRes.sort_activity_text);
        android.graphics.drawable.GradientDrawable shapeDrawable2 = (android.graphics.drawable.GradientDrawable) actLayout.getBackground();
        AppCompatImageView timeIcon = sortDialog.findViewById(IdRes.sort_time_icon);
        AppCompatImageView actIcon = sortDialog.findViewById(IdRes.sort_activity_icon);

        int sortType = (int)Preferences.get(getContext(),
                SessionManager.getInstance().getCurrentAccount().getAccountId()
                        +"_sr_sort_type",
                1);
        // Type 1 highlights the time option with its icon unrotated and greys out the activity
        // option. INVISIBLE hides that option's icon but keeps its space.
        if(sortType == 1) {
            timeIcon.setVisibility(View.VISIBLE);
            timeIcon.setContentDescription("descending");
            shapeDrawable1.setColor(ColorUtils2.resolveColor(timeIcon, ColorRes.accent));
            // An alpha of 19 out of 255 turns the background color into a faint tint of about 7
            // percent.
            shapeDrawable1.setAlpha(19);
            timeText.setTextColor(ColorUtils2.resolveColor(timeText, ColorRes.accent));
            actIcon.setVisibility(View.INVISIBLE);
            shapeDrawable2.setColor(ColorUtils2.resolveColor(actIcon, ColorRes.inactive_background));
            shapeDrawable2.setAlpha(19);
            actText.setTextColor(ColorUtils2.resolveColor(actText, ColorRes.secondary_text));
        } else if(sortType == 3) {
            timeIcon.setVisibility(View.VISIBLE);
            timeIcon.setContentDescription("ascending");
            timeIcon.setRotation(180);
            shapeDrawable1.setColor(ColorUtils2.resolveColor(timeIcon, ColorRes.accent));
            shapeDrawable1.setAlpha(19);
            timeText.setTextColor(ColorUtils2.resolveColor(timeText, ColorRes.accent));
            actIcon.setVisibility(View.INVISIBLE);
            shapeDrawable2.setColor(ColorUtils2.resolveColor(actIcon, ColorRes.inactive_background));
            shapeDrawable2.setAlpha(19);
            actText.setTextColor(ColorUtils2.resolveColor(actText, ColorRes.secondary_text));
        } else if(sortType == 2) {
            timeIcon.setVisibility(View.INVISIBLE);
            shapeDrawable1.setColor(ColorUtils2.resolveColor(timeIcon, ColorRes.inactive_background));
            shapeDrawable1.setAlpha(19);
            timeText.setTextColor(ColorUtils2.resolveColor(timeText, ColorRes.secondary_text));
            actIcon.setVisibility(View.VISIBLE);
            actIcon.setContentDescription("descending");
            shapeDrawable2.setColor(ColorUtils2.resolveColor(actIcon, ColorRes.accent));
            shapeDrawable2.setAlpha(19);
            actText.setTextColor(ColorUtils2.resolveColor(actText, ColorRes.accent));
        } else {
            timeIcon.setVisibility(View.INVISIBLE);
            shapeDrawable1.setColor(Color.WHITE);
            shapeDrawable1.setAlpha(19);
            timeText.setTextColor(ColorUtils2.resolveColor(timeText, ColorRes.secondary_text));
            actIcon.setVisibility(View.VISIBLE);
            actIcon.setContentDescription("ascending");
            actIcon.setRotation(180);
            shapeDrawable2.setColor(ColorUtils2.resolveColor(actIcon, ColorRes.accent));
            shapeDrawable2.setAlpha(19);
            actText.setTextColor(ColorUtils2.resolveColor(actText, ColorRes.accent));
        }
        // Tapping time switches between 1 and 3, and from 2 or 4 it goes to 1. The adapter sorts
        // and filters again before the sheet closes.
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int type = (int)Preferences.get(getContext(),
                        SessionManager.getInstance().getCurrentAccount().getAccountId()
                        +"_sr_sort_type",
                        1);
                if (type == 1) {
                    Preferences.put(getContext(),SessionManager.getInstance().getCurrentAccount().getAccountId()
                            +"_sr_sort_type", 3);
                } else {
                    Preferences.put(getContext(),SessionManager.getInstance().getCurrentAccount().getAccountId()
                            +"_sr_sort_type", 1);
                }
                if(adapter != null) {
                    adapter.sortItems();
                }
                sortDialog.dismiss();
            }
        });
        actLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int type = (int)Preferences.get(getContext(),
                        SessionManager.getInstance().getCurrentAccount().getAccountId()
                        +"_sr_sort_type",
                        1);
                // Tapping the activity option switches between types 2 and 4. From type 1 or 3 it
                // goes to 2.
                if (type == 2) {
                    Preferences.put(getContext(), SessionManager.getInstance().getCurrentAccount().getAccountId()
                            +"_sr_sort_type", 4);
                } else {
                    Preferences.put(getContext(), SessionManager.getInstance().getCurrentAccount().getAccountId()
                            +"_sr_sort_type", 2);
                }
                if(adapter != null) {
                    adapter.sortItems();
                }
                sortDialog.dismiss();
            }
        });
        sortDialog.show();
    }

    private void onSortClicked(View view) {
        showSortDialog();
    }

    /**
     * Clears search focus, then opens ServiceRequestFragment with no arguments in the container
     * from BinderNavigator.containerFor(8).
     */
    private void onCreateClicked(View view) {
        if (searchView != null) {
            searchView.clearFocus();
        }
        ActivityNavigator.openFragment(getContext(), BinderNavigator.containerFor(8),
                ServiceRequestFragment.class.getName(), null, ServiceRequestFragment.TAG);
    }

    /**
     * Needs the adapter created in onViewCreated.
     */
    private void applySearch(String text, boolean isSearching) {
        adapter.applyFilter(text, isSearching);
    }

    /**
     * Sets the embeddable_fragment argument that isEmbeddable reads.
     */
    public static SrListFragment newInstance(boolean embeddable) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("embeddable_fragment", embeddable);
        SrListFragment fragment = new SrListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void showSrList(List<UserBinder> allSr, int openSrCount, int closedSrCount) {
        tabs.getTabAt(0).setText(String.format(AppContext.getString(StringRes.sr_open_count), openSrCount));
        tabs.getTabAt(1).setText(String.format(AppContext.getString(StringRes.sr_closed_count), closedSrCount));
        // setEnabled must come before setItems. setItems ends in applyFilter, which reports its
        // count with this flag, so the flag decides which tab label the count goes to.
        adapter.setEnabled(tabs.getSelectedTabPosition() == 0);
        adapter.setItems(allSr);
        // applyFilter inside setItems has already refreshed the list once; this refreshes it
        // again.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCountChanged(int count, boolean isTotal) {
        // isTotal carries the adapter's enabled flag, which is true while tab 0 is selected.
        // Example: with tab 1 selected and a search that matches 2 items, the adapter reports (2,
        // false), so tab 1 shows the closed-count string with 2.
        if(isTotal) {
            tabs.getTabAt(0).setText(String.format(AppContext.getString(StringRes.sr_open_count), count));
        } else {
            tabs.getTabAt(1).setText(String.format(AppContext.getString(StringRes.sr_closed_count), count));
        }
    }
}
