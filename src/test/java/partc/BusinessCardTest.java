package partc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.ApiClient;
import app.api.LocalService;
import app.businesscard.BusinessCardPresenterImpl;
import app.businesscard.BusinessCardView;
import app.core.ClientFactory;
import app.model.BinderUpdate;
import app.model.Group2;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/** C13: a member's card shows them; Connect opens a conversation with them; a gone member's card is invalid. */
@RunWith(RobolectricTestRunner.class)
public class BusinessCardTest {
    private final StringBuilder seen = new StringBuilder();
    private String openedBoard;

    private final BusinessCardView view = new BusinessCardView() {
        @Override public Activity getHostActivity() { return null; }
        @Override public void showMember(BinderUpdate member, String photoToken) { seen.append("member;"); }
        @Override public void showInvalidCard() { seen.append("invalid;"); }
        @Override public void openBinder(String binderId) { openedBoard = binderId; }
        @Override public void openMoxoScheme(String d, String e, String x, String t, boolean q) { seen.append("signin;"); }
        @Override public void showPermissionError(int errorCode) { seen.append("error;"); }
        @Override public void navigateToOnboarding(String d, Group2 g, String t) { seen.append("onboarding;"); }
        @Override public void showProgress() { }
        @Override public void hideProgress() { }
    };

    @Test
    public void cardShowsMemberAndConnectOpensConversationWithThem() {
        ApiClient client = new ApiClient(LocalService.reset());
        ClientFactory.setApiClient(client);
        ApiResponse bob = client.send(new ApiRequest("SIGN_UP").addParam("email", "bob@acme.test").addParam("password", "pw-12345")
                .addParam("org_id", "acme"), null);
        String bobId = bob.getData().getString("user_id");
        client.send(new ApiRequest("SIGN_UP").addParam("email", "ada@example.com").addParam("password", "pw-12345"), null);

        BusinessCardPresenterImpl card = new BusinessCardPresenterImpl("acme", "qr-1", new BinderUpdate("acme", bobId));
        card.attachView(view);
        card.start(null);
        assertEquals("member;", seen.toString());
        card.onConnectClick();
        assertNotNull(openedBoard);
        assertEquals("bob is not in the conversation", bobId, client.getStringProperty(openedBoard, bobId, "user_id"));

        BusinessCardPresenterImpl gone = new BusinessCardPresenterImpl("acme", null, new BinderUpdate("acme", "nobody"));
        gone.attachView(view);
        gone.start(null);
        assertEquals("member;invalid;", seen.toString());
    }
}
