package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.binder.ui.webnote.WebNoteActivity;

import app.api.ApiClient;
import app.config.IdRes;
import app.core.AppContext;
import app.meet.BinderFileManager;
import app.meet.BinderService;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.model.BinderFile;
import app.model.Room;
import app.model.UserBinder;

/** A web note typed in the editor is saved into the chat as a note file, with a name no other file has. */
@RunWith(RobolectricTestRunner.class)
public class WebNoteTest {

    private static WebNoteActivity openEditor(UserBinder chat) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        WEditorFragment.start(from, null, 300, null, chat);
        Intent opened = Shadows.shadowOf(from).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(WebNoteActivity.class, opened).setup().get();
    }

    /** What the editor page's script does on each edit: hands the body's HTML to the "WEditor" bridge. */
    private static void typeBody(WebNoteActivity editor, String html) throws Exception {
        WebView web = editor.findViewById(IdRes.web_note_editor);
        Object bridge = Shadows.shadowOf(web).getJavascriptInterface("WEditor");
        Method onChange = bridge.getClass().getMethod("onChange", String.class);
        onChange.setAccessible(true);
        onChange.invoke(bridge, html);
    }

    private static List<String> fileNames(String boardId) {
        BinderFileManager files = new BinderFileManager();
        files.sendRequest(new Room(boardId), null, null);
        List<String> names = new ArrayList<>();
        files.listItems(null, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onSuccess(List<BinderFile> result) {
                for (BinderFile f : result) names.add(f.getName());
            }
        });
        ShadowLooper.idleMainLooper();
        return names;
    }

    @Test
    public void typedNotesAreSavedIntoTheChatUnderUniqueNames() throws Exception {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        List<UserBinder> chats = new ArrayList<>();
        BinderService.getInstance().makeUserBindersInteractor().createBinder3("Site", false, false, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                chats.add(binder);
            }
        });
        UserBinder chat = chats.get(0);

        for (int i = 0; i < 2; i++) {
            WebNoteActivity editor = openEditor(chat);
            ((EditText) editor.findViewById(IdRes.web_note_title)).setText("Punch list");
            typeBody(editor, "<p>Fix the door " + i + "</p>");
            editor.findViewById(IdRes.web_note_save).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(editor.isFinishing());
            assertEquals(Activity.RESULT_OK, Shadows.shadowOf(editor).getResultCode());
        }
        assertEquals(List.of("Punch list.html", "Punch list_1.html"), fileNames(chat.getBoardId()));
    }

    @Test
    public void backWithUnsavedTextAsksBeforeDiscarding() throws Exception {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "bo@example.com", "pw-b", "Bo", "B").isSuccess());
        List<UserBinder> chats = new ArrayList<>();
        BinderService.getInstance().makeUserBindersInteractor().createBinder3("Yard", false, false, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                chats.add(binder);
            }
        });
        WebNoteActivity editor = openEditor(chats.get(0));
        typeBody(editor, "<p>draft</p>");
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        Fragment f = editor.findFragment("fragment_tag_primary");
        assertTrue(((WEditorFragment) f).isDirty);

        WebNoteActivity clean = openEditor(chats.get(0));
        clean.onBackPressed();
        assertTrue(clean.isFinishing());
    }

    /** From the launcher: the files tab's add menu opens the web note editor; the saved note is listed. */
    @Test
    public void webNoteFromTheFilesTabIsListed() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "wn@example.com", "pw", "Wn", "A").isSuccess());
        tests.home.TimelineTabTest.createChat(client, "Site");
        com.belrazo.mepsdk.domain.OpenChat.ChatActivity chat = PageScreen.filesTab("Site");
        chat.findViewById(IdRes.files_add).performClick();
        androidx.appcompat.app.AlertDialog menu = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView entries = menu.getListView();
        int webNote = -1;
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (chat.getString(app.config.StringRes.files_new_web_note).equals(String.valueOf(entries.getAdapter().getItem(i)))) webNote = i;
        }
        entries.performItemClick(null, webNote, 0);
        ShadowLooper.idleMainLooper();
        Intent opened = Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        WebNoteActivity editor = Robolectric.buildActivity(WebNoteActivity.class, opened).setup().get();
        ((EditText) editor.findViewById(IdRes.web_note_title)).setText("Punch list");
        typeBody(editor, "<p>Fix the door</p>");
        editor.findViewById(IdRes.web_note_save).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());

        androidx.recyclerview.widget.RecyclerView files = chat.findViewById(IdRes.files_list);
        PageScreen.layout(files);
        assertEquals(1, files.getAdapter().getItemCount());
        assertTrue(((android.widget.TextView) files.getChildAt(0).findViewById(IdRes.title)).getText().toString().startsWith("Punch list"));
        // the note's page has no address to copy, so its More offers no Copy link
        android.widget.ListView more = ShareFileOutTest.openMore(PageScreen.pages(chat, 0));
        assertTrue(more.getAdapter().getCount() > 0);
        for (int i = 0; i < more.getAdapter().getCount(); i++) {
            assertFalse(chat.getString(app.config.StringRes.copy_link).equals(String.valueOf(more.getAdapter().getItem(i))));
        }
    }

    /** From the launcher: the files tab's add menu clips a web page's address into the chat; it is listed, and its page takes touches. */
    @Test
    public void webClipFromTheFilesTabIsListed() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "wc@example.com", "pw", "Wc", "A").isSuccess());
        tests.home.TimelineTabTest.createChat(client, "Trails");
        com.belrazo.mepsdk.domain.OpenChat.ChatActivity chat = PageScreen.filesTab("Trails");
        chat.findViewById(IdRes.files_add).performClick();
        android.widget.ListView entries = ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (chat.getString(app.config.StringRes.web_clip).equals(String.valueOf(entries.getAdapter().getItem(i)))) entries.performItemClick(null, i, 0);
        }
        ShadowLooper.idleMainLooper();
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        findEdit(ask.getWindow().getDecorView()).setText("https://parks.example.org/ridge-loop");
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        androidx.recyclerview.widget.RecyclerView files = chat.findViewById(IdRes.files_list);
        PageScreen.layout(files);
        assertEquals(1, files.getAdapter().getItemCount());
        assertEquals("https://parks.example.org/ridge-loop", ((android.widget.TextView) files.getChildAt(0).findViewById(IdRes.title)).getText().toString());
        // the clip's page is a web address's (type 60): its page screen takes touches, and its More
        // menu's entry for such pages opens the address in the browser
        com.belrazo.binder.ui.pageview.PageViewFragment2 page = PageScreen.pages(chat, 0);
        assertTrue(page.isTouchEnabled());
        android.net.Uri site = android.net.Uri.parse("https://parks.example.org/ridge-loop");
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        Shadows.shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, site), browser);
        ShareFileOutTest.tapMore(page, app.config.StringRes.transcript);
        Intent opened = Shadows.shadowOf(page.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(site, opened.getData());
    }

    private static EditText findEdit(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText found = findEdit(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
