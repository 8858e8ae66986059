package com.belrazo.binder.ui.chat;

import android.view.ViewTreeObserver;

class ScrollOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	
	final ChatListScroller contract;
	final int position;

	@Override
	public void onGlobalLayout() {
        // Fires once: the scroll is posted 600 ms after the first layout, and the listener removes
        // itself so later layouts do not scroll again.
        contract.listView.postDelayed(new ScrollRunnable(this), 600);
        contract.listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	}
	
	ScrollOnLayoutListener(final ChatListScroller contract, int position) {
		this.contract = contract;
		this.position = position;
	}

}
