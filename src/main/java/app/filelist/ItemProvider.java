/*
 * Supplies the Attachment that callers treat as the current binder.
 */
package app.filelist;

import app.model.Attachment;

public interface ItemProvider {
    Attachment getBinder();
}
