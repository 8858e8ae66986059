/*
 * Shows global search results as one header row followed by one row per feed item. Position 0 is
 * always the header and every later position p reads items[p - 1]. getItemViewType maps each
 * item's type string to a view type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder sends the row to a per-type bind method. The keyword, selection state, header
 * listener and action listener are set from outside and only read at bind or click time. A row tap
 * queries its binder or meet asynchronously, then dispatches events through the controller taken
 * from the service locator.
 */
package com.belrazo.binder.ui.search.global;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.util.Util;
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.TextHighlighter;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.model.BinderFile;
import app.model.BinderMember;
import app.model.Comment;
import app.model.Document2;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.Task;
import app.model.Transaction;
import app.model.UserBinder;

import app.config.AttrRes;
import app.config.ColorRes;
import app.config.DimenRes;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import app.config.StringRes;

import app.meet.ItemService2;
import app.meet.ItemService2.FeedItem;
import app.meet.ResultCallback;

import app.workspace.AbsProjectActivity;

import utils.ActionUtils;
import icon.IconType;

import app.user.BinderMapper;
import app.meet.BinderService;
import core.ServiceLocator;

import app.util.BinderActionUtil;
import app.util.BinderUtil;
import app.util.DateTimeUtils;
import app.util.DefaultActivityAction;
import app.util.ItemUtils;
import app.util.PageUtils;
import app.util.TaskQueue;
import app.util.UserNameUtil;

import util.ItemNameUtil;
import chat.ChatBinderUpdate;

import app.chat.ChatBinderRef;
import event.ChatEventHub;
import event.TodoEvent;

import util.Logger;
import app.text.StringUtil;

import app.core.AppContext;

import color.ColorUtils2;

import dialog.AlertDialogBuilder;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;


public class GlobalSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "d";
    /**
     * Set only in setItems from the list size, so rows added later by appendItems do not change
     * the header count.
     */
    private int itemCount = 0;
    /**
     * Read only by bindHeaderItem; setSelectionMode updates it together with selectedCount and
     * redraws just the header.
     */
    private boolean selectionMode;
    private int selectedCount;
    private Activity activity;

    /**
     * setItems replaces this reference and appendItems calls addAll on it, so a list passed to
     * setItems must accept additions if appendItems follows.
     */
    private List<ItemService2.FeedItem> items = new ArrayList<ItemService2.FeedItem>();
    /**
     * Looked up once in the constructor and possibly null, which is why every dispatch in the
     * click handlers checks it and its event channel first.
     */
    private ChatEventHub controller;
    private String keyword;
    private View.OnClickListener headerClickListener;
    /**
     * Pixel width of a file row's preview text, 0 until the first global layout in
     * bindAttachmentItem measures it; while 0, setEllipsizedName leaves names unshortened.
     */
    private int contentWidth;
    /**
     * One highlighter instance, colored once in the constructor, formats the keyword match in
     * every row.
     */
    private TextHighlighter placeholderStyle;
    private ActionListener actionListener;

    /**
     * Receives the transaction from the action queued in the transaction click path, after the
     * board id has been copied onto it.
     */
    interface ActionListener {
        void onTransactionOpened(Transaction tr);
    }

    /**
     * One holder class serves all five item layouts; views a layout lacks come back null from
     * findViewById, so each bind method null-checks the fields it touches.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        MXCoverView cover;
        TextView subtitle;
        TextView timestamp;
        TextView detail;
        ImageView thumbnail;
        TextView preview;
        View divider;
        TextView month;
        TextView day;
        ImageView icon;
        WorkFlowIndicator indicator;

        public ItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(IdRes.item_title);
            cover = itemView.findViewById(IdRes.user_avatar);
            subtitle = itemView.findViewById(IdRes.item_subtitle);
            timestamp = itemView.findViewById(IdRes.item_timestamp);
            detail = itemView.findViewById(IdRes.item_detail);
            thumbnail = itemView.findViewById(IdRes.file_avatar);
            preview = itemView.findViewById(IdRes.item_text_preview);
            divider = itemView.findViewById(IdRes.view_divider);
            // A LightingColorFilter with a black multiplier zeroes the source RGB and adds the
            // theme color, painting the divider a flat primary color while keeping its alpha.
            if (divider != null)
                divider.getBackground().setColorFilter(new LightingColorFilter(0xFF000000, ColorUtils2.getThemeColor(divider, AttrRes.colorPrimary)));
            month = itemView.findViewById(IdRes.tv_month);
            day = itemView.findViewById(IdRes.tv_day);
            icon = itemView.findViewById(IdRes.item_icon);
            indicator = itemView.findViewById(IdRes.workflow_indicator);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView label;
        ConstraintLayout container;
        TextView badge;
        TextView countText;

        /**
         * label, container and badge are used without null checks in bindHeaderItem, so the header
         * layout must contain those ids; countText is optional.
         */
        public HeaderViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(IdRes.text_header);
            container = itemView.findViewById(IdRes.container_header);
            badge = itemView.findViewById(IdRes.text_badge);
            countText = itemView.findViewById(IdRes.tv_count_text);
        }
    }

    /**
     * Dark mode is only checked on API 29 and above; older devices always get the dark-gray
     * highlight with black keyword text.
     */
    public GlobalSearchAdapter(Activity activity) {
        this.activity = activity;
        controller = (ChatEventHub) ServiceLocator.getInstance().get(null, "GlobalSearchController");
        placeholderStyle = new TextHighlighter();
        if (Build.VERSION.SDK_INT >= 29 && AndroidUtils.isDarkModeEnabled(activity)) {
            placeholderStyle.setHighlightColor(activity.getResources().getColor(ColorRes.lightkeyboard)).setKeywordColor(Color.WHITE);
        } else {
            placeholderStyle.setHighlightColor(activity.getResources().getColor(ColorRes.darkgray)).setKeywordColor(Color.BLACK);
        }
    }

    // Center-crops the bitmap and rounds its corners with the given radius.
    class RoundedCornersTransformation extends BitmapTransformation {
        /**
         * These bytes plus the radius form the disk cache key, so results are shared between
         * instances with equal radius, matching equals and hashCode.
         */
        private final byte[] cacheKeyBytes = "com.bumptech.glide.load.resource.bitmap.RoundedCorners".getBytes(Key.CHARSET);
        private int radius;

        public RoundedCornersTransformation(int radius) {
            this.radius = radius;
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(cacheKeyBytes);
            // The radius is written as four big-endian bytes, so each distinct radius changes the
            // digest and gets its own cache entry.
            messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array());
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // Cropping runs first so the bitmap already fills outWidth by outHeight; rounding
            // first would leave the rounded corners cut off by the crop.
            return TransformationUtils.roundedCorners(pool, TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight), radius);
        }

        @Override
        public boolean equals(Object o1) {
            if (o1 instanceof RoundedCornersTransformation) {
                RoundedCornersTransformation other = (RoundedCornersTransformation) o1;
                return radius == other.radius;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Mixes the radius hash with a fixed constant so equal radii always give equal hashes.
            return Util.hashCode(-569625254, Util.hashCode(radius));
        }
    }

    /**
     * The tag check stops a late call, such as the thumbnail callback, from drawing into a holder
     * already rebound to another file. The file-type icon serves as both placeholder and error
     * image. A file without a page loads an empty path and so shows that icon. Loading is skipped
     * for a destroyed activity, where Glide.with would throw.
     */
    private void loadAvatar(final ItemViewHolder holder, final BinderFile file) {
        if (holder.thumbnail.getTag().equals(file.getId())) {
            BaseRequestOptions<RequestOptions> options = new RequestOptions();

            options.placeholder(ItemUtils.getFileTypeIcon(ItemNameUtil.getDisplayName(file)))
                    .error(ItemUtils.getFileTypeIcon(ItemNameUtil.getDisplayName(file)))
                    .transform(new RoundedCornersTransformation(AppContext.getDimensionPixelSize(DimenRes.thumbnail_corner_radius)));
            if (!activity.isDestroyed()) {
                Glide.with(activity)
                        .load(file.getPage() != null ? file.getPage().getThumbnailPath() : "")
                        .apply(options).into(holder.thumbnail);
            }
        }
    }

    /**
     * A page with no thumbnail path first shows the icon, then asks the page for a thumbnail and
     * reloads on both success and error. Any other case, including a file with no page, loads
     * straight away.
     */
    private void loadAvatarWithFallback(final ItemViewHolder holder, final BinderFile file) {
        Page page = file.getPage();
        if (StringUtil.isNullOrEmpty(page != null ? page.getThumbnailPath() : "") && page != null) {
            loadAvatar(holder, file);
            page.uploadThumbnail(new Item.DownloadCallback() {
                @Override
                public void onSuccess(String s, String s1) {
                    loadAvatar(holder, file);
                }

                @Override
                public void onProgress(String s, long l, long l1) {

                }

                @Override
                public void onError(String s, int i, String s1) {
                    loadAvatar(holder, file);
                }
            });
        } else {
            loadAvatar(holder, file);
        }
    }

    /**
     * Used for pages of type 0 without a thumbnail. The drawable from createPagePlaceholder is the
     * loaded model and also the placeholder and error image, cropped with the same rounded
     * corners.
     */
    private void loadCircleAvatar(final ItemViewHolder holder, final BinderFile file) {
        if (holder.thumbnail.getTag().equals(file.getId())) {
            BaseRequestOptions<RequestOptions> options = new RequestOptions();

            options.transform(new RoundedCornersTransformation(AppContext.getDimensionPixelSize(DimenRes.thumbnail_corner_radius)))
                    .placeholder(PageUtils.createPagePlaceholder(file.getPage()))
                    .error(PageUtils.createPagePlaceholder(file.getPage()));
            if (!activity.isDestroyed()) {
                ((RequestBuilder) Glide.with(activity)
                        .load(PageUtils.createPagePlaceholder(file.getPage()))
                        .apply(options)
                        .skipMemoryCache(false)).into(holder.thumbnail);
            }
        }
    }

    /**
     * Shortens a name that overflows one line while keeping its suffix. The value from
     * ItemNameUtil.getDisplayName is appended after a dot. For example,
     * "quarterly_report_final.pdf" (26 chars) with 20 chars fitting and "pdf" returned: pos = 20 -
     * 3 - 3 = 14, giving "quarterly_repo...pdf" with a dot before pdf. When pos is 0 or less the
     * full name is kept.
     */
    private void setEllipsizedName(TextView preview, BinderFile file) {
        String name = file.getName();
        if (contentWidth != 0) {
            int contentEnd = measureLineEnd(name, preview.getPaint(), contentWidth);
            if (name.length() > contentEnd) {
                String extension = ItemNameUtil.getDisplayName(file);
                int extensionLength = StringUtil.isNullOrEmpty(extension) ? 0 : extension.length();
                int pos = contentEnd - 3 - extensionLength;
                name = pos > 0 ? name.substring(0, pos) + "..." + (StringUtil.isNullOrEmpty(extension) ? "" : "." + extension) : name;
            }
        }
        placeholderStyle.highlight(name, keyword).into(preview);
    }

    private void showErrorDialog() {
        new AlertDialogBuilder(activity).setTitle(StringRes.open_failed_title).
                setMessage(StringRes.open_failed_message).setNegativeButton(StringRes.dialog_dismiss, null).show();
    }

    /**
     * Handles the two attachment types that onBindViewHolder routes here; both share view type 2,
     * so every branch must set thumbnail size, image and indicator for a recycled holder.
     */
    private void bindAttachmentItem(ItemViewHolder holder, FeedItem item) {
        if ("file".equals(item.getType())) {
            final BinderFile file = (BinderFile) item.getEntity();
            if (holder.title != null)
                holder.title.setText(BinderUtil.getChannelDisplayTitle(item.getInnerBoard()));
            if (holder.preview != null) {
                ViewTreeObserver observer = holder.preview.getViewTreeObserver();
                // Added on each bind and removed on its first callback, so it fires once per bind.
                // Only the first measurement sets contentWidth, and the following full refresh
                // re-ellipsizes every file row at the real width.
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        holder.preview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (contentWidth == 0) {
                            contentWidth = holder.preview.getWidth();
                            notifyDataSetChanged();
                        }
                    }
                });
                // Runs immediately, before the listener fires, so the first pass shows the
                // unshortened name when contentWidth is still 0.
                setEllipsizedName(holder.preview, file);
            }
            if (holder.timestamp != null)
                holder.timestamp.setText(UserNameUtil.getShortNameForUser(file.getCreator(), item.getInnerBoard())
                        + " • "
                        + DateTimeUtils.formatTodayOrDateTime(file.getCreatedTime()));
            if (holder.thumbnail != null) {
                ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
                params.width = AppContext.getDimensionPixelSize(DimenRes.file_thumbnail_size);
                params.height = AppContext.getDimensionPixelSize(DimenRes.file_thumbnail_size);
                holder.thumbnail.setLayoutParams(params);
                // The tag must be set before either loader runs, because loadAvatar and
                // loadCircleAvatar draw only when the tag equals this file's id.
                holder.thumbnail.setTag(file.getId());

                // Type 0 pages without a stored thumbnail use a generated placeholder; every other
                // file goes through the thumbnail path with its upload fallback.
                if (file.getPage() != null
                        && StringUtil.isNullOrEmpty(file.getPage().getThumbnailPath())
                        && file.getPage().getPageType() == 0) {
                    loadCircleAvatar(holder, file);
                } else {
                    loadAvatarWithFallback(holder, file);
                }
            }
            // File rows always hide the indicator, since a recycled holder may have shown it for a
            // signature.
            if (holder.indicator != null)
                holder.indicator.setVisibility(View.GONE);
        } else if ("signature".equals(item.getType())) {
            final Document2 file = (Document2) item.getEntity();
            if (holder.title != null)
                holder.title.setText(BinderUtil.getChannelDisplayTitle(item.getInnerBoard()));
            if (holder.preview != null) {
                placeholderStyle.highlight(file.getName(), keyword).into(holder.preview);
            }
            if (holder.timestamp != null)
                holder.timestamp.setText(UserNameUtil.getShortName(file.getCreator())
                        + " • "
                        + DateTimeUtils.formatTodayOrDateTime(file.getCreatedTime()));
            if (holder.thumbnail != null) {
                ViewGroup.LayoutParams params = holder.thumbnail.getLayoutParams();
                params.width = AppContext.getDimensionPixelSize(DimenRes.signature_thumbnail_size);
                params.height = AppContext.getDimensionPixelSize(DimenRes.signature_thumbnail_size);
                holder.thumbnail.setLayoutParams(params);
                // Signatures show a fixed icon instead of a page thumbnail, and their indicator
                // follows whether the owning room is a user type.
                holder.thumbnail.setImageResource(ResourceIds.ic_signature_file);
                Room room = file.getBinder();
                if (holder.indicator != null)
                    holder.indicator.setVisibility(room.isUserType() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Builds the row from the session's times and name; the timestamp becomes a range from the
     * formatted start to the formatted end.
     */
    private void bindSessionItem(ItemViewHolder holder, FeedItem item) {
        UserBinder session = (UserBinder) item.getEntity();
        long beginTime = BinderUtil.getScheduledStartTime(session);
        long endTime = BinderUtil.getEndTime(session);
        // beginTime comes from getScheduledStartTime and endTime from getEndTime. The month and
        // day below use beginTime.
        String start = DateUtils.formatDateTime(activity, beginTime, DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getDateFormatFlags(activity));
        String end = DateUtils.formatDateTime(activity, endTime, DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getDateFormatFlags(activity));
        if (holder.timestamp != null)
            holder.timestamp.setText(AppContext.getFormattedString(StringRes.time_range_format, start, end));
        // "%tb" gives the abbreviated month name and "%td" the two-digit day in the default
        // locale; a start on 5 March shows "Mar" and "05".
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(beginTime);
        if (holder.month != null)
            holder.month.setText(String.format("%tb", c));
        if (holder.day != null)
            holder.day.setText(String.format("%td", c));
        if (holder.preview != null)
            placeholderStyle.highlight(session.getName(), keyword).into(holder.preview);
    }

    /**
     * Used for all four comment types and for unknown types: the actor's avatar and board-specific
     * short name, the update time and the highlighted comment text.
     */
    private void bindContactItem(ItemViewHolder holder, FeedItem item) {
        Comment feedItem = (Comment) item.getEntity();
        if (holder.title != null)
            holder.title.setText(BinderUtil.getChannelDisplayTitle(item.getInnerBoard()));
        if (holder.cover != null)
            CoverViewHelper.loadItemCover(holder.cover, feedItem.getActor(), false);
        if (holder.timestamp != null)
            holder.timestamp.setText(DateTimeUtils.formatTodayOrDateTime(feedItem.getUpdatedTime()));
        if (holder.subtitle != null)
            holder.subtitle.setText(UserNameUtil.getShortNameForUser(feedItem.getActor(), item.getInnerBoard()));
        if (holder.detail != null)
            placeholderStyle.highlight(feedItem.getText(), keyword).into(holder.detail);
    }

    /**
     * Each branch sets color, icon, badge and background, because the header holder can be rebound
     * in either mode.
     */
    private void bindHeaderItem(HeaderViewHolder holder) {
        if (selectionMode) {
            holder.label.setTextColor(ColorUtils2.getThemeColor(holder.label, AttrRes.colorPrimary));
            holder.badge.setTextColor(ColorUtils2.getThemeColor(holder.label, AttrRes.colorPrimary));
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText("" + selectedCount);

            // getCompoundDrawables returns left, top, right, bottom, so index 2 is the end icon
            // currently on the label, which is re-tinted rather than replaced.
            Drawable[] compoundDrawables = holder.label.getCompoundDrawables();
            Drawable background = AppContext.getDrawable(ResourceIds.bg_header_selected);
            background.setColorFilter(new LightingColorFilter(0xFF000000, ColorUtils2.getThemeColor(holder.label, AttrRes.colorPrimary)));
            holder.container.setBackground(background);

            if (compoundDrawables != null && compoundDrawables[2] != null) {
                Drawable drawable = compoundDrawables[2];
                int dimensionPixelSize = AppContext.getDimensionPixelSize(DimenRes.header_icon_size);
                // setCompoundDrawables uses the drawable's own bounds, so the bounds must be set
                // first or the icon will not size correctly.
                drawable.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
                drawable.setColorFilter(new LightingColorFilter(0xFF000000, ColorUtils2.getThemeColor(holder.container, AttrRes.colorPrimary)));
                holder.label.setCompoundDrawables(null, null, drawable, null);
            }
        } else {
            int id_colorPrimary = ColorUtils2.getThemeColor(holder.label, AttrRes.header_text_color);
            final LightingColorFilter colorFilter = new LightingColorFilter(0xFF000000, id_colorPrimary);
            holder.label.setTextColor(ColorUtils2.getThemeColor(holder.label, AttrRes.header_text_color));

            // A fresh dropdown icon is tinted with the header text color and sized like the
            // selection-mode icon.
            Drawable userIcon = AppContext.getDrawable(ResourceIds.ic_header_dropdown);
            userIcon.setColorFilter(colorFilter);

            int dimensionPixelSize = AppContext.getDimensionPixelSize(DimenRes.header_icon_size);
            userIcon.setBounds(0, 0, dimensionPixelSize, dimensionPixelSize);
            holder.label.setCompoundDrawables(null, null, userIcon, null);

            holder.badge.setVisibility(View.GONE);
            holder.container.setBackground(null);
        }

        holder.label.setOnClickListener(headerClickListener);

        // Singular text only for exactly 1; otherwise plural, with counts above 20 capped. For
        // example 0 shows "0", 7 shows "7" and 35 shows "20+".
        if (holder.countText != null) {
            if (itemCount == 1) {
                String lc = AppContext.getString(StringRes.result_count_single);
                holder.countText.setText(String.format(lc, itemCount + ""));
            } else {
                String lc = AppContext.getString(StringRes.result_count_plural);
                holder.countText.setText(String.format(lc, itemCount > 20 ? "20+" : (itemCount + "")));
            }
        }
    }

    /**
     * The task's binder is wrapped in a new Room only to decide whether the workflow indicator
     * shows.
     */
    private void bindTodoItem(ItemViewHolder holder, FeedItem item) {
        final Task todo = (Task) item.getEntity();
        if (holder.title != null)
            holder.title.setText(BinderUtil.getChannelDisplayTitle(item.getInnerBoard()));
        if (holder.preview != null)
            placeholderStyle.highlight(todo.getTitle(), keyword).into(holder.preview);
        if (holder.timestamp != null)
            holder.timestamp.setText(UserNameUtil.getShortName(todo.getCreator())
                    + " • "
                    + DateTimeUtils.formatTodayOrDateTime(todo.getCreatedTime()));
        Room room = new Room(todo.getBinder());
        if (holder.indicator != null)
            holder.indicator.setVisibility(room.isUserType() ? View.VISIBLE : View.GONE);
    }

    /**
     * A transaction with its own action icon loads it; otherwise a static icon is chosen by
     * transaction type. Owner and creation time go to the detail line.
     */
    private void bindTransactionItem(ItemViewHolder holder, FeedItem item) {
        Transaction trans = (Transaction) item.getEntity();
        if (null != holder.icon) {
            if (ActionUtils.hasActionIcon(trans)) {
                ActionUtils.loadIcon(activity, trans, holder.icon, IconType.ACTION_ICON);
            } else {
                holder.icon.setImageResource(BinderActionUtil.getTransactionTypeIcon(trans));
            }
        }

        if (holder.title != null)
            holder.title.setText(BinderUtil.getChannelDisplayTitle(item.getInnerBoard()));
        if (holder.preview != null)
            placeholderStyle.highlight(trans.getTitle(), keyword).into(holder.preview);
        if (holder.detail != null) {
            holder.detail.setText(UserNameUtil.getShortName(trans.getOwner())
                    + " • "
                    + DateTimeUtils.formatTodayOrDateTime(trans.getCreatedTime())
            );
        }
        final Room room = new Room(trans.getBinder());
        if (holder.indicator != null)
            holder.indicator.setVisibility(room.isUserType() ? View.VISIBLE : View.GONE);
    }

    /**
     * Lays the text out at the given width and returns the character offset where the first line
     * ends, meaning how many characters fit on one line. StaticLayout breaks at word boundaries,
     * so this can be fewer than would fit by width alone. Null or empty text returns 0.
     */
    private int measureLineEnd(String text, TextPaint contentPaint, int width) {
        if (text != null && !"".equals(text)) {
            StaticLayout staticLayout = new StaticLayout(text, contentPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, false);
            return staticLayout.getLineEnd(0);
        } else {
            return 0;
        }
    }

    public void setSelectionMode(boolean enable, int count) {
        selectionMode = enable;
        selectedCount = count;
        // Only position 0 is refreshed, since only the header reads selectionMode and
        // selectedCount.
        notifyItemRangeChanged(0, 1);
    }

    /**
     * Replaces the list and records its size for the header count; a null list would throw at
     * size().
     */
    public void setItems(List<FeedItem> items) {
        this.items = items;
        itemCount = items.size();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header; for example, position 3 reads items[2], and a "folder" item
        // there returns 2.
        if (position == 0) {
            return 0;
        } else {
            String type = items.get(position - 1).getType();
            if ("comment".equals(type) || "page_comment".equals(type) || "todo_comment".equals(type) || "reply_comment".equals(type)) {
                return 1;
            } else if ("file".equals(type) || "signature".equals(type) || "folder".equals(type)) {
                return 2;
            } else if ("todo".equals(type)) {
                return 3;
            } else if ("session".equals(type)) {
                return 4;
            } else if ("transaction".equals(type)) {
                return 5;
            } else {
                return 1;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            bindHeaderItem((HeaderViewHolder) holder);

        } else if (holder instanceof ItemViewHolder) {
            // The header occupies position 0, so item rows are offset by one.
            FeedItem item = items.get(position - 1);
            String type = item.getType();

            if ("comment".equals(type) || "page_comment".equals(type) || "todo_comment".equals(type) || "reply_comment".equals(type)) {
                bindContactItem((ItemViewHolder) holder, item);

            } else if ("file".equals(type) || "signature".equals(type)) {
                bindAttachmentItem((ItemViewHolder) holder, item);

            } else if ("todo".equals(type)) {
                bindTodoItem((ItemViewHolder) holder, item);

            } else if ("session".equals(type)) {
                bindSessionItem((ItemViewHolder) holder, item);

            } else if ("transaction".equals(type)) {
                bindTransactionItem((ItemViewHolder) holder, item);
            }

            // The listener is replaced on every bind and captures this bind's item and type, so a
            // tap acts on the item currently shown.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ("session".equals(type)) {
                        // Sessions go through queryMeet with the meet session key and board id;
                        // every other type queries the binder by board id.
                        BinderService.getInstance().getBinderApi().queryMeet(((UserBinder) item.getEntity()).getMeetSessionKey(), item.getBoardId(), null, new ResultCallback<UserBinder>() {
                            @Override
                            public void onSuccess(UserBinder binder) {
                                // The meet can only be opened while one of its members is active
                                boolean blnJoined = false;
                                if (null != binder) {
                                    Iterator<BinderMember> iterator = binder.getMembers().iterator();
                                    while (iterator.hasNext()) {
                                        if (iterator.next().isActive()) {
                                            blnJoined = true;
                                            break;
                                        }
                                    }
                                }
                                // A null binder or one with no active member shows the open-failed
                                // dialog instead of dispatching.
                                if (null != binder && blnJoined) {
                                    if (null != controller && null != controller.getMeetEvents()) {
                                        controller.getMeetEvents().dispatch(null, binder);
                                    }
                                    return;
                                }
                                showErrorDialog();
                            }

                            @Override
                            public void onError3(int errorCode, String message) {
                                // The dialog is shown before logging, so a failed meet query
                                // always gives the user feedback.
                                showErrorDialog();
                                Logger.e(TAG, "queryMeet errorCode==" + errorCode + " ,message==" + message);
                            }
                        });
                    } else {
                        BinderService.getInstance().getBinderApi().queryBinder(item.getBoardId(), new ResultCallback<UserBinder>() {
                            @Override
                            public void onSuccess(UserBinder binder) {
                                // A null result ends the tap with the dialog; the returned binder
                                // is otherwise used only as a null check, and events use the
                                // binder from BinderMapper.
                                if (null == binder) {
                                    showErrorDialog();
                                    return;
                                }

                                if ("comment".equals(type) || "page_comment".equals(type) || "todo_comment".equals(type) || "reply_comment".equals(type)) {
                                    if (null != controller && null != controller.getBinderEvents()) {
                                        UserBinder binderOld = BinderMapper.getBinderById(item.getBoardId());
                                        // Comment rows open the chat positioned at the comment's
                                        // feed sequence.
                                        controller.getBinderEvents().dispatch(null, new ChatBinderUpdate(new ChatBinderRef(binderOld), String.valueOf(item.getFeedSequence())));
                                    }
                                } else if ("file".equals(type) || "signature".equals(type)) {
                                    if (null != controller && null != controller.getBinderEvents()) {
                                        UserBinder binderOld = BinderMapper.getBinderById(item.getBoardId());
                                        // File rows in binders that are not type 100 pass their
                                        // feed sequence; signatures and any row in a type-100
                                        // binder pass "0".
                                        boolean blnTransverseGetMsg = binderOld.isBoardType100() ? false : ("file".equals(type) ? true : false);
                                        controller.getBinderEvents().dispatch(null, new ChatBinderUpdate(new ChatBinderRef(binderOld), blnTransverseGetMsg ? String.valueOf(item.getFeedSequence()) : "0"));
                                    }
                                    Room room = new Room();
                                    room.setBoardId(item.getBoardId());

                                    Item item1 = (Item) item.getEntity();
                                    // Signatures get the row's board id copied onto the entity
                                    // before it is sent on the file event channel.
                                    if ("signature".equals(type)) {
                                        item1.setBoardId(item.getBoardId());
                                    }

                                    if (null != controller && null != controller.getFileEvents()) {
                                        controller.getFileEvents().dispatch(null, (BinderFile) item1);
                                    }

                                } else if ("todo".equals(type)) {
                                    if (null != controller && null != controller.getBinderEvents()) {
                                        UserBinder binderOld = BinderMapper.getBinderById(item.getBoardId());
                                        controller.getBinderEvents().dispatch(null, new ChatBinderUpdate(new ChatBinderRef(binderOld), binderOld.isBoardType100() ? "0" : String.valueOf(item.getFeedSequence())));
                                    }
                                    if (null != controller && null != controller.getTodoEvents()) {
                                        controller.getTodoEvents().dispatch(null, new TodoEvent(((Task) item.getEntity())));
                                    }
                                } else if ("transaction".equals(type)) {
                                    UserBinder binderOld = BinderMapper.getBinderById(item.getBoardId());
                                    if (null != controller && null != controller.getBinderEvents()) {
                                        // Transactions pass an empty string rather than "0" for
                                        // type-100 binders.
                                        controller.getBinderEvents().dispatch(null, new ChatBinderUpdate(new ChatBinderRef(binderOld), binderOld.isBoardType100() ? "" : String.valueOf(item.getFeedSequence())));
                                    }
                                    // The action is queued with canRun accepting only chat or
                                    // project activities, so the transaction reaches
                                    // actionListener in one of those screens; nothing happens
                                    // there if no listener is set.
                                    TaskQueue.getInstance().enqueue(new DefaultActivityAction() {
                                        @Override
                                        public void run(Activity activity) {
                                            if (null != actionListener) {
                                                Transaction tran = (Transaction) item.getEntity();
                                                tran.setBoardId(binderOld.getBoardId());
                                                actionListener.onTransactionOpened(tran);
                                            }
                                        }

                                        @Override
                                        public boolean canRun(Activity activity) {
                                            return activity instanceof OpenChat.ChatActivity
                                                    || activity instanceof AbsProjectActivity;
                                        }
                                    });

                                }
                            }

                            @Override
                            public void onError3(int errorCode, String message) {
                                // Binder query failures in this path are only logged; no dialog is
                                // shown.
                                Logger.e(TAG, "errorCode==" + errorCode + " ,message==" + message);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Every non-header type gets an ItemViewHolder; unknown view types fall back to the comment
     * layout, matching getItemViewType's default.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_global_search_header, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view;
            if (viewType == 1) {
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_global_search_comment, parent, false);
            } else if (viewType == 2) {
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_global_search_file, parent, false);
            } else if (viewType == 3) {
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_global_search_todo, parent, false);
            } else if (viewType == 4) {
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_global_search_session, parent, false);
            } else if (viewType == 5) {
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_global_search_transaction, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_global_search_comment, parent, false);
            }
            return new ItemViewHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        // The extra slot is the header, so an empty result list still shows one row.
        return items.size() + 1;
    }

    /**
     * The new rows render after the full refresh, but itemCount keeps its setItems value, so the
     * header count does not grow.
     */
    public void appendItems(List<FeedItem> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Does not trigger a refresh; the new keyword only appears in rows bound afterwards, such as
     * after setItems.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Re-applied to the label on every header bind, so a new listener takes effect at the next
     * header refresh.
     */
    public void setHeaderClickListener(View.OnClickListener headerClickListener) {
        this.headerClickListener = headerClickListener;
    }
}
