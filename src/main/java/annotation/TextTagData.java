package annotation;

/**
 * Style of a text annotation on a page, changed in place by the text style popup.
 */
public class TextTagData {
    public String text;
    public int fontColor = 0xff202020;
    public int strokeColor;
    public float fontSize = 14;
    public String fontName;
    public boolean bold;
    public boolean italic;

    @Override
    public String toString() {
        return "TextTagData{text=" + text + ", fontColor=" + Integer.toHexString(fontColor)
                + ", strokeColor=" + Integer.toHexString(strokeColor) + ", fontSize=" + fontSize
                + ", fontName=" + fontName + ", bold=" + bold + ", italic=" + italic + "}";
    }
}
