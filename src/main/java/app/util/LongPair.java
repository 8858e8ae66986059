/*
 * Mutable holder for two long values, both starting at zero, printed as "(first:second)".
 */
package app.util;

import androidx.annotation.NonNull;

/**
 * Holds a pair of long values
 */
public class LongPair {
    public long first;
    public long second;

    public LongPair() {
        first = 0;
        second = 0;
    }

    @NonNull
    @Override
    public String toString() {
        return "(" + first + ":" + second + ")";
    }
}
