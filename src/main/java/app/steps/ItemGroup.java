/*
 * Holds one list of steps with an optional section and works out a summary state once, when the
 * public constructor calls computeState. computeState counts the steps by status and notes whether
 * any step's member isMe. It stores the result in position, which getState, isComplete and
 * isPending read. Nothing recomputes it later, so the state reflects the list as it was at
 * construction.
 */
package app.steps;

import app.config.AppPlurals;
import app.core.AppContext;
import app.model.BinderMember;
import app.model.Transaction.TransactionSection;
import app.model.Transaction.TransactionStep;
import app.model.User;

import java.util.ArrayList;
import java.util.List;

public class ItemGroup {
    private int index;
    private TransactionSection section;
    private int doneCount = 0;
    /**
     * Stays 10 when items is null or empty, because computeState returns early, and when the
     * package-private constructor is used.
     */
    private int position = 10;
    private boolean hasActive = false;
    private List<TransactionStep> items;

    ItemGroup() {

    }

    // Counts the items per step type and derives the group state from those counts.
    private void computeState() {
        // With no items, doneCount stays 0, hasActive stays false and position stays 10.
        if (items == null || items.isEmpty()) {
            return;
        }

        int waitCount = 0;
        doneCount = 0;
        int skipCount = 0;
        for (TransactionStep item : items) {
            switch (item.getStatus()) {
                // Statuses 10, 0 and 50, and any value with no case, are counted nowhere but still
                // add to total below. One such step keeps done + wait + skip below total, so
                // position ends at 10.
                case 10:
                case 0:
                case 50:
                    break;

                case 20:
                    ++doneCount;
                    break;

                case 30:
                    ++waitCount;
                    break;

                case 40:
                    ++skipCount;
                    break;
            }

            // Set by any step whose member isMe, whatever that step's status.
            if (item.getMember().isMe()) {
                hasActive = true;
            }
        }

        int total = items.size();
        // Example: 4 items, section count 2, statuses 20, 30, 30, 40. Then 2 + 2 + 1 = 5 > 4 and 1
        // + 2 + 1 = 4 >= 4, so position is 30. With statuses 20, 20, 40, 40, 0 + 2 + 2 = 4 is not
        // > 4, then 2 >= 2 and 4 >= 4, so position is 20.
        if (section != null) {
            int count = getTotalCount();
            if (waitCount + count + skipCount > total && doneCount + waitCount + skipCount >= total) {
                position = 30;
            } else if (doneCount >= count && doneCount + waitCount + skipCount >= total) {
                position = 20;
            } else {
                position = 10;
            }
        } else {
            // Without a section, every step must share one status: all 20 gives 20, all 30 gives
            // 30, all 40 gives 40, and any mix gives 10.
            if (doneCount >= total) {
                position = 20;
            } else if (waitCount >= total) {
                position = 30;
            } else if (skipCount >= total) {
                position = 40;
            } else {
                position = 10;
            }
        }
    }

    public BinderMember getFirstTarget() {
        if (items != null && !items.isEmpty()) {
            return items.get(0).getMember();
        }

        return null;
    }

    /**
     * Returns null, not an empty list, when there are no items.
     */
    public List<User> getTargets() {
        if (items != null && !items.isEmpty()) {
            List<User> users = new ArrayList<>();
            for (TransactionStep item : items) {
                users.add(item.getMember());
            }

            return users;
        }

        return null;
    }

    public String getTitle() {
        // Without a section, the item count is both the plural quantity and the format argument,
        // e.g. 3 and 3.
        return section != null ? section.getTitle() : AppContext.getContext().getResources().getQuantityString(AppPlurals.stepMemberCount, items.size(), items.size());
    }

    /**
     * Returns the first step whose member isMe, or null.
     */
    public TransactionStep findSelectedItem() {
        if (items != null && !items.isEmpty()) {
            for (TransactionStep item : items) {
                if (item.getMember().isMe()) {
                    return item;
                }
            }
        }

        return null;
    }

    // Falls back to the number of items when the section gives no count.
    public int getTotalCount() {
        // Example: a section count of 0 with 5 items gives 5. No section and null items gives 0.
        int count = section != null ? section.getCount() : 0;
        if (count == 0 && items != null) {
            count = items.size();
        }
        return count;
    }

    public int getFirstKind() {
        return items != null && !items.isEmpty() ? items.get(0).getKind() : 0;
    }

    public ItemGroup(int index, TransactionSection section, List<TransactionStep> items) {
        this.index = index;
        this.section = section;
        this.items = items;
        computeState();
    }

    public int getDoneCount() {
        return doneCount;
    }

    public int getIndex() {
        return index;
    }

    public int getState() {
        return position;
    }

    public List<TransactionStep> getItems() {
        return items;
    }

    /**
     * position 40 is only reached without a section, and neither this nor isPending reports it.
     */
    public boolean isComplete() {
        return position == 20;
    }

    public boolean isPending() {
        return position == 30;
    }

    public boolean isActive() {
        return hasActive;
    }

    public boolean hasMultiple() {
        return items != null && items.size() > 1;
    }
}
