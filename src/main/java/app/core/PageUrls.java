package app.core;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;

import app.model.Page;

/** Cache keys of page images: a page's image changes when its thumbnail or original changes. */
public final class PageUrls {
    private PageUrls() {
    }

    public static Key createSignature(Page page) {
        return new ObjectKey(page.getId() + "/" + page.getThumbnail() + "/" + page.getUpdatedTime());
    }
}
