package com.belrazo.mepsdk.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.vo.UserTeamVO;

import app.config.IdRes;
import app.config.LayoutRes;
import app.model.Room;
import app.model.Team;
import base.BaseActivity;
import model.TeamMember;
import parcel.ParcelUtils;

/**
 * A team's profile: its name, description, member count and, when asked for, its members. Opened
 * from a team entry of a conversation's or meeting's member list and from team notifications.
 */
public class TeamProfileDetailsActivity extends BaseActivity {
    static final String EXTRA_SHOW_MEMBERS = "show_members";

    public static Intent createIntent(Context context, Team team, boolean showMembers) {
        Intent intent = new Intent(context, TeamProfileDetailsActivity.class);
        intent.putExtra(UserTeamVO.NAME, ParcelUtils.wrap(UserTeamVO.from(team)));
        intent.putExtra(EXTRA_SHOW_MEMBERS, showMembers);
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
        Toolbar toolbar = findViewById(IdRes.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        UserTeamVO vo = ParcelUtils.unwrap(getIntent().getParcelableExtra(UserTeamVO.NAME));
        if (vo == null) {
            finish();
            return;
        }
        showTeam(vo.toUserTeam(), getIntent().getBooleanExtra(EXTRA_SHOW_MEMBERS, false));
    }

    private void showTeam(Team team, boolean showMembers) {
        ((TextView) findViewById(IdRes.team_name)).setText(team.getName());
        TextView description = findViewById(IdRes.team_description);
        description.setText(team.getDescription());
        description.setVisibility(TextUtils.isEmpty(team.getDescription()) ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(IdRes.team_members_count)).setText(
                getResources().getQuantityString(app.config.AppPlurals.team_members,
                        team.getMemberCount(), team.getMemberCount()));
        ViewGroup members = findViewById(IdRes.members_list);
        members.setVisibility(showMembers ? View.VISIBLE : View.GONE);
        if (!showMembers) {
            return;
        }
        for (TeamMember member : team.getMembers()) {
            TextView row = new TextView(this);
            row.setText(member.getDisplayName());
            members.addView(row);
        }
    }
}
