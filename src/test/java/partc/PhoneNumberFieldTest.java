package partc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import phone.PhoneNumber;

/** The phone field sign-in reads: E.164 split by calling code, validity, and the watcher. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberFieldTest {
    @Test
    public void e164RoundTripsAcrossCallingCodeLengths() {
        EditPhoneNumberView view = new EditPhoneNumberView(RuntimeEnvironment.getApplication());
        for (String e164 : new String[] {"+14155550123", "+447911123456", "+353851234567"}) {
            view.setE164PhoneNumber(e164);
            assertTrue(e164, view.isValidNumber());
            assertEquals(e164, view.getE164Number());
        }
        view.setE164PhoneNumber("+447911123456");
        assertEquals(44, view.getPhoneNumber().getCountryCode());
    }

    @Test
    public void invalidNumbersGiveNoE164() {
        EditPhoneNumberView view = new EditPhoneNumberView(RuntimeEnvironment.getApplication());
        view.setE164PhoneNumber("+1555");
        assertFalse(view.isValidNumber());
        assertEquals("", view.getE164Number());
        view.setE164PhoneNumber("+1234567890123456");
        assertFalse("more than 15 digits", view.isValidNumber());
    }

    @Test
    public void watcherHearsEachEdit() {
        EditPhoneNumberView view = new EditPhoneNumberView(RuntimeEnvironment.getApplication());
        List<PhoneNumber> heard = new ArrayList<>();
        view.setPhoneNumberWatcher(heard::add);
        view.setE164PhoneNumber("+14155550123");
        assertEquals(new PhoneNumber(1, "4155550123"), heard.get(heard.size() - 1));
    }
}
