package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.protocol.ApiRequest;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import contentlibrary.ContentLibraryFileListFragment;
import tests.start.LaunchApp;
import tests.home.TimelineTabTest;

/**
 * From the app's start: a conversation's Files tab adds from the content library, which lists
 * the library boards; a tapped board lists its own files.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ContentLibraryScreenTest {

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The next screen started from activity, built and shown. */
    private static FragmentActivity next(android.app.Activity activity) throws Exception {
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started == null) started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        FragmentActivity screen = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(FragmentActivity.class), started).setup().get();
        settle();
        return screen;
    }

    /** The library list's row titled title. */
    private static View row(FragmentActivity screen, String title) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.content_library_title);
            if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /** Ann's chat "Deal" and library board "Templates" with Lease.pdf; the library opened from the Files tab. */
    private static FragmentActivity openLibrary() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        assertTrue(ServiceTestAccounts.signIn(client, "ann@example.com", "pw").isSuccess());
        TimelineTabTest.createChat(client, "Deal");
        String library = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Templates"), null)
                .getData().getString("board_id");
        ApiRequest mark = new ApiRequest("UPDATE_BOARD");
        mark.setBinderId(library);
        mark.addParam("is_content_library", true);
        assertTrue(client.send(mark, null).isSuccess());
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(library);
        upload.addParam("name", "Lease.pdf");
        assertTrue(client.send(upload, null).isSuccess());

        MainActivity main = (MainActivity) LaunchApp.launch();
        TimelineTabTest.row(main, "Deal").performClick();
        OpenChat.ChatActivity chat = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        TabLayout tabs = chat.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getId() == 1) tabs.selectTab(tabs.getTabAt(i));
        }
        ShadowLooper.idleMainLooper();
        chat.findViewById(R.id.files_add).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        int entry = -1;
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (chat.getString(R.string.files_content_library).equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) entry = i;
        }
        menu.getListView().performItemClick(null, entry, 0);
        ShadowLooper.idleMainLooper();

        FragmentActivity libraryScreen = next(chat);
        return libraryScreen;
    }

    @Test
    public void filesTabOpensTheLibraryWhoseBoardListsItsFiles() throws Exception {
        FragmentActivity libraryScreen = openLibrary();
        assertEquals(MXStackActivity.class, libraryScreen.getClass());
        assertEquals("Content library", ((androidx.appcompat.widget.Toolbar) libraryScreen.findViewById(R.id.toolbar)).getTitle().toString());
        View board = row(libraryScreen, "Templates");
        assertNotNull("the library board is listed", board);
        board.performClick();
        ShadowLooper.idleMainLooper();

        FragmentActivity boardScreen = next(libraryScreen);
        Fragment files = null;
        for (Fragment f : boardScreen.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContentLibraryFileListFragment) files = f;
        }
        assertNotNull(files);
        LaunchApp.screenshot(boardScreen, "g2-library-board.png");
        assertEquals("Templates", ((androidx.appcompat.widget.Toolbar) boardScreen.findViewById(R.id.toolbar)).getTitle().toString());
        assertNotNull("the board's file is listed", row(boardScreen, "Lease.pdf"));
        assertEquals(null, row(boardScreen, "Templates"));
    }

    @Test
    public void closingSearchBeforeItRunsKeepsTheLibraryList() throws Exception {
        FragmentActivity libraryScreen = openLibrary();
        MenuItem search = ((Toolbar) libraryScreen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Lease", false);
        ShadowLooper.idleMainLooper();
        search.collapseActionView();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        settle();
        assertNotNull("the library board is still listed", row(libraryScreen, "Templates"));
    }

    @Test
    public void aFolderReturningDoneShowsTheCreatedDialog() throws Exception {
        FragmentActivity libraryScreen = openLibrary();
        row(libraryScreen, "Templates").performClick();
        ShadowLooper.idleMainLooper();
        Intent folder = Shadows.shadowOf(libraryScreen).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(libraryScreen).receiveResult(folder, android.app.Activity.RESULT_OK, new Intent());
        settle();
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("It was created.",
                ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
    }
}
