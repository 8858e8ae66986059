package com.belrazo.binder.ui.pager;

/** A page adapter that tells a listener when another page comes on screen. */
public abstract class PageGroupAdapter extends PageFragmentAdapter {

    public interface Listener {
        void onPagerChanged();
    }

    private Listener pageChangedListener;

    public void setOnPageChangedListener(Listener listener) {
        pageChangedListener = listener;
    }

    protected void notifyPagerChanged() {
        if (pageChangedListener != null) {
            pageChangedListener.onPagerChanged();
        }
    }
}
