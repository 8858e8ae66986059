package mvp;

import app.mvp.Presenter;

/**
 * Supplies the channel picker: initialize takes no input, start begins the screen, attachView
 * lists the channels.
 */
public interface SelectChannelPresenter extends Presenter<SelectChannelView, Void> {
    void initialize(Void args);

    void start();
}
