package action;

/** A bot action the user picked in a chat (its name and description), for an embedding app. */
public class ActionRequest {
    private final String action;
    private final String description;

    public ActionRequest(String action, String description) {
        this.action = action;
        this.description = description;
    }

    public String getAction() {
        return action;
    }

    public String getDescription() {
        return description;
    }
}
