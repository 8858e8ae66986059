package interactor;

import app.meet.ResultCallback;
import app.model.Account2;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;
import app.core.ClientFactory;
import java.util.Arrays;

/** Reads the user's storage and meeting quotas through the core client. */
public class QuotaInteractor {
    /** What the user has used of the plan's limits; a limit of 0 means unlimited. */
    public static class Quotas {
        public final long storageUsed;
        public final long storageLimit;
        public final int meetMinutesUsed;
        public final int meetMinutesLimit;

        public Quotas(long storageUsed, long storageLimit, int meetMinutesUsed, int meetMinutesLimit) {
            this.storageUsed = storageUsed;
            this.storageLimit = storageLimit;
            this.meetMinutesUsed = meetMinutesUsed;
            this.meetMinutesLimit = meetMinutesLimit;
        }
    }

    public void fetchQuotas(Account2 user, ResultCallback<Quotas> callback) {
        ApiRequest req = new ApiRequest("RETRIEVE_PROPERTY");
        req.setObjectId(user.getUserId());
        req.addParam("properties", Arrays.asList("storage_used", "storage_limit",
                "meet_minutes_used", "meet_minutes_limit"));
        ClientFactory.getApiClient().send(req, (resp, id) -> {
            if (!resp.isSuccess()) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                return;
            }
            ResponseData d = resp.getData();
            callback.onCompleted(new Quotas(d.getLong("storage_used"), d.getLong("storage_limit"),
                    d.getInt("meet_minutes_used"), d.getInt("meet_minutes_limit")));
        });
    }
}
