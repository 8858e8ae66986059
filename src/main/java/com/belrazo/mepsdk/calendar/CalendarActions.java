package com.belrazo.mepsdk.calendar;

/** The actions a meet row's buttons carry in their tag. */
public final class CalendarActions {
    private CalendarActions() {
    }

    /** A button's tag: the meet and the action code of CalendarItems.Entry. */
    public static class ActionTag extends CalendarItems.Entry {
    }
}
