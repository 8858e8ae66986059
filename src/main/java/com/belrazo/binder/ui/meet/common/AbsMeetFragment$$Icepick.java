/*
 * Keeps the meeting's panel id and link across state loss by writing them to a Bundle under the
 * keys mPanelId and mMeetLink and reading them back.
 */
package com.belrazo.binder.ui.meet.common;

import android.os.Bundle;

import icepick.Injector;

public class AbsMeetFragment$$Icepick<T extends AbsMeetFragment> extends Injector.Object<T> {
  private static final Injector.Helper HELPER = new Injector.Helper("com.belrazo.binder.ui.meet.common.AbsMeetFragment$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    // A null bundle means nothing was saved, so the fields keep their current values.
    if (state == null) {
      return;
    }
    target.mPanelId = HELPER.getInt(state, "mPanelId");
    target.mMeetLink = HELPER.getString(state, "mMeetLink");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putInt(state, "mPanelId", target.mPanelId);
    HELPER.putString(state, "mMeetLink", target.mMeetLink);
  }
}
