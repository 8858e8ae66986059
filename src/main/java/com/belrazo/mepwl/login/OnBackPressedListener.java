package com.belrazo.mepwl.login;

/**
 * The "find my portal" host: walks back through its own pages (instead of the plain back press),
 * and goes from the retrieve page to the portal details of the email or phone given.
 */
public interface OnBackPressedListener extends PortalUrlHelpContract.IView {
    /** Goes back one page; false when there was none to go back to. */
    boolean navigateBack();

    void showRetrievePortalUrl();

    void showPortalDetails(String email, String domain, boolean isSamlSSO);

    @Override
    default void onPortalUrlRequested(String domain, String emailOrPhone, boolean isPhone) {
        showPortalDetails(emailOrPhone, domain, false);
    }
}
