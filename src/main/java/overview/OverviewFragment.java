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

import java.util.List;

import app.config.IdRes;
import app.config.LayoutRes;
import app.meet.ItemService2;
import app.overview.OverviewAdapter;
import app.overview.OverviewHomePresenterImpl;
import app.overview.OverviewView;
import base.BaseFragment;

/**
 * The overview home: the actions waiting for the user (their turn first, with a view-all row that
 * opens the action overview) above their recent files. OverviewHomePresenterImpl gathers both.
 */
public class OverviewFragment extends BaseFragment implements OverviewView {
    private OverviewHomePresenterImpl presenter;
    private OverviewAdapter actionsAdapter;
    private OverviewAdapter filesAdapter;
    private View loadingView;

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
        RecyclerView list = view.findViewById(IdRes.overview_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        actionsAdapter = new OverviewAdapter(2, getContext());
        filesAdapter = new OverviewAdapter(1, getContext());
        list.setAdapter(new ConcatAdapter(actionsAdapter, filesAdapter));
        presenter.attachView(this);
        presenter.onStart(null);
        presenter.load(false);
    }

    @Override
    public void onDestroyView() {
        presenter.onViewDetached();
        presenter.onDestroy();
        super.onDestroyView();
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
        filesAdapter.setItems(new java.util.ArrayList<>(files), files.size());
        filesAdapter.notifyDataSetChanged();
    }

    @Override
    public void showActions(@NonNull List<? extends ItemService2.FeedItem> actions, int totalCount) {
        actionsAdapter.setItems(new java.util.ArrayList<>(actions), totalCount);
        actionsAdapter.notifyDataSetChanged();
    }

    @Override
    public void reloadList() {
        presenter.load(true);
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
