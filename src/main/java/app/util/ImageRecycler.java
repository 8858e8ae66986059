/*
 * Groups views under caller-chosen keys so they can be released together. registerView files each
 * non-null view by weak reference in a lazily created static WeakHashMap, and image views also in
 * a second map. recycleImages clears the image views' drawables and recycleViews passes each view
 * to AndroidUtils.recycleView, each dropping the key from its own map only. Keys and views are
 * both held weakly, so entries can vanish before recycling.
 */
package app.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageRecycler {
    private static final String logTag = "t0";
    private static Map<Object, List<WeakReference<View>>> viewRefs = null;
    private static Map<Object, List<WeakReference<ImageView>>> imageViewRefs = null;

    public static void registerView(Object key, @Nullable View view) {
        if (view == null) {
            return;
        }

        if (viewRefs == null) {
            viewRefs = new WeakHashMap<Object, List<WeakReference<View>>>();
        }
        List<WeakReference<View>> list = viewRefs.get(key);
        if (list == null) {
            list = new ArrayList<WeakReference<View>>();
            viewRefs.put(key, list);
        }
        // Registering the same view twice stores two references, and that view is then processed
        // twice on recycling.
        list.add(new WeakReference<View>(view));

        // An image view is also filed for recycleImages under the same key.
        if (view instanceof ImageView) {
            if (imageViewRefs == null) {
                imageViewRefs = new WeakHashMap<Object, List<WeakReference<ImageView>>>();
            }
            List<WeakReference<ImageView>> images = imageViewRefs.get(key);
            if (images == null) {
                images = new ArrayList<WeakReference<ImageView>>();
                imageViewRefs.put(key, images);
            }
            images.add(new WeakReference<ImageView>((ImageView) view));
        }
    }

    public static void recycleBitmap(@Nullable Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        // Checking isRecycled first lets the same bitmap be passed here more than once.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static void recycleImages(Object key) {
        if (imageViewRefs == null) {
            return;
        }
        List<WeakReference<ImageView>> list = imageViewRefs.get(key);
        if (list == null) {
            return;
        }

        Log.d(logTag, "recycle() with key: " + key);
        for (WeakReference<ImageView> ref : list) {
            // A collected view yields null here, which clearImage ignores.
            ImageView drawableView = ref.get();
            clearImage(drawableView);
        }
        // Clearing and removing the entry makes a second call for the same key return early; the
        // key's views stay registered for recycleViews.
        list.clear();
        imageViewRefs.remove(key);
    }

    public static void recycleViews(Object key) {
        if (viewRefs == null) {
            return;
        }
        List<WeakReference<View>> list = viewRefs.get(key);
        if (list == null) {
            return;
        }

        for (WeakReference<View> ref : list) {
            View drawableView = ref.get();
            AndroidUtils.recycleView(drawableView);
        }

        list.clear();
        viewRefs.remove(key);
    }

    public static void clearImage(@Nullable ImageView imageView) {
        if (imageView == null) {
            return;
        }
        imageView.setImageDrawable(null);
    }
}
