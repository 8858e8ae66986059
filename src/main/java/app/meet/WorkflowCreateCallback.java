/*
 * Completes the workflow step of a binder creation. It holds the caller's callback and the created
 * binder, and hands that binder to the callback on success and on error alike. A failed workflow
 * request is only logged and never turns an already created binder into an error.
 */
package app.meet;

import app.model.UserBinder;
import app.model.Workflow;

import com.belrazo.util.Log;

class WorkflowCreateCallback implements ResultCallback<Workflow> {
    final UserBinderInteractorImpl outer;
    final ResultCallback callback;
    final UserBinder binder;

    WorkflowCreateCallback(UserBinderInteractorImpl outer,
                           ResultCallback callback,
                           UserBinder binder
    ) {
        this.outer = outer;
        this.callback = callback;
        this.binder = binder;
    }

    @Override
    public void onSuccess(Workflow workflow2) {
        Log.d("UserBindersInteractorImpl", "createWorkflow: success");
        if (callback != null) {
            callback.onSuccess(binder);
        }
    }

    @Override
    public void onError3(int errorCode, String errorMsg) {
        Log.e("UserBindersInteractorImpl", "createWorkflow: errorCode={}, message={}", errorCode, errorMsg);
        if (callback != null) {
            callback.onSuccess(binder);
        }
    }
}
