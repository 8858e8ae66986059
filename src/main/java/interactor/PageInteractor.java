package interactor;

import java.util.List;

import app.meet.ResultCallback;
import app.model.Element2;
import app.model.Page;

/** Works on one page of a board: set the page, then read the annotation elements drawn on it. */
public interface PageInteractor {
    /** The page to work on; the listener (may be null) is told when its elements change. */
    void setPage(Page page, ResultCallback<List<Element2>> listener);

    /** Reads the page's elements now and hands them to the callback. */
    void subscribeElements(ResultCallback<List<Element2>> callback);
}
