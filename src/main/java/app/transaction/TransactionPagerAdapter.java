/*
 * Feeds the transaction pager: each position gets a new StepsFragment for the transaction at that
 * index in a list kept newest first. setTransactions replaces the list and sorts it in place, so
 * the caller's list and the pages share one order.
 */
package app.transaction;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.model.Transaction2;

import app.steps.StepsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TransactionPagerAdapter extends FragmentStatePagerAdapter {
    private List<Transaction2> transactions = new ArrayList<>();

    // Orders transactions by descending timestamp
    private final Comparator<Transaction2> timeComparator = new Comparator<Transaction2>() {
        @Override
        public int compare(Transaction2 o1, Transaction2 o2) {
            final long a = o1.getTimestamp();
            final long b = o2.getTimestamp();
            // Later timestamps sort first; example: timestamps 100 and 200 put the 200 transaction
            // on page 0.
            if (a > b)
                return -1;
            if (a == b)
                return 0;
            return 1;
        }
    };

    public TransactionPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public Transaction2 getTransactionAt(int index) {
        // Out-of-range positions give null instead of throwing.
        if (index >= 0 && index < transactions.size()) {
            return transactions.get(index);
        } else {
            return null;
        }
    }

    public void setTransactions(List<Transaction2> transactions) {
        // Stored by reference, not copied.
        this.transactions = transactions;
        Collections.sort(transactions, timeComparator);
    }

    @Override
    public int getCount() {
        int count = transactions.size();
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        StepsFragment fragment = StepsFragment.newInstance(transactions.get(position), false);
        return fragment;
    }

}
