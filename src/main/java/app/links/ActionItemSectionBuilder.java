package app.links;

import app.flows.ActionItemSections;
import app.model.Transaction2;
import app.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups actions for the dashboard: done (completed or declined), pending (past due), today (due
 * today) and later (due after today, or with no due date). allItems holds them all.
 */
public final class ActionItemSectionBuilder {
    private ActionItemSectionBuilder() {
    }

    public static ActionItemSections buildSections(List<Transaction2> items) {
        ActionItemSections sections = new ActionItemSections();
        sections.allItems = items;
        sections.doneItems = new ArrayList<>();
        sections.pendingItems = new ArrayList<>();
        sections.todayItems = new ArrayList<>();
        sections.laterItems = new ArrayList<>();
        long startOfToday = DateTimeUtils.startOfDay(System.currentTimeMillis());
        for (Transaction2 t : items) {
            long due = t.getDueDate();
            if (t.isCompletedOrDeclined()) {
                sections.doneItems.add(t);
            } else if (due > 0 && due < startOfToday) {
                sections.pendingItems.add(t);
            } else if (due > 0 && DateTimeUtils.isToday(due)) {
                sections.todayItems.add(t);
            } else {
                sections.laterItems.add(t);
            }
        }
        sections.doneCount = sections.doneItems.size();
        sections.pendingCount = sections.pendingItems.size();
        sections.todayCount = sections.todayItems.size();
        sections.laterCount = sections.laterItems.size();
        return sections;
    }
}
