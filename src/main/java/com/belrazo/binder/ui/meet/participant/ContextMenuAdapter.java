package com.belrazo.binder.ui.meet.participant;

import android.view.View;

/** An adapter whose rows open a context menu on a long press; its listener (the list's screen) shows it. */
public interface ContextMenuAdapter {
    interface ContextMenuListener {
        void showItemContextMenu(ContextMenuAdapter menuAdapter, ParticipantViewHolder holder, int contextMenuItemReference,
                                 int position, View anchor);
    }

    void attachTo(ContextMenuListener listener);
}
