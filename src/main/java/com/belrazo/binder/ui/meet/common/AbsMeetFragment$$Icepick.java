package com.belrazo.binder.ui.meet.common;

import android.os.Bundle;

import ho.b_2;

public class AbsMeetFragment$$Icepick<T extends AbsMeetFragment> extends b_2.b_3<T> {
  private static final b_2.a_2 HELPER = new b_2.a_2("com.belrazo.binder.ui.meet.common.AbsMeetFragment$$Icepick.");
  @Override public void restore(T target, Bundle state) {
    // With no saved bundle, fields keep their current values and the superclass restore is
    // skipped.
    if (state == null) {
      return;
    }
    target.mPanelId = HELPER.a(state, "mPanelId");
    target.mMeetLink = HELPER.d(state, "mMeetLink");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    // These keys must match the ones read in restore.
    HELPER.e(state, "mPanelId", target.mPanelId);
    HELPER.h(state, "mMeetLink", target.mMeetLink);
  }
}
