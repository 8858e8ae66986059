/*
 * Checks a binder's reference items as a whole: whether every file is ready, whether every page is
 * of a supported type, and what title the first item shows, leaving per-item rules to PageUtils
 * and ItemUtils.
 */
package app.util;

import androidx.annotation.Nullable;

import app.model.Binder2;
import app.model.BinderFile;
import app.model.Item;
import app.model.Page;

import java.util.List;

public class ItemListUtils {
    public static boolean allPagesReady(@Nullable Binder2 binder) {
        List<Item> items = binder.listReferenceFiles();
        // Items that are neither files nor pages are skipped, and an empty list gives true.
        for (Item item : items) {
            if (item instanceof BinderFile) {
                BinderFile file = (BinderFile)item;
                if (!file.getState().isReady()) {
                    return false;
                }
            } else if (item instanceof Page) {
                Page page = (Page)item;
                BinderFile file = page.getFile();
                // A page with no file has nothing to wait on and counts as ready.
                if (file != null) {
                    if (!file.getState().isReady()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static boolean allPagesSupported(@Nullable Binder2 binder) {
        List<Item> items = binder.listReferenceFiles();
        for (Item item : items) {
            if (item instanceof Page) {
                Page page = (Page)item;
                if (!PageUtils.isSupportedType(page)) {
                    return false;
                }
            } else if (item instanceof BinderFile) {
                List<Page> pages = ((BinderFile)item).getPages();
                // areAllSupported is false for a null or empty page list, so one file without
                // pages makes the whole binder unsupported.
                if (!PageUtils.areAllSupported(pages)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static String getFirstItemTitle(@Nullable Binder2 binder) {
        if (binder == null) {
            return "";
        }
        List<Item> items = binder.listReferenceFiles();
        if (items == null) {
            return "";
        }
        if (items.isEmpty()) {
            return "";
        }
        Item item = items.get(0);
        if (item == null) {
            return "";
        }
        // An item that is neither a file nor a page leaves title null, so null is returned rather
        // than an empty string.
        String title = null;
        if (item instanceof BinderFile) {
            title = ItemUtils.getRawName(item);
        } else if (item instanceof Page) {
            title = PageUtils.getDisplayTitle((Page) item);
        }
        return title;
    }
}
