package entity;

import java.util.ArrayList;
import java.util.List;

import app.filelist.FileItem;
import app.model.BinderMember;
import app.model.BinderReference;
import app.model.Item;

/** One attachment of a transaction as its details header shows it: its files and who added it. */
public class Reference {
    private final BinderReference reference;

    public Reference(BinderReference reference) {
        this.reference = reference;
    }

    public static List<Reference> of(List<BinderReference> references) {
        List<Reference> out = new ArrayList<>();
        if (references != null) {
            for (BinderReference r : references) {
                out.add(new Reference(r));
            }
        }
        return out;
    }

    /** The files the attachment points at, as file rows. */
    public List<Object> getObjects() {
        List<Object> out = new ArrayList<>();
        for (Object f : reference.getFiles()) {
            out.add(f instanceof Item ? new FileItem((Item) f) : f);
        }
        return out;
    }

    /** Who attached it, or null when not recorded. */
    public BinderMember getCreator() {
        String userId = reference.getString("creator");
        return userId == null || userId.isEmpty() ? null : new BinderMember(reference.getObjectId(), userId);
    }
}
