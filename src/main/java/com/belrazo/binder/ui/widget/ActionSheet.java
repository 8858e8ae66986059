package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet of choices sliding up from the bottom, with a cancel row. The listener hears which item
 * was tapped, and that the sheet went away (cancelled or not).
 */
public class ActionSheet extends BottomSheetDialogFragment {
    public interface Listener {
        void onItemClick(ActionSheet sheet, int itemId);

        void onDismiss(ActionSheet sheet, boolean isCancel);
    }

    private final List<ActionItem> items = new ArrayList<>();
    private String cancelTitle;
    private Listener listener;
    private boolean cancelled = true;

    public static Builder newBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        for (ActionItem item : items) {
            TextView row = row(context, pad);
            row.setText(item.getTitleRes());
            row.setOnClickListener(v -> {
                cancelled = false;
                if (listener != null) listener.onItemClick(this, item.getId());
                dismissSheet();
            });
            list.addView(row);
        }
        if (cancelTitle != null) {
            TextView cancel = row(context, pad);
            cancel.setText(cancelTitle);
            cancel.setOnClickListener(v -> dismissSheet());
            list.addView(cancel);
        }
        return list;
    }

    private static TextView row(Context context, int pad) {
        TextView row = new TextView(context);
        row.setPadding(pad, pad, pad, pad);
        return row;
    }

    /** Closes the sheet (it counts as cancelled unless an item was tapped). */
    public void dismissSheet() {
        if (isAdded()) dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) listener.onDismiss(this, cancelled);
    }

    public List<ActionItem> getItems() {
        return items;
    }

    /** Builds and shows a sheet. */
    public static class Builder {
        private final Context context;
        private final FragmentManager fragmentManager;
        private final ActionSheet sheet = new ActionSheet();
        private String tag = "action_sheet";

        Builder(Context context, FragmentManager fragmentManager) {
            this.context = context;
            this.fragmentManager = fragmentManager;
        }

        public Builder setCancelTitle(String title) {
            sheet.cancelTitle = title;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            sheet.setCancelable(cancelable);
            return this;
        }

        public Builder setListener(Listener listener) {
            sheet.listener = listener;
            return this;
        }

        public Builder setItems(List<ActionItem> items) {
            sheet.items.clear();
            if (items != null) sheet.items.addAll(items);
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public ActionSheet show() {
            sheet.show(fragmentManager, tag);
            return sheet;
        }
    }
}
