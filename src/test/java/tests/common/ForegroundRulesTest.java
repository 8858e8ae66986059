package tests.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ui.util.ActivityNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.common.AttendeeItem;

/**
 * A screen opened for a link is found again by that link; the size shown in the unsupported-file
 * dialog uses the largest fitting unit.
 */
@RunWith(RobolectricTestRunner.class)
public class ForegroundRulesTest {

    @Test
    public void screenOpenedForALinkIsFoundByIt() {
        ActivityNavigator navigator = ActivityNavigator.getInstance();
        String url = "https://example.test/board/42";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Activity opened = Robolectric.buildActivity(Activity.class, intent).setup().get();
        assertSame(opened, navigator.find(url));
        assertNull(ActivityNavigator.getInstance().find("https://example.test/board/43"));
        opened.finish();
        assertNull(ActivityNavigator.getInstance().find(url));
    }

    @Test
    public void sizesUseTheLargestFittingUnit() {
        assertEquals("512 B", AttendeeItem.formatSize(512));
        assertEquals("2 KB", AttendeeItem.formatSize(2048));
        assertEquals("1.5 MB", AttendeeItem.formatSize(1024 * 1536));
        assertFalse(AttendeeItem.formatSize(-5).startsWith("-"));
    }
}
