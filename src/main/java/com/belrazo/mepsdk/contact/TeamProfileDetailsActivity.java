package com.belrazo.mepsdk.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.ui.vo.UserTeamVO;

import app.config.IdRes;
import app.config.LayoutRes;
import app.contacts.TeamDetailFragment;
import app.meet.SessionManager;
import app.model.Room;
import app.model.Team;
import base.BaseActivity;
import parcel.ParcelUtils;

/**
 * A team's profile (TeamDetailFragment: its name, description, members and chats). Opened from a
 * team entry of a conversation's or meeting's member list and from team notifications; every caller
 * asks for the members, which the team detail always lists.
 */
public class TeamProfileDetailsActivity extends BaseActivity {

    public static Intent createIntent(Context context, Team team, boolean showMembers) {
        return forTeamId(context, TextUtils.isEmpty(team.getTeamId()) ? team.getId() : team.getTeamId());
    }

    /** Teams are the org's: a team met as a chat's or meeting's member is read from the org. */
    private static Intent forTeamId(Context context, String teamId) {
        Team orgTeam = new Team(SessionManager.getInstance().getOrgId(), teamId);
        Intent intent = new Intent(context, TeamProfileDetailsActivity.class);
        intent.putExtra(UserTeamVO.NAME, ParcelUtils.wrap(UserTeamVO.from(orgTeam)));
        return intent;
    }

    /** The team as one member of the given conversation. */
    public static Intent createIntent(Context context, Team team, Room room, boolean showMembers) {
        return createIntent(context, team, showMembers);
    }

    /** The team with the given id, as a member of the given conversation. */
    public static Intent createIntent(Context context, String teamId, Room room, boolean showMembers) {
        return forTeamId(context, teamId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_team_profile_details);
        if (savedInstanceState != null) {
            return;
        }
        Parcelable team = getIntent().getParcelableExtra(UserTeamVO.NAME);
        if (team == null) {
            finish();
            return;
        }
        // The team detail reads the team from its "UserTeamVO" argument and lists its members
        // and chats; its add-member and see-all screens open over it in this container.
        Bundle args = new Bundle();
        args.putParcelable(UserTeamVO.NAME, team);
        TeamDetailFragment fragment = new TeamDetailFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(IdRes.fragment_container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }
}
