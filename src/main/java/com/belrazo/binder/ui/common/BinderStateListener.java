package com.belrazo.binder.ui.common;

/**
 * The owner of a BinderController: the screen's presenter that loads a binder's folders through
 * it (the FolderManager owner tag under the controller's name).
 */
public interface BinderStateListener extends BinderLoader {
}
