package partg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.api.ApiClient;
import app.api.FormPageServer;
import app.api.LocalService;
import app.config.FeatureFlags;
import app.config.IdRes;
import app.flow2.ActionData;
import app.flow2.ApprovalStepData;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.TransactionListInteractor;
import app.model.BinderMember;
import app.model.Room;
import app.model.Transaction;
import app.protocol.ApiRequest;
import com.belrazo.binder.ui.form.FormFragment;
import partc.LaunchApp;

/**
 * G1.7: Fill form on a form request opens the service's form page; its submit (the page's post and
 * its bridge call, which a WebView here doesn't run) stores the answers, closes the page, and the
 * details screen then shows the response, whose page reads the answers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormFillTest {

    /** What the WebView does: asks the page with the cookies the screen set, posting body when given. */
    private static String browse(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(FeatureFlags.domain()));
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void filledFormShowsItsResponse() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Intake");
        String board = client.send(create, null).getData().getString("board_id");
        ActionData data = new ActionData();
        data.type = 50;
        data.title = "Allergies";
        data.card = "{\"fields\":[{\"name\":\"allergy\",\"label\":\"Known allergies\"}]}";
        ApprovalStepData step = new ApprovalStepData();
        step.user = new BinderMember(board, client.getUserId());
        step.actions.add(new Transaction.ApprovalAction("Button1", "branding", "Fill Out Form", "", "Fill Out Form",
                false, false, false, "ACTION_TYPE_FILL_FORM"));
        data.steps.add(step);
        TransactionListInteractor service = new TransactionListInteractor();
        service.setBinder(new Room(board));
        service.createTransactionFromData(data, new ResultCallback<Transaction>() {
        });

        String site = "https://" + FeatureFlags.domain();
        FormPageServer pages = FormPageServer.start(LocalService.getInstance(), FeatureFlags.domain());
        try {
            ActionScreens.Opened o = ActionScreens.openFromActionsTab("Allergies");
            ConversationScreens.tap(o.screen.getWindow().getDecorView(), "Fill form");
            Activity form = ConversationScreens.started(o.screen);
            WebView web = form.findViewById(IdRes.webView);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith(site + "/web/form/?") && url.endsWith("&requestType=FILL_FORM"));
            assertTrue(browse(pages.baseUrl() + url.substring(site.length()), null).contains("Known allergies"));
            String done = browse(pages.baseUrl() + "/web/form/", url.substring(url.indexOf('?') + 1) + "&allergy=Peanuts");
            assertTrue(done.contains("moxo.postMessage(\"closeWindow\")"));
            ((FormFragment.JsBridge) shadowOf(web).getJavascriptInterface("moxo")).postMessage("closeWindow");
            assertTrue(form.isFinishing());

            ShadowLooper.idleMainLooper();
            ConversationScreens.layout(o.screen);
            LaunchApp.screenshot(o.screen, "form-filled.png");
            View response = ConversationScreens.find(o.screen.getWindow().getDecorView(), "Form");
            assertNotNull("the response is listed", response);
            assertNotNull(ConversationScreens.find(o.screen.getWindow().getDecorView(), "Completed"));
            assertNotNull(ConversationScreens.find(o.screen.getWindow().getDecorView(), "By Ann Me"));
            ((View) response.getParent()).performClick();
            WebView shown = ConversationScreens.started(o.screen).findViewById(IdRes.webView);
            String view = shadowOf(shown).getLastLoadedUrl();
            assertTrue(view, view.endsWith("&requestType=VIEW_FORM"));
            assertTrue(browse(pages.baseUrl() + view.substring(site.length()), null)
                    .contains("Known allergies: Peanuts"));
        } finally {
            pages.stop();
        }
    }
}
