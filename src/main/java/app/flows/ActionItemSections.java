/*
 * Plain holder for action items split into pending, done, later and today sections plus all items;
 * each count is a separate field, starting at zero.
 */
package app.flows;

import app.model.Transaction2;

import java.util.List;

public class ActionItemSections {
    public List<Transaction2> pendingItems;
    public List<Transaction2> doneItems;
    public List<Transaction2> laterItems;
    public List<Transaction2> todayItems;
    public List<Transaction2> allItems;
    public int pendingCount = 0;
    public int doneCount = 0;
    public int laterCount = 0;
    public int todayCount = 0;
}
