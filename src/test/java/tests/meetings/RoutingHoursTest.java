package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import app.availability.RoutingWeekday;
import app.availability.TimeSlot;

/**
 * Availability hours are edited on a copy of each weekday and saved only when they changed;
 * a closed day is the same whatever slots it kept, an open day differs with its slots.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingHoursTest {

    @Test
    public void editingACopyLeavesTheSavedDayAlone() {
        RoutingWeekday saved = new RoutingWeekday(1,
                Arrays.asList(new TimeSlot("090000", "120000"), new TimeSlot("130000", "170000")), false);
        RoutingWeekday edited = saved.clone();
        assertEquals(saved, edited);
        assertNotSame(saved.getSlots().get(0), edited.getSlots().get(0));

        edited.getSlots().get(1).setEndTime("180000");
        assertNotEquals(saved, edited);
        assertEquals("170000", saved.getSlots().get(1).getEndTime());
    }

    @Test
    public void closedDaysIgnoreTheirSlots() {
        RoutingWeekday a = new RoutingWeekday(3, Collections.singletonList(new TimeSlot("090000", "100000")), true);
        RoutingWeekday b = new RoutingWeekday(3, null, true);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
    }

    @Test
    public void aSlotMustStartBeforeItEnds() {
        assertEquals(0, new TimeSlot("090000", "100000").errorType());
        assertEquals(1, new TimeSlot("100000", "090000").errorType());
        TimeSlot overlapping = new TimeSlot("090000", "100000");
        overlapping.setOverlap(true);
        assertEquals(2, overlapping.errorType());
    }
}
