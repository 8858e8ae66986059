package com.belrazo.mepsdk.calendar;

import app.model.UserBinder;

/** Rows of the meets calendar. */
public final class CalendarItems {
    private CalendarItems() {
    }

    /** A tapped action on a meet: 0 start, 1 join, 2 rejoin, 3 accept, 4 restart, 5 decline. */
    public static class Entry {
        public UserBinder meet;
        public int action;
    }
}
