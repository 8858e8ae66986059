package pageview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;

import app.model.BinderEntity;
import app.model.BinderFile;
import app.model.Page;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.page.location.LocationPageView;
import com.belrazo.binder.ui.page.web.WebPageView;

/**
 * Shows the pages of the files shared in a meet, one page at a time: a web page (types 20 and
 * 90 with a link) in a WebPageView, any other page in a LocationPageView (its name and place).
 */
public class PageContainerFragment extends Fragment {
    private static final String ARG_TITLE = "share_title";
    private int pageIndex;
    private View pageView;

    public static PageContainerFragment newInstance(String title) {
        PageContainerFragment fragment = new PageContainerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Page page = getCurrentPage();
        if (page != null && (page.getPageType() == 20 || page.getPageType() == 90) && page.getUrl() != null) {
            WebPageView web = new WebPageView(inflater.getContext());
            web.loadUrl(page.getUrl());
            pageView = web;
        } else {
            LocationPageView view = new LocationPageView(inflater.getContext());
            view.setPlace(page != null ? page.getName() : getArguments() != null ? getArguments().getString(ARG_TITLE) : null, null);
            pageView = view;
        }
        return pageView;
    }

    /** The fragment showing the page (this one). */
    public PageContainerFragment getPageFragment() {
        return this;
    }

    public View getPageView() {
        return pageView;
    }

    /** The page on screen: the page at the current index over all shared files' pages. */
    public Page getCurrentPage() {
        LiveMeetManager.ShareSession share = LiveMeetManager.getInstance().getFileSession();
        List<BinderFile> files = share != null && !share.files.isEmpty() ? share.files : LiveMeetManager.getInstance().getSharedFiles();
        if (files == null) {
            return null;
        }
        int index = 0;
        for (BinderFile file : files) {
            List<Page> pages = file.getPages();
            if (pages == null) {
                continue;
            }
            for (Page page : pages) {
                if (index++ == pageIndex) {
                    return page;
                }
            }
        }
        return null;
    }

    public BinderEntity getCurrentItem() {
        return getCurrentPage();
    }

    public void setPageIndex(int index) {
        pageIndex = Math.max(0, index);
    }
}
