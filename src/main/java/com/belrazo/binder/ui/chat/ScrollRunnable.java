package com.belrazo.binder.ui.chat;

import android.view.View;

class ScrollRunnable implements Runnable {

    final ScrollOnLayoutListener listener;

    @Override
	public void run() {
		if (listener.contract.chatAdapter != null) {
			int paddingTop = 0;
			// Position 0 skips measuring and uses plain setSelection.
			if (listener.position > 0) {
				// Manually scroll to center the selected item.
				View newSelectedView = listener.contract.listView.getAdapter().getView(listener.position, null, listener.contract.listView);
				if (newSelectedView != null) {
					// Measures the item at most the list's width with unbounded height. A list
					// 1000 tall and an item 200 tall give an offset of (1000 - 200) / 2 = 400.
					newSelectedView.measure(View.MeasureSpec.makeMeasureSpec(listener.contract.listView.getWidth(), View.MeasureSpec.AT_MOST),
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					paddingTop = (listener.contract.listView.getHeight() - newSelectedView.getMeasuredHeight()) / 2;
				}
			}
			
			// An item as tall as the list or taller gives an offset of 0 or less, so it falls back
			// to setSelection.
			if (paddingTop > 0) {			
				listener.contract.listView.setSelectionFromTop(listener.position, paddingTop);
			} else {
				listener.contract.listView.setSelection(listener.position);
			}
		}
	}
    
    ScrollRunnable(ScrollOnLayoutListener listener) {
    	this.listener = listener;
    }
}
