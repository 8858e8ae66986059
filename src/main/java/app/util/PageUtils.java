/*
 * Page helpers keyed on the integer from getPageType, which getTypeName names 0 WHITEBOARD, 10
 * IMAGE, 20 WEB, 30 VIDEO, 40 AUDIO, 50 PDF, 60 URL, 70 NOTE and 90 GEO. Most methods test a page
 * against their own set of these types to decide whether it can be viewed, shared, previewed,
 * rendered or annotated. renderPageBitmap builds a page-sized bitmap, white or from the background
 * image, and drawAnnotations parses each annotation's SVG onto it. Thumbnails show a fitted
 * placeholder and swap in the fetched image only while the view's imageUrlTag still holds the
 * page's key.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.mepwl.login.SignupPresenter;
import com.belrazo.binder.ui.common.ThumbnailSize;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import app.model.BinderFile;
import app.model.Element2;
import app.model.Item;
import app.model.Page;

import app.meet.ResultCallback;
import app.meet.SessionManager;

import app.config.IdRes;
import app.config.StringRes;

import app.filelist.FileManager;

import app.core.AppContext;
import app.core.PageUrls;

import app.annotation.ElementCallback;

import app.element.ElementInfo;

import app.svgparse.ElementLoader;


import app.info.PageInfo;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class PageUtils {
    private static final String logTag = "r";

    /**
     * Does nothing unless getAddress finds an address, which needs a type 90 page whose
     * geo_location tag parses to a map; only then is the clipboard set and the confirmation shown.
     */
    public static void copyPageLocation(@Nullable Page page) {
        if (page == null) {
            return;
        }
        String address = getAddress(page);
        if (address == null) {
            return;
        }
        ClipboardHelper.copyText(AppContext.getContext(), address);
        ActivityNavigator.showMessage(AppContext.getContext(), StringRes.addressCopied);
    }

    /**
     * Returns null when fileManager or page is null, when a non-whiteboard page has no background
     * path or fails hasContent, or when anything thrown while rendering is caught; annotations are
     * drawn only when annotationsSelected is true and the page is renderable.
     */
    public static Bitmap renderPageBitmap(
            @Nullable final FileManager fileManager,
            @Nullable Page page,
            boolean annotationsSelected) {
        if (fileManager == null) {
            return null;
        }
        Bitmap bitmap = null;
        if (page != null) {
            if (page.getPageType() == 0) {
                try {
                    // Page sizes are truncated to int, so 612.9 becomes 612; a zero or negative
                    // size makes createBitmap throw, which the catch turns into null.
                    int width = (int) page.getWidth();
                    int height = (int) page.getHeight();
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // Whiteboard pages have no background image, so they start as a blank white
                    // sheet of the page's size.
                    bitmap.eraseColor(Color.WHITE);
                    drawAnnotations(bitmap, fileManager, page, annotationsSelected);
                } catch (Throwable errMsg) {
                    Log.e(logTag, "Error when draw image.{}", errMsg);
                    return null;
                }
            } else {
                String backgroundPath = page.getBackgroundPath();
                if (!TextUtils.isEmpty(backgroundPath) && hasContent(page)) {
                    try {
                        int i = (int) page.getWidth();
                        int height = (int) page.getHeight();
                        bitmap = SignupPresenter.loadScaledBitmap(backgroundPath, i, height, true);
                        drawAnnotations(bitmap, fileManager, page, annotationsSelected);
                    } catch (Throwable errMsg) {
                        Log.e(logTag, "Error when draw image.{}", errMsg);
                        return null;
                    }
                }
            }
        }
        return bitmap;
    }

    public static void showPageThumbnail(@Nullable Page page, @NonNull ImageView imageView) {
        // createPagePlaceholder returns null only for a null page, so this skips null pages.
        Drawable placeHolder = createPagePlaceholder(page);
        if (placeHolder == null) {
            return;
        }
        loadThumbnail(page, imageView, placeHolder);
    }

    public static void loadThumbnail(Page page,
                                     @NonNull ImageView imageView,
                                     @NonNull Drawable placeHolder) {
        if (page == null) {
            return;
        }
        if (imageView == null) {
            return;
        }
        // The key combines owner id, page id and thumbnail, so a changed thumbnail yields a new
        // key and forces a reload.
        String key = String.format("%s/%s/%s", page.getOwnerId(), page.getId(), page.getThumbnail());
        // The tag holds the key of the last load started on this view; when it equals the new key,
        // the early return leaves the current image in place instead of resetting it to the
        // placeholder.
        String url = (String)imageView.getTag(IdRes.imageUrlTag);
        // check is url same
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(key)
                && TextUtils.equals(url, key)) {
            return;
        }
        // The tag is set before the request starts, so a later load for another page on the same
        // view replaces it and the callback below drops the stale result.
        imageView.setTag(IdRes.imageUrlTag, key);
        imageView.setImageDrawable(placeHolder);

        // The image file is fetched asynchronously; progress and failure are ignored, so after a
        // failure the placeholder stays.
        page.uploadOriginalImage(new Item.DownloadCallback() {
            @Override
            public void onProgress(String itemId, long current, long total) {
            }

            @Override
            public void onDownloaded(String itemId, String localFilePath) {
                if (imageView != null && TextUtils.equals(
                        key, (String)imageView.getTag(IdRes.imageUrlTag))) {
                    Context context = AppContext.getContext();
                    // Glide skips its disk cache for this local file, the signature from PageUrls
                    // keeps pages with different signatures apart in its cache, and the cross-fade
                    // runs from the placeholder.
                    Glide.with(context).load(localFilePath)
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                            .apply(RequestOptions.signatureOf(PageUrls.createSignature(page)).placeholder(placeHolder))
                            .transition(DrawableTransitionOptions.withCrossFade()).into(imageView);
                }
            }

            @Override
            public void onFailed(String itemId, int errorCode, String errorMessage) {

            }
        });
    }

    /**
     * Files are judged by the page from getPage; an item with no page, or of another Item kind, is
     * unsupported.
     */
    public static boolean isSupportedItem(Item item) {
        Page page = null;
        if (item instanceof Page) {
            page = ((Page) item);
        } else if (item instanceof BinderFile) {
            page = ((BinderFile) item).getPage();
        }
        if (page == null) {
            return false;
        }
        // Pages of editor type 10 are supported only while the current session has images enabled;
        // every other editor type passes.
        if (page.getEditorType() == 10) {
            return SessionManager.getInstance().getCurrentSession().isImageEnabled();
        }
        return true;
    }

    public static boolean isViewable(@Nullable Page page) {
        if (page == null) {
            return false;
        }
        int type = page.getPageType();
        // Excluding these types and GIFs leaves images, PDFs and any unlisted type as viewable; a
        // type 50 page is viewable, but a GIF of type 10 is not.
        boolean excluded = type == 70 || type == 0 || type == 40 || type == 60 || type == 20
                || type == 30 || type == 80 || type == 90;
        return !(page.isGif() || excluded);
    }

    public static boolean areAllSupported(@Nullable List<Page> pages) {
        // Null and empty lists are unsupported rather than vacuously true, so a file with no pages
        // fails ItemListUtils.allPagesSupported.
        if (pages == null) {
            return false;
        }
        if (pages.size() == 0) {
            return false;
        }
        for (Page page : pages) {
            if (!isSupportedType(page)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isShareable(@NonNull Page page) {
        int type = page.getPageType();
        // Whiteboards are shareable with or without a thumbnail; any other type needs one and must
        // be neither excluded nor a GIF, so a type 10 page with a thumbnail is shareable and a
        // type 50 page without one is not.
        if (type == 0) {
            return true;
        }
        if (!page.hasThumbnail()) {
            return false;
        }
        return !(type == 60 || type == 20 || type == 70 || type == 30 || type == 40 || type == 90
                || type == 999 || type == 1 || type == 80 || page.isGif());
    }

    @Nullable
    public static Drawable createSizedPlaceholder(int width, int height) {
        // Only an exact zero is rejected; negative sizes still produce a drawable.
        if (width == 0 || height == 0) {
            return null;
        }

        RectShape rectShape = new RectShape();
        ShapeDrawable drawable = new ShapeDrawable(rectShape);
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        // White is used below Android Q or outside dark theme, black only on Q and later in dark
        // theme; the short-circuit keeps the theme from being queried on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                !AndroidUtils.isDarkTheme(AppContext.getContext())) {
            drawable.getPaint().setColor(Color.WHITE);
        } else {
            drawable.getPaint().setColor(Color.BLACK);
        }
        return drawable;
    }

    /**
     * Fits the page's size into ThumbnailSize.maxSize, indexed as width then height, keeping the
     * aspect ratio; a non-positive side is first replaced by the matching maximum.
     */
    @Nullable
    public static Drawable createPagePlaceholder(@Nullable Page page) {
        if (page == null) {
            return null;
        }
        RectShape rectShape = new RectShape();
        ShapeDrawable drawable = new ShapeDrawable(rectShape);
        drawable.setPadding(new Rect());
        int pageWidth = (int) page.getWidth();
        int pageHeight = (int) page.getHeight();
        int width = pageWidth;
        int height = pageHeight;
        if (width <= 0) {
            width = ThumbnailSize.maxSize[0];
        }
        if (height <= 0) {
            height = ThumbnailSize.maxSize[1];
        }
        if (height > 0 && width > 0) {
            // A page smaller than the box on both sides keeps its own size; reaching either limit
            // sends it to a scaling branch.
            if ((height < ThumbnailSize.maxSize[1]) && (width < ThumbnailSize.maxSize[0])) {
                drawable.setIntrinsicWidth(width);
                drawable.setIntrinsicHeight(height);
            } else if ((long) height * ThumbnailSize.maxSize[0] > (long) ThumbnailSize.maxSize[1] * width) {
                drawable.setIntrinsicWidth(ThumbnailSize.maxSize[1] * width / height);
                drawable.setIntrinsicHeight(ThumbnailSize.maxSize[1]);
            } else {
                // Otherwise width is the limit: width becomes the maximum width and height scales
                // by height / width, rounded down by integer division.
                drawable.setIntrinsicWidth(ThumbnailSize.maxSize[0]);
                drawable.setIntrinsicHeight(ThumbnailSize.maxSize[0] * height / width);
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                !AndroidUtils.isDarkTheme(AppContext.getContext())) {
            drawable.getPaint().setColor(Color.WHITE);
        } else {
            drawable.getPaint().setColor(Color.BLACK);
        }
        return drawable;
    }

    /** The pages came from a document whose original (a PDF) can be opened instead. */
    public static boolean canChooseOriginal(FileManager fileManager, List<Page> pages) {
        return fileManager != null && pages != null && !pages.isEmpty()
                && !fileManager.getSourceFiles(pages.get(0)).isEmpty();
    }

    private static void drawAnnotations(
            @Nullable Bitmap bitmap,
            @Nullable FileManager fileManager,
            Page page, boolean annotationsSelected) {
        if (bitmap == null) {
            return;
        }
        if (page == null) {
            return;
        }
        if (fileManager == null) {
            return;
        }
        // The canvas draws straight into the bitmap, so the annotations end up in the result
        // renderPageBitmap returns.
        Canvas canvas = new Canvas(bitmap);
        // Only types 0, 10 and 50 get annotations, and only when the caller asked for them; a null
        // annotation list draws nothing.
        if (isRenderable(page)) {
            if (annotationsSelected) {
                List<Element2> elements = fileManager.getPageAnnotations(page);
                if (elements != null) {
                    for (Element2 element : elements) {
                        drawAnnotation(canvas, element);
                    }
                }
            }
        }
        // The rotation is reduced modulo 360, so 450 becomes 90 and 360 skips the call.
        long rotate = page.getRotate() % 360;
        if (rotate != 0) {
            canvas.rotate(rotate);
        }
    }

    /**
     * Each annotation is parsed from its SVG tag into ElementInfo parts, and each part is given a
     * callback, targeted at the element's id, loaded and drawn onto the canvas.
     */
    private static void drawAnnotation(@Nullable Canvas canvas, @Nullable Element2 element) {
        if (element == null) {
            return;
        }

        try {
            for (ElementInfo info : ElementLoader.loadElements(element.getSvgTag()).getInfos()) {
                info.setCallback(new ElementCallback() {
                    @Override
                    public boolean shouldFetch(@NonNull String resourceName) {
                        return true;
                    }

                    @Override
                    public void onBeforeUpdate(@NonNull String oldText,
                                               @NonNull String newText,
                                               int action,
                                               @Nullable List<String> oldIds,
                                               @Nullable List<String> newIds,
                                               @NonNull ResultCallback<Void> callback) {
                        // no-op
                    }

                    @Override
                    public void onAction(
                            @NonNull String targetId, int action,
                            @Nullable ResultCallback<Void> callback) {
                    }

                    @Override
                    public void onResourceRequested(@NonNull String targetId,
                                                    @NonNull String resourceName,
                                                    @NonNull ResultCallback<String> callback) {
                        // Resource lookups are delegated to the element; errors are logged, and
                        // both outcomes are forwarded unchanged to the requesting callback.
                        element.requestResourcePath(
                                resourceName, new ResultCallback<String>() {
                                    @Override
                                    public void onError(int errorCode, String message) {
                                        Log.e(logTag, "fetchResourcePath: onError() called with: errorCode = {}, message = {}",
                                                errorCode, message);
                                        callback.onError(errorCode, message);
                                    }

                                    @Override
                                    public void onSuccess(String data) {
                                        callback.onSuccess(data);
                                    }
                                });
                    }

                    @Override
                    public void onAfterUpdate(@NonNull String oldText, @NonNull String newText,
                                              int action, @Nullable List<String> oldIds,
                                              @Nullable List<String> newIds,
                                              @NonNull ResultCallback<Void> callback) {
                        // no-op
                    }
                });
                info.setTargetId(element.getId());
                // Both load outcomes are ignored, and draw runs as soon as load returns without
                // waiting for either callback.
                info.load(new ResultCallback<Void>() {

                    @Override
                    public void onSuccess(@Nullable Void data) {

                    }

                    @Override
                    public void onError(int errorCode, @Nullable String message) {

                    }
                });
                info.draw(canvas);
            }
        } catch (XmlPullParserException e) {
            // A parse or read error ends this element only; parts drawn before it stay, and
            // drawAnnotations goes on to the next element.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getTypeLabel(@Nullable Page page) {
        String label = "";
        if (page == null) {
            return label;
        }
        // Types without a branch here, such as 40 and 80, keep the empty label.
        int type = page.getPageType();
        if (type == 60) {
            label = AppContext.getString(StringRes.typeUrl);
        } else if (type == 0) {
            label = AppContext.getString(StringRes.typeWhiteboard);
        } else if (type == 20) {
            label = AppContext.getString(StringRes.typeWeb);
        } else if (type == 10) {
            label = AppContext.getString(StringRes.typeImage);
        } else if (type == 30) {
            label = AppContext.getString(StringRes.typeVideo);
        } else if (type == 50) {
            label = AppContext.getString(StringRes.typePdf);
        } else if (type == 70) {
            label = AppContext.getString(StringRes.typeNote);
        } else if (type == 90) {
            label = AppContext.getString(StringRes.typeLocation);
        }
        return label;
    }

    public static String getAddress(Page page) {
        if (page == null) {
            return null;
        }
        int type = page.getPageType();
        // Only type 90 pages carry an address; every other type returns null without logging.
        if (type != 90) {
            return null;
        }
        Map<String, String> tags = page.getPageTags();
        if (tags == null) {
            Log.e(logTag, "page.getPageTags() null ");
            return null;
        }
        String geoLocation = tags.get("geo_location");
        if (TextUtils.isEmpty(geoLocation)) {
            Log.e(logTag, "getLocation() geoLocation null ");
            return null;
        }
        // GeoUtils.parse turns the tag's text into a map; the address entry is cast, so it must be
        // a String or absent, which gives null.
        Map<String, Object> map = GeoUtils.parse(geoLocation);
        if (map == null) {
            Log.e(logTag, "getLocation() map null ");
            return null;
        }
        return (String) map.get("address");
    }

    public static String getAddressOrDefault(@NonNull PageInfo.Details page, @NonNull Context context) {
        String address = null;
        // Unlike getAddress, this reads the details' tags without checking the page type; tags
        // must not be null.
        String geoLocation = page.tags.get("geo_location");
        if (geoLocation != null) {
            Map<String, Object> map = GeoUtils.parse(geoLocation);
            if (map != null) {
                address = (String)map.get("address");
            }
        }
        // A missing or empty address falls back to the location type label in brackets, so the
        // result is never empty.
        if (TextUtils.isEmpty(address)) {
            address = "[" + context.getString(StringRes.typeLocation) + "]";
        }
        return address;
    }

    public static String getDisplayTitle(Item item) {
        if (item == null) {
            return null;
        }
        String title = null;
        // A page prefers its file's name over its own name, and falls back to its type label when
        // the chosen name is empty.
        if (item instanceof Page) {
            Page page = (Page) item;
            BinderFile page_file = page.getFile();
            if (page_file != null) {
                title = page_file.getFileName();
            } else {
                title = page.getName();
            }
            if (TextUtils.isEmpty(title)) {
                title = PageUtils.getTypeLabel(page);
            }
        } else if (item instanceof BinderFile) {
            BinderFile file = (BinderFile)item;
            title = file.getFileName();
            // A nameless file takes the type label of its page; getTypeLabel gives an empty string
            // when the file has no page.
            if (TextUtils.isEmpty(title)) {
                Page page = file.getPage();
                title = PageUtils.getTypeLabel(page);
            }
        }
        return title;
    }

    public static boolean hasAnnotations(FileManager fileManager, List<Page> pages) {
        boolean hasAnnotations = false;
        if (fileManager == null || pages == null) {
            return hasAnnotations;
        }
        // The loop stops at the first page with annotations; null arguments and an empty list give
        // false.
        for (int k = 0; k < pages.size(); k++) {
            Page page = pages.get(k);
            if (hasPageAnnotations(fileManager, page)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPreviewable(@Nullable Page page) {
        if (page == null) {
            return false;
        }
        int type = page.getPageType();
        // Audio, video, note, URL, location and type 80 pages are never previewable.
        boolean excluded = type == 70 || type == 40 || type == 60 || type == 30 || type == 80 || type == 90;
        String resourcePath = page.getOriginalResourceName();
        // A web page is not previewable when its original resource ends in .eml or .html; with any
        // other resource name, or none, it is.
        boolean webMail = type == 20 && (resourcePath != null) && (resourcePath.endsWith(".eml")
                || resourcePath.endsWith(".html"));
        return !(webMail || excluded);
    }

    public static boolean hasContent(@Nullable Page page) {
        if (page == null) {
            return false;
        }
        // Types not handled below, such as 0 and 60, count as having content.
        boolean has = true;
        int type = page.getPageType();
        // Image and PDF pages need a background path, while web, video, audio and note pages need
        // a non-empty vector path.
        if (type == 10 || type == 50) {
            has = !StringUtils.isEmpty(page.getBackgroundPath());
        } else if (type == 20 || type == 30 || type == 40 || type == 70) {
            String annotations = page.getVectorPath();
            has = (annotations != null) && (!annotations.isEmpty());
        }
        return has;
    }

    public static boolean isWebRoot(@Nullable Item item) {
        // True only for a type 20 page whose file, if any, is not external; a page with no file
        // counts as not external, and a file with no page gives false.
        if (item instanceof Page) {
            Page page = (Page) item;
            BinderFile file = page.getFile();
            boolean online = false;
            if (file != null) {
                online = file.isExternal();
            }
            return !(page.getPageType() != 20
                    || online == true);
        } else if (item instanceof BinderFile) {
            BinderFile file = (BinderFile) item;
            boolean online = false;
            online = file.isExternal();
            Page page = file.getPage();
            if (page != null) {
                return !(page.getPageType() != 20
                        || online);
            }
        }
        return false;
    }

    /**
     * True when the item, or a file's page, is of type 0; null items and files without a page give
     * false.
     */
    public static boolean isWhiteboard(@Nullable Item item) {
        if (item instanceof Page) {
            Page page = (Page) item;
            BinderFile file = page.getFile();
            return !(page.getPageType() != 0);
        } else if (item instanceof BinderFile) {
            BinderFile file = (BinderFile) item;
            Page page = file.getPage();
            if (page != null) {
                return !(page.getPageType() != 0);
            }
        }
        return false;
    }

    public static boolean hasAddress(Page page) {
        // hasText below only checks for non-null, so an empty address counts there but not here.
        String address = getAddress(page);
        return !TextUtils.isEmpty(address);
    }

    public static boolean hasMultiplePages(Page page) {
        // The page must have a file; the result is true from two pages up.
        BinderFile fileObj = page.getFile();
        return fileObj.getPageCount() > 1;
    }

    public static boolean isSupportedType(@Nullable Page page) {
        if (page == null) {
            return false;
        }
        int type = page.getPageType();
        // Audio, URL, location and unnamed types such as 80 are unsupported.
        return type == 10 || type == 30 || type == 70 || type == 20 || type == 50 || type == 0;
    }

    public static String getTypeName(@Nullable Page page) {
        if (page == null) {
            return "UNKNOWN";
        }
        String name = null;
        int type = page.getPageType();
        if (type == 60) {
            name = "URL";
        } else if (type == 0) {
            name = "WHITEBOARD";
        } else if (type == 20) {
            name = "WEB";
        } else if (type == 40) {
            name = "AUDIO";
        } else if (type == 10) {
            name = "IMAGE";
        } else if (type == 30) {
            name = "VIDEO";
        } else if (type == 50) {
            name = "PDF";
        } else if (type == 70) {
            name = "NOTE";
        } else if (type == 90) {
            name = "GEO";
        }
        // Unmatched types, such as 80 or 999, are reported as UNKNOWN, as are null pages.
        if (name == null) {
            name = "UNKNOWN";
        }
        return name;
    }

    public static boolean hasPageAnnotations(
            @Nullable FileManager fileManager,
            @Nullable Page page) {
        if ((fileManager == null) || (page == null)) {
            return false;
        }
        List<Element2> elements = fileManager.getPageAnnotations(page);
        return elements.size() > 0;
    }

    /** Only a location page's address can be copied (copyPageLocation copies nothing else). */
    public static boolean hasText(@Nullable Page page) {
        return getAddress(page) != null;
    }

    /** Annotations are drawn on the renderable pages (whiteboards and images), GIFs excepted. */
    public static boolean isAnnotatable(@Nullable Page page) {
        // isRenderable is false for a null page, so the short-circuit keeps isGif from being
        // called on null.
        return isRenderable(page) && !page.isGif();
    }

    /** A whiteboard can be started over a renderable page (its image becomes the background). */
    public static boolean supportsWhiteboard(@Nullable Page page) {
        return isRenderable(page);
    }

    public static boolean isUrl(@Nullable Page page) {
        if (page == null) {
            return false;
        }
        return page.getPageType() == 60;
    }

    /**
     * Types 0, 10 and 50 are the ones drawAnnotations draws on; isAnnotatable and
     * supportsWhiteboard build on this set.
     */
    public static boolean isRenderable(@Nullable Page page) {
        if (page == null) {
            return false;
        }
        int type = page.getPageType();
        return type == 0 || type == 10 || type == 50;
    }

    public static boolean isFileBacked(@Nullable Page page) {
        if (page == null) {
            return false;
        }
        int type = page.getPageType();
        // Unlike isViewable, whiteboards and GIFs are not excluded, so types 0, 10, 50 and any
        // unlisted type count.
        return !(type == 70 || type == 40 || type == 60 || type == 20 || type == 30 || type == 80
                || type == 90);
    }
}
