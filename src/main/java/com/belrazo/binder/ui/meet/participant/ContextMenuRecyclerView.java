/*
 * Lets a RecyclerView supply context-menu info the way a ListView does. When a child asks for a
 * context menu, the child's adapter position and item id are recorded, and getContextMenuInfo
 * returns them while the menu is built.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ContextMenuRecyclerView extends RecyclerView {
    /**
     * This is null until the first menu request. After that it keeps the most recent request, even
     * after that menu has closed.
     */
    private RecyclerContextMenuInfo lastContextMenuInfo;
    
    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return lastContextMenuInfo;
    }
    
    @Override
    public boolean showContextMenuForChild(View originalView) {
        final int longPressPosition = getChildAdapterPosition(originalView);
        // A child with no adapter position (negative) gets no menu and the method returns false.
        // The stored info is left unchanged in that case.
        if (longPressPosition >= 0) {
            final long longPressId = getAdapter().getItemId(longPressPosition);
            lastContextMenuInfo = new RecyclerContextMenuInfo(longPressPosition, longPressId);
            return super.showContextMenuForChild(originalView);
        }
        return false;
    }
    
    public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public RecyclerContextMenuInfo(final int position, final long id) {
            this.position = position;
            this.id = id;
        }
        
        final public int position;
        final public long id;
    }
}
