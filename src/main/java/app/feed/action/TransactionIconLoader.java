package app.feed.action;

import android.content.Context;
import android.widget.ImageView;

import app.model.Transaction;
import icon.ActionIconLoader;
import icon.IconType;

/** An action's picture: the one of its integration (Jumio ...) or of its kind. */
public final class TransactionIconLoader {
    private TransactionIconLoader() {
    }

    public static boolean isCustomIcon(Transaction transaction) {
        return ActionIconLoader.hasCustomIcon(transaction);
    }

    public static void loadIcon(Context context, Transaction transaction, ImageView view, IconStyle style) {
        ActionIconLoader.load(context, transaction, view, IconType.valueOf(style.name()));
    }
}
