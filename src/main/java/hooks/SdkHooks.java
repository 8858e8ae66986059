package hooks;

import thirdparty.ThirdPartyActions;

/**
 * What an app embedding the SDK hands in: a delegate given to the services the chat makes, and a
 * third-party handler that sees each pre-action (a bot button, a form) before it runs.
 */
public final class SdkHooks {
    private static volatile Object delegate;
    private static volatile ThirdPartyActions thirdPartyActions;

    private SdkHooks() {
    }

    public static Object getDelegate() {
        return delegate;
    }

    public static void setDelegate(Object d) {
        delegate = d;
    }

    public static ThirdPartyActions getThirdPartyActions() {
        return thirdPartyActions;
    }
}
