/*
 * Orders contacts by ascending timestamp and backs FileListContract's shared byTimestamp
 * comparator.
 */
package app.chat;

import app.model.Contact;

import java.util.Comparator;

public final class ItemComparator {
    static {
        // Reads the shared comparator, which initializes FileListContract.
        Comparator<Contact> comparator = FileListContract.byTimestamp;
    }
    
    /**
     * Timestamps 5 and 9 give -1, 9 and 5 give +1, equal ones 0.
     */
    public static int compare(Contact o1, Contact o2) {
        long ct1 = o1.getTimestamp();
        long ct2 = o2.getTimestamp();
        if (ct1 > ct2) {
            return +1;
        } else if (ct1 == ct2) {
            return 0;
        }
        return -1;
    }
}
