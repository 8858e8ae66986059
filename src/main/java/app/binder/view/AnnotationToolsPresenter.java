/*
 * Presenter for the annotation tool bar, attached with a Context and bound to an
 * AnnotationToolsView.
 */
package app.binder.view;

import android.content.Context;

import tools.ToolItem;

import java.util.List;

import app.mvp.Presenter;

public interface AnnotationToolsPresenter extends Presenter<AnnotationToolsView, Context> {
    List<ToolItem> getActiveTools();
}
