package partg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.flow2.FileInfo;

/**
 * G1.6: a file picked for a file request (or any action) is attached with its own name, size and
 * type, each attachment keyed on its own, and a web link stays a link.
 */
@RunWith(RobolectricTestRunner.class)
public class FileRequestAttachmentTest {

    private static File write(String name, int bytes) throws IOException {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        return f;
    }

    @Test
    public void pickedFileKeepsItsNameSizeAndType() throws IOException {
        Shadows.shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        Context context = RuntimeEnvironment.getApplication();
        File receipt = write("Receipt.PDF", 1234);

        FileInfo picked = FileInfo.create(context, Uri.fromFile(receipt));
        assertEquals("Receipt.PDF", picked.getName());
        assertEquals(1234, picked.getSize());
        assertEquals("application/pdf", picked.getMimeType());
        assertEquals(receipt.getPath(), picked.getPath());
        assertFalse(picked.isWebLink());

        FileInfo again = FileInfo.fromPath(receipt.getPath());
        assertNotEquals("two attachments of the same file are kept apart", picked.getFileKey(), again.getFileKey());
        assertTrue(picked.getTimestamp() <= again.getTimestamp());
    }

    @Test
    public void webLinkStaysALink() {
        FileInfo link = FileInfo.fromUrl("https://example.com/brief.pdf");
        assertTrue(link.isWebLink());
        assertEquals(Uri.parse("https://example.com/brief.pdf"), link.getUri());
    }
}
