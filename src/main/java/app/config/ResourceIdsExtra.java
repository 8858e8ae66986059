/*
 * Holds four more literal int constants that reuse the RES_A to RES_D names from ResourceIds, each
 * above every literal there, so callers must name the class to pick one.
 */
package app.config;

/**
 * Further resource identifiers.
 */
public final class ResourceIdsExtra {
    
    public static final int RES_A = 2131296256;
    public static final int RES_B = 2131296257;
    public static final int RES_C = 2131296258;
    public static final int RES_D = 2131296261;
}
