package app.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.ApiClient;

/** Contact us goes through the GroupApi that BinderService hands out and is kept by the service. */
@RunWith(RobolectricTestRunner.class)
public class ContactUsTest {

    private static String[] send(GroupApi api, String email, String message) {
        final String[] outcome = new String[1];
        api.contactUs("acme.example.com", email, "Ann", message, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void unused) {
                outcome[0] = "sent";
            }

            @Override
            public void onError3(int code, String msg) {
                outcome[0] = "error " + code;
            }
        });
        return outcome;
    }

    @Test
    public void messageIsKeptAndAnEmptyOneRefused() {
        ApiClient client = ServiceTestAccounts.freshService();
        GroupApi api = BinderService.getInstance().getGroupApi();
        assertEquals("sent", send(api, "ann@example.com", "The upload button does nothing")[0]);
        assertEquals(1, client.getStringListProperty("support", "", "messages").size());
        String id = client.getStringListProperty("support", "", "messages").get(0);
        assertEquals("The upload button does nothing", client.getStringProperty("support", id, "message"));
        assertTrue(send(api, "ann@example.com", "")[0].startsWith("error"));
        assertFalse(client.getStringListProperty("support", "", "messages").size() > 1);
    }
}
