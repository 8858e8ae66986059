package app.model;

public class Attendee extends Item {

    public Attendee() {
    }

    public Attendee(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public String getFirstName() {
        return getString("first_name");
    }

    public String getUserId() {
        return getString("user_id");
    }

    public String getWeekDay() {
        return getString("week_day");
    }

    public boolean isMyself() {
        return getBoolean("is_myself");
    }

    public void setOverlayVisible(boolean value) {
        put("is_overlay_visible", value);
    }

    public void setSearchMode(boolean value) {
        put("is_search_mode", value);
    }
}
