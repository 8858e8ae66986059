/*
 * Shows a searchable list of user binders for a user or team passed in the arguments, and opens a
 * chat when an item is tapped. onCreate builds the adapter and presenter and asks the presenter to
 * load data for the argument. onViewCreated sets up the toolbar and list and attaches the
 * presenter, and showUsers hands any result list to the adapter. Search text filters the adapter
 * on each change. The home item goes to the OnBackListener, while the toolbar's navigation click
 * finishes the activity.
 */
package app.editor;

import android.os.Bundle;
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
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.domain.OpenChat;

import widget.SearchViewIds;

import app.model.Team;
import app.model.User;
import app.model.UserBinder;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;

import java.util.List;

import parcel.ParcelUtils;
import mvp.MvpFragment;

public class UserSearchFragment extends MvpFragment<UserSearchPresenter> implements MyView,
        UserSearchAdapter.ItemClickListener, SearchView.OnQueryTextListener {
    public static final String TAG = UserSearchFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private UserSearchAdapter adapter;
    private app.editor.UserSearchFragment.OnBackListener backListener;

    public UserSearchFragment() {
    }

    public void showUsers(List<UserBinder> users) {
        // Results that arrive before onCreate has built the adapter are dropped.
        if (this.adapter != null) {
            this.adapter.setItems(users);
        }

    }

    public void onItemClick(View view, UserBinder model) {
        // The chosen binder is opened through OpenChat on the host activity.
        OpenChat openChat = new OpenChat(this.getActivity(), null);
        openChat.openBinder(model);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.adapter = new UserSearchAdapter(this);
        // A new ItemListPresenter becomes the screen's presenter and is created with no saved
        // state. It is attached to the view only later, in onViewCreated.
        this.presenter = new ItemListPresenter();
        this.presenter.onCreate(null);
        Bundle args = this.getArguments();
        if (args != null) {
            // The user key wins over UserTeamVO when both are present. A parcelable that unwraps
            // to null ends onCreate without loading, and anything that is not a UserRelationVO is
            // cast to UserObjectVO.
            if (args.containsKey("user")) {
                Object user = ParcelUtils.unwrap(args.getParcelable("user"));
                if (user == null) {
                    return;
                }

                User userObject;
                if (user instanceof UserRelationVO) {
                    userObject = ((UserRelationVO)user).toUserRelation();
                } else {
                    userObject = ((UserObjectVO)user).toUserObject();
                }

                this.presenter.loadUser(userObject);
            } else if (args.containsKey("UserTeamVO")) {
                UserTeamVO userTeamVO = (UserTeamVO) ParcelUtils.unwrap(this.getArguments().getParcelable("UserTeamVO"));
                Team team = userTeamVO.toUserTeam();
                this.presenter.loadUser(team);
            }
        }

    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.menu_user_search, menu);
        MenuItem searchItem = menu.findItem(IdRes.menu_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // The search field is always shown expanded, with its close button hidden and its
        // background plate removed, so the toolbar shows a plain text field.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView closeBtn = (ImageView)searchView.findViewById(IdRes.search_close_btn);
        closeBtn.setVisibility(View.GONE);
        closeBtn.setImageDrawable(null);
        View searchPlate = searchView.findViewById(SearchViewIds.search_background);
        if (searchPlate != null) {
            searchPlate.setBackground(null);
        }

        searchView.setQueryHint(this.getString(StringRes.search_hint));
        searchView.setOnQueryTextListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // This item id is handled as the up action and goes to the back listener. It is consumed
        // even when no listener is set.
        if (item.getItemId() == 16908332) {
            if (this.backListener != null) {
                this.backListener.onBack();
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        AppCompatActivity activity = (AppCompatActivity)this.getActivity();
        Toolbar myToolbar = (Toolbar)view.findViewById(IdRes.toolbar);
        if (activity != null) {
            activity.setSupportActionBar(myToolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu, and with it the search field, is enabled only when the
                // activity has an action bar after the toolbar is set.
                this.setHasOptionsMenu(true);
                myToolbar.setNavigationOnClickListener((v) -> {
                    this.onBackClicked(v);
                });
            }
        }

        this.recyclerView = (RecyclerView)view.findViewById(IdRes.user_list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        this.recyclerView.setAdapter(this.adapter);
        if (this.presenter != null) {
            this.presenter.attachView(this);
        }

    }

    private void onBackClicked(View v) {
        // The toolbar's navigation click finishes the activity directly instead of going through
        // the back listener.
        this.getActivity().finish();
    }

    public boolean onQueryTextSubmit(String query) {
        // Submit is consumed and does nothing, since filtering already follows each text change.
        return true;
    }

    public boolean onQueryTextChange(String newText) {
        // The adapter filters on every keystroke.
        this.adapter.filter(newText);
        return true;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_user_search, container, false);
    }

    public void setOnBackListener(app.editor.UserSearchFragment.OnBackListener listener) {
        this.backListener = listener;
    }

    public interface OnBackListener {
        void onBack();
    }
}
