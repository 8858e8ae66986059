package text;

/** A title as one line of an input: runs of white space (new lines, tabs) become one space, ends trimmed. */
public final class TextFormatter {
    private TextFormatter() {
    }

    public static String format(String text) {
        return text == null ? "" : text.replaceAll("\\s+", " ").trim();
    }
}
