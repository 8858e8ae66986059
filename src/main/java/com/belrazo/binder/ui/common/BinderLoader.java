package com.belrazo.binder.ui.common;

/**
 * Tags the owner of a FolderManager: the screen's presenter that loads a binder's folders through
 * it (and releases it when done). Declares no methods.
 */
public interface BinderLoader {
}
