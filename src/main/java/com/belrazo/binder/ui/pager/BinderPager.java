package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import app.model.Item;
import bus.EventDispatcher;
import event.BusEvent;
import qg.BinderEvent;

/**
 * The page pager: a ViewPager over the pages its presenter loads. The screen puts the PagerArgs
 * (which file, which page, which folder) in the pager's tag and a BinderPagerAdapter on it; once
 * attached the pager loads the pages, shows them, selects the current one and follows changes.
 * Single taps go to the CorePagerListener; paging stops while a popup is showing.
 */
public class BinderPager extends ViewPager implements PagerView {

    /** Told of a single tap on a page. */
    public interface CorePagerListener {
        void onSingleTapConfirmed(MotionEvent event);
    }

    protected PagerPresenter presenter;
    private CorePagerListener coreListener;
    private PagerView.Listener containerListener;
    private boolean popupShowing;
    private boolean started;
    private final GestureDetector tapDetector;

    public BinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        createPresenter();
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (coreListener != null) {
                    coreListener.onSingleTapConfirmed(e);
                }
                return true;
            }
        });
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (containerListener != null) {
                    containerListener.onPageIndexChanged(position);
                }
            }
        });
    }

    protected void createPresenter() {
        presenter = new PagerPresenter();
    }

    public void setOnCorePagerListener(CorePagerListener listener) {
        coreListener = listener;
    }

    public void setOnPageContainerListener(PagerView.Listener listener) {
        containerListener = listener;
    }

    /** While a popup shows over the page, swipes stay with the page instead of paging. */
    public void setPopupShowing(boolean showing) {
        popupShowing = showing;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerEventBus();
        if (!started && getTag() instanceof PagerArgs) {
            started = true;
            presenter.initialize((PagerArgs) getTag());
            presenter.attachView(this);
            // the screen gives the pager its pages: nothing loads here, so it takes drops and swipes
            hideLoading();
            refresh();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        unregisterEventBus();
        if (started) {
            started = false;
            presenter.detachView();
            presenter.release();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Draws the pages it holds again. The screen asks for this each time another page comes on
     * screen; their changes reach the pager through the presenter, and loading them again would
     * put the pager back on the first page.
     */
    public void refresh() {
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    protected void registerEventBus() {
        if (!EventDispatcher.getInstance().isRegistered(this)) {
            EventDispatcher.getInstance().register(this);
        }
    }

    protected void unregisterEventBus() {
        EventDispatcher.getInstance().unregister(this);
    }

    /** Files deleted from the shown folder's binder: the pages are loaded again. */
    @Subscribe
    public void onSubscribeEvent(BinderEvent event) {
        PagerArgs args = getTag() instanceof PagerArgs ? (PagerArgs) getTag() : null;
        if (event == null || args == null || args.getFolder() == null || !started) {
            return;
        }
        if (event.getCode() == BinderEvent.FILES_DELETED && args.getFolder().getId() != null
                && args.getFolder().getId().equals(event.getBinderId())) {
            refresh();
        }
    }

    /** A page picked on the file's page grid (MultiPageFragment) is shown. */
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        if (started && event.getType() == 169 && event.getData() instanceof Item) {
            showPage((Item) event.getData());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        tapDetector.onTouchEvent(ev);
        return !popupShowing && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        tapDetector.onTouchEvent(ev);
        return !popupShowing && super.onTouchEvent(ev);
    }

    @Nullable
    private BinderPagerAdapter pages() {
        PagerAdapter adapter = getAdapter();
        return adapter instanceof BinderPagerAdapter ? (BinderPagerAdapter) adapter : null;
    }

    // ---- PagerView ----

    @Override
    public void setListItems(List<Item> items) {
        BinderPagerAdapter adapter = pages();
        if (adapter != null) {
            adapter.setItems(items);
        }
        if (containerListener != null) {
            containerListener.onPagesLoaded(items != null ? items : new ArrayList<>());
        }
    }

    /** Some pages changed (null: which ones is not known): the pages are loaded again. */
    @Override
    public <T> void updateItems(List<T> items) {
        refresh();
    }

    @Override
    public <T> void addItems(List<T> items) {
        refresh();
    }

    @Override
    public <T> void removeItems(List<T> items) {
        BinderPagerAdapter adapter = pages();
        if (adapter != null && items != null) {
            for (T item : items) {
                if (item instanceof Item) {
                    adapter.removeItem((Item) item);
                }
            }
        } else {
            refresh();
        }
    }

    @Override
    public void showLoading() {
        setEnabled(false);
    }

    @Override
    public void hideLoading() {
        setEnabled(true);
    }

    @Override
    public void showEmpty() {
        setListItems(new ArrayList<>());
    }

    /** Shows page (a page, or a file without pages). */
    public void showPage(Item page) {
        selectPage(page);
    }

    public void setCurrentItemImmediately(int position) {
        setCurrentItem(position, false);
    }

    /** The item the pager is opened on becomes entity, and it is shown. */
    public void setCurrentEntity(Item entity) {
        if (getTag() instanceof PagerArgs) {
            ((PagerArgs) getTag()).setCurrentPage(entity);
        }
        selectPage(entity);
    }

    /** Back to the first page, with no popup over it, before other pages are set. */
    public void clearState() {
        popupShowing = false;
        setCurrentItem(0, false);
    }

    /** No pages are shown. */
    public void clear() {
        BinderPagerAdapter adapter = pages();
        if (adapter != null) {
            adapter.setItems(null);
        }
    }

    @Override
    public void selectPage(Item page) {
        BinderPagerAdapter adapter = pages();
        int index = adapter != null ? adapter.indexOf(page) : -1;
        if (index >= 0) {
            // the page already current is selected without a page change: the screen is told all the same
            boolean current = index == getCurrentItem();
            setCurrentItem(index, false);
            if (current && containerListener != null) {
                containerListener.onPageIndexChanged(index);
            }
        }
    }
}
