/*
 * Maps a Team to and from a parcelable value holding its object id and item id.
 */
package com.belrazo.binder.ui.vo;

import app.model.Team;

import org.parceler.Parcel;

@Parcel
public class UserTeamVO extends EntityVO {
    public static final String NAME = "UserTeamVO";

    public static UserTeamVO from(Team team) {
        UserTeamVO vo = new UserTeamVO();
        vo.setObjectId(team.getObjectId());
        vo.setItemId(team.getId());
        return vo;
    }

    public void copyFrom(Team team) {
        setObjectId(team.getObjectId());
        setItemId(team.getId());
    }

    /**
     * Builds a fresh Team from the stored ids, since this value keeps no reference to any Team.
     */
    public Team toUserTeam() {
        Team team = new Team();
        team.setId(getItemId());
        team.setObjectId(getObjectId());
        return team;
    }
}
