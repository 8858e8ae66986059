/*
 * View that receives the pages of a file as a list.
 */
package app.binder.view;

import java.util.List;

import app.model.Page;
import app.mvp.BaseView;

public interface PageView extends BaseView {

    void setListItems(List<Page> items);
}
