/*
 * Saves and restores two BinderFragment fields, the selected tab id and the current fragment tag,
 * through an Icepick helper built with this class's qualified name. restore returns early on a
 * null Bundle and calls the superclass last, while save calls it first.
 */
package com.belrazo.binder.ui.conversation;

import android.os.Bundle;

import icepick.Injector;

public class BinderFragment$$Icepick<T extends BinderFragment> extends Injector.Object<T> {
  private static final Injector.Helper HELPER = new Injector.Helper("com.belrazo.binder.ui.conversation.BinderFragment$$Icepick.");

  @Override
  public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mSelectedTab = HELPER.getInt(state, "mSelectedTab");
    target.mCurrentFragmentTag = HELPER.getString(state, "mCurrentFragmentTag");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putInt(state, "mSelectedTab", target.mSelectedTab);
    HELPER.putString(state, "mCurrentFragmentTag", target.mCurrentFragmentTag);
  }
}
