package tests.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import app.common.NameJoiner;
import app.util.UserNameUtil;

/**
 * How people's names are shown: full names in the order of their script, initials for avatars,
 * and names split back into first and last.
 */
@RunWith(RobolectricTestRunner.class)
public class NameRulesTest {

    @Test
    public void fullNameFollowsTheScriptOfTheName() {
        assertEquals("Ada Lovelace", UserNameUtil.formatFullName("Ada", "Lovelace"));
        assertEquals("Ada", UserNameUtil.formatFullName("Ada", " "));
        // Chinese names put the family name first, with no space.
        assertEquals("\u738b\u5c0f\u660e", UserNameUtil.formatFullName("\u5c0f\u660e", "\u738b"));
        // Korean too, with a space.
        assertEquals("\uae40 \ubbfc\uc218", UserNameUtil.formatFullName("\ubbfc\uc218", "\uae40"));
    }

    @Test
    public void familyFirstWesternNameTakesAComma() {
        NameJoiner splitter = new NameJoiner(null, null, null, null, Locale.US);
        NameJoiner.NameParts name = new NameJoiner.NameParts("Dr.", "Grace", "B.", "Hopper", "PhD");
        splitter.prepare(name);
        assertEquals("Hopper, Grace B.", splitter.formatName(name, false, false));
        assertEquals("Dr. Grace B. Hopper PhD", splitter.formatName(name, true, true));
    }

    @Test
    public void initialsTakeTheFirstLetterOfEachName() {
        assertEquals("AL", UserNameUtil.buildInitials("ada", "lovelace"));
        assertEquals("A", UserNameUtil.buildInitials("ada", null));
        assertEquals("", UserNameUtil.buildInitials(null, null));
    }

    @Test
    public void namesSplitAtTheFirstWordCommasCountingAsSpaces() {
        assertEquals("John", UserNameUtil.getFirstName("John Smith Jr"));
        assertEquals("Smith Jr", UserNameUtil.getLastName("John Smith Jr"));
        assertEquals("Smith", UserNameUtil.getFirstName("Smith, John"));
        assertEquals("Cher", UserNameUtil.getFirstName("Cher"));
        assertEquals("", UserNameUtil.getLastName("Cher"));
    }
}
