/*
 * Shows one team's cover, name, description, member count, member list and up to five of its
 * chats. onCreate unwraps the team from the "UserTeamVO" argument and hands it to a new
 * TeamDetailPresenter. onViewCreated binds the views and then calls attach, after which the
 * presenter pushes data back through showTeam, showMembers, updateMembers and showTeamList. Member
 * rows open profiles and chat rows open chats. The add-member row and the see-all button stack new
 * fragments over the same container, with a back stack entry.
 */
package app.contacts;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppPlurals;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.editor.ChatListAdapter;
import app.editor.UserSearchFragment;
import app.model.BinderUpdate;
import app.model.Team;
import app.model.UserBinder;

import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.List;

import parcel.ParcelUtils;

import app.core.AppContext;

import mvp.MvpFragment;

public class TeamDetailFragment extends MvpFragment<TeamDetailPresenter> implements
                          TeamDetailView, View.OnClickListener {
    private TeamMemberAdapter memberAdapter;
    private ChatListAdapter teamAdapter;
    private RecyclerView memberList;
    private RecyclerView teamList;
    private TextView nameView;
    private TextView descriptionView;
    private TextView countView;
    private MXCoverView coverView;
    private TextView memberCountView;
    private TextView chatButton;
    private TextView emptyView;
    private View descriptionContainer;
    private View membersEmptyView;
    private View moreView;
    private Team userTeam;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(LayoutRes.fragment_team_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only an AppCompatActivity host gets the toolbar as its action bar; the up arrow enabled
        // here is handled in onOptionsItemSelected as a back press.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        membersEmptyView = view.findViewById(IdRes.members_empty);
        descriptionContainer = view.findViewById(IdRes.description_layout);

        coverView = view.findViewById(IdRes.team_cover);
        nameView = view.findViewById(IdRes.team_name);
        countView = view.findViewById(IdRes.team_members_count);
        descriptionView = view.findViewById(IdRes.team_description);
        memberCountView = view.findViewById(IdRes.members_title);
        // The header reads zero members until showMembers supplies the real total.
        memberCountView.setText(getString(StringRes.members_with_count, 0));
        memberList = view.findViewById(IdRes.members_list);
        memberList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        memberAdapter = new TeamMemberAdapter(getActivity(), new TeamMemberAdapter.MembershipListener() {
            @Override
            public void onAddMemberClick() {
                // The add-member screen gets this fragment's own arguments, so it receives the
                // same wrapped team.
                Fragment fragment = new AddTeamMemberFragment();
                fragment.setArguments(getArguments());
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(IdRes.fragment_container, fragment, AddTeamMemberFragment.TAG)
                        .addToBackStack(null)
                        .commit();
            }

            @Override
            public void onMemberClick(BinderUpdate item) {
                // A click without a member item does nothing.
                if (item != null) {
                    startActivity(ProfileDetailsActivity.createIntentWithVisibility(
                            getActivity(), item, true, true));
                }
            }
        });
        memberList.setAdapter(memberAdapter);

        teamList = view.findViewById(IdRes.chats_list);
        teamList.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        teamAdapter = new ChatListAdapter(new ChatListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, UserBinder userTeam) {
                new OpenChat(getActivity(), null).openBinder(userTeam);
            }
        });
        teamList.setAdapter(teamAdapter);
        chatButton = view.findViewById(IdRes.see_all_chats);
        chatButton.setOnClickListener(this);
        emptyView = view.findViewById(IdRes.chats_empty);
        moreView = view.findViewById(IdRes.see_all_chats_layout);

        // Must stay last: attach at once calls showTeam and starts loads whose callbacks use the
        // views bound above, some of them without null checks.
        presenter.attach(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.see_all_chats) {
            // userTeam is the team last passed to showTeam. It is copied into a UserTeamVO and
            // wrapped under the same "UserTeamVO" key that onCreate reads, so the search fragment
            // receives the team the same way.
            Fragment fragment = new UserSearchFragment();
            Bundle bundle = new Bundle();
            UserTeamVO model = new UserTeamVO();
            model.copyFrom(userTeam);
            bundle.putParcelable("UserTeamVO", ParcelUtils.wrap(model));
            fragment.setArguments(bundle);
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(IdRes.fragment_container, fragment, UserSearchFragment.TAG)
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as a back press, popping a stacked fragment or leaving the screen.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs before onViewCreated, so the presenter exists before attach.
        // getArguments() must be non-null here; without the "UserTeamVO" key the presenter gets a
        // null team.
        super.onCreate(savedInstanceState);
        Team team = null;
        if (getArguments().containsKey("UserTeamVO")) {
            UserTeamVO model = ParcelUtils.unwrap(getArguments().getParcelable("UserTeamVO"));
            team = model.toUserTeam();
        }
        presenter = new TeamDetailPresenter();
        presenter.setTeam(team);
    }

    @Override
    public void updateMembers(List<BinderUpdate> members) {
        // The list argument is not read; this only redraws the adapter's current rows, which is
        // how presence changes become visible.
        memberAdapter.notifyDataSetChanged();
    }

    @Override
    public void showTeam(Team team) {
        // Kept so the see-all button can pass this team on.
        userTeam = team;
        if (coverView != null) {
            CoverViewHelper.loadFileCover(coverView, team);
        }
        if (nameView != null) {
            nameView.setText(team.getName());
        }
        // A null or empty description hides the whole description block instead of showing a blank
        // line.
        if (TextUtils.isEmpty(team.getDescription())) {
            if (descriptionContainer != null) {
                descriptionContainer.setVisibility(View.GONE);
            }
        } else {
            if (descriptionContainer != null) {
                descriptionContainer.setVisibility(View.VISIBLE);
            }
            if (descriptionView != null) {
                descriptionView.setText(team.getDescription());
            }
        }
        // The member count is passed twice: once to choose the plural form and once as the number
        // shown in the text.
        if (countView != null) {
            // Teams of type 20 use their own plural wording.
            countView.setText(getResources().getQuantityString(
                    team.getType() == 20 ? AppPlurals.team_members_type_20 : AppPlurals.team_members,
                    team.getMemberCount(), team.getMemberCount()));
        }
    }

    @Override
    public void showMembers(List<BinderUpdate> members, boolean more, int count) {
        // For an empty list the member list is hidden and the empty view shown; the adapter itself
        // is not updated.
        if (members.isEmpty()) {
            membersEmptyView.setVisibility(View.VISIBLE);
            memberList.setVisibility(View.GONE);
        } else {
            membersEmptyView.setVisibility(View.GONE);
            memberList.setVisibility(View.VISIBLE);
            memberAdapter.setMembers(members, more);
            memberAdapter.notifyDataSetChanged();
        }
        // count is the full member total, so the header can exceed the rows shown when more is
        // true.
        memberCountView.setText(getString(StringRes.members_with_count, count));
    }

    @Override
    public void showTeamList(List<UserBinder> teams) {
        // A null list, which the presenter sends when loading fails, and an empty list both show
        // the empty view.
        if (teams != null && !teams.isEmpty()) {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }

            // At most five chats appear inline. For example, 8 chats show the first 5 and the
            // see-all button reads 8. subList is a view backed by teams, not a copy.
            if (teams.size() > 5) {
                List<UserBinder> chats = teams.subList(0, 5);
                teamAdapter.setItems(chats);
                if (chatButton != null) {
                    chatButton.setText(AppContext.getString(StringRes.see_all_chats_with_count, teams.size()));
                }
                if (moreView != null) {
                    moreView.setVisibility(View.VISIBLE);
                }
            } else {
                teamAdapter.setItems(teams);
                if (moreView != null) {
                    moreView.setVisibility(View.GONE);
                }
            }
            teamAdapter.notifyDataSetChanged();
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
            if (moreView != null) {
                moreView.setVisibility(View.GONE);
            }
        }
    }
}
