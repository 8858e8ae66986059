package overview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.flowlibrary.FlowLibraryActivity;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.config.IdRes;
import app.config.LayoutRes;
import app.core.AppContext;
import app.core.BinderCollectionListener;
import app.core.ChannelManager;
import app.data.CollectionChangeListener;
import app.flows.DashboardFragment;
import app.flows.FlowListAdapter;
import app.flows.FlowsView;
import app.flows.YourFlowsPresenter;
import app.meet.ItemService2;
import app.model.Transaction2;
import app.model.UserBinder;
import app.overview.OverviewAdapter;
import app.overview.OverviewHomePresenterImpl;
import app.overview.OverviewView;
import base.BaseFragment;

/**
 * The overview home: the actions waiting for the user (their turn first, with a view-all row that
 * opens the action overview), their flows (YourFlowsPresenter), then their recent files.
 * OverviewHomePresenterImpl gathers the actions and files. The dashboard (DashboardFragment) sits
 * above them.
 */
public class OverviewFragment extends BaseFragment implements OverviewView, FlowsView {
    private OverviewHomePresenterImpl presenter;
    private final YourFlowsPresenter flowsPresenter = new YourFlowsPresenter();
    private FlowListAdapter flowsAdapter;
    private OverviewAdapter actionsAdapter;
    private OverviewAdapter filesAdapter;
    private View loadingView;
    /** An action of mine added, completed (or no longer my turn) or removed elsewhere: the lists load again. */
    private final CollectionChangeListener<Transaction2> actionsListener =
            new CollectionChangeListener<Transaction2>() {
                @Override
                public void onUpdated(Collection<Transaction2> items) {
                    presenter.load(true);
                }

                @Override
                public void onCreated(Collection<Transaction2> items) {
                    presenter.load(true);
                }

                @Override
                public void onDeleted(Collection<Transaction2> items) {
                    // the dashboard hears additions and changes only: it counts again here
                    reloadList();
                }
            };
    /** A conversation changed (a to-do in it added or done, on any device): the lists load again. */
    private final BinderCollectionListener<UserBinder> boardsChanged = new BinderCollectionListener<UserBinder>() {
        @Override
        public void onChanged(Collection<UserBinder> items) {
            presenter.load(true);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new OverviewHomePresenterImpl();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.d_fragment_overview, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(IdRes.overview_loading);
        view.findViewById(IdRes.overview_flow_library).setOnClickListener(v -> startActivity(
                FlowLibraryActivity.createIntent(requireContext(), null)));
        RecyclerView list = view.findViewById(IdRes.overview_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        actionsAdapter = new OverviewAdapter(2, getContext());
        filesAdapter = new OverviewAdapter(1, getContext());
        flowsAdapter = new FlowListAdapter(getContext());
        list.setAdapter(new ConcatAdapter(actionsAdapter, flowsAdapter, filesAdapter));
        flowsPresenter.initConversationManager(null);
        flowsPresenter.attachView(this);
        presenter.attachView(this);
        presenter.onStart(null);
        presenter.load(false);
        AppContext.getInstance().getInviteManager().addListener(actionsListener);
        new ChannelManager().addListener(boardsChanged);
        if (getChildFragmentManager().findFragmentById(IdRes.overview_dashboard) == null) {
            getChildFragmentManager().beginTransaction().replace(IdRes.overview_dashboard, new DashboardFragment()).commit();
        }
    }

    @Override
    public void onDestroyView() {
        AppContext.getInstance().getInviteManager().removeListener(actionsListener);
        new ChannelManager().removeListener(boardsChanged);
        presenter.onViewDetached();
        presenter.onDestroy();
        flowsPresenter.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void showFlows(List<UserBinder> flows) {
        flowsAdapter.setFlows(flows);
    }

    @Override
    public void showFilters(List<UserBinder> matches, List<UserBinder> others) {
        List<UserBinder> all = new ArrayList<>(matches);
        all.addAll(others);
        flowsAdapter.setFlows(all);
    }

    /** The remote search failed: the flows whose title matches still show. */
    @Override
    public void scheduleSearch() {
        flowsPresenter.filterByQuery("");
    }

    @Override
    public void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showFiles(@NonNull List<? extends ItemService2.FeedItem> files) {
        filesAdapter.setItems(new ArrayList<>(files), files.size());
        filesAdapter.notifyDataSetChanged();
    }

    @Override
    public void showActions(@NonNull List<? extends ItemService2.FeedItem> actions, int totalCount) {
        actionsAdapter.setItems(new ArrayList<>(actions), totalCount);
        actionsAdapter.notifyDataSetChanged();
    }

    @Override
    public void reloadList() {
        presenter.load(true);
        // the dashboard above the list counts the open actions again
        ((DashboardFragment) getChildFragmentManager().findFragmentById(IdRes.overview_dashboard)).showRefresh();
    }

    @Override
    public void showActionSuccess() {
        presenter.load(true);
    }

    @Override
    public void showActionError(int code, @Nullable String message) {
        if (getContext() != null && message != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
