/*
 * Shows the saved presence statuses in a list and lets the user pick, edit, delete or add one. Row
 * events from the PresenceAdapter go either to the host through ActionListener (edit) or to the
 * presenter (select), while delete first passes through a confirm dialog whose positive button
 * reaches the presenter. The presenter pushes back through the StatusListView methods:
 * onStatusesChanged reloads the adapter, updatePresence refreshes the current presence and hint
 * text, and showError opens an error dialog. The presenter is attached at the end of
 * onViewCreated, detached in onDestroyView and cleaned up in onDestroy.
 */
package app.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import app.model.Account2;

import app.config.ColorRes2;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;

import app.meet.PresenceApi;
import app.meet.SessionManager;

import res.ResourceUtils;
import base.BaseFragment;

public class StatusListFragment extends BaseFragment implements StatusListView {

    /**
     * Implemented by the host and set through setActionListener; each call site here checks it for
     * null first.
     */
    interface ActionListener {
        /**
         * Called when the home button is pressed.
         */
        void onBack();

        /**
         * Called when the add button is clicked.
         */
        void onAddStatus();

        /**
         * Called when a status is chosen for editing.
         */
        void onEditStatus(PresenceStatus item);
    }

    /**
     * Adapter events: edit goes to the host, delete asks for confirmation first, and select goes
     * straight to the presenter.
     */
    private final PresenceAdapter.ItemListener adapterListener = new PresenceAdapter.ItemListener() {
        @Override
        public void onEdit(PresenceStatus item) {
            if (callback != null) {
                callback.onEditStatus(item);
            }
        }

        @Override
        public void onDelete(PresenceStatus entity) {
            showDeleteConfirm(entity);
        }

        @Override
        public void onSelect(PresenceStatus item) {
            presenter.selectStatus(item);
        }
    };
    /**
     * Field initializers run before the constructor body, so the account is read and the presenter
     * built when the fragment object is created, not when its view is.
     */
    private final Account2 session = SessionManager.getInstance().getCurrentAccount();
    private final StatusListContract presenter = new StatusListPresenter(session);
    private ActionListener callback;
    private PresenceAdapter adapter;
    private TextView statusMessageView;

    public StatusListFragment() {
        // The adapter outlives views and is set on each new RecyclerView in onViewCreated.
        adapter = new PresenceAdapter(adapterListener);
    }

    @NonNull
    private static WindowInsetsCompat applyWindowInsets(AppBarLayout topBar,
                                                  ViewGroup rootView, View v, @NonNull WindowInsetsCompat insets) {
        final Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
        topBar.setPadding(topBar.getPaddingLeft(), bars.top, topBar.getPaddingRight(), topBar.getPaddingBottom());
        rootView.setPadding(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(),
                bars.bottom);
        // The insets are returned unchanged, so child views still receive them after this padding
        // is applied.
        return insets;
    }

    // Show a delete confirm dialog.
    private void showDeleteConfirm(PresenceStatus item) {
        FragmentActivity activity = getActivity();
        // Nothing is shown while detached from an activity or when given no item.
        if (activity == null || item == null) {
            return;
        }
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(activity).setTitle(StringRes.delete_status_title)
                .setMessage(StringRes.delete_status_message)
                .setColoredPositiveButton(StringRes.delete, this,
                        ResourceUtils.getColor(ColorRes2.destructive))
                .setNegativeButton(StringRes.cancel, this);

        // The status travels inside the dialog's extras as a Bundle, so the confirm handler
        // rebuilds it from there rather than from a fragment field.
        Bundle args = new Bundle();
        args.putBundle("entity", item.toBundle());
        builder.setExtras(args);
        // onPositiveButtonClick checks this tag to tell this dialog from the error dialog, which
        // also routes its buttons to this fragment.
        super.showDialog(builder.build(), "delete_presence_status");
    }

    @Override
    public void onPositiveButtonClick(DialogFragmentBase fragment) {
        super.onPositiveButtonClick(fragment);
        String tag = fragment.getTag();
        Bundle args = fragment.getArguments();
        if (args == null) return;

        // Only the delete dialog's positive button deletes; the error dialog's OK falls through.
        if ("delete_presence_status".equals(tag)) {
            // Reads the same entity key that showDeleteConfirm wrote.
            final PresenceStatus item = PresenceStatus.fromBundle(args.getBundle("entity"));
            presenter.deleteStatus(item);
        }
    }

    @Override
    public void updatePresence(PresenceApi.PresenceStatus presence) {
        // A presence update ends any progress shown by the presenter.
        hideProgress();

        adapter.setPresence(presence);
        // Show the status hint only when offline or manually away
        statusMessageView.setVisibility(isHidden(presence) ? View.GONE : View.VISIBLE);
        // If we are offline, show the offline hint
        if (presence != null && presence.isOffline()) {
            statusMessageView.setText(StringRes.presence_hint_offline);
            // If we are setting the Manual Away, show status hint
        } else if (presence != null && presence.status == 200 && presence.customized) {
            statusMessageView.setText(StringRes.presence_hint_away);
        }
    }

    /**
     * Decides hint visibility: null or offline shows it, manual away (code 200 with customized
     * set) shows it, and every other presence hides it; e.g. code 200 without customized is
     * hidden. For null no text is set, so the previous text stays.
     */
    private static boolean isHidden(PresenceApi.PresenceStatus presence) {
        if (presence == null) return false;
        if (presence.isOffline()) return false;
        // If we are online and not set manual away, hide the status message.
        return presence.status != 200 || !presence.customized;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onViewCreated arrives as android.R.id.home and is passed to
            // the host as onBack.
            case android.R.id.home:
                if (callback != null) {
                    callback.onBack();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast expects an AppCompatActivity host; the toolbar setup is skipped while detached.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(IdRes.status_list_toolbar);
            activity.setSupportActionBar(toolbar);
            // Get the ActionBar here to configure the way it behaves.
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // Options menu handling is turned on only when an action bar exists, which is how
                // the home button reaches onOptionsItemSelected.
                setHasOptionsMenu(true);
            }
        }

        RecyclerView recyclerView = view.findViewById(IdRes.status_list);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        View addButton = view.findViewById(IdRes.add_status);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onAddStatus();
                }
            }
        });

        // updatePresence writes to this view, so it is looked up before the presenter is attached
        // below.
        statusMessageView = view.findViewById(IdRes.status_message);

        final ViewGroup layous = view.findViewById(IdRes.mContentLayout);
        final AppBarLayout mTopBar = view.findViewById(IdRes.app_bar);
        ViewCompat.setOnApplyWindowInsetsListener(layous,
                (v, insets) -> applyWindowInsets(mTopBar,
                        layous, v, insets));

        // Attaching triggers onStatusesChanged at once, filling the list from the presenter's
        // cached statuses.
        presenter.attachView(this);
    }

    @Override
    public void showError(int error) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(activity);
        // Error code 3000 gets dedicated title and message strings; every other code shows the
        // generic error dialog.
        if (error == 3000) {
            builder.setTitle(StringRes.error_3000_title)
                    .setMessage(StringRes.error_3000_message)
                    .setPositiveButton(StringRes.ok, this);
        } else {
            builder.setTitle(StringRes.error_title)
                    .setMessage(StringRes.error_message)
                    .setPositiveButton(StringRes.ok, this);
        }
        super.showDialog(builder.build(), "error");
    }

    @Override
    public void onStatusesChanged() {
        // The adapter receives the presenter's full merged list, defaults first, on every change.
        adapter.setStatuses(presenter.getStatuses());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_status_list, container, false);
    }

    void setActionListener(ActionListener callback) {
        this.callback = callback;
    }
}
