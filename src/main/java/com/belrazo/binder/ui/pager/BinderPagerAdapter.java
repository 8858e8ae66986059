package com.belrazo.binder.ui.pager;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrazo.binder.ui.page.PageFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.model.BinderEntity;
import app.model.BinderFile;
import app.model.Item;
import app.model.Page;
import listener.AnnotationListener;

/**
 * The pages of the page pager: one PageFragment per page item, added to the pager's child
 * fragment manager while the page is on screen (or kept offscreen by the pager) and removed after.
 */
public class BinderPagerAdapter extends PageGroupAdapter {
    private final FragmentManager fragmentManager;
    private final List<Item> pages = new ArrayList<>();
    private FragmentTransaction transaction;
    private Fragment primary;
    private AnnotationListener pageListener;

    public BinderPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** Told by every page of what happens to its annotations. */
    public void setListener(AnnotationListener listener) {
        pageListener = listener;
    }

    /** Shows items, in order, in place of the pages shown so far. */
    public void setItems(List<Item> items) {
        pages.clear();
        if (items != null) {
            pages.addAll(items);
        }
        notifyDataSetChanged();
    }

    /** The page at position, or null outside the pages. */
    @Nullable
    public Item getItem(int position) {
        return position >= 0 && position < pages.size() ? pages.get(position) : null;
    }

    public Item getPageAt(int position) {
        return getItem(position);
    }

    public int getPageCount() {
        return pages.size();
    }

    /** The shown pages; call notifyPagesChanged after changing them. */
    public List<Item> getPages() {
        return pages;
    }

    public void notifyPagesChanged() {
        notifyDataSetChanged();
    }

    /** The fragment of the page on screen, or null. */
    @Nullable
    public Object getPrimaryItem() {
        return primary;
    }

    /** The number (from 1) of page among the pages of its own file that are shown; 0 when it is not shown. */
    public int getPageNumber(Item page) {
        int index = indexOf(page);
        if (index < 0) {
            return 0;
        }
        String fileId = fileIdOf(page);
        int number = 0;
        for (int i = 0; i <= index; i++) {
            if (Objects.equals(fileId, fileIdOf(pages.get(i)))) {
                number++;
            }
        }
        return number;
    }

    @Nullable
    private static String fileIdOf(Item item) {
        if (item instanceof Page) {
            BinderFile file = ((Page) item).getFile();
            return file == null ? null : file.getId();
        }
        return item.getId();
    }

    /** The position of page (matched by id), or -1. */
    /** The position of the page with that entity's id, -1 when not shown. */
    public int indexOf(BinderEntity page) {
        if (page instanceof Item) return indexOf((Item) page);
        if (page == null) return -1;
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).getId() != null && pages.get(i).getId().equals(page.getId())) return i;
        }
        return -1;
    }

    public int indexOf(Item page) {
        return page == null ? -1 : pages.indexOf(page);
    }

    public void removeItem(Item page) {
        if (pages.remove(page)) {
            notifyDataSetChanged();
        }
    }

    /** The page fragment on screen, or null before the pager shows one. */
    @Nullable
    public Fragment getPrimaryFragment() {
        return primary;
    }

    @Nullable
    @Override
    public Fragment getCurrentFragment() {
        return primary;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    private static String tagOf(Item item) {
        return "page:" + item.getId();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        Item item = pages.get(position);
        Fragment fragment = fragmentManager.findFragmentByTag(tagOf(item));
        if (fragment == null) {
            fragment = PageFragment.newInstance(item, position);
            ((PageFragment) fragment).setPageListener(pageListener);
            transaction.add(container.getId(), fragment, tagOf(item));
        } else {
            transaction.attach(fragment);
        }
        if (fragment != primary) {
            fragment.setMenuVisibility(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.remove((Fragment) object);
        if (object == primary) {
            primary = null;
        }
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primary) {
            if (primary != null) {
                primary.setMenuVisibility(false);
            }
            fragment.setMenuVisibility(true);
            primary = fragment;
            notifyPagerChanged();
        }
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((Fragment) object).getView() == view;
    }

    /** A page fragment whose page is no longer listed (or moved) is made again. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        if (object instanceof PageFragment && object == primary) {
            int index = pages.indexOf(((PageFragment) object).getPage());
            return index >= 0 ? index : POSITION_NONE;
        }
        return POSITION_NONE;
    }

    @Nullable
    @Override
    public Parcelable saveState() {
        return null;
    }
}
