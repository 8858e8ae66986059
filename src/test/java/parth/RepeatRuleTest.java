package parth;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.ui.vo.RepeatEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import core.ICalFactory;

/**
 * H1: a meeting's repeat choice (every 2 weeks on Monday and Wednesday until a date) goes to the
 * server as an RRULE and comes back as the same choice when the meeting is edited.
 */
@RunWith(RobolectricTestRunner.class)
public class RepeatRuleTest {

    @Test
    public void weeklyRepeatRoundTripsThroughTheRRule() {
        RepeatEntity repeat = new RepeatEntity(RepeatEntity.FREQ_WEEKLY, RepeatEntity.END_ON_DATE);
        repeat.setInterval(2);
        repeat.setSelectDays(Arrays.asList("Monday", "Wednesday"));
        Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        end.clear();
        end.set(2027, Calendar.JANUARY, 31, 23, 59, 59);
        repeat.setEndDate(end.getTime());

        ICalFactory factory = new ICalFactory();
        String rrule = factory.getRepeatConverter().toRRule(repeat);
        assertEquals("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;UNTIL=20270131T235959Z", rrule);

        RepeatEntity back = factory.getConverter().fromRule("RRULE:" + rrule);
        assertEquals(RepeatEntity.FREQ_WEEKLY, back.getFreqType());
        assertEquals(2, back.getInterval());
        assertEquals(Arrays.asList("Monday", "Wednesday"), back.getSelectDays());
        assertEquals(RepeatEntity.END_ON_DATE, back.getEndType());
        assertEquals(end.getTime(), back.getEndDate());
    }

    @Test
    public void noRepeatIsNoRule() {
        ICalFactory factory = new ICalFactory();
        assertEquals("", factory.getRRuleConverter().formatRRule(new RepeatEntity(0, 4)));
        assertEquals(RepeatEntity.FREQ_NEVER, factory.getRRuleConverter().parseRRule("").getFreqType());
    }
}
