package app.model;

import android.text.TextUtils;
import com.belrazo.binder.model.entity.BaseObject;

/** The flow (activity thread) of one base object in a binder, addressed by binder id and item id. */
public class BinderFlow extends Item {

    private BaseObject baseObject;

    public BinderFlow() {
    }

    public BinderFlow(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public BaseObject getBaseObject() {
        return baseObject;
    }

    public void setBaseObject(BaseObject baseObject) {
        this.baseObject = baseObject;
    }

    /** The feed that created the flow (property "feed"), null when unknown. */
    public Feed getFeed() {
        String id = getString("feed");
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        Feed feed = new Feed();
        feed.setObjectId(getObjectId());
        feed.setItemId(id);
        return feed;
    }
}
