package com.belrazo.binder.ui.conversation;

import android.os.Bundle;

import ho.b_2;

/**
 * Saves and restores mSelectedTab and mCurrentFragmentTag across recreation.
 */
public class BinderFragment$$Icepick<T extends BinderFragment> extends b_2.b_3<T> {
  private static final b_2.a_2 HELPER = new b_2.a_2("com.belrazo.binder.ui.conversation.BinderFragment$$Icepick.");

  @Override
  public void restore(T target, Bundle state) {
    // A null bundle means first creation, so nothing is restored.
    if (state == null) {
      return;
    }
    target.mSelectedTab = HELPER.a(state, "mSelectedTab");
    target.mCurrentFragmentTag = HELPER.d(state, "mCurrentFragmentTag");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.e(state, "mSelectedTab", target.mSelectedTab);
    HELPER.h(state, "mCurrentFragmentTag", target.mCurrentFragmentTag);
  }
}
