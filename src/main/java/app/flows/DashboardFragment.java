package app.flows;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.mepsdk.subscription.SubscriptionsActivity;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.model.BinderMember;
import app.model.Contact;
import app.model.Feed;
import app.model.Transaction2;
import app.model.UserBinder;
import app.transaction.TransactionFragment;
import app.util.BinderUtil;
import base.BaseFragment;
import parcel.ParcelUtils;

/**
 * The dashboard: the user's open actions (DashboardPresenter's sections, listed by
 * ActionItemAdapter) with their count, then one row per other call of the presenter, under what
 * that call reports (its meets, its conversations by kind, contacts, inbox, quick links ...) with
 * the count it gives.
 */
public class DashboardFragment extends BaseFragment implements ActionItemListView {
    private DashboardPresenter presenter;
    private ActionItemAdapter adapter;
    private TextView titleView;
    private TextView countView;
    private TextView statusView;
    private ImageView qrView;
    private LinearLayout sectionsView;
    private View emptyView;
    private View progressView;
    /** One row per section, by the string naming it. */
    private final Map<Integer, TextView> sectionRows = new HashMap<>();
    /** The meets of the meet collection, kept in step by the item calls. */
    private final List<UserBinder> scheduled = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new DashboardPresenter();
        presenter.initialize(null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.d_fragment_dashboard, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(IdRes.dashboard_title);
        countView = view.findViewById(IdRes.dashboard_count);
        statusView = view.findViewById(IdRes.dashboard_status);
        qrView = view.findViewById(IdRes.dashboard_qr);
        sectionsView = view.findViewById(IdRes.dashboard_sections);
        emptyView = view.findViewById(IdRes.dashboard_empty);
        progressView = view.findViewById(IdRes.dashboard_progress);
        RecyclerView list = view.findViewById(IdRes.dashboard_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ActionItemAdapter(getContext());
        // a transaction's row, once its conversation is open, opens the transaction's steps screen
        adapter.setListener(trans -> {
            Bundle args = new Bundle();
            args.putParcelable(BinderTransactionVO.NAME, ParcelUtils.wrap(BinderTransactionVO.from(trans)));
            ActivityNavigator.startFragment(getContext(), MXStackActivity.class, TransactionFragment.class.getName(), args);
        });
        list.setAdapter(adapter);
        presenter.onViewCreate(this);
        presenter.showList();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
        presenter.showLoading();
    }

    @Override
    public void onPause() {
        presenter.showEmpty();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        presenter.onDetach();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.cleanup();
        super.onDestroy();
    }

    /** An action as a row of ActionItemAdapter: where it is kept, typed "todo" or "transaction". */
    private static UserBinder toActionItem(Transaction2 t) {
        UserBinder board = t.getUserBinder();
        UserBinder item = new UserBinder();
        item.setUserBoardId(board.getUserBoardId());
        // read where the action is kept: its conversation, or a running flow step's own object with its to-dos
        boolean todo = t.getApiClient().getStringListProperty(t.getBinderId(), "", "todos").contains(t.getItemId());
        item.put("item_type", todo ? "todo" : "transaction");
        item.put("item_id", t.getItemId());
        item.put("inner_board_id", t.getBinderId());
        item.put("enabled_time", t.getCreatedTime());
        return item;
    }

    private void showSection(int label, int count) {
        showSectionText(label, getString(StringRes.d_dashboard_section, getString(label), count));
    }

    private void showSectionText(int label, String text) {
        if (sectionsView == null) {
            return;
        }
        TextView row = sectionRows.get(label);
        if (row == null) {
            row = new TextView(getContext());
            sectionRows.put(label, row);
            sectionsView.addView(row);
        }
        row.setText(text);
    }

    private static int sizeOf(Collection<?> items) {
        return items == null ? 0 : items.size();
    }

    private void showScheduled() {
        showSection(StringRes.d_dashboard_scheduled, scheduled.size());
    }

    @Override
    public void showSections(ActionItemSections sections) {
        List<UserBinder> items = new ArrayList<>();
        if (sections.allItems != null) {
            for (Transaction2 t : sections.allItems) {
                items.add(toActionItem(t));
            }
        }
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
        int open = sections.pendingCount + sections.todayCount + sections.laterCount;
        countView.setText(getString(StringRes.d_dashboard_count, open, sections.pendingCount, sections.todayCount));
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showTitle(String binder2) {
        titleView.setText(binder2);
    }

    @Override
    public void showBinder(BinderMember binder2) {
        statusView.setText(binder2.getDisplayName());
    }

    @Override
    public void showCount(int size) {
        showSectionText(StringRes.d_dashboard_connection, getString(StringRes.d_dashboard_section, getString(StringRes.d_dashboard_connection), size));
    }

    @Override
    public void showProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void addItems(Collection<UserBinder> items) {
        for (UserBinder item : items) {
            if (!scheduled.contains(item)) {
                scheduled.add(item);
            }
        }
        showScheduled();
    }

    @Override
    public void updateCapabilities() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateItems(Collection<UserBinder> items) {
        for (UserBinder item : items) {
            int at = scheduled.indexOf(item);
            if (at >= 0) {
                scheduled.set(at, item);
            }
        }
        showScheduled();
    }

    @Override
    public void insertItems(Collection<UserBinder> items) {
        addItems(items);
    }

    @Override
    public void removeItems(Collection<UserBinder> items) {
        scheduled.removeAll(items);
        showScheduled();
    }

    @Override
    public void replaceItems(Collection<UserBinder> items) {
        scheduled.clear();
        scheduled.addAll(items);
        showScheduled();
    }

    @Override
    public void showRefresh() {
        presenter.refreshBinderList();
    }

    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    @Override
    public void clearItems() {
        scheduled.clear();
        showScheduled();
    }

    @Override
    public void showItem(UserBinder item) {
        statusView.setText(BinderUtil.getBinderDisplayTitle(item));
    }

    @Override
    public void showPage(List<PageEntry> documents, int size, int range) {
        showSection(StringRes.d_dashboard_relations, sizeOf(documents) + size);
    }

    @Override
    public void showSignatures(List<QuickLink> actionsState) {
        showSection(StringRes.d_dashboard_binder_links, sizeOf(actionsState));
    }

    @Override
    public void showRequests(List<QuickLink> actionsState) {
        showSection(StringRes.d_dashboard_links, sizeOf(actionsState));
    }

    @Override
    public void showThumbnail(Bitmap bitmap, boolean visible) {
        qrView.setImageBitmap(bitmap);
        qrView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showAction(String status, UserBinder binder2, BinderMember user) {
        statusView.setText(status);
    }

    @Override
    public void showMembers(List<QuickLink> actionsState) {
        showSection(StringRes.d_dashboard_binder_links, sizeOf(actionsState));
    }

    @Override
    public void showTransactions(List<QuickLink> actionsState) {
        showSection(StringRes.d_dashboard_subscription_links, sizeOf(actionsState));
        // the subscriptions' row opens the subscriptions and their posts
        sectionRows.get(StringRes.d_dashboard_subscription_links).setOnClickListener(v ->
                startActivity(SubscriptionsActivity.newIntent(requireContext())));
    }

    @Override
    public void showEmptyState() {
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showToday(List<UserBinder> userBinders) {
        showSection(StringRes.d_dashboard_today, sizeOf(userBinders));
    }

    @Override
    public void showDone(List<UserBinder> userBinders) {
        showSection(StringRes.d_dashboard_created, sizeOf(userBinders));
    }

    @Override
    public void showLater(List<UserBinder> userBinders) {
        showSection(StringRes.d_dashboard_ongoing, sizeOf(userBinders));
    }

    @Override
    public void showAttachments(List<Contact> attachments) {
        showSection(StringRes.d_dashboard_inbox, sizeOf(attachments));
    }

    @Override
    public void showFiles(List<Feed> attachments) {
        showSection(StringRes.d_dashboard_files, sizeOf(attachments));
    }

    @Override
    public void showLinks(List<Contact> attachments) {
        // null: the conversations changed, the inbox list did not
        if (attachments != null) {
            showSection(StringRes.d_dashboard_inbox, attachments.size());
        }
    }

    @Override
    public void showEvents(List<Feed> attachments) {
        showSection(StringRes.d_dashboard_files, sizeOf(attachments));
    }

    @Override
    public void showHistory(List<QuickLink> actionsState) {
        showSection(StringRes.d_dashboard_removed_links, sizeOf(actionsState));
    }

    @Override
    public void showFilters(List<UserBinder> items) {
        replaceItems(items == null ? new ArrayList<>() : items);
    }

    @Override
    public void showReplies(List<QuickLink> actionsStates) {
        showSection(StringRes.d_dashboard_removed_links, sizeOf(actionsStates));
    }

    @Override
    public void showOverdue(List<UserBinder> items) {
        showSection(StringRes.d_dashboard_team, sizeOf(items));
    }

    @Override
    public void showRange(List<UserBinder> items, int size, int range) {
        showSection(StringRes.d_dashboard_upcoming, sizeOf(items) + size);
    }

    @Override
    public void showPending(List<UserBinder> items) {
        showSection(StringRes.d_dashboard_pending, sizeOf(items));
    }

    @Override
    public void showCompleted(List<UserBinder> items) {
        showSection(StringRes.d_dashboard_completed, sizeOf(items));
    }

    @Override
    public void showCounts(int overdue, int today, int week) {
        showSectionText(StringRes.d_dashboard_processing, getString(StringRes.d_dashboard_counts, overdue, today, week));
    }

    @Override
    public void showGroup(List<UserBinder> items, boolean group, int size) {
        if (group) {
            showSectionText(StringRes.d_dashboard_instant, getString(StringRes.d_dashboard_section_more,
                    getString(StringRes.d_dashboard_instant), sizeOf(items), size));
        } else {
            showSection(StringRes.d_dashboard_instant, sizeOf(items));
        }
    }

    @Override
    public void showNotes(List<Contact> notes) {
        showSection(StringRes.d_dashboard_inbox_removed, sizeOf(notes));
    }

    @Override
    public void showChats(List<Contact> notes) {
        showSection(StringRes.d_dashboard_inbox_added, sizeOf(notes));
    }
}
