/*
 * Presents the pages of the current meeting in a PagerView. initialize takes the folder, file and
 * page from PagerArgs; when MeetSession has a meeting, it also registers as page listener on that
 * meeting's MeetController and adopts the meeting's current page. It creates one
 * BoardEventSubscriber for the folder, which reselects the current page whenever page sharing
 * switches. attachView then stores the view and loads the items through bindPages and reload2.
 * release tears the subscriber down, so a later initialize builds a new one.
 */
package app.melrovio;

import app.core.ClientFactory;

import app.meet.BoardEventSubscriber;
import app.meet.MeetController;
import app.meet.ResultCallback;

import app.model.BinderFile;
import app.model.Item;
import app.model.Page;

import com.belrazo.meetsdk.MeetSession;

import com.belrazo.binder.ui.pager.PagerArgs;
import com.belrazo.binder.ui.pager.PagerPresenter;
import com.belrazo.binder.ui.pager.PagerView;
import com.belrazo.util.Log;

import java.util.List;

public class MeetPagerPresenter extends PagerPresenter
        implements MeetController.PageListener {
    static final String LOG_TAG = "c";
    /**
     * Stays null when initialize found no meeting, and reload2 then delivers nothing.
     */
    private MeetController pageDataSource;
    private BoardEventSubscriber pageSharingController;

    @Override
    public void release() {
        Log.d(LOG_TAG, "cleanup");
        super.release();
        if (pageSharingController != null) {
            pageSharingController.cleanup();
            pageSharingController = null;
        }
    }

    @Override
    public void initialize(PagerArgs value) {
        Log.d(LOG_TAG, "MeetPagerPresenterImpl->initialize value=" + value + " MeetPagerPresenterImpl");
        folder = value.getFolder();
        if (folder == null || folder.getId() == null) {
            Log.e(LOG_TAG, "MeetPagerPresenterImpl->initialize binderId is null!");
        }
        currentFile = value.getCurrentFile();
        currentPage = value.getCurrentPage();
        if (MeetSession.getInstance().getMeet() != null) {
            pageDataSource = MeetSession.getInstance().getMeet().getController();
            // Removing before adding means a repeated initialize does not depend on how
            // addPageListener treats a listener that is already registered.
            pageDataSource.removePageListener(this);
            pageDataSource.addPageListener(this);
            // While a meeting runs, its current page replaces the one from PagerArgs.
            currentPage = pageDataSource.getCurrentMeetInfo();
        }
        // The subscriber is built once and reused by repeated initialize calls until release
        // clears it.
        if (pageSharingController == null) {
            pageSharingController = new BoardEventSubscriber(ClientFactory.getApiClient(), folder.getId());
            pageSharingController.setPageListener(new BoardEventSubscriber.PageSharingListener() {
                @Override
                public void onLaserPointCleared(String user) {

                }

                @Override
                public void onPageSharingStopped() {

                }

                @Override
                public void onLaserPointMoved(String page, long date, long total) {

                }

                @Override
                public void onVideoStatusUpdated(String page, int status, long total) {

                }

                // The only sharing event acted on: it rereads the meeting's current page and
                // selects it when both the view and the page exist.
                @Override
                public void onPageSharingSwitched() {
                    Log.d(LOG_TAG, "onPageSharingSwitched MeetPagerPresenterImpl");
                    if (pageDataSource != null) {
                        currentPage = pageDataSource.getCurrentMeetInfo();
                    }
                    if (view != null && currentPage != null) {
                        view.selectPage(currentPage);
                    }

                }
            });
            pageSharingController.subscribeEvents();
        }
    }

    @Override
    public void attachView(PagerView view) {
        Log.d(LOG_TAG, "onViewCreate");
        this.view = view;
        // Loading is shown first, and bindPages fills the list when the controller answers.
        view.showLoading();
        bindPages();
    }

    @Override
    public void onPageChanged(BinderFile page) {

    }

    @Override
    public void onPagesAdded(List<Page> added) {
        // added must not be null, since its size is logged.
        Log.d(LOG_TAG, "onPageDeleted page=" + added.size());
        if (view != null)
            view.updateItems(null);
    }

    @Override
    public void reload2(final ResultCallback<List<Item>> callback) {
        Log.d(LOG_TAG, "reload");
        // With no meeting controller the callback is never called, neither onSuccess nor onError3.
        if (pageDataSource != null) {
            callback.onSuccess(pageDataSource.getPages());
        }
    }

    @Override
    public void pauseReload() {

    }

    @Override
    public void onPagesUpdated(List<Page> updated) {
        Log.d(LOG_TAG, "onPageCreated page=" + updated.size());
        if (view != null)
            view.removeItems(null);
    }

    @Override
    public void onPageAdded(BinderFile file) {
            Log.d(LOG_TAG, "onFileCreated");
    }

    @Override
    public void onPageUpdated(BinderFile file) {
            Log.d(LOG_TAG, "onFileUpdated");
    }

    @Override
    public void onPageRemoved(BinderFile file) {
            Log.d(LOG_TAG, "onFileDeleted");
    }

    /**
     * Needs a view attached first, because onSuccess uses view without a null check. Called from
     * attachView this holds, since reload2 answers before it returns and view is already set.
     */
    public void bindPages() {
        reload2(new ResultCallback<List<Item>>() {
            @Override
            public void onError3(int code, String reason) {
            }

            @Override
            public void onSuccess(List<Item> items) {

                view.setListItems(items);

                Log.d(LOG_TAG, "reload() mOpenedPage=" + currentPage);

                view.selectPage(currentPage);
            }
        });
    }
}
