package tl;

import app.model.SsoOption;
import app.store.SsoDataStore;
import base.ApplicationProvider;

/** Reads the SSO option kept on the device (SsoDataStore) without waiting. */
public final class LocalSsoStore {
    private LocalSsoStore() {
    }

    public static SsoOption readLocalSsoOptions() {
        // Nothing kept yet reads as no SSO configured.
        SsoOption stored = SsoDataStore.read(ApplicationProvider.getContext());
        return stored != null ? stored : new SsoOption();
    }
}
