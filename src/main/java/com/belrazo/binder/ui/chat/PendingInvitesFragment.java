/*
 * Lists a binder's invite requests and lets the user approve or deny them one at a time or all at
 * once. The fragment creates its presenter in onCreate and initialises it from the UserBinderVO
 * argument. It attaches itself in onViewCreated once the adapter exists, and the presenter then
 * fills the list through setListItems, addListItems and refreshList. Each row is bound by an inner
 * ViewHolder that picks its wording from the invite's type and status. Button clicks and the
 * Approve All and Deny All menu items are forwarded to the presenter, which changes the invite
 * states.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.core.AppContext;

import com.belrazo.binder.ui.common.BaseListAdapter;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.ArrayList;
import java.util.List;

import app.model.BinderMember;
import app.model.Feed;
import app.model.Room;

import mvp.MvpFragment;

import resources.R;

import app.util.BinderUtil;
import app.util.ChatCodeUtil;
import app.util.UserNameUtil;
import org.parceler.Parcels;

/**
 * pending invites fragment
 */
public class PendingInvitesFragment extends MvpFragment<PendingInvitesPresenter> implements PendingInvitesView {
    private ListView listView;
    private PendingInviteAdapter adapter;
    /**
     * The binder title inserted into every row's text. It is set in onCreate and never left null,
     * so the format strings never receive null.
     */
    private String binderName;

    /**
     * Collects the rows whose status is 10 at the moment of the tap and passes them on in one
     * list; answered rows are skipped. With rows at statuses 10, 20 and 10, two invites are sent.
     * An empty adapter passes an empty list.
     */
    private void approveAll() {
        List<Feed> requests = new ArrayList<Feed>();
        if (adapter != null) {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                Feed invite = adapter.getItem(i);
                // only requests with status 10 still wait for a decision
                if (invite != null && invite.getStatus() == 10) {
                    requests.add(invite);
                }
            }
        }
        if (presenter != null) {
            presenter.approveAll(requests);
        }
    }

    /**
     * Makes the same selection as approveAll but hands the list to presenter.denyAll.
     */
    private void denyAll() {
        List<Feed> requests = new ArrayList<Feed>();
        if (adapter != null) {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                Feed invite = adapter.getItem(i);
                if (invite != null && invite.getStatus() == 10) {
                    requests.add(invite);
                }
            }
        }
        if (presenter != null) {
            presenter.denyAll(requests);
        }
    }

    /**
     * Single-row actions from the row buttons; nothing happens if no presenter exists.
     */
    private void approveRequest(Feed contact) {
        if (presenter != null) {
            presenter.approveInvite(contact);
        }
    }

    private void denyRequest(Feed contact) {
        if (presenter != null) {
            presenter.denyInvite(contact);
        }
    }

    /**
     * Rows are built in newView and filled in bindView, which reads the ViewHolder stored as the
     * row's tag, so every row must come from newView.
     */
    private class PendingInviteAdapter extends BaseListAdapter<Feed> {

        public PendingInviteAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View convertView, Context context, int position) {
            Feed invite = super.getItem(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.bind(invite);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            ViewHolder holder = new ViewHolder();
            // The row is inflated without a parent. The ViewHolder set as its tag below is what
            // bindView casts and uses.
            View rowView = LayoutInflater.from(context).inflate(R.layout.item_pending_invite, null);
            holder.textView = rowView.findViewById(R.id.tv_pending_invite_text);
            holder.approveButton = rowView.findViewById(R.id.btn_pending_approve);
            holder.denyButton = rowView.findViewById(R.id.btn_pending_deny);
            rowView.setTag(holder);
            return rowView;
        }

        private class ViewHolder implements View.OnClickListener {
            TextView textView;
            Button approveButton;
            Button denyButton;

            /**
             * Wording is chosen first by type, with 1110 using the group-invite strings and 1100
             * the plain ones, and then by status. Status 10 shows the request with both buttons;
             * 20 and 30, the approve and deny states the presenter sets, add the owner name and
             * hide the buttons. Any other type or status leaves the text and buttons as this row
             * last had them.
             */
            void bind(final Feed invite) {
                if (invite != null) {
                    String actor = ChatCodeUtil.getActorName(invite);
                    String contact = TextUtils.join(", ", ChatCodeUtil.getContactNames(invite));

                    // The owner delegate's preferred name goes into the answered texts. A missing
                    // owner or name becomes an empty string.
                    BinderMember owner = invite.getOwnerDelegate();
                    String ownerName = null;
                    if (owner != null) {
                        ownerName = UserNameUtil.getPreferredName(owner);
                    }
                    ownerName = TextUtils.isEmpty(ownerName) ? "" : ownerName;
                    switch (invite.getType()) {
                        case 1100:
                            switch (invite.getStatus()) {
                                case 10:
                                    textView.setText(AppContext.formatString(R.string.X_INVITE_REQUEST_P, actor, contact, binderName));
                                    approveButton.setVisibility(View.VISIBLE);
                                    // The Feed is stored as the button's tag so onClick can find
                                    // the row's invite without a position. The tag is reset on
                                    // each bind, so a recycled row acts on its current invite.
                                    approveButton.setTag(invite);
                                    approveButton.setOnClickListener(this);
                                    denyButton.setVisibility(View.VISIBLE);
                                    denyButton.setTag(invite);
                                    denyButton.setOnClickListener(this);
                                    break;
                                case 20:
                                    textView.setText(AppContext.formatString(R.string.X_INVITE_REQUEST_R, actor, contact, binderName, ownerName));
                                    approveButton.setVisibility(View.GONE);
                                    denyButton.setVisibility(View.GONE);
                                    break;
                                case 30:
                                    textView.setText(AppContext.formatString(R.string.X_INVITE_REQUEST_D, actor, contact, binderName, ownerName));
                                    approveButton.setVisibility(View.GONE);
                                    denyButton.setVisibility(View.GONE);
                                    break;
                            }
                            break;
                        case 1110:
                            switch (invite.getStatus()) {
                                case 10:
                                    textView.setText(AppContext.formatString(R.string.X_GROUP_INVITE_REQUEST_P, actor, contact, binderName));
                                    approveButton.setVisibility(View.VISIBLE);
                                    approveButton.setTag(invite);
                                    approveButton.setOnClickListener(this);
                                    denyButton.setVisibility(View.VISIBLE);
                                    denyButton.setTag(invite);
                                    denyButton.setOnClickListener(this);
                                    break;
                                case 20:
                                    textView.setText(AppContext.formatString(R.string.X_GROUP_INVITE_REQUEST_R, actor, contact, binderName, ownerName));
                                    approveButton.setVisibility(View.GONE);
                                    denyButton.setVisibility(View.GONE);
                                    break;
                                case 30:
                                    textView.setText(AppContext.formatString(R.string.X_GROUP_INVITE_REQUEST_D, actor, contact, binderName, ownerName));
                                    approveButton.setVisibility(View.GONE);
                                    denyButton.setVisibility(View.GONE);
                                    break;
                            }
                            break;
                    }
                }
            }

            /**
             * One listener serves both buttons of the row; they are told apart by view id.
             */
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_pending_approve) {
                    approveRequest((Feed) v.getTag());
                } else if (id == R.id.btn_pending_deny) {
                    denyRequest((Feed) v.getTag());
                }
            }
        }
    }

    /**
     * The passed list is not used. Notifying the adapter rebinds the rows it already holds, so
     * changes to those Feed objects show up, but no rows are added or removed here.
     */
    @Override
    public void refreshList(List<Feed> contacts) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created here, before any view exists. init runs only when the
        // UserBinderVO argument is present, and getBinderQuery returns what init set up.
        presenter = new PendingInvitesPresenterImpl();
        UserBinderVO userBinderVO = null;
        if (getArguments() != null) {
            userBinderVO = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        }
        if (userBinderVO != null) {
            presenter.init(userBinderVO);
        }

        Room binder = presenter.getBinderQuery();
        binderName = BinderUtil.getChannelDisplayTitle(binder);
        // An unresolved title becomes an empty string for the row texts.
        if (binderName == null)
            binderName = "";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item ids 0 and 1 are the values onOptionsItemSelected switches on, so the two places
        // must stay in step.
        menu.add(0, 0, 0, R.string.PENDING_APPROVE_ALL);
        menu.add(0, 1, 0, R.string.PENDING_DENY_ALL);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0: {
                approveAll();
                break;
            }
            case 1: {
                denyAll();
                break;
            }
        }
        // The superclass is still called for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is also assigned to the inherited rootView field.
        return rootView = inflater.inflate(R.layout.fragment_pending_invites, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //toolbar
        Toolbar toolbar = view.findViewById(R.id.tb_pending_invites_action_bar);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // The options menu, and with it Approve All and Deny All, is enabled only when getActivity()
            // yields an AppCompatActivity.
            setHasOptionsMenu(true);
        }

        // The toolbar's back arrow acts like the system back button. getActivity() is checked
        // because the fragment may already be detached.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        });

        //list view
        listView = view.findViewById(android.R.id.list);
        adapter = new PendingInviteAdapter(getContext());
        listView.setAdapter(adapter);

        // Attaching comes last so the adapter exists when the presenter's first result reaches
        // setListItems, which otherwise returns without showing anything.
        presenter.attachView(this);
    }

    /**
     * Replaces the rows with only those still at status 10. Null input or a missing adapter leaves
     * the list unchanged. For statuses 10, 30 and 10, two rows remain.
     */
    @Override
    public void setListItems(List<Feed> contacts) {
        if (adapter == null)
            return;
        if (contacts == null)
            return;
        adapter.clear(false);
        for (Feed contact : contacts) {
            if (contact.getStatus() == 10)
                adapter.add(contact);
        }
    }

    @Override
    public void addListItems(List<Feed> items) {
        // Unlike setListItems, this adds every item whatever its status, so answered invites added
        // here show their answered wording.
        if (adapter != null) {
            adapter.addAll(items);
        }
    }

    @Override
    public void close() {
        // The presenter calls this when a member update shows neither owner nor editor rights. It
        // closes the whole hosting activity, not just this fragment.
        ActivityNavigator.closeActivity(getActivity());
    }
}
