package app.meet;

import app.api.ApiClient;
import app.api.LocalService;
import app.core.ClientFactory;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import com.belrazo.mepsdk.account.AccountManager;

/** Signs people up and in on a fresh stand-in service, the way the app's requests do. */
public final class ServiceTestAccounts {
    private ServiceTestAccounts() {
    }

    /** A new, empty service behind the app's client. */
    public static ApiClient freshService() {
        LocalService.reset();
        // A screen an earlier test left resumed (never paused) is no longer in front.
        app.core.AppContext.setCurrentActivity(null);
        app.util.TaskQueue.getInstance().getQueue().clear();
        // A page screen an earlier test left open (never destroyed) keeps its sign stage.
        annotation.AnnotationManager.getInstance().setSignStage(0);
        // The portal an earlier test signed in to is no longer chosen.
        app.config.FeatureFlags.setDomain(null);
        try {
            // The app's client delegate saw an earlier test's user online; this one's is not yet.
            java.lang.reflect.Field state = livechat.ClientDelegate.class.getDeclaredField("userState");
            state.setAccessible(true);
            state.set(app.config.AppServices.getClientDelegate(), null);
            // The app's client is made anew on the new service.
            java.lang.reflect.Field app = ClientFactory.class.getDeclaredField("client");
            app.setAccessible(true);
            app.set(null, null);
            // The registry keeps the interactor made on the client of an earlier test.
            java.lang.reflect.Field cached = ServiceRegistry.class.getDeclaredField("userBinders");
            cached.setAccessible(true);
            cached.set(ServiceRegistry.INSTANCE, null);
            // The session keeps the org read through an earlier test's client.
            java.lang.reflect.Field org = SessionManager.class.getDeclaredField("org");
            org.setAccessible(true);
            org.set(SessionManager.getInstance(), null);
            // WorkManager keeps the app of the test that first used it; it starts again in this test's app.
            java.lang.reflect.Field work = androidx.work.impl.WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            work.setAccessible(true);
            work.set(null, null);
            // The accounts an earlier test signed in to are no longer on the device.
            java.lang.reflect.Field accounts = AccountManager.class.getDeclaredField("accounts");
            accounts.setAccessible(true);
            ((java.util.Map<?, ?>) accounts.get(AccountManager.getInstance())).clear();
            java.lang.reflect.Field current = AccountManager.class.getDeclaredField("current");
            current.setAccessible(true);
            current.set(AccountManager.getInstance(), null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return ClientFactory.getApiClient();
    }

    public static ApiResponse signUp(ApiClient client, String email, String password, String first, String last) {
        ApiRequest req = new ApiRequest("SIGN_UP");
        req.addParam("email", email);
        req.addParam("password", password);
        req.addParam("first_name", first);
        req.addParam("last_name", last);
        return client.send(req, null);
    }

    public static ApiResponse signIn(ApiClient client, String email, String password) {
        ApiRequest req = new ApiRequest("LOGIN");
        req.addParam("email", email);
        req.addParam("password", password);
        return client.send(req, null);
    }

    public static ApiResponse signOut(ApiClient client) {
        return client.send(new ApiRequest("LOGOUT"), null);
    }
}
