/*
 * Binds one position-comment row: a preview of the comment's page at the comment's point and
 * index, plus the author, time and text of the comment. loadPage chooses the page, either from a
 * Bundle given through setArguments or from the bound item. bindPosition later posts the preview
 * load to the preview view and fills the comment container at once. The page and point fields are
 * the state shared between these calls, and onReset clears the page. Taps on the preview or row
 * open the page unless the holder is nested, and long presses on the comment text are forwarded to
 * the row.
 */
package app.pageview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;

import core.CoBrowseTabListener;
import app.config.IdRes;
import app.core.AppContext;
import app.model.Attachment2;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.CommentPosition;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.text.LinkSpan;
import app.util.AvatarUtil;
import app.util.CommentTextFormatter;
import app.util.DateTimeUtils;
import app.util.PageUtils;
import app.util.UserNameUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class PositionCommentHolder extends CoBrowseTabListener<CommentPosition> {

    private PositionCommentPreview preview;
    private RelativeLayout container;
    private MXAvatarImageView avatar;
    private NameAndTimeTextView nameTime;
    private FlexibleRichTextView content;

    /**
     * Page to preview, chosen in loadPage and null after onReset; loadPageThenBind does nothing
     * while it is null.
     */
    private Page page;
    /**
     * Fallback marker point from the arguments Bundle, used by bindPreview only when the bound
     * item has no id.
     */
    private float pointX;
    private float pointY;

    /**
     * Optional Bundle that only loadPage reads, so it must be set before that call to have any
     * effect.
     */
    private Bundle arguments;

    /**
     * Non-nested variant, so both the preview and the row respond to taps.
     */
    public PositionCommentHolder(@NonNull Context context, @NonNull View itemView, CoBrowseTabListener.Callback callback) {
        this(context, itemView, callback, false);
    }

    /**
     * Resolves a thumbnail path for the page and then draws the preview. With no stored thumbnail
     * it asks the page to fetch one and binds only when that completes; progress and failure are
     * ignored, so a failed fetch leaves no preview bound.
     */
    private void loadPageThenBind() {
        if (page != null) {
            String thumbnail = page.getThumbnailPath();
            if (TextUtils.isEmpty(thumbnail)) {
                page.uploadThumbnail(new Item.DownloadCallback() {
                    @Override
                    public void onProgress(@NonNull String itemId, long complete, long total) {

                    }

                    @Override
                    public void onCompleted(@NonNull String url, @NonNull String path) {
                        bindPreview(path);
                    }

                    @Override
                    public void onFailed(@NonNull String itemId, int errCode, @NonNull String errMsg) {

                    }
                });
            } else {
                bindPreview(thumbnail);
            }
        }
    }

    /**
     * The marker index and point default to 0 and the stored arguments point, but a bound item
     * with a non-empty id overrides all three with its own values. Pixel size and rotation always
     * come from the page.
     */
    private void bindPreview(String thumbnail) {
        int commentIndex = 0;
        int pointX1 = (int) pointX;
        int pointY1 = (int) pointY;
        if (!TextUtils.isEmpty(item.getId())) {
            commentIndex = item.getPositionCommentIndex();
            pointX1 = item.getX();
            pointY1 = item.getY();
        }

        // With no thumbnail path a placeholder drawable built from the page is drawn instead, so
        // the marker still gets the page's size and rotation.
        if (TextUtils.isEmpty(thumbnail)) {
            Drawable drawable = PageUtils.createPagePlaceholder(page);
            preview.showBitmapPreview(AndroidUtils.drawableToBitmap(drawable), commentIndex, (int) page.getWidth(), (int) page.getHeight(),
                    pointX1, pointY1, page.getRotate());
        } else {
            preview.showImagePreview(thumbnail, commentIndex, (int) page.getWidth(), (int) page.getHeight(),
                    pointX1, pointY1, page.getRotate());
        }
    }

    /**
     * Opens the page the comment sits on inside its binder; without binder info there is nothing
     * to open, so the tap is ignored.
     */
    private void onPreviewClicked(View v) {
        if (binderInfo == null) {
            return;
        }

        // The Room passed on carries only the binder id.
        Room binder = new Room();
        binder.setObjectId(binderInfo.getBinderId());

        // This local shadows the page field, so navigation always uses the item's page, never the
        // page built from arguments.
        Page page = item.getPage();
        if (page != null) {
            BinderFile f = page.getFile();
            if (f != null) {
                Attachment2 oa = f.getAttachment();
                // Attachments of type 20 open with the extra viewer options
                if (oa != null && oa.getType() == 20) {
                    BinderNavigator.openPageWithOptions(host, binder,
                            page, true, true, true);
                    return;
                }
            }
        }

        // Any other attachment type, or no file or attachment at all, opens the plain page view
        // through the context instead of the host.
        BinderNavigator.openPage(context, binder, item.getPage());
    }

    @Override
    public void bindPosition(int position) {
        super.bindPosition(position);

        // Posted to the preview's queue so the preview loads after this bind returns; it is posted
        // even when the comment container ends up hidden below.
        preview.post(new Runnable() {
            @Override
            public void run() {
                loadPageThenBind();
            }
        });

        // Nested rows under a binder of non-zero type show only the preview.
        if (nested && binderInfo.getType() != 0) {
            container.setVisibility(View.GONE);
            return;
        }

        // Rows with no comment object keep the container hidden.
        if (item == null || TextUtils.isEmpty(item.getObjectId())) {
            container.setVisibility(View.GONE);
            return;
        }

        container.setVisibility(View.VISIBLE);
        BinderMember m = item.getCreator();

        if (nameTime != null) {
            // The display name is resolved for the creator against a Room built from the item's
            // object id.
            String userName = app.util.UserNameUtil.getPreferredNameForUser(m, new Room(item.getObjectId()));
            nameTime.setNameAndTime(userName, DateTimeUtils.formatTodayOrDateTime(item.getCreatedTime()));
        }

        String avatarURL = null;
        // Without a creator the avatar URL stays null.
        if (m != null) {
            avatarURL = AvatarUtil.getAvatarPath(m);
        }

        if (avatar != null) {
            avatar.setAvatar(avatarURL, UserNameUtil.getInitialsFromItem(m));
        }

        if (content != null) {
            String formattedText = CommentTextFormatter.format(item);
            // Edited comments carry a trailing edit marker for the text view
            if (item.isEdited()) {
                formattedText += "~!@#_EDIT_TAG_~!@#";
            }
            content.setText(formattedText);
        }
    }

    /**
     * Finds the child views by id and hides the container until bindPosition shows it; nested
     * holders get no preview click listener.
     */
    public PositionCommentHolder(Context context, View itemView, CoBrowseTabListener.Callback callback, boolean nested) {
        super(context, itemView, callback, nested);

        preview = (PositionCommentPreview) itemView.findViewById(IdRes.position_comment_preview);
        if (!nested) {
            preview.setOnClickListener((v) -> onPreviewClicked(v));
        }

        container = (RelativeLayout) itemView.findViewById(IdRes.comment_container);
        container.setVisibility(View.GONE);

        avatar = (MXAvatarImageView) itemView.findViewById(IdRes.comment_avatar);
        nameTime = (NameAndTimeTextView) itemView.findViewById(IdRes.comment_name_time);
        content = (FlexibleRichTextView) itemView.findViewById(IdRes.comment_text);

        // Plain taps and link taps inside the text are ignored; only long presses and image taps
        // do anything.
        content.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onViewClick(@NonNull View v) {
            }

            @Override
            public boolean onViewLongClick(@NonNull View v) {
                // Forwarded so a long press on the text runs the row's own long-click handling;
                // returning true consumes the event.
                itemView.performLongClick();
                return true;
            }

            @Override
            public void onSpanClick(@NonNull LinkSpan urlSpan) {

            }

            @Override
            public void onWidgetClick(@NonNull View widget) {

            }

            @Override
            public void onImageClick(@NonNull ImageView v) {
                // The image's URL is read from the view tag, and an empty or missing tag opens
                // nothing.
                String url = (String) v.getTag();
                if (!TextUtils.isEmpty(url)) {
                    URL originalURL = null;
                    try {
                        originalURL = new URL(url);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    ActivityNavigator.openUrl(AppContext.getContext(), originalURL);

                }
            }
        });

        // Set on the view as well, so long presses outside the rich-text handler reach the row
        // too.
        content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                itemView.performLongClick();
                return true;
            }
        });
    }

    @Override
    public void loadPage(CommentPosition v) {
        super.loadPage(v);

        // All four keys must be present for the arguments to be used; otherwise the item's page is
        // taken.
        if (arguments != null
                && arguments.containsKey("pageId")
                && arguments.containsKey("binderId")
                && arguments.containsKey("x")
                && arguments.containsKey("y")) {
            String binderId = arguments.getString("binderId");
            String pageId = arguments.getString("pageId");

            // A bare Page built from the two ids alone, instead of the item's page.
            page = new Page();
            page.setObjectId(binderId);
            page.setItemId(pageId);

            // The cast drops the fraction before the value is stored in the float field, so 12.7
            // becomes 12.0.
            pointX = (int) arguments.getFloat("x");
            pointY = (int) arguments.getFloat("y");
        } else {
            page = item.getPage();
        }
    }

    /** A tap on the row opens the page the comment is on, as a tap on the preview does. */
    @Override
    public void onItemClick(View v, int position) {
        // Nested rows ignore row taps, just as their preview has no click listener.
        if (!nested) {
            onPreviewClicked(v);
        }
    }

    /** The page is looked up again on the next bind. */
    @Override
    public void onReset() {
        page = null;
    }

    /**
     * Later calls affect only the next loadPage, not a page already chosen.
     */
    public void setArguments(Bundle args) {
        this.arguments = args;
    }
}
