package app;

/** Service-request states: 10 and 20 are open (new, in progress), 30 and 40 closed; anything else is not a state of a request. */
public final class SrStatusUtil {
    private SrStatusUtil() {
    }

    public static boolean isValidSrStatus(int status) {
        return status == 10 || status == 20 || status == 30 || status == 40;
    }
}
