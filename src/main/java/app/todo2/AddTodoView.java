package app.todo2;

import app.mvp.BaseView;

public interface AddTodoView extends BaseView {
    /**
     * Called after hideProgress, once every follow-up call has returned.
     */
    void onFinished();
}
