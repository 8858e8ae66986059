package tests.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.links.PhoneNumberChecker;
import app.util.PhoneFormatter;
import app.util.UrlPreview;

/** A message's single link is found in its usual form; phone numbers are checked and shown internationally. */
@RunWith(RobolectricTestRunner.class)
public class LinkAndPhoneRulesTest {

    @Test
    public void onlyASingleLinkIsPreviewed() {
        assertEquals("https://example.com/Path", UrlPreview.findFirstUrl("see HTTPS://Example.COM/Path today"));
        assertEquals("", UrlPreview.findFirstUrl("http://a.com and http://b.com"));
        assertEquals("", UrlPreview.findFirstUrl("no link here"));
    }

    @Test
    public void phoneNumbersAreValidatedAndFormatted() {
        assertEquals("+1 650-253-0000", PhoneFormatter.formatPhoneNumber("+16502530000"));
        assertEquals("12345", PhoneFormatter.formatPhoneNumber("12345"));
        assertTrue(PhoneNumberChecker.isValid("+16502530000"));
        assertFalse(PhoneNumberChecker.isValid("+1650"));
        assertFalse(PhoneNumberChecker.isValid(null));
    }
}
