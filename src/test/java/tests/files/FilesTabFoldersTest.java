package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.PageViewFragment2;
import com.belrazo.mepsdk.domain.OpenChat;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.api.LocalService;
import app.config.IdRes;
import app.config.StringRes;
import app.core.AppContext;
import app.meet.ServiceTestAccounts;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import tests.start.LaunchApp;
import tests.home.TimelineTabTest;

/**
 * The files tab browses folders: a tapped folder shows its own files, back returns to the
 * top, and a folder made from the add menu opens empty inside it; a folder's menu renames it and
 * deletes an empty one; a row's menu renames, deletes,
 * moves and copies its file; so does the page screen's More, into a folder made on the tab, and
 * its Rename and Delete rename and delete the file.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTabFoldersTest {

    @Test
    public void folderOpensOnTapBackGoesUpAndNewFolderOpens() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "fo@example.com", "pw", "Fay", "O").isSuccess());
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Site"), null)
                .getData().getString("board_id");
        ApiRequest mkdir = new ApiRequest("CREATE_FOLDER");
        mkdir.setBinderId(boardId);
        mkdir.addParam("name", "Plans");
        String folderId = client.send(mkdir, null).getData().getString("folder_id");
        upload(client, boardId, "floor.pdf", folderId);
        upload(client, boardId, "top.pdf", "");
        ActivityController<OpenChat.ChatActivity> controller = openFilesTab(boardId);
        OpenChat.ChatActivity screen = controller.get();
        RecyclerView files = screen.findViewById(IdRes.files_list);
        assertEquals("Plans, top.pdf", "Plans|top.pdf", rows(files));

        files.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("floor.pdf", rows(files));

        screen.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Plans|top.pdf", rows(files));

        screen.findViewById(IdRes.files_add).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, menu.getListView().getCount() - 1, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Folder name", String.valueOf(((EditText) ask.findViewById(IdRes.files_folder_name)).getHint()));
        ((EditText) ask.findViewById(IdRes.files_folder_name)).setText("Photos");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("the new folder is open and empty", "", rows(files));

        screen.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Plans|Photos|top.pdf", rows(files));

        // a folder's menu renames it, and deletes an empty one
        rowMenu(files, "Plans", 0);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(IdRes.files_folder_name)).setText("Drawings");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        rowMenu(files, "Photos", 1);
        assertEquals("Drawings|top.pdf", rows(files));
        controller.destroy();
    }

    @Test
    public void rowMenuRenamesDeletesMovesAndCopies() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "fr@example.com", "pw", "Fay", "R").isSuccess());
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Site"), null)
                .getData().getString("board_id");
        ApiRequest mkdir = new ApiRequest("CREATE_FOLDER");
        mkdir.setBinderId(boardId);
        mkdir.addParam("name", "Plans");
        String folderId = client.send(mkdir, null).getData().getString("folder_id");
        for (String name : new String[]{"top.pdf", "old.pdf", "memo.pdf"}) upload(client, boardId, name, "");
        ActivityController<OpenChat.ChatActivity> controller = openFilesTab(boardId);
        RecyclerView files = controller.get().findViewById(IdRes.files_list);
        assertEquals("Plans|top.pdf|old.pdf|memo.pdf", rows(files));

        rowMenu(files, "top.pdf", 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(IdRes.files_folder_name)).setText("roof");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        rowMenu(files, "old.pdf", 1);
        rowMenu(files, "memo.pdf", 2);
        pick(0);
        rowMenu(files, "roof.pdf", 3);
        pick(0);
        assertTrue(exists(client, boardId, "roof.pdf", ""));
        assertFalse(exists(client, boardId, "top.pdf", ""));
        assertFalse(exists(client, boardId, "old.pdf", ""));
        assertTrue("moved", exists(client, boardId, "memo.pdf", folderId));
        assertTrue("copied", exists(client, boardId, "roof.pdf", folderId));
        assertEquals("Plans|roof.pdf", rows(files));
        controller.destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pageScreenMovesAndCopiesIntoAFolderMadeOnTheTab() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "fm@example.com", "pw", "Fay", "M").isSuccess());
        String board = TimelineTabTest.createChat(client, "Berths");
        String map = PageScreen.upload(client, board, "map.txt", "berth map");
        PageScreen.upload(client, board, "log.txt", "berth log");
        OpenChat.ChatActivity chat = PageScreen.filesTab("Berths");
        newFolder(chat, "Archive");
        RecyclerView files = chat.findViewById(IdRes.files_list);
        assertEquals("Archive|map.txt|log.txt", rows(files));

        pickArchive(PageScreen.pages(chat, 1), StringRes.move_to_folder);
        PageScreen.shown.destroy();
        assertEquals("Archive|log.txt", rows(files));
        pickArchive(PageScreen.pages(chat, 1), StringRes.copy_to);
        String archive = (String) LocalService.getInstance().readProperty(board, map, "folder_id");
        assertEquals("moved", "Archive", LocalService.getInstance().readProperty(board, archive, "name"));
        assertTrue("copied", exists(client, board, "log.txt", archive));
        assertTrue(exists(client, board, "log.txt", ""));
        pickArchive(PageScreen.pages(chat, 1), StringRes.copy_to);
        assertTrue("a second copy reads its own name", exists(client, board, "log_1.txt", archive));
        files.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("map.txt|log.txt|log_1.txt", rows(files));

        // More > Rename renames the file; More > Delete deletes it and closes the page screen
        PageViewFragment2 copy = PageScreen.pages(chat, 2);
        ShareFileOutTest.tapMore(copy, StringRes.rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(IdRes.rename_input)).setText("log copy.txt");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("map.txt|log.txt|log copy.txt", rows(files));
        assertEquals("the title reads the new name", "log copy.txt",
                String.valueOf(((androidx.appcompat.app.AppCompatActivity) copy.requireActivity()).getSupportActionBar().getTitle()));
        PageScreen.layout(copy.requireActivity().getWindow().getDecorView());
        LaunchApp.screenshot(copy.requireActivity(), "f1-renamed-title.png");
        ShareFileOutTest.tapMore(copy, StringRes.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(copy.requireActivity().isFinishing());
        assertEquals("map.txt|log.txt", rows(files));
    }

    /** A file copied or moved out of a folder to the top level, where one of its name is, comes in under a name apart. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void copyOrMoveToTheTopLevelNamesTheFileApart() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ft@example.com", "pw", "Fay", "T").isSuccess());
        String board = TimelineTabTest.createChat(client, "Yard");
        ApiRequest mkdir = new ApiRequest("CREATE_FOLDER");
        mkdir.setBinderId(board);
        mkdir.addParam("name", "Plans");
        upload(client, board, "b.txt", client.send(mkdir, null).getData().getString("folder_id"));
        upload(client, board, "b.txt", "");
        OpenChat.ChatActivity chat = PageScreen.filesTab("Yard");
        RecyclerView files = chat.findViewById(IdRes.files_list);
        files.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        rowMenu(files, "b.txt", 3);
        pick(0);
        chat.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("Plans|b.txt|b_1.txt", rows(files));
        // moved there, it comes in under a name apart too
        files.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        rowMenu(files, "b.txt", 2);
        pick(0);
        chat.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("the moved file, listed where it was made, is named apart", "Plans|b_2.txt|b.txt|b_1.txt", rows(files));
        PageScreen.layout(chat.getWindow().getDecorView());
        LaunchApp.screenshot(chat, "f1-copy-top.png");
    }

    /** Add > New folder named name on the files tab, then back up out of the folder it opens. */
    private static void newFolder(OpenChat.ChatActivity chat, String name) {
        chat.findViewById(IdRes.files_add).performClick();
        pick(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() - 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(IdRes.files_folder_name)).setText(name);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        chat.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    /** The page screen's More entry titled title, then the folder Archive on the picker it opens. */
    private static void pickArchive(PageViewFragment2 pages, int title) throws Exception {
        ShareFileOutTest.tapMore(pages, title);
        Activity picker = Robolectric.buildActivity(MXStackActivity.class,
                Shadows.shadowOf(pages.requireActivity()).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ViewGroup shown = (ViewGroup) ((ViewGroup) picker.findViewById(IdRes.mx_stack_container)).getChildAt(0);
        assertEquals(pages.getString(title), String.valueOf(((Toolbar) shown.getChildAt(0)).getTitle()));
        ListView folders = (ListView) shown.getChildAt(1);
        assertEquals("Archive", folders.getAdapter().getItem(0));
        PageScreen.layout(picker.getWindow().getDecorView());
        LaunchApp.screenshot(picker, "f1-pick-folder.png");
        folders.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue("the pick closes the picker", picker.isFinishing());
    }

    /** The folder Contracts made in the board: its id. */
    private static String contracts(ApiClient client, String boardId) {
        ApiRequest mkdir = new ApiRequest("CREATE_FOLDER");
        mkdir.setBinderId(boardId);
        mkdir.addParam("name", "Contracts");
        return client.send(mkdir, null).getData().getString("folder_id");
    }

    /**
     * From the launcher: a folder's row and a file's row show placeholders told apart; a folder
     * holding a document for the user to sign shows a badge.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rowsTellAFolderFromAFileAndBadgeWhatWaits() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String[] sent = SignDocumentTest.sentToAnn(client);
        String folderId = contracts(client, sent[0]);
        ApiRequest move = new ApiRequest("UPDATE_BOARD_SIGNATURE");
        move.setBinderId(sent[0]);
        move.setItemId(sent[1]);
        move.addParam("folder_id", folderId);
        assertTrue(client.send(move, null).isSuccess());
        OpenChat.ChatActivity screen = PageScreen.filesTab("Lease");
        RecyclerView files = screen.findViewById(IdRes.files_list);
        assertEquals("Contracts|lease.pdf", rows(files));
        PageScreen.layout(screen.getWindow().getDecorView());
        LaunchApp.screenshot(screen, "f1-rows.png");
        int[] colours = new int[2];
        for (int i = 0; i < 2; i++) {
            android.view.View row = files.findViewHolderForAdapterPosition(i).itemView;
            android.graphics.drawable.Drawable icon = ((ImageView) row.findViewById(IdRes.thumbnail)).getDrawable();
            colours[i] = ((android.graphics.drawable.GradientDrawable) icon).getColor().getDefaultColor();
            assertEquals("the folder's badge alone", i == 0, row.findViewById(IdRes.badgeIcon).isShown());
        }
        assertNotEquals(colours[0], colours[1]);
    }

    /** A sign document moved into a folder from its row's menu is listed there, and opens. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signDocumentMovedToAFolderOpensThere() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String[] sent = SignDocumentTest.sentToAnn(client);
        String folderId = contracts(client, sent[0]);
        OpenChat.ChatActivity screen = PageScreen.filesTab("Lease");
        RecyclerView files = screen.findViewById(IdRes.files_list);
        assertEquals("Contracts|lease.pdf|lease.pdf", rows(files));
        // the sign document's row: Move to > Contracts
        files.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        pick(2);
        pick(0);
        assertEquals(folderId, LocalService.getInstance().readProperty(sent[0], sent[1], "folder_id"));
        assertEquals("Contracts|lease.pdf", rows(files));
        files.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("lease.pdf", rows(files));
        PageScreen.layout(screen.getWindow().getDecorView());
        LaunchApp.screenshot(screen, "f1-sign-in-folder.png");
        PageViewFragment2 opened = PageScreen.pages(screen, 0);
        assertEquals("its two pages", 2, PageScreen.pager(opened.requireView()).getAdapter().getCount());
    }

    /** After a folder is made, each row shows only its own item: signers on the sign document's row alone. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void afterANewFolderOnlyTheSignDocumentShowsSigners() throws Exception {
        SignDocumentTest.sentToAnn(ServiceTestAccounts.freshService());
        OpenChat.ChatActivity screen = PageScreen.filesTab("Lease");
        newFolder(screen, "Archive");
        RecyclerView files = screen.findViewById(IdRes.files_list);
        assertEquals("Archive|lease.pdf|lease.pdf", rows(files));
        PageScreen.layout(screen.getWindow().getDecorView());
        LaunchApp.screenshot(screen, "f1-new-folder.png");
        for (int i = 0; i < 3; i++) {
            View signers = files.findViewHolderForAdapterPosition(i).itemView.findViewById(IdRes.membersContainer);
            assertEquals("row " + i, i == 2, signers.isShown());
        }
    }

    /** A sign document deleted from its row's menu leaves the list at once. */
    @Test
    public void deletedSignDocumentLeavesTheList() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        String[] sent = SignDocumentTest.sentToAnn(client);
        RecyclerView files = PageScreen.filesTab("Lease").findViewById(IdRes.files_list);
        assertEquals("lease.pdf|lease.pdf", rows(files));
        files.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        pick(1);
        assertNull(LocalService.getInstance().readProperty(sent[0], sent[1], "name"));
        assertEquals("lease.pdf", rows(files));
    }

    /** Opens the conversation and its files tab. */
    private static ActivityController<OpenChat.ChatActivity> openFilesTab(String boardId) {
        UserBinder binder = AppContext.getInstance().getChannelManager().getBinderById(boardId);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        new OpenChat(from, null).openBinder(binder);
        ActivityController<OpenChat.ChatActivity> controller = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                Shadows.shadowOf(from).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        TabLayout tabs = controller.get().findViewById(IdRes.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getId() == 1) tabs.selectTab(tabs.getTabAt(i));
        }
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Long-presses the row titled title and picks entry which of its menu. */
    private static void rowMenu(RecyclerView list, String title, int which) {
        String[] titles = rows(list).split("\\|");
        for (int i = 0; i < titles.length; i++) {
            if (titles[i].equals(title)) list.findViewHolderForAdapterPosition(i).itemView.performLongClick();
        }
        pick(which);
    }

    /** Picks entry which of the dialog on top. */
    private static void pick(int which) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, which, 0);
        ShadowLooper.idleMainLooper();
    }

    private static boolean exists(ApiClient client, String boardId, String name, String folderId) {
        ApiRequest ask = new ApiRequest("IS_FILE_EXIST");
        ask.setBinderId(boardId);
        ask.addParam("name", name);
        ask.addParam("parent_folder_id", folderId);
        return client.send(ask, null).getData().getBoolean("is_exist");
    }

    private static void upload(ApiClient client, String boardId, String name, String folderId) {
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(boardId);
        upload.addParam("name", name);
        upload.addParam("folder_id", folderId);
        assertTrue(client.send(upload, null).isSuccess());
    }

    /** The rows' titles, top to bottom. */
    static String rows(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (i > 0) titles.append('|');
            titles.append(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(IdRes.title)).getText());
        }
        return titles.toString();
    }
}
