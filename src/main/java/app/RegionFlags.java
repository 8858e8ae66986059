package app;

/**
 * Features turned on per region of the org (2 public, 4 internal, 8 China) and for the SDK build
 * (16: invites through the host app), as a bit mask.
 */
public final class RegionFlags {
    private static int flags = 2 | 4 | 8;

    private RegionFlags() {
    }

    public static boolean isEnabled(int flag) {
        return (flags & flag) == flag;
    }

    public static void setEnabled(int flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
    }
}
