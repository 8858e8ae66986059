package com.belrazo.binder.ui.pager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

/** A pager adapter whose pages are fragments: the one on screen can be asked for. */
public abstract class PageFragmentAdapter extends PagerAdapter {

    /** The page fragment on screen, or null before the pager shows one. */
    @Nullable
    public abstract Fragment getCurrentFragment();
}
