package tests.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;

import app.chatsearch.ChatGroupsState;
import app.chatsearch.SearchFilterData;
import app.chatsearch.UpdateBy;

/**
 * The timeline filter's rules. A checked option of a hidden section never blocks the
 * search, unread always does; the filter survives the trip to the filter screen and back.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineFilterRulesTest {

    @Test
    public void hiddenSectionsDoNotBlockSearch() {
        SearchFilterData filter = new SearchFilterData(false);
        filter.setClientChecked(true);
        assertTrue(filter.canSearch());
        filter.setDirectChecked(true);
        assertFalse(filter.canSearch());
        filter.clearFilters();
        assertTrue(filter.canSearch());
        filter.setUnreadChecked(true);
        assertFalse(filter.canSearch());
        assertEquals("[unread=true]", copyOf(filter, false, false).toString());
    }

    @Test
    public void filterSurvivesTheFilterScreen() {
        SearchFilterData filter = new SearchFilterData(true, false);
        filter.setFlowChecked(true);
        filter.setInternalChecked(true);
        Parcel parcel = Parcel.obtain();
        filter.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SearchFilterData back = SearchFilterData.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(filter, back);
        assertEquals(filter.hashCode(), back.hashCode());
        assertFalse(back.isConversationTypeEnabled());
        assertTrue(back.isFlowChecked());
    }

    @Test
    public void searchStateCountsOnlyServerUpdates() {
        UpdateBy by = new UpdateBy();
        ChatGroupsState state = new ChatGroupsState(new SearchFilterData(), "", by, new LinkedHashMap<>(), false);
        assertFalse(state.isUpdatedByServer());
        assertTrue(state.isEmptyResult());
        by.resetUpdate(UpdateBy.UPDATE_BY_SERVER);
        assertTrue(state.isUpdatedByServer());
        assertFalse(state.hasSearchKey());
    }

    private static SearchFilterData copyOf(SearchFilterData f, boolean member, boolean conversation) {
        return new SearchFilterData(member, conversation, f.isUnreadChecked(), f.isClientChecked(),
                f.isInternalChecked(), f.isDirectChecked(), f.isGroupChecked(), f.isFlowChecked());
    }
}
