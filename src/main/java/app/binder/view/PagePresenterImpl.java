/*
 * Holds a file from attach and a view from bindView, and hands the file's pages to the view at
 * bind time. attach must come first, or bindView shows nothing. detach drops only the view, and
 * release does nothing.
 */
package app.binder.view;

import app.model.BinderFile;
import app.model.Page;

import java.util.List;

public class PagePresenterImpl implements PagePresenter {

    private PageView view;
    private BinderFile file;

    @Override
    public void bindView(PageView view) {
        this.view = view;
        if (file != null) {
            List<Page> list = file.getPages();
            this.view.setListItems(list);
        }
    }

    @Override
    public void release() {

    }

    @Override
    public void detach() {
        this.view = null;
    }

    @Override
    public void attach(BinderFile file) {
        this.file = file;
    }
}
