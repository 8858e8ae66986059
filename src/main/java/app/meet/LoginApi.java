package app.meet;

import android.text.TextUtils;

import app.core.ClientFactory;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/**
 * The sign-in side of the service as the account pages call it: a verification code sent to an
 * email (setPermission) or a phone (setRole), and the account deleted once its code checks out
 * (deleteGroup). Kept apart from GroupApi, whose members of the same names act on boards.
 */
public class LoginApi {

    public void setPermission(String domain, String userId, String email, String region, int purpose, ResultCallback<Void> callback) {
        answer(ClientFactory.getApiClient().send(new ApiRequest("SEND_VERIFICATION_EMAIL").addParam("email", email)
                .addParam("purpose", purpose), null), callback);
    }

    public void setRole(String domain, String userId, String phone, String region, int purpose, ResultCallback<Void> callback) {
        answer(ClientFactory.getApiClient().send(new ApiRequest("SEND_VERIFICATION_SMS").addParam("phone_number", phone)
                .addParam("purpose", purpose), null), callback);
    }

    /** Deletes the signed-in account after checking the code sent to its email or phone. */
    public void deleteGroup(String email, String phone, String code, ResultCallback<Void> callback) {
        ApiRequest verify = new ApiRequest("VERIFY_CODE").addParam("code", code);
        if (!TextUtils.isEmpty(email)) {
            verify.addParam("email", email);
        } else {
            verify.addParam("phone_number", phone);
        }
        ApiResponse checked = ClientFactory.getApiClient().send(verify, null);
        if (!checked.isSuccess()) {
            answer(checked, callback);
            return;
        }
        boolean byPhone = TextUtils.isEmpty(email);
        answer(ClientFactory.getApiClient().send(new ApiRequest("DELETE_ACCOUNT")
                .addParam(byPhone ? "phone_number" : "email", byPhone ? phone : email), null), callback);
    }

    private static void answer(ApiResponse resp, ResultCallback<Void> callback) {
        if (resp.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        }
    }
}
