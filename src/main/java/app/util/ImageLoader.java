package app.util;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import app.model.Page;
import com.bumptech.glide.Glide;
import java.io.File;

/** Loads an image from its URL into a view; an empty URL leaves the view as it is. */
public final class ImageLoader {
    private ImageLoader() {
    }

    /** Shows a local image file in the view, scaled to width by height (0 keeps the image's own size). */
    public static void loadImage(String path, int x, int y, int width, int height, ImageView view) {
        if (view == null || TextUtils.isEmpty(path)) {
            return;
        }
        if (width > 0 && height > 0) {
            Glide.with(view).load(new File(path)).override(width, height).into(view);
        } else {
            Glide.with(view).load(new File(path)).into(view);
        }
    }

    /** Loads the image at url into view, showing placeholder until it is there. */
    public static void load(String url, ImageView view, Drawable placeholder) {
        if (view == null) {
            return;
        }
        view.setImageDrawable(placeholder);
        if (!TextUtils.isEmpty(url)) {
            Glide.with(view).load(url).placeholder(placeholder).into(view);
        }
    }

    /** A page's image (its thumbnail, then the page) in the view. */
    public static void loadPageImage(Page page, ImageView view) {
        PageUtils.showPageThumbnail(page, view);
    }

    public static void load(ImageView view, String url) {
        if (view == null || TextUtils.isEmpty(url)) {
            return;
        }
        Glide.with(view).load(url).into(view);
    }
}
