package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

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
import app.config.R;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import com.belrazo.binder.ui.form.FormFragment;
import tests.start.LaunchApp;

/**
 * In a conversation, a form is made from the content library's form template (its preview's
 * Use, the editor the template fills, an assignee, Send); the assignee's Fill form opens the
 * service's form page of the template's fields; its submit (the page's post and its bridge call,
 * which a WebView here doesn't run) stores the answers, closes the page, and the details screen
 * then shows the response, whose page reads the answers.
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

    /** Taps the row of the screen's list that shows text. */
    private static void tapRow(Activity screen, String text) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ConversationScreens.find(list.getChildAt(i), text) != null) {
                list.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void filledFormShowsItsResponse() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        String bo = client.getUserId();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        ConversationScreens.groupChat(client, "Intake", bo);
        String library = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Templates"), null)
                .getData().getString("board_id");
        ApiRequest mark = new ApiRequest("UPDATE_BOARD");
        mark.setBinderId(library);
        mark.addParam("is_content_library", true);
        assertTrue(client.send(mark, null).isSuccess());
        ApiRequest template = new ApiRequest("CREATE_TRANSACTION");
        template.setObjectId(library);
        template.addParam("title", "Allergies");
        template.addParam("type", 50);
        template.addParam("is_template", true);
        template.addParam("card", "{\"fields\":[{\"name\":\"allergy\",\"label\":\"Known allergies\"}]}");
        assertTrue(client.send(template, null).isSuccess());

        // Ann: the conversation's add menu, its content library, the form template's preview, Use, Bo assigned, Send
        Activity chat = ConversationScreens.open("Intake");
        ConversationScreens.tab(chat, chat.getString(R.string.FILES));
        ConversationScreens.menuItem(chat, R.id.files_add, chat.getString(R.string.files_content_library));
        Activity libraryScreen = ConversationScreens.started(chat);
        tapRow(libraryScreen, "Templates");
        Activity boardScreen = ConversationScreens.started(libraryScreen);
        tapRow(boardScreen, "Allergies");
        Activity preview = ConversationScreens.started(boardScreen);
        ConversationScreens.layout(preview);
        ConversationScreens.tap(preview.getWindow().getDecorView(), "Use");
        Activity editor = ConversationScreens.started(preview);
        ConversationScreens.layout(editor);
        LaunchApp.screenshot(editor, "form-new.png");
        assertEquals("Allergies", String.valueOf(((EditText) editor.findViewById(R.id.input_title)).getText()));
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Next");
        ConversationScreens.layout(editor);
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Add assignee");
        ConversationScreens.pickMember(editor, "Bo");
        ConversationScreens.layout(editor);
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Next");
        ConversationScreens.layout(editor);
        LaunchApp.screenshot(editor, "form-review.png");
        ConversationScreens.tap(editor.getWindow().getDecorView(), "Send");
        assertTrue(editor.isFinishing());
        assertTrue(ServiceTestAccounts.signIn(client, "bo@example.com", "pw-b").isSuccess());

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
            assertNotNull(ConversationScreens.find(o.screen.getWindow().getDecorView(), "By Bo Me"));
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
