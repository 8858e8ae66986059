/*
 * Saves and restores mLastFontId of SignatureInitialsFragment in a Bundle through an Injector
 * helper that prefixes each key. Save runs the superclass first; restore runs it last.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.os.Bundle;

import icepick.Injector;

public class SignatureInitialsFragment$$Icepick<T extends SignatureInitialsFragment>
    extends Injector.Object<T> {
  private static final Injector.Helper bundleHelper =
      new Injector.Helper("com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment$$Icepick.");

  @Override public void restore(final T target, Bundle state) {
    // With no saved bundle, restore leaves the target untouched.
    if (state == null) {
      return;
    }
    target.mLastFontId = bundleHelper.getInt(state, "mLastFontId");
    super.restore(target, state);
  }

  @Override public void save(final T target, Bundle state) {
    super.save(target, state);
    bundleHelper.putInt(state, "mLastFontId", target.mLastFontId);
  }
}
