package tests.meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.ApiClient;
import app.availability.AvailabilityViewModel;
import app.availability.RoutingWeekday;
import app.availability.TimeSlot;
import app.meet.ServiceTestAccounts;

/** Rules: Save only for a real, valid change; added slots follow the last one and stop at midnight. */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityRulesTest {

    @Test
    public void saveNeedsAValidChange() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw-a", "Ann", "A").isSuccess());
        AvailabilityViewModel vm = new AvailabilityViewModel();
        vm.load();
        assertFalse(vm.canSave());

        vm.setDuration(10);
        assertTrue(vm.canSave());

        List<RoutingWeekday> week = new ArrayList<>(vm.getWeekDays());
        week.set(2, new RoutingWeekday(2, Arrays.asList(new TimeSlot("090000", "120000"), new TimeSlot("110000", "150000")), false));
        vm.setWeekDays(week);
        assertFalse("overlapping ranges", vm.canSave());
        assertEquals(2, vm.getWeekDays().get(2).getSlots().get(1).errorType());
    }

    @Test
    public void addedSlotsFollowTheLastAndStopAtMidnight() {
        AvailabilityViewModel vm = new AvailabilityViewModel();
        List<TimeSlot> slots = new ArrayList<>();
        slots.add(new TimeSlot("090000", "170000"));
        TimeSlot next = vm.addTimeSlot(slots);
        assertEquals("180000", next.getStartTime());
        assertEquals("190000", next.getEndTime());
        slots.add(new TimeSlot("220000", "233000"));
        assertNull(vm.addTimeSlot(slots));
    }
}
