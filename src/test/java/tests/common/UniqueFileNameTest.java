package tests.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.BinderFile;
import app.util.ItemUtils;

/**
 * A file attached where files of that name already are (a comment's attachments, a web clip or
 * note) gets the first free "_n" before its extension.
 */
@RunWith(RobolectricTestRunner.class)
public class UniqueFileNameTest {

    @Test
    public void clashingNameTakesTheFirstFreeNumber() {
        List<BinderFile> files = files("report.pdf", "report_1.pdf", "summary.pdf");
        assertEquals("report_2.pdf", ItemUtils.makeUniqueNameFrom("report.pdf", files));
        assertEquals("plan.pdf", ItemUtils.makeUniqueNameFrom("plan.pdf", files));
        assertEquals("notes_1", ItemUtils.makeUniqueNameFrom("notes", files("notes")));
        assertEquals("a.b_1.txt", ItemUtils.makeUniqueNameFrom("a.b.txt", files("a.b.txt")));
    }

    @Test
    public void nothingAttachedYetKeepsTheName() {
        assertEquals("report.pdf", ItemUtils.makeUniqueNameFrom("report.pdf", new ArrayList<>()));
        assertEquals("report.pdf", ItemUtils.makeUniqueName("report.pdf", Arrays.asList("Report.pdf")));
    }

    private static List<BinderFile> files(String... names) {
        List<BinderFile> files = new ArrayList<>();
        for (String name : names) {
            BinderFile file = new BinderFile();
            file.put("file_name", name);
            files.add(file);
        }
        return files;
    }
}
