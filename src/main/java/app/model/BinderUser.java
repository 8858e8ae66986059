package app.model;

public class BinderUser extends User {

    public BinderUser() {
    }

    public BinderUser(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public void setName(String value) {
        put("name", value);
    }

    public void setUrl(String value) {
        put("url", value);
    }
}
