/*
 * Shows a binder's files in a list under a toolbar with an up arrow, fed by a FilePickerPresenter.
 * onCreate unwraps the binder from the "UserBinderVO" argument and initializes the presenter with
 * it. onViewCreated builds the RecyclerView and its BinderAdapter and only then attaches this
 * fragment as the presenter's view. The three show methods turn presenter callbacks into adapter
 * changes: replace all, add the given files, or remove them.
 */
package app.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.config.R;
import app.model.BinderFile;
import app.model.UserBinder;
import mvp.MvpFragment;
import parcel.ParcelUtils;

import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.List;

public class FileListFragment extends MvpFragment<SrPresenter> implements SrPresenterView {
    public static final String TAG = FileListFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    
    private BinderAdapter adapter;
    
    /**
     * Set from the fragment argument in onCreate; stays null when that argument unwraps to null.
     */
    private UserBinder binder;

    public static FileListFragment newInstance() {
        return new FileListFragment();
    }
    
    /**
     * Removes the given files from the list; the adapter null check drops calls that come before
     * onViewCreated.
     */
    @Override
    public void showOpenSrs(List<BinderFile> items) {
        if (adapter != null) {
            adapter.removeItems(items);
        }
    }
    
    @Override
    public void showClosedSrs(List<BinderFile> items) {
        if (adapter != null) {
            adapter.addItems(items);
        }
    }
    
    /**
     * Replaces the whole list; the presenter passes null here when loading fails or its list
     * loader has been closed.
     */
    @Override
    public void showAllSrs(List<BinderFile> items) {
        if (adapter != null) {
            adapter.setItems(items);
        }
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        UserBinderVO binderVO = (UserBinderVO) ParcelUtils.unwrap(args.getParcelable("UserBinderVO"));
        if (binderVO != null) {
            binder = binderVO.toUserBinder();
        }
        // The presenter is created and initialized before any view exists; attaching waits for
        // onViewCreated.
        presenter = new FilePickerPresenter();
        presenter.init(binder);
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sr_list, container, false);
        return rootView;
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionbar = activity.getSupportActionBar();
            if (actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);
                // The options menu is enabled only when the activity supplies an action bar, which
                // is what makes the home item below reachable.
                setHasOptionsMenu(true);
            }
        }
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new BinderAdapter(getContext());
        recyclerView.setAdapter(adapter);
        // Attaching comes last because attachView starts loading, and its results go through the
        // adapter built just above.
        presenter.attachView(this);
    }
    
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up finishes the whole host activity, not just this fragment; the event is still passed
        // on to super.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
