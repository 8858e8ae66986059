package com.belrazo.mepwl.login;

/** A host that walks back through its own pages (instead of the plain back press). */
public interface OnBackPressedListener {
    /** Goes back one page; false when there was none to go back to. */
    boolean navigateBack();
}
