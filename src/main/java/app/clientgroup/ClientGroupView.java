package app.clientgroup;

import app.mvp.BaseView;

/** A screen of the people and profile editors: shows a busy state while its request runs. */
public interface ClientGroupView extends BaseView {
}
