package app.common;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Joins the parts of a person's name the way the name's script writes them: Western names as
 * "given middle family" (or family first on request), CJK names family name first with no space
 * (Korean with a space). prepare() works out which style a name is in, formatName() joins it.
 */
public class NameJoiner {

    static final int STYLE_WESTERN = 0;
    static final int STYLE_CJK = 1;
    static final int STYLE_KOREAN = 2;

    /** The parts of one name, and the style prepare() found for it. */
    public static class NameParts {
        public String prefix;
        public String givenNames;
        public String middleName;
        public String familyName;
        public String suffix;
        int style = STYLE_WESTERN;

        public NameParts(String prefix, String givenNames, String middleName, String familyName, String suffix) {
            this.prefix = prefix;
            this.givenNames = givenNames;
            this.middleName = middleName;
            this.familyName = familyName;
            this.suffix = suffix;
        }
    }

    private final Locale locale;

    /**
     * The first four arguments are the comma-separated prefixes, last-name prefixes, suffixes and
     * vowels used to split a full name (null: none); locale breaks ties between styles.
     */
    public NameJoiner(String prefixes, String lastNamePrefixes, String suffixes, String vowels, Locale locale) {
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    /** Works out the name's style from the scripts of its parts. */
    public void prepare(NameParts name) {
        String all = join(" ", name.givenNames, name.middleName, name.familyName);
        int style = STYLE_WESTERN;
        for (int i = 0; i < all.length(); ) {
            int cp = all.codePointAt(i);
            i += Character.charCount(cp);
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            if (script == Character.UnicodeScript.HANGUL) {
                style = STYLE_KOREAN;
                break;
            }
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA) {
                style = STYLE_CJK;
            }
        }
        name.style = style;
    }

    /**
     * The name's parts joined. Western names put the given names first when givenNameFirst;
     * includePrefix adds the prefix and suffix. CJK names always put the family name first.
     */
    public String formatName(NameParts name, boolean givenNameFirst, boolean includePrefix) {
        String prefix = includePrefix ? name.prefix : null;
        String suffix = includePrefix ? name.suffix : null;
        switch (name.style) {
            case STYLE_CJK:
                return join("", prefix, name.familyName, name.middleName, name.givenNames, suffix);
            case STYLE_KOREAN:
                return join(" ", prefix, name.familyName, name.middleName, name.givenNames, suffix);
            default:
                if (givenNameFirst) {
                    return join(" ", prefix, name.givenNames, name.middleName, name.familyName, suffix);
                }
                String family = join(" ", prefix, name.familyName);
                String rest = join(" ", name.givenNames, name.middleName, suffix);
                if (family.isEmpty() || rest.isEmpty()) {
                    return family.isEmpty() ? rest : family;
                }
                return family + ", " + rest;
        }
    }

    private static String join(String sep, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (TextUtils.isEmpty(p) || TextUtils.isEmpty(p.trim())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(sep);
            }
            sb.append(p.trim());
        }
        return sb.toString();
    }
}
