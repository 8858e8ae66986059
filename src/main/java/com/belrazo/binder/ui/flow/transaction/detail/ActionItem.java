package com.belrazo.binder.ui.flow.transaction.detail;

import java.util.List;

/**
 * The action a transaction's details header carries out for its step: it hears back from the
 * acknowledge screen (the attachments read, the acknowledgement given) and tells the screen its
 * state. Not the action-list row contract of com.belrazo.binder.ui.action.ActionItem.
 */
public interface ActionItem {
    /** The assignee acknowledged, having read the attachments with these ids. */
    void onAcknowledged(List<Long> readAttachmentIds);

    /** The assignee read these attachments (without acknowledging yet). */
    void onAttachmentsRead(List<Long> readAttachmentIds);

    ActionItem getActionItem();

    /** 100/101 previews with roles, 102 the live transaction. */
    int getWorkflowPreviewType();

    boolean isPending();

    boolean isCompleted();
}
