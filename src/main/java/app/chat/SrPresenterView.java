/*
 * View contract for receiving open, closed or all requests as lists of BinderFile.
 */
package app.chat;

import app.model.BinderFile;

import java.util.List;

import app.mvp.BaseView;

public interface SrPresenterView extends BaseView {
    void showOpenSrs(List<BinderFile> openSrs);
    void showClosedSrs(List<BinderFile> closedSrs);
    void showAllSrs(List<BinderFile> allSr);
}
