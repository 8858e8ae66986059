package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.belrazo.binder.ui.pageview.PageViewFragment2;
import com.talmelor.summitven.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.api.ApiClient;
import app.filelist.BinderView;
import app.filelist.FilesPresenter;
import app.model.Attachment2;
import app.model.BinderEntity;
import app.model.BinderFile;
import app.model.Room;
import app.protocol.ApiRequest;
import app.meet.ServiceTestAccounts;
import tests.start.LaunchApp;
import tests.home.TimelineTabTest;

/** The page screen's more menu shares the file out through the share list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareFileOutTest {

    /** Taps the title bar's More: the list of its entries. */
    static ListView openMore(PageViewFragment2 pages) {
        pages.requireActivity().findViewById(R.id.menu_more).performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("more menu", popup);
        return LaunchApp.findList(popup.getContentView());
    }

    /** Taps the title bar's More and then the item titled with the string. */
    static void tapMore(PageViewFragment2 pages, int title) {
        ListView list = openMore(pages);
        String want = pages.getString(title);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (want.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no " + want + " in the more menu");
    }

    @Test
    public void moreMenuSharesTheFile() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "sh@example.com", "pw", "Sh", "A").isSuccess());
        String board = TimelineTabTest.createChat(client, "Plans");
        PageScreen.upload(client, board, "notes.txt", "first floor");
        PageViewFragment2 pages = PageScreen.pages(PageScreen.filesTab("Plans"), 0);

        tapMore(pages, R.string.share_file);
        // the share list reads its rows' colours from the app theme
        androidx.appcompat.app.AlertDialog list = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(list.isShowing());
        ListView options = list.getListView();
        assertEquals(pages.getString(R.string.export), String.valueOf(options.getAdapter().getItem(0)));
        android.view.View row = options.getAdapter().getView(0, null, options);
        assertEquals(pages.requireContext().getColor(R.color.textColor), ((android.widget.TextView) row.findViewById(android.R.id.text1)).getCurrentTextColor());

        // Export: the exporter's background tasks make the file and hand it to the share sheet
        options.performItemClick(row, 0, 0);
        for (int i = 0; i < 100 && Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        android.content.Intent sheet = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (sheet == null) sheet = Shadows.shadowOf(pages.requireActivity()).getNextStartedActivity();
        assertNotNull("share sheet", sheet);
        android.content.Intent send = sheet.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        if (send == null) send = sheet;
        assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
        android.net.Uri stream = send.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream)) {
            assertEquals("first floor", new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    @Test
    public void filesSharedFromTheListFinishOnTheMainThread() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "sm@example.com", "pw", "Sm", "A").isSuccess());
        String board = TimelineTabTest.createChat(client, "Plans");
        String notes = PageScreen.upload(client, board, "notes.txt", "first floor");
        String plan = PageScreen.upload(client, board, "plan.txt", "second floor");
        FilesPresenter presenter = new FilesPresenter();
        presenter.attachBinder(new Room(board));
        List<Thread> hiddenOn = new CopyOnWriteArrayList<>();
        presenter.attachView((BinderView) Proxy.newProxyInstance(BinderView.class.getClassLoader(),
                new Class<?>[]{BinderView.class}, (proxy, method, args) -> {
                    if ("hideProgress".equals(method.getName())) hiddenOn.add(Thread.currentThread());
                    return null;
                }));
        ShadowLooper.idleMainLooper();
        hiddenOn.clear();

        // their rendered downloads are fetched over the network (none answers here)
        presenter.shareFiles(Arrays.asList(new BinderFile(board, notes), new BinderFile(board, plan)),
                RuntimeEnvironment.getApplication());
        for (int i = 0; i < 200 && hiddenOn.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), hiddenOn);
    }

    @Test
    public void contentFetchThatFailedCanBeFetchedAgain() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "sh@example.com", "pw", "Sh", "A").isSuccess());
        String board = TimelineTabTest.createChat(client, "Plans");
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(board);
        upload.addParam("name", "notes.txt");
        String fileId = client.send(upload, null).getData().getString("id");

        Attachment2 content = new Attachment2();
        content.setBinderId(board);
        content.setId(fileId);
        List<String> failed = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        BinderEntity.DownloadCallback callback = new BinderEntity.DownloadCallback() {
            @Override
            public void onCompleted(String id, String path) {
                paths.add(path);
            }

            @Override
            public void onError(String id, int code, String message) {
                failed.add(message);
            }
        };
        // the file has no content yet
        content.uploadContent(callback);
        ShadowLooper.idleMainLooper();
        assertEquals(1, failed.size());

        ApiRequest update = new ApiRequest("UPDATE_FILE");
        update.setBinderId(board);
        update.setItemId(fileId);
        update.addParam("content_path", "first floor");
        assertTrue(client.send(update, null).isSuccess());
        content.uploadContent(callback);
        ShadowLooper.idleMainLooper();
        assertEquals(1, failed.size());
        assertEquals(1, paths.size());
    }
}
