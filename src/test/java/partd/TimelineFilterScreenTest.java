package partd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.chatsearch.SearchFilterData;
import app.config.IdRes;
import chatsearch.FilterContract;
import chatsearch.FilterActivity;

/**
 * D1: the timeline's filter screen, opened the way the timeline opens it, edits the filter it was
 * given and sends the edited filter back; backing out sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineFilterScreenTest {

    @Test
    public void checkedUnreadComesBackFromTheFilterScreen() {
        FilterContract contract = new FilterContract();
        SearchFilterData filter = new SearchFilterData();
        filter.setGroupChecked(true);
        Intent intent = contract.createIntent(RuntimeEnvironment.getApplication(), filter);
        FilterActivity activity = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();

        assertFalse(activity.findViewById(IdRes.btn_apply).isEnabled());
        activity.findViewById(IdRes.filter_unread).performClick();
        activity.findViewById(IdRes.btn_apply).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        SearchFilterData back = contract.parseResult(shadow.getResultCode(), shadow.getResultIntent());
        assertTrue(back.isUnreadChecked());
        assertTrue(back.isGroupChecked());
        assertFalse(back.isDirectChecked());
        assertFalse(back.canSearch());
    }

    @Test
    public void backingOutGivesNoFilter() {
        assertNull(new FilterContract().parseResult(Activity.RESULT_CANCELED, new Intent()));
        assertEquals(null, new FilterContract().parseResult(Activity.RESULT_OK, null));
    }
}
