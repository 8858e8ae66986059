package core;

import java.util.concurrent.CopyOnWriteArrayList;

import app.meet.ResultCallback;
import app.model.Account2;
import interactor.QuotaInteractor;

/** Keeps the user's last fetched quotas and tells its listeners whenever they change. */
public class QuotaManager {
    public interface QuotaListener {
        void onQuotasUpdated(QuotaInteractor.Quotas quotas);
    }

    private final QuotaInteractor interactor = new QuotaInteractor();
    private final CopyOnWriteArrayList<QuotaListener> listeners = new CopyOnWriteArrayList<>();
    private QuotaInteractor.Quotas quotas;

    public void fetchQuotas(Account2 user, ResultCallback<QuotaInteractor.Quotas> callback) {
        interactor.fetchQuotas(user, new ResultCallback<QuotaInteractor.Quotas>() {
            @Override
            public void onCompleted(QuotaInteractor.Quotas result) {
                quotas = result;
                callback.onCompleted(result);
                for (QuotaListener l : listeners) {
                    l.onQuotasUpdated(result);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    public void addQuotaListener(QuotaListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeQuotaListener(QuotaListener listener) {
        listeners.remove(listener);
    }
}
