package com.belrazo.binder.ui.files;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.chat.FileListFragment;
import app.chat.FilePickerPresenter;
import app.config.IdRes;

/** The files tab of the binder screen: the conversation's files (FileListFragment's list). */
public class FilesFragment extends FileListFragment {
    private boolean addButtonVisible = true;

    public static FilesFragment newInstance() {
        return new FilesFragment();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The binder screen's own toolbar stays; the list's toolbar is not needed in a tab.
        View toolbar = view.findViewById(IdRes.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
    }

    /** Lists the conversation's files again. */
    public void reload() {
        if (presenter instanceof FilePickerPresenter) {
            ((FilePickerPresenter) presenter).onStateChanged(true);
        }
    }

    /** Whether files may be added from this tab (off for read-only conversations). */
    public void setAddButtonVisible(boolean show) {
        addButtonVisible = show;
    }

    public boolean isAddButtonVisible() {
        return addButtonVisible;
    }
}
