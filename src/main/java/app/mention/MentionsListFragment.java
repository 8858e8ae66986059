/*
 * Shows mentions in a paged RecyclerView, with a context-menu entry to dismiss one item and a
 * toolbar button to dismiss all of them after a confirmation dialog. onViewCreated builds the
 * toolbar, adapter, scroll paging and menu, and creates the view model last. onStart subscribes
 * three observers to the view model's list, single-dismiss and dismiss-all results, then starts
 * the first load and marks everything read; onStop removes the observers. Each observer turns a
 * Resource status into progress visibility, adapter changes and an update of the empty view and
 * the dismiss-all button.
 */
package app.mention;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import app.config.ColorRes;
import app.config.FeatureFlags;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import config.MepErrorCode;
import app.config.StringRes;

import links.OnSlideToLastListener;

import java.util.List;

import decoration.DividerDecoration;
import analytics.Analytics;
import base.BaseFragment;
import app.callback.CompletionListener;
import dialog.AlertDialogBuilder;
import color.ColorUtils2;
import app.data.Resource;
import app.core.AppContext;
import app.util.ActivityAction;
import app.util.TaskQueue;
import app.util.ViewModelFactory;

public class MentionsListFragment extends BaseFragment {
    private MentionsAdapter adapter;
    private ProgressBar progressBar;
    private MentionsViewModel viewModel;
    /**
     * Assigned only in onCreateMenu, so it is null until the menu exists; setDismissAllEnabled
     * checks for that before using it.
     */
    private Button dismissAllButton;
    private View emptyView;

    private void setDismissAllEnabled(boolean enabled) {
        if (dismissAllButton != null) {
            dismissAllButton.setEnabled(enabled);
        }
    }

    /**
     * Keeps the empty view and the dismiss-all button in step with the adapter. For example, after
     * the last item is removed hasItems is false, so the empty view becomes VISIBLE and the button
     * is disabled. Returns early if onViewCreated has not yet built the adapter.
     */
    private void updateEmptyState() {
        if (adapter == null) {
            return;
        }
        boolean hasItems = !adapter.getItems().isEmpty();
        if (emptyView != null) {
            emptyView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
        }
        setDismissAllEnabled(hasItems);
    }

    /**
     * Only the positive button, colored with the theme's dismiss-all color, starts the request
     * through onDismissAllConfirmed; cancel passes a null listener and just closes the dialog.
     */
    private void showDismissAllDialog(Context context) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitleRes(StringRes.dismiss_all_title)
                .setMessageRes(StringRes.dismiss_all_message)
                .setPositiveButtonText(AndroidUtils.colorText(getString(StringRes.dismiss_all), ColorUtils2.getThemeColor(requireContext(), ColorRes.dismiss_all_color, 0)), this::onDismissAllConfirmed)
                .setNegativeButton(StringRes.cancel, null);
        builder.showDialog();
    }

    /**
     * Only starts the request; progress, clearing the list and any error dialog are handled by
     * dismissAllObserver when the result arrives.
     */
    private void onDismissAllConfirmed(DialogInterface dialog, int i) {
        viewModel.dismissAll();
    }

    /**
     * Takes its context as an argument because it is called from a TaskQueue action with that
     * action's Activity, while this fragment's own activity is being finished.
     */
    private void showNotFoundDialog(Context context) {
        new AlertDialogBuilder(context)
                .setTitle(AppContext.getString(StringRes.item_not_found_title))
                .setMessageText(AppContext.getString(StringRes.item_not_found_message))
                .setNegativeButton(StringRes.dismiss, null)
                .showDialog();
    }

    /**
     * A full load ending in COMPLETED or FAILED replaces the adapter contents with whatever data
     * the resource carries, so a failed load with no data keeps the current rows. A
     * LOAD_MORE_COMPLETED result is appended instead. Both paths pass paging's hasMore so the
     * adapter knows whether another page follows.
     */
    private final Observer<Resource<List<MentionItem>>> listObserver = new Observer<Resource<List<MentionItem>>>() {
        @Override
        public void onChanged(@Nullable Resource<List<MentionItem>> resource) {
            if (resource == null) {
                return;
            }
            Resource.Status status = resource.getStatus();
            if (status == Resource.Status.REQUESTING) {
                progressBar.setVisibility(View.VISIBLE);
            } else if (status == Resource.Status.COMPLETED || status == Resource.Status.FAILED) {
                List<MentionItem> list = resource.getData();
                if (list != null) {
                    adapter.replaceItems(list, viewModel.getPaging().hasMore());
                    adapter.notifyDataSetChanged();
                }
                progressBar.setVisibility(View.GONE);
                updateEmptyState();
            } else if (status == Resource.Status.LOAD_MORE_COMPLETED) {
                List<MentionItem> list = resource.getData();
                // Appended pages leave the progress bar and the empty state unchanged.
                adapter.appendItems(list, viewModel.getPaging().hasMore());
            }
        }

    };

    /**
     * Tracks a single-item dismissal. On success the item returned in the resource is removed from
     * the adapter and the empty state is checked again. On failure, error code 3000 gets the
     * default dialog and every other code gets an info dialog with OK.
     */
    private final Observer<Resource<MentionItem>> deleteObserver = new Observer<Resource<MentionItem>>() {
        @Override
        public void onChanged(Resource<MentionItem> resource) {
            if (resource != null) {
                Resource.Status status = resource.getStatus();
                if (status == Resource.Status.REQUESTING) {
                    showProgress();
                } else if (status == Resource.Status.COMPLETED) {
                    hideProgress();
                    adapter.removeItem(resource.getData());
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                } else if (status == Resource.Status.FAILED) {
                    hideProgress();
                    if (resource.getErrorCode() == 3000) {
                        AndroidUtils.showDefaultDialog(getContext(), null);
                    } else {
                        AndroidUtils.showInfoDialogWithOk(getContext(), (DialogInterface.OnClickListener) null);
                    }
                }
            }
        }
    };

    /**
     * Disables the dismiss-all button while the request runs, so it cannot be sent twice. On
     * success the whole adapter is cleared; on failure the button is enabled again so the user can
     * retry, and the same 3000 versus other-code dialog split as single dismissal applies.
     */
    private final Observer<Resource<Boolean>> dismissAllObserver = new Observer<Resource<Boolean>>() {
        @Override
        public void onChanged(Resource<Boolean> resource) {
            if (resource != null) {
                Resource.Status status = resource.getStatus();
                if (status == Resource.Status.REQUESTING) {
                    showProgress();
                    setDismissAllEnabled(false);
                } else if (status == Resource.Status.COMPLETED) {
                    hideProgress();
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                } else if (status == Resource.Status.FAILED) {
                    hideProgress();
                    setDismissAllEnabled(true);
                    if (resource.getErrorCode() == 3000) {
                        AndroidUtils.showDefaultDialog(getContext(), null);
                    } else {
                        AndroidUtils.showInfoDialogWithOk(getContext(), (DialogInterface.OnClickListener) null);
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.mentions_list_fragment, container, false);
    }

    /**
     * Handles the dismiss entry with item id 1, added by the list's context-menu listener. When
     * the menu carries no AdapterContextMenuInfo, as with a RecyclerView, the adapter's
     * longPressed item is dismissed instead. Only the path that has info logs an analytics event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        if (id == 1 && info == null && adapter.longPressed != null) {
            viewModel.dismissItem(adapter.longPressed);
            return true;
        }
        if (id == 1 && info != null) {
            MentionItem item = adapter.getItem(info.position);
            viewModel.dismissItem(item);
            Analytics.getInstance().logEvent("mention_list", "dismiss_item");
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Relies on viewModel having been created in onViewCreated, which the fragment lifecycle runs
     * before onStart. Every start reloads the first page and marks all mentions read.
     */
    @Override
    public void onStart() {
        super.onStart();
        viewModel.getMentions().observe(this, listObserver);
        viewModel.loadMentions(false);
        viewModel.markAllRead();
        viewModel.getDismissItemResult().observe(this, deleteObserver);
        viewModel.getDismissAllResult().observe(this, dismissAllObserver);
    }

    /**
     * Removes exactly the three observers added in onStart, so a stopped fragment receives no
     * further results.
     */
    @Override
    public void onStop() {
        super.onStop();
        viewModel.getMentions().removeObserver(listObserver);
        viewModel.getDismissItemResult().removeObserver(deleteObserver);
        viewModel.getDismissAllResult().removeObserver(dismissAllObserver);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Installs the toolbar as the support action bar with an up arrow; tapping the navigation
        // icon forwards to the activity's back handling.
        Toolbar header = view.findViewById(IdRes.toolbar);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity ac = (AppCompatActivity) activity;
            ac.setSupportActionBar(header);
            ActionBar sBar = ac.getSupportActionBar();
            if (sBar != null) {
                sBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        header.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        RecyclerView listview = view.findViewById(IdRes.mention_list);
        // A row click opens the mention's feed. On success the hosting activity is finished. A
        // not-found error queues a dialog and also finishes the activity; any other error shows an
        // info dialog and leaves the list open.
        adapter = new MentionsAdapter(new MentionsAdapter.OnMentionClickListener() {
            @Override
            public void onMentionClick(MentionItem item) {
                FeatureFlags.navigateToFeed(item.getText(), item.getCreatedTime(), true,  new CompletionListener<Void>() {
                    @Override
                    public void onCompleted(Void data) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (errorCode == MepErrorCode.MEPObjectNotFoundError.getCode()) {
                            // Queued through TaskQueue, which supplies the Activity to show the
                            // dialog in, because this fragment's activity is finished right after.
                            TaskQueue.getInstance().enqueue(new ActivityAction() {
                                @Override
                                public void run(Activity act) {
                                    showNotFoundDialog(act);
                                }
                            });
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        } else {
                            AndroidUtils.showInfoDialogWithOk(getContext(), (DialogInterface.OnClickListener) null);
                        }
                    }
                });
                Analytics.getInstance().logEvent("mention_list", "mention_item");
            }
        });
        listview.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerDecoration dd = new DividerDecoration(requireContext(), LinearLayoutManager.VERTICAL);
        // Dividers are inset 24dp from the left and drawn 0.5dp thick.
        dd.setLeftMargin(ActivityNavigator.dpToPx(getContext(), 24.0f));
        dd.setThickness(ActivityNavigator.dpToPx(getContext(), 0.5f));
        dd.setColor(ColorUtils2.getColor(listview, ColorRes.divider_color));
        listview.addItemDecoration(dd);
        listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Item id 1 is the value that onContextItemSelected matches to dismiss an item.
                menu.add(Menu.NONE, 1, Menu.NONE, StringRes.dismiss);
            }
        });
        // Reaching the last row asks for the next page with loadMentions(true), but only when the
        // mentions state is not REQUESTING, so repeated scroll callbacks during a load do not
        // stack requests.
        listview.addOnScrollListener(new OnSlideToLastListener() {
            @Override
            public void onSlideToLastPosition() {
                Log.v("MentionsListFragment", "onSlideToLastPosition()");
                if (viewModel.getMentions().getValue().getStatus() != Resource.Status.REQUESTING && viewModel != null) {
                    viewModel.loadMentions(true);
                }
            }
        });
        listview.setAdapter(adapter);
        progressBar = view.findViewById(IdRes.progress_bar);
        emptyView = view.findViewById(IdRes.empty_view);
        // The menu is active only while the view lifecycle is at least RESUMED. onCreateMenu takes
        // the button from the action view and sets its enabled state from the adapter, because the
        // list may have loaded before the menu existed.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(MenuRes.mentions_list_menu, menu);
                View actionLayout = menu.findItem(IdRes.action_dismiss_all).getActionView();
                dismissAllButton = actionLayout.findViewById(IdRes.dismiss_all_button);
                dismissAllButton.setText(StringRes.dismiss_all);
                dismissAllButton.setOnClickListener(v -> {
                    Analytics.getInstance().logEvent("mention_list", "dismiss_all");
                    showDismissAllDialog(getContext());
                });
                if (adapter != null) {
                    setDismissAllEnabled(!adapter.getItems().isEmpty());
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Returns false because the dismiss-all button handles its own clicks, not menu
                // item selection.
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        // Created last, after the callbacks that use it were installed. Those callbacks only read
        // it when they fire later, and onStart depends on it being set here.
        viewModel = new ViewModelProvider(this, ViewModelFactory.getOrCreate(requireActivity().getApplication())).get(MentionsViewModel.class);
    }
}
