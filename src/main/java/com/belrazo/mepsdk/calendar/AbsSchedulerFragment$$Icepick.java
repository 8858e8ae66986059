/*
 * Saves and restores the fragment's mMeetInfo field in a Bundle under a key prefixed with this
 * class's name, chaining to the parent binder. Restore returns early on a null bundle and sets the
 * field before it delegates.
 */
package com.belrazo.mepsdk.calendar;

import android.os.Bundle;

import app.pdfform.MeetInfo;
import state.StateHelper;

public class AbsSchedulerFragment$$Icepick<T extends AbsSchedulerFragment> extends StateHelper.StateBinder<T> {
  private static final StateHelper.BundleStore bundleStore = new StateHelper.BundleStore("com.belrazo.mepsdk.calendar.AbsSchedulerFragment$$Icepick.");

  @Override
  public void restore(T target, Bundle data) {
    if (data == null) return;
    target.mMeetInfo = (MeetInfo) bundleStore.get(data, "mMeetInfo");
    super.restore(target, data);
  }

  @Override
  public void save(T target, Bundle data) {
    super.save(target, data);
    bundleStore.put(data, "mMeetInfo", target.mMeetInfo);
  }
}
