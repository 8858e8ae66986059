package pin;

import app.api.ApiClient;
import core.PinController;

/** Pins and unpins items of one binder for the files screen (the chat's PinController). */
public class PinManager extends PinController {

    public PinManager(ApiClient client, String binderId) {
        super(client, binderId);
    }

    /** Done with the binder: drops the answers still under way. */
    public void release() {
        cleanup();
    }
}
