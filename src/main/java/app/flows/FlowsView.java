package app.flows;

import java.util.List;

import app.model.UserBinder;

/** A list of the user's flows, with a search over them. */
public interface FlowsView {
    /** The user's flows, latest first. */
    void showFlows(List<UserBinder> flows);

    /** A search's hits: the user's flows whose title matches, then the ones found by member. */
    void showFilters(List<UserBinder> matches, List<UserBinder> others);

    /** The search failed; try it again later. */
    void scheduleSearch();
}
