package signing;

/**
 * The kinds of element a page can carry: the sign fields placed for signers (60 signature, 70
 * initials, 80 date, 90 text, 100 check box, as the page screen's drag types make them) and
 * everything else (drawings, images, notes).
 */
public final class ElementUtils {
    private ElementUtils() {
    }

    public static boolean isSignElement(int type) {
        return type == 60 || type == 70 || type == 80 || type == 90 || type == 100;
    }
}
