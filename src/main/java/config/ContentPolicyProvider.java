package config;

import policy.ContentPolicy;

/** The content policy in force for the signed-in organization; null while none is set. */
public final class ContentPolicyProvider {
    private static volatile ContentPolicy policy;

    private ContentPolicyProvider() {
    }

    public static ContentPolicy getPolicy() {
        return policy;
    }
}
