package util;

import app.model.Room;
import app.util.BinderUtil;

/**
 * The page menu's items the user may see, from their access level to the file (100 viewer, 200
 * editor, 300 owner; 0 when not known, taken as editor) and the conversation: viewers copy text and
 * download; editors also annotate, pin, save and send; owners also ask for signatures.
 */
public class MenuPermissions {
    private final boolean readOnly;
    private final int accessLevel;

    public MenuPermissions(Room binder, int accessLevel) {
        this.readOnly = BinderUtil.isReadOnly(binder);
        this.accessLevel = accessLevel == 0 ? 200 : accessLevel;
    }

    private boolean editor() {
        return !readOnly && accessLevel >= 200;
    }

    private boolean owner() {
        return !readOnly && accessLevel >= 300;
    }

    public boolean canCopyText() {
        return accessLevel >= 100;
    }

    public boolean canDownload() {
        return accessLevel >= 100;
    }

    public boolean canAddAnnotation() {
        return editor();
    }

    public boolean canAnnotate() {
        return editor();
    }

    public boolean canWhiteboard() {
        return editor();
    }

    public boolean canSaveToBinder() {
        return editor();
    }

    public boolean canPin() {
        return editor();
    }

    public boolean canSendToChat() {
        return editor();
    }

    public boolean canESign() {
        return owner();
    }

    public boolean canInviteSign() {
        return owner();
    }
}
