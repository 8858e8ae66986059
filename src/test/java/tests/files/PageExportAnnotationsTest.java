package tests.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.api.ApiClient;
import app.core.AppContext;
import app.filelist.FileManager;
import app.meet.ServiceTestAccounts;
import app.model.Page;
import app.protocol.ApiRequest;
import app.util.PageUtils;

/** A page saved as an image carries the annotations drawn on it, and only when they are asked for. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageExportAnnotationsTest {

    @Test
    public void renderedPageHasItsOwnAnnotationsOnly() {
        if (!AppContext.isInitialized()) {
            AppContext.init(RuntimeEnvironment.getApplication());
        }
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Plans");
        String board = client.send(create, null).getData().getString("board_id");
        ApiRequest upload = new ApiRequest("UPLOAD_FILE");
        upload.setBinderId(board);
        upload.addParam("name", "sketch");
        upload.addParam("page_type", "0");
        upload.addParam("page_count", 2L);
        List<String> pageIds = client.send(upload, null).getData().getStringList("pages");

        Page page = page(client, board, pageIds.get(0));
        page(client, board, pageIds.get(1));
        annotate(client, board, pageIds.get(0), "<rect x=\"10\" y=\"10\" width=\"20\" height=\"20\" fill=\"#ff0000\"/>");
        annotate(client, board, pageIds.get(1), "<rect x=\"50\" y=\"50\" width=\"20\" height=\"20\" fill=\"#0000ff\"/>");

        FileManager files = new FileManager() { };
        assertEquals(1, files.getPageAnnotations(page).size());
        Bitmap withNotes = PageUtils.renderPageBitmap(files, page, true);
        assertEquals(Color.RED, withNotes.getPixel(15, 15));
        assertEquals(Color.WHITE, withNotes.getPixel(55, 55));
        Bitmap plain = PageUtils.renderPageBitmap(files, page, false);
        assertEquals(Color.WHITE, plain.getPixel(15, 15));
    }

    private static Page page(ApiClient client, String board, String pageId) {
        ApiRequest size = new ApiRequest("BOARD_UPDATE_PAGE");
        size.setBinderId(board);
        size.setItemId(pageId);
        size.addParam("width", 100L);
        size.addParam("height", 80L);
        assertTrue(client.send(size, null).isSuccess());
        Page page = new Page();
        page.setBinderId(board);
        page.setItemId(pageId);
        return page;
    }

    private static void annotate(ApiClient client, String board, String pageId, String svg) {
        ApiRequest element = new ApiRequest("CREATE_PAGE_ELEMENT");
        element.setBinderId(board);
        element.addParam("page_id", pageId);
        element.addParam("svg_tag", svg);
        assertTrue(client.send(element, null).isSuccess());
    }
}
