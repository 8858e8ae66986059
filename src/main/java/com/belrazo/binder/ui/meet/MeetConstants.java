/*
 * Declares a final MeetConstants class that holds no members and cannot be subclassed.
 */
package com.belrazo.binder.ui.meet;

public final class MeetConstants {
}
