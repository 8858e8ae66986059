package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.domain.OpenChat;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.api.ApiClient;
import app.config.IdRes;
import app.core.AppContext;
import app.meet.ServiceTestAccounts;
import app.model.UserBinder;
import app.protocol.ApiRequest;

/**
 * A conversation's files tab lists its files, and a new whiteboard or a photo taken, added
 * from the tab's add menu, becomes one more file of the conversation; photos and documents picked
 * keep their bytes and their own names, and a second photo taken is named apart.
 */
@RunWith(RobolectricTestRunner.class)
public class BinderFilesTabTest {

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void filesTabListsFilesAndAddsAWhiteboard() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "fa@example.com", "pw", "Finn", "A").isSuccess());
        String boardId = client.send(new ApiRequest("CREATE_BOARD").addParam("name", "Site"), null)
                .getData().getString("board_id");
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(boardId);
        upload.addParam("name", "plan.pdf");
        assertTrue(client.send(upload, null).isSuccess());
        UserBinder binder = AppContext.getInstance().getChannelManager().getBinderById(boardId);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        new OpenChat(from, null).openBinder(binder);
        Intent started = Shadows.shadowOf(from).getNextStartedActivity();
        ActivityController<OpenChat.ChatActivity> controller =
                Robolectric.buildActivity(OpenChat.ChatActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        OpenChat.ChatActivity screen = controller.get();

        TabLayout tabs = screen.findViewById(IdRes.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (tabs.getTabAt(i).getId() == 1) tabs.selectTab(tabs.getTabAt(i));
        }
        ShadowLooper.idleMainLooper();
        RecyclerView files = screen.findViewById(IdRes.files_list);
        assertEquals(1, files.getAdapter().getItemCount());

        screen.findViewById(IdRes.files_add).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        assertEquals("plan.pdf and the new whiteboard", 2, files.getAdapter().getItemCount());

        // Take photo, twice: the camera writes its photo to the capture file the app hands it
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        for (int i = 0; i < 2; i++) {
            screen.findViewById(IdRes.files_add).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 0);
            ShadowLooper.idleMainLooper();
            Intent camera = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
            android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
            try (java.io.OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
                android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888)
                        .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            }
            Shadows.shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent());
            ShadowLooper.idleMainLooper();
        }
        assertEquals("each photo taken is one more file, named apart", 4, files.getAdapter().getItemCount());
        assertTrue(titles(files).endsWith("|taken_picture.jpg|taken_picture_1.jpg"));
        controller.destroy();
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void pickedPhotosAndFilesKeepTheirBytesAndNames() throws Exception {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "fp@example.com", "pw", "Finn", "P").isSuccess());
        String board = tests.home.TimelineTabTest.createChat(client, "Docks");
        Robolectric.setupContentProvider(Picked.class, "tests.files.picked");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_MEDIA_IMAGES);
        OpenChat.ChatActivity chat = PageScreen.filesTab("Docks");

        pickFrom(chat, 2, "image:2002", "image:2003");
        pickFrom(chat, 1, "document:2001");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        StringBuilder stored = new StringBuilder();
        ApiRequest list = new ApiRequest("RETRIEVE_LIST");
        list.setBinderId(board);
        list.addParam("property", "files");
        for (app.protocol.ResponseData file : client.send(list, null).getData().getList("files")) {
            stored.append(file.getString("name")).append('=').append(file.getLong("size")).append(' ');
        }
        assertEquals("harbor.jpg=" + Picked.bytesOf("harbor.jpg").length + " crane.jpg=" + Picked.bytesOf("crane.jpg").length
                + " manifest.txt=" + Picked.bytesOf("manifest.txt").length + " ", stored.toString());
        PageScreen.layout(chat.getWindow().getDecorView());
        assertEquals("harbor.jpg|crane.jpg|manifest.txt", titles(chat.findViewById(IdRes.files_list)));
        tests.start.LaunchApp.screenshot(chat, "f2-picked-names.png");
    }

    /** The rows' titles, top to bottom. */
    private static String titles(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (i > 0) titles.append('|');
            titles.append(((android.widget.TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(IdRes.title)).getText());
        }
        return titles.toString();
    }

    /** Taps the add menu's entry and hands its picker the documents, as content:// addresses. */
    private static void pickFrom(Activity chat, int entry, String... ids) {
        chat.findViewById(IdRes.files_add).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, 0);
        ShadowLooper.idleMainLooper();
        Intent picker = Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        android.content.ClipData clip = null;
        for (String id : ids) {
            android.net.Uri uri = android.net.Uri.parse("content://tests.files.picked/document/" + android.net.Uri.encode(id));
            if (clip == null) clip = android.content.ClipData.newRawUri(null, uri);
            else clip.addItem(new android.content.ClipData.Item(uri));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        Shadows.shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, picked);
        ShadowLooper.idleMainLooper();
    }

    /** A document picker's provider: it tells each document's display name and size, and serves its bytes. */
    public static class Picked extends android.content.ContentProvider {
        private static final java.util.Map<String, String> NAMES = java.util.Map.of(
                "image:2002", "harbor.jpg", "image:2003", "crane.jpg", "document:2001", "manifest.txt");

        static byte[] bytesOf(String name) {
            if (name.endsWith(".txt")) return ("the " + name).getBytes();
            java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
            android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888);
            image.eraseColor(name.length() * 0x00102030 | 0xFF000000);
            image.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, jpeg);
            return jpeg.toByteArray();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            String name = NAMES.get(uri.getLastPathSegment());
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection != null ? projection
                    : new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            // like a documents provider: the columns it knows, no file path (_data)
            cursor.newRow().add(android.provider.OpenableColumns.DISPLAY_NAME, name)
                    .add(android.provider.OpenableColumns.SIZE, (long) bytesOf(name).length);
            return cursor;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            java.io.File file = new java.io.File(getContext().getCacheDir(), "picked-" + uri.getLastPathSegment().replace(':', '-'));
            try {
                java.nio.file.Files.write(file.toPath(), bytesOf(NAMES.get(uri.getLastPathSegment())));
            } catch (java.io.IOException e) {
                throw new java.io.FileNotFoundException(e.getMessage());
            }
            return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
