package cf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.common.PendingTask;
import app.links.GroupJoinHandler;
import app.core.AppContext;

import app.config.AppServices;
import app.config.FeatureFlags;
import java.util.Locale;
import com.talmelor.summitven.R;

/**
 * The app build's feature switches the sign-in and link screens read: portals, several accounts,
 * and which service domains this build accepts (the configured default domain and its sub-domains).
 */
public final class FeatureUtils {
    private static boolean portalEnabled = true;
    private static boolean multiAccountEnabled;
    private static boolean m0Enabled;
    private static boolean clientBuild;
    private static boolean logoEnabled = true;

    private FeatureUtils() {
    }

    /** The sign-in screen lets the user find and pick a portal. */
    public static boolean isPortalEnabled() {
        return portalEnabled;
    }

    /** The M0 (site name) sign-in path. */
    public static boolean isM0Enabled() {
        return m0Enabled;
    }

    public static boolean isMultiAccountSupported() {
        return AppServices.isMultiDomainEnabled();
    }

    public static boolean isMultiAccountEnabled() {
        return multiAccountEnabled && isMultiAccountSupported();
    }

    public static boolean isMultiAccountEnabled(Context context) {
        return isMultiAccountEnabled();
    }

    public static boolean isMultiAccount() {
        return isMultiAccountEnabled();
    }

    /** The SDK features are available once the host has configured the services. */
    public static boolean isSupported() {
        return AppServices.isAvailable();
    }

    /** A build for a portal's clients (one portal, no sign-up from links). */
    public static boolean isClientBuild() {
        return clientBuild;
    }

    /** Features tied to a signed-in portal user. */
    public static boolean isFeatureEnabled() {
        return AppServices.isLoggedIn();
    }

    public static boolean isFeatureEnabled(Context context) {
        return isFeatureEnabled();
    }

    public static boolean isLogoEnabled() {
        return logoEnabled;
    }

    public static boolean isMeetEnabled() {
        return FeatureFlags.isMeetingEnabled();
    }

    /** The portal this app is on (its links are joined in place; another portal's go through its account). */
    public static boolean isPrivateDomain(String domain) {
        return !TextUtils.isEmpty(domain) && domain.equalsIgnoreCase(FeatureFlags.domain());
    }

    /** The domain is the build's service domain or a sub-domain of it, or a portal under its portal suffix. */
    public static boolean isDomainSuffixMatched(Context context, String domain) {
        return !TextUtils.isEmpty(domain) && (matchesSuffix(domain, FeatureFlags.defaultDomain())
                || context != null && domain.toLowerCase(Locale.ROOT).endsWith(context.getString(R.string.moxo_domain_suffix)));
    }

    /** Links are followed for the service domain and, once signed in, for the current portal. */
    public static boolean isDomainAllowed(Context context, String domain) {
        if (isDomainSuffixMatched(context, domain)) {
            return true;
        }
        return AppServices.isLoggedIn() && domain != null && domain.equalsIgnoreCase(FeatureFlags.domain());
    }

    private static boolean matchesSuffix(String domain, String base) {
        if (TextUtils.isEmpty(base)) {
            return false;
        }
        String d = domain.toLowerCase(Locale.ROOT);
        String b = base.toLowerCase(Locale.ROOT);
        return d.equals(b) || d.endsWith("." + b);
    }

    /**
     * Carries out a pending task once signed in: a business card's token opens the conversation with
     * the card's member; a link opens in this app.
     */
    public static void handlePendingTask(PendingTask task) {
        if (task != null && task.getType() == PendingTask.TYPE_BUSINESS_CARD) {
            task.setHandled(true);
            GroupJoinHandler.joinByToken(task.getToken(), new GroupJoinHandler.GroupJoinCallback() {
                @Override
                public void onSuccess(String boardId) {
                    AppServices.launchBinder(boardId, 0, null);
                }

                @Override
                public void onFailure(int status) {
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onStop() {
                }

                @Override
                public void onAlreadyJoined() {
                }
            });
        } else if (task != null && task.getUri() != null) {
            task.setHandled(true);
            openInApp(task.getUri());
        }
    }

    /** Opens the app link (its "uri") a sign-up started from, once signed in. */
    public static void handleAppLink(Bundle appLink) {
        Object uri = appLink != null ? appLink.get("uri") : null;
        if (uri != null) {
            openInApp(Uri.parse(uri.toString()));
        }
    }

    private static void openInApp(Uri uri) {
        Context context = AppContext.getContext();
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
