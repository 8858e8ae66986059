package settings;

import java.util.ArrayList;
import java.util.List;

import app.model.AnnotationLayer;
import app.model.Item;

/**
 * The conversation's signature settings as a signing target (type 100): the signature fields the
 * owner places for members. Editable when the fields are being moved rather than sent.
 */
public class BinderSettings extends AnnotationLayer {
    private final String title;
    private final boolean editable;

    public BinderSettings(String binderId, String title, boolean editable) {
        this.objectId = binderId;
        this.title = title;
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    @Override
    public List<Item> getItems() {
        return new ArrayList<>();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public AnnotationLayer getParent() {
        return null;
    }

    @Override
    public long getSignedDate() {
        return 0;
    }

    @Override
    public int getType() {
        return 100;
    }

    @Override
    public long getCreatedTime() {
        return 0;
    }

    @Override
    public long getLastSignedDate() {
        return 0;
    }
}
