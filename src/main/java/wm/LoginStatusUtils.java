package wm;

import android.text.TextUtils;

import app.model.SsoOption;

/**
 * How a portal lets people sign in, from its SSO option:
 * 0 no SSO (email or phone and password);
 * 1 SSO for its own staff (internal IdP), password for clients;
 * 2 SSO for clients (client IdP), password for staff;
 * 3 one IdP for everybody: the sign-in goes straight to it;
 * 4 SSO for both, each through its own IdP.
 */
public final class LoginStatusUtils {
    public static final int NONE = 0;
    public static final int INTERNAL_ONLY = 1;
    public static final int CLIENT_ONLY = 2;
    public static final int SINGLE_IDP = 3;
    public static final int INTERNAL_AND_CLIENT = 4;

    private LoginStatusUtils() {
    }

    public static int getStatus(SsoOption option) {
        if (option == null) {
            return NONE;
        }
        boolean internal = !TextUtils.isEmpty(option.internalIdpId);
        boolean client = !TextUtils.isEmpty(option.clientIdpId);
        if (internal && client) {
            return option.internalIdpId.equals(option.clientIdpId) ? SINGLE_IDP : INTERNAL_AND_CLIENT;
        } else if (internal) {
            return INTERNAL_ONLY;
        } else if (client) {
            return CLIENT_ONLY;
        }
        return NONE;
    }

    public static int getSamlSsoType(SsoOption option) {
        return getStatus(option);
    }

    public static int getSsoType(SsoOption option) {
        return getStatus(option);
    }

    public static int getLoginType(SsoOption option) {
        return getStatus(option);
    }

    public static int loginTypeOf(SsoOption option) {
        return getStatus(option);
    }

    public static int resolveLoginType(SsoOption option) {
        return getStatus(option);
    }
}
