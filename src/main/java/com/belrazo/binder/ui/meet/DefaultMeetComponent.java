/*
 * Provides a concrete MeetComponent that adds nothing to what it inherits.
 */
package com.belrazo.binder.ui.meet;

public class DefaultMeetComponent extends MeetComponent {
}
