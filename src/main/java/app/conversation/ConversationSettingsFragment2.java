/*
 * Shows a conversation's members in a RecyclerView with a count title, an add-member button and
 * per-row actions, and hands list work to a MemberListContract presenter. newInstance packs the
 * binder, the guest flag and optional invited members into arguments. onCreate rebuilds the
 * binder, a Room holding its id, the presenter and the adapter. onViewCreated wires the views,
 * shows the invited members with a computed count, then attaches the presenter. Row events arrive
 * through memberListener and go to profile screens, removal, deletion or the host's
 * MemberListener, and each list update or scroll stop sends the visible non-team members to the
 * presenter.
 */
package app.conversation;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.util.Log;

import callback.Listener;
import chat.ChatMemberRef;
import livechat.ClientDelegate;
import app.config.AppServices;
import app.config.FeatureFlags2;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.core.AppContext;
import dialog.AlertDialogBuilder;
import app.config.FeatureFlags;
import app.member.MemberChatItem;
import app.model.BinderMember;
import app.model.Room;
import app.model.User;
import app.model.UserBinder;
import app.util.BinderActionUtil;
import app.util.BinderUtil;
import app.util.UserNameUtil;
import base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import members.ui.MemberActionListener;
import parcel.ParcelUtils;

public class ConversationSettingsFragment2 extends BaseFragment implements MemberListView {
    /**
     * Rebuilt from the arguments in onCreate; it stays null when the fragment has no arguments,
     * and presenter.init then receives null.
     */
    private UserBinder binder;
    /**
     * Host callbacks set through setListener; every use checks for null, so the fragment works
     * with none set.
     */
    private MemberListener listener;
    private MemberAdapter adapter;
    private RecyclerView recyclerView;
    private Toolbar toolbar;
    /**
     * Room carrying only the binder id, passed to the adapter and to the profile screens; null
     * when there are no arguments.
     */
    private Room roster;
    private boolean isGuest;
    /**
     * Created in onCreate, attached at the end of onViewCreated, detached in onDestroyView and
     * released in onDestroy.
     */
    private MemberListContract presenter;

    /**
     * Maps row callbacks to actions: added selects the member, removed opens its profile, role
     * changed deletes it, updated forwards to the host's onMemberRoleChanged, and status changed
     * starts chat removal; item clicks do nothing.
     */
    private final MemberActionListener memberListener = new MemberActionListener() {
        @Override
        public void onItemClick(View view) {
        }

        @Override
        public void onMemberAdded(BinderMember member) {
            notifyMemberSelected(member);
        }

        @Override
        public void onMemberRemoved(BinderMember member) {
            openMemberProfile(member);
        }

        @Override
        public void onMemberRoleChanged(BinderMember member) {
            deleteMember(member);
        }

        @Override
        public void onMemberUpdated(BinderMember member) {
            if (listener != null) {
                listener.onMemberRoleChanged(member);
            }
        }

        @Override
        public void onMemberStatusChanged(BinderMember member) {
            removeChatMember(member);
        }
    };

    /**
     * When the delegate supplies a remove-chat-member listener, the member is wrapped in a
     * MemberChatItem and handed to it with no dialog; otherwise a permission check and a
     * confirmation dialog follow. The cast requires AppServices.getDelegate() to be a
     * ClientDelegate.
     */
    private void removeChatMember(BinderMember member) {
        Listener<ChatMemberRef> cb = ((ClientDelegate) AppServices.getDelegate()).getRemoveChatMemberListener();
        if (cb != null) {
            Log.i("ConversationSettings", "callback to third-party for removing chat member");
            cb.invoke(new MemberChatItem(member));
        } else {
            // The refusal applies only when canManageMembers is true and the member's user is
            // involved with the presenter's selected member; the denial dialog is shown and no
            // confirmation appears.
            if (canManageMembers()) {
                if (BinderActionUtil.isUserInvolved(presenter.getSelectedMember(), member.getUser())) {
                    showPermissionDenied();
                    return;
                }
            }
            // Only the positive button acts, by calling onConfirmRemove; cancel just closes the
            // dialog.
            new AlertDialogBuilder(requireContext()).
                    setMessage(getString(StringRes.remove_member_message, UserNameUtil.getMemberDisplayName(member))).
                    setPositiveButton(StringRes.remove, (dialog, which) -> onConfirmRemove(member, dialog, which)).
                    setNegativeButton(StringRes.cancel, null).show();
        }
    }

    /**
     * Teams open the team profile screen; the current user and pending members get nothing; other
     * members open ProfileDetailsActivity only when the profile_details flag is on and the
     * fragment is still attached.
     */
    private void openMemberProfile(BinderMember member) {
        if (member.isTeam()) {
            Intent it = TeamProfileDetailsActivity.createIntent(getActivity(), member.getTeam(), roster, true);
            startActivity(it);
        } else if (member.isMyself() || member.isPending()) {
            // ignore
        } else if (FeatureFlags.getInstance().isEnabled(FeatureFlags2.profile_details)) {
            FragmentActivity acti = getActivity();
            if (acti == null) {
                return;
            }
            Intent it = ProfileDetailsActivity.createIntentWithBinder(acti, member, roster, true, true);
            startActivity(it);
        }
    }

    /**
     * Only the id and object id of each invited member are copied, and the invited-members key is
     * left out entirely for a null or empty list, which onViewCreated detects with containsKey.
     */
    public static ConversationSettingsFragment2 newInstance(UserBinder binder, List<BinderMember> binderMembers, boolean isGuest) {
        Bundle args = new Bundle();
        if (binderMembers != null && !binderMembers.isEmpty()) {
            List<EntityVO> binderMemberVOS = new ArrayList<>();
            for (BinderMember member : binderMembers) {
                BinderMemberVO vo = new BinderMemberVO();
                vo.setItemId(member.getId());
                vo.setObjectId(member.getObjectId());
                binderMemberVOS.add(vo);
            }
            args.putParcelable("extra_invited_members", ParcelUtils.wrap(binderMemberVOS));
        }
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);
        args.putParcelable("UserBinderVO", ParcelUtils.wrap(binderVO));
        args.putBoolean("is_guest", isGuest);
        ConversationSettingsFragment2 fragment = new ConversationSettingsFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the visible range from the LinearLayoutManager and sends the non-team members in it to
     * the presenter. Example: first visible 2 and last visible 5 give subList(2, 6), four rows,
     * with team rows dropped before setMembers.
     */
    private void queryPresence() {
        if (adapter == null || recyclerView == null) {
            return;
        }
        int firstPos = -1;
        int lastPos = -1;
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            final LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            firstPos = llm.findFirstVisibleItemPosition();
            lastPos = llm.findLastVisibleItemPosition();
        }
        final List<BinderMember> members = adapter.getMembers();
        // findFirstVisibleItemPosition returns -1 when no row is shown, so the start is clamped to
        // 0.
        if (firstPos < 0) {
            firstPos = 0;
        }
        final int lastIdx = lastPos + 1;
        // A last position of -1 gives lastIdx 0 and returns; a range past the adapter's list size
        // also returns instead of letting subList throw.
        if (lastIdx <= 0 || lastIdx > members.size()) {
            return;
        }
        Log.d("ConversationSettings", "queryPresence firstPos = {} lastPos = {}", firstPos, lastIdx);
        List<BinderMember> sublist = new ArrayList<>();
        for (BinderMember mb : members.subList(firstPos, lastIdx)) {
            if (!mb.isTeam()) {
                sublist.add(mb);
            }
        }
        if (presenter != null) {
            presenter.setMembers(sublist);
        }
    }

    private void showPermissionDenied() {
        new AlertDialogBuilder(requireContext()).setTitle(StringRes.remove_denied_title).setMessage(StringRes.remove_denied_message).setPositiveButton(StringRes.dismiss, null).show();
    }

    /**
     * For a channel, the presenter's selected member must be a personal channel; otherwise the
     * binder must be a personal binder. Uses the presenter, so it needs onCreate to have run.
     */
    private boolean canManageMembers() {
        return presenter.isChannel() ?
                BinderUtil.isPersonalChannel(presenter.getSelectedMember()) : BinderUtil.isPersonalBinder(binder);
    }

    private void notifyMemberSelected(BinderMember selected) {
        if (listener != null) {
            listener.onMemberSelected(selected);
        }
    }

    /**
     * Replaces the adapter's list and puts memberSize, not the list length, in the title; the
     * guest title is used only when the user is a guest and the binder is external. The presence
     * query is posted so it runs after the new rows are laid out and the visible positions are
     * valid.
     */
    @Override
    public void showMemberItems(List<BinderMember> memberList, int memberSize) {
        adapter.setMembers(memberList);
        toolbar.setTitle(isGuest && binder.isExternal() ?
                AppContext.getString(StringRes.members_title_guest, memberSize) :
                AppContext.getString(StringRes.members_title, memberSize));
        recyclerView.post(() -> queryPresence());
    }

    @Override
    public void showEmptyState() {
        ActivityNavigator.showMessage(getContext(), StringRes.operation_failed);
    }

    /**
     * The users list is not read; the adapter only redraws its current rows.
     */
    @Override
    public void showUsers(List<? extends User> users) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Guest stays false when there are no arguments.
        isGuest = false;
        if (args != null) {
            UserBinderVO vo = (UserBinderVO) ParcelUtils.unwrap(args.getParcelable("UserBinderVO"));
            binder = vo.toUserBinder();
            isGuest = args.getBoolean("is_guest", false);
            roster = new Room();
            roster.setBinderId(binder.getBinderId());
        }
        // The presenter is created and initialized even without arguments, with a null binder in
        // that case.
        presenter = new MemberListPresenter();
        presenter.init(binder);
        presenter.setGuest(isGuest);

        // Built before the view exists so onViewCreated can attach it; memberListener routes row
        // events back to this fragment.
        adapter = new MemberAdapter(requireContext(), roster, isGuest, memberListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.release();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the view is detached; the presenter from onCreate lives on, so a recreated view
        // attaches to the same one.
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow acts as back.
        if (id == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            // The home item is consumed even when getActivity() returns null.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_member_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(IdRes.toolbar);
        // Cleared until showMemberItems sets the title with the member count.
        toolbar.setTitle("");
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity ac = (AppCompatActivity) getActivity();
            ac.setSupportActionBar(toolbar);
            androidx.appcompat.app.ActionBar sab = ac.getSupportActionBar();
            if (sab != null) {
                sab.setDisplayHomeAsUpEnabled(true);
                // The options menu is enabled only when a support action bar exists, so the home
                // item reaches onOptionsItemSelected only then.
                setHasOptionsMenu(true);
            }
        }
        recyclerView = view.findViewById(IdRes.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        FloatingActionButton extendedFab = view.findViewById(IdRes.fab_add_member);

        // The button shows only when the presenter and the binder both allow adding, and the user
        // is a guest or the binder is not external.
        if (presenter.canAddMembers() && BinderUtil.canAddMemberToBinder(binder)
                && (isGuest || !binder.isExternal())) {
            extendedFab.show();
            extendedFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A delegate add-member listener, if set and the binder exists, gets the
                    // binder id; otherwise the host's onAddMembers receives the presenter's
                    // current members.
                    final Listener<String> cb = ((ClientDelegate) AppServices.getDelegate()).getAddChatMemberListener();
                    if (cb != null && binder != null) {
                        Log.i("ConversationSettings", "callback to third-party for adding chat member");
                        cb.invoke(binder.getBinderId());
                    } else if (listener != null) {
                        listener.onAddMembers(presenter.getMembers());
                    }
                }
            });
        } else {
            extendedFab.hide();
        }

        // Counts members for the title: pending members add nothing, a team adds its team member
        // count, anyone else adds one. Example: one pending, one team of 4 and two users give 6,
        // while the list keeps all four entries.
        int binderMemberSize = 0;
        List<BinderMember> binderMemberVOS = new ArrayList<>();
        // Needs arguments to be set, as newInstance does.
        if (getArguments().containsKey("extra_invited_members")) {
            List<BinderMemberVO> objects = (List<BinderMemberVO>) ParcelUtils.unwrap(getArguments().getParcelable("extra_invited_members"));
            for (BinderMemberVO vo : objects) {
                final BinderMember tmp = vo.toBinderMember();
                binderMemberVOS.add(tmp);
                if (tmp.isPending()) {
                    continue;
                }
                if (tmp.isTeam()) {
                    binderMemberSize += tmp.getTeamMemberCount();
                    continue;
                }
                binderMemberSize++;
            }
        }
        // Each time scrolling settles, presence is queried for the rows now on screen.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    queryPresence();
                }
            }
        });
        // The invited members are shown first, and the presenter is attached only after that.
        showMemberItems(binderMemberVOS, binderMemberSize);
        presenter.attachView(this);
    }

    @Override
    public void showOption(int taskId, DialogInterface.OnClickListener listener) {
        // A task id of 3000 selects the leave title and message; any other id uses the option
        // texts. The caller's listener runs on confirm.
        boolean isLeave = taskId == 3000;
        new AlertDialogBuilder(requireContext()).
                setTitle(isLeave ? StringRes.leave_title : StringRes.option_title).setMessage(isLeave ? StringRes.leave_message : StringRes.option_message).
                setPositiveButton(StringRes.confirm, listener).setNegativeButton(StringRes.dismiss, null).show();
    }

    /**
     * Confirming removal passes the member to presenter.addMember; the dialog and button index are
     * not used.
     */
    private void onConfirmRemove(BinderMember member, DialogInterface dialogInterface, int i) {
        presenter.addMember(member);
    }

    private void deleteMember(BinderMember selected) {
        this.presenter.removeMember(selected);
    }

    /** Owner-only member actions are refused here, as on the settings screen. */
    @Override
    public void showOwnerDelegate() {
        ActivityNavigator.showToast(getContext(), StringRes.action_not_allowed);
    }

    /**
     * May be replaced at any time; passing null turns the host callbacks off.
     */
    public void setListener(MemberListener listener) {
        this.listener = listener;
    }

    public interface MemberListener {
        void onMemberRoleChanged(BinderMember selected);

        void onMemberSelected(BinderMember selected);

        void onAddMembers(List<BinderMember> members);
    }
}
