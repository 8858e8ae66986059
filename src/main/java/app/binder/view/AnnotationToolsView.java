/*
 * View side that receives the tool list the presenter pushes.
 */
package app.binder.view;

import tools.ToolItem;

import java.util.List;

import app.mvp.BaseView;

public interface AnnotationToolsView extends BaseView {
    void setActiveTools(List<ToolItem> items);
}
