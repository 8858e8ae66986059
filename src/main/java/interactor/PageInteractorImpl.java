package interactor;

import java.util.List;

import app.filelist.FileManager;
import app.meet.ResultCallback;
import app.model.Element2;
import app.model.Page;

/** PageInteractor over the core client: the page's elements are the board's elements on that page. */
public class PageInteractorImpl implements PageInteractor, FileManager {
    private Page page;
    private ResultCallback<List<Element2>> listener;

    @Override
    public void setPage(Page page, ResultCallback<List<Element2>> listener) {
        this.page = page;
        this.listener = listener;
    }

    @Override
    public void subscribeElements(ResultCallback<List<Element2>> callback) {
        if (page == null) {
            if (callback != null) callback.onError3(404, "no page");
            return;
        }
        List<Element2> elements = getPageAnnotations(page);
        if (callback != null) callback.onSuccess(elements);
        if (listener != null) listener.onSuccess(elements);
    }
}
