package com.belrazo.mepsdk.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.belrazo.binder.ui.vo.UserTeamVO;

import app.config.IdRes;
import app.config.LayoutRes;
import app.contacts.TeamDetailFragment;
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
        Intent intent = new Intent(context, TeamProfileDetailsActivity.class);
        intent.putExtra(UserTeamVO.NAME, ParcelUtils.wrap(UserTeamVO.from(team)));
        return intent;
    }

    /** The team as one member of the given conversation; the team already names where it lives. */
    public static Intent createIntent(Context context, Team team, Room room, boolean showMembers) {
        return createIntent(context, team, showMembers);
    }

    /** The team with the given id, as a member of the given conversation (where it is looked up). */
    public static Intent createIntent(Context context, String teamId, Room room, boolean showMembers) {
        return createIntent(context, new Team(room == null ? null : room.getBinderId(), teamId), room, showMembers);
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
