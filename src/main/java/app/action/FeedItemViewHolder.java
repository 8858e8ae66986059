/*
 * Renders one chat feed entry into whichever child views the inflated layout happens to contain,
 * so most child lookups are null-checked before use. bind(pos) fetches the ChatFeedItem from the
 * adapter, fills the shared date and name views, then asks FeedAdapter.getFeedViewType for a view
 * type and hands the Feed to one bind helper for that type. The holder is reused across entries,
 * so binding also resets state left by the previous entry: the quote view, record layout, reply
 * text and body text color. maxLines and ellipsize are set from outside and applied to the rich
 * text view on later binds. The item is stored as a tag on the action text and record layout, and
 * onClick reads it back to call the ActionListener or start a meeting recording.
 */
package app.action;

import android.content.res.ColorStateList;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.FeedTextUtils;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.util.Log;

import app.config.ColorRes;
import app.config.IdRes;
import app.config.ResourceIds;
import app.config.StringRes;
import app.core.AppContext;
import app.model.Attendee;
import app.model.Binder2;
import app.model.BinderMember;
import app.model.Comment;
import app.model.Document2;
import app.model.Feed;
import app.model.Item;
import app.model.SigningRequest;
import app.pdfform.ChatFeedItem;
import app.span.SpanEntity;
import color.ColorUtils2;
import app.util.AvatarUtil;
import app.util.ChatCodeUtil;
import app.util.CommentTextUtils;
import app.util.DateFormatUtils;
import app.util.FeatureGate;
import app.util.ItemListUtils;
import app.util.UserNameUtil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Because one instance is rebound to many feeds, any view property a helper changes for one feed
 * type must be reset somewhere on the bind path, or it leaks into the next entry shown here.
 */
public class FeedItemViewHolder extends BaseViewHolder implements View.OnClickListener {
    private static final String TAG = FeedItemViewHolder.class.getSimpleName();
    private FeedAdapter adapter;
    private ActionListener listener;
    /**
     * Created for every holder regardless of view type, but only used by bindCard for view type
     * 103.
     */
    public AudioItemViewHolder cardBinder;
    private MXAvatarImageView avatar;
    private ImageView badge;
    private ImageView menuButton;
    private ProgressBar progressBar;
    private TextView senderName;
    private TextView dateText;
    private TextView timeText;
    private TextView bodyText;
    private ImageView typeIcon;
    private TextView replyText;
    private TextView flagLabel;
    private ImageView statusIcon;
    private TextView actionText;
    private LinearLayout recordLayout;
    private TextView quoteText;
    private FlexibleRichTextView richText;
    private NameAndTimeTextView nameTimeView;
    /**
     * Null means the rich text view keeps its own ellipsize setting; a non-null value is applied
     * on each bind of the rich, plain, summary, quoted and edited text paths.
     */
    private TextUtils.TruncateAt ellipsize;
    /**
     * Zero means no limit is applied. Like ellipsize, it only takes effect on the next bind, so
     * setMaxLines must be called before bind to affect the current entry.
     */
    private int maxLines;
    private int mode = 0;
    /**
     * Actor of the most recent bindHeader call. Avatar download callbacks compare against it by
     * identity, so a download that finishes after the holder was rebound to a different feed is
     * ignored instead of overwriting the new avatar.
     */
    private BinderMember boundActor;
    /**
     * Layout's original body colors, captured once at construction, so view type 105 can restore
     * them after a previous type 610 event turned the body text to the highlight color.
     */
    private ColorStateList bodyTextColors;

    /**
     * Looks up every child view once. The menu button and action text always get click handling,
     * while readOnly decides whether action-text long presses are forwarded and whether the record
     * layout is clickable. viewTyp is accepted but not read here.
     */
    public FeedItemViewHolder(final View itemView, ActionListener listener, FeedAdapter adapter, int viewTyp, int mode, boolean readOnly) {
        super(itemView, !readOnly);
        this.listener = listener;
        this.adapter = adapter;
        nameTimeView = (NameAndTimeTextView) itemView.findViewById(IdRes.name_and_time);

        avatar = (MXAvatarImageView) itemView.findViewById(IdRes.avatar);
        badge = (ImageView) itemView.findViewById(IdRes.badge);
        senderName = (TextView) itemView.findViewById(IdRes.sender_name);

        dateText = (TextView) itemView.findViewById(IdRes.date_text);
        richText = (FlexibleRichTextView) itemView.findViewById(IdRes.rich_text);
        menuButton = (ImageView) itemView.findViewById(IdRes.menu_button);
        progressBar = (ProgressBar) itemView.findViewById(IdRes.progress_bar);
        cardBinder = new AudioItemViewHolder(itemView);
        timeText = (TextView) itemView.findViewById(IdRes.time_text);
        typeIcon = (ImageView) itemView.findViewById(IdRes.type_icon);
        bodyText = (TextView) itemView.findViewById(IdRes.body_text);
        if (bodyText != null) {
            bodyTextColors = bodyText.getTextColors();
        }
        replyText = (TextView) itemView.findViewById(IdRes.reply_text);
        quoteText = (TextView) itemView.findViewById(IdRes.quote_text);
        flagLabel = (TextView) itemView.findViewById(IdRes.deleted_label);
        statusIcon = (ImageView) itemView.findViewById(IdRes.status_icon);
        actionText = (TextView) itemView.findViewById(IdRes.action_text);
        if (actionText != null) {
            actionText.setOnClickListener(this);
        }
        recordLayout = (LinearLayout) itemView.findViewById(IdRes.record_layout);

        this.mode = mode;
        if (menuButton != null) {
            menuButton.setOnClickListener(this);
        }
        // In read-only mode the record layout gets no click listener, so recordings cannot be
        // started from the row, and long presses on the action text are not forwarded to the row.
        if (!readOnly) {
            if (actionText != null) {
                actionText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        // Forwards the long press to the row itself, so the row's own long-click
                        // handling runs instead of the child consuming the gesture.
                        itemView.performLongClick();
                        return true;
                    }
                });
            }
            if (recordLayout != null) {
                recordLayout.setOnClickListener(this);
            }
        }

        if (richText != null) {
            // Text color is set once here rather than on every bind, so later binds never change
            // it.
            richText.setTextColor(ColorUtils2.getColor(richText, ColorRes.rich_text_color));
            richText.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
                @Override
                public void onBlockClick(View view)
                {

                }

                @Override
                public void onViewClick(View view)
                {

                }

                @Override
                public void onImageClick(ImageView imageView)
                {
                    // Image URLs are carried as the image view's tag. An empty or missing tag
                    // means no navigation. A malformed URL only prints its exception.
                    String url = (String) imageView.getTag();
                    if (!TextUtils.isEmpty(url)) {
                        URL link = null;
                        try {
                            link = new URL(url);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        ActivityNavigator.openLink(AppContext.getContext(), link);
                    }
                }

                @Override
                public boolean onViewLongClick(View view)
                {
                    itemView.performLongClick();
                    return true;
                }

                @Override
                public void onSpanClick(SpanEntity spanEntity)
                {

                }
            });
            // Unlike the action text, this forwarding is installed even in read-only mode.
            richText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v)
                {
                    itemView.performLongClick();
                    return true;
                }
            });
        }
    }

    /**
     * Path for view type 103: the header comes from the feed, and the audio card binder receives
     * the whole item.
     */
    private void bindCard(ChatFeedItem item)
    {
        bindHeader(item.getFeed());
        // Bind card
        if (cardBinder != null) {
            cardBinder.bind(item);
        }
    }

    /**
     * Reached from onClick on the record layout, with the feed taken from that view's tag. A
     * missing feed or recording URL is only logged and nothing opens.
     */
    private void playMeetRecording(Feed feed) {
        if (feed != null) {
            String recordUrl = feed.getSessionRecordingUrl();
            if (recordUrl != null) {
                Log.d(TAG, "PLAY_MEET_RECORDING, recordUrl: {}", recordUrl);
                ActivityNavigator.openRecording(AppContext.getContext(), recordUrl);
            } else {
                Log.e(TAG, "PLAY_MEET_RECORDING, recordUrl is null.");
            }
        } else {
            Log.e(TAG, "PLAY_MEET_RECORDING, binderFeed is null");
        }
    }

    private void bindStatus(Feed feed)
    {
        bindHeader(feed);

        Binder2 reference = null;

        if (feed.getType() == 606) {
            reference = feed.getTodoReference();
        } else if (feed.getType() == 1206) {
            reference = feed.getSignatureReference();
        } else if (feed.getType() == 1231) {
            reference = feed.getTransactionReference();
        }

        boolean isDeleted = false;
        if (reference != null) {
            isDeleted = reference.isDeleted();
            String binderName = ItemListUtils.getFirstItemTitle(reference);
            if (actionText != null && !TextUtils.isEmpty(binderName)) {
                actionText.setText(binderName);
            }
        }

        // Update Send state
        if (!feed.isServerFeed()) {
            // A feed not yet confirmed by the server shows the spinner in place of the status
            // icon. Both views are set on every bind so a reused holder never keeps a stale
            // spinner.
            if (statusIcon != null) {
                statusIcon.setVisibility(View.GONE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (statusIcon != null) {
                statusIcon.setVisibility(View.VISIBLE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        if (isDeleted) {
            if (flagLabel != null) {
                flagLabel.setVisibility(View.VISIBLE);
            }
            actionText.setTextColor(ColorUtils2.getColor(actionText, ColorRes.deleted_text_color));
        } else {
            if (flagLabel != null) {
                flagLabel.setVisibility(View.GONE);
            }
            actionText.setTextColor(ColorUtils2.getColor(actionText, ColorRes.accent_color));
            // setForceDarkAllowed exists only from API 29 (Q), so the check avoids calling it on
            // older devices. Turning it off keeps the accent color from being altered by
            // force-dark rendering.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                actionText.setForceDarkAllowed(false);
            }
        }
    }

    /**
     * Fills the badge, avatar and sender name from the feed's actor, and records that actor in
     * boundActor for the async avatar callbacks below.
     */
    private void bindHeader(Feed feed)
    {
        BinderMember actor = feed.getActor2();
        boundActor = actor;
        String avatarPath = null;
        if (actor != null) {
            avatarPath = AvatarUtil.getAvatarPath(actor);
        }

        if (badge != null) {
            // The actor may be null here, and FeatureGate receives it as is.
            int visibility = FeatureGate.shouldShowBadge(actor) ? View.VISIBLE : View.GONE;
            badge.setVisibility(visibility);
        }

        if (avatar != null) {
            // Downloads only when there is no local avatar path and an actor exists. Otherwise the
            // path, possibly null, is used directly together with the initials.
            if (TextUtils.isEmpty(avatarPath) && actor != null) {
                AvatarUtil.loadAvatar(actor, new Item.DownloadCallback() {
                    @Override
                    public void onCompleted(String uid, String path)
                    {
                        // Stale-callback guard: if bind ran again for another feed before this
                        // download ended, boundActor no longer matches and the result is dropped.
                        if (boundActor != actor) {
                            return;
                        }
                        avatar.setAvatar(path, UserNameUtil.getInitialsFromItem(actor));
                    }

                    @Override
                    public void onFailed(String uid, int statusCode, String errorString)
                    {
                        if (boundActor != actor) {
                            return;
                        }
                        // On failure an empty path is passed, so the avatar is drawn from the
                        // actor's initials.
                        avatar.setAvatar("", UserNameUtil.getInitialsFromItem(actor));
                    }

                    @Override
                    public void onProgress(String s, long transferred, long total)
                    {
                    }
                });
            } else {
                avatar.setAvatar(avatarPath, UserNameUtil.getInitialsFromItem(actor));
            }
        }
        if (senderName != null) {
            String userName = ChatCodeUtil.getFeedTitle(feed);
            senderName.setText(userName);
        }
    }

    /**
     * Sets the body to the feed's text, then runs the full status binding, which also binds the
     * header.
     */
    private void bindDetail(Feed feed)
    {
        if (feed == null) {
            return;
        }

        String text = FeedTextUtils.getFeedText(feed);
        if (bodyText != null) {
            bodyText.setText(text);
        }

        bindStatus(feed);
    }

    /**
     * Writes only the date view. The name-and-time view and the per-type time views are filled
     * separately.
     */
    private void setTime(long time)
    {
        if (dateText != null) {
            dateText.setText(DateFormatUtils.formatTodayTime(time));
        }
    }

    /**
     * Same line-limit handling as bindRichText, but null or empty text becomes "". For a type 1200
     * signature feed whose document has status 40 and a non-empty signee list, the signee's
     * message is also shown in quotes. For example, the message Thanks becomes “Thanks”.
     */
    private void bindQuoted(Feed feed)
    {
        if (timeText != null) {
            timeText.setText(DateFormatUtils.formatTodayTime(feed.getTimestamp()));
        }
        if (richText != null) {
            if (maxLines != 0) {
                richText.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                richText.setEllipsize(ellipsize);
            }
            String text = FeedTextUtils.getFeedText(feed);
            if (TextUtils.isEmpty(text)) {
                text = "";
            }
            richText.setText(text);
        }

        if (feed.getType() == 1200) {
            Document2 document = feed.getFeedSignatureFile();
            SigningRequest signee = feed.getFeedSignatureSignee();
            if (document != null && signee != null && document.getStatus() == 40 && document.getSignees() != null
                    && !document.getSignees().isEmpty()) {
                String message = signee.getMessage();
                if (quoteText != null && !TextUtils.isEmpty(message)) {
                    // Visible only through this branch, because bind hides the quote view before
                    // dispatching.
                    quoteText.setVisibility(View.VISIBLE);
                    String wrap_message = String.format("\u201c%s\u201d", message);
                    quoteText.setText(wrap_message);
                }
            }

        }
    }

    /**
     * Same steps as bindRichText: time, line limits, then the feed text.
     */
    private void bindPlainText(Feed feed)
    {
        if (timeText != null) {
            timeText.setText(DateFormatUtils.formatTodayTime(feed.getTimestamp()));
        }
        if (richText != null) {
            if (maxLines != 0) {
                richText.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                richText.setEllipsize(ellipsize);
            }
            String text = FeedTextUtils.getFeedText(feed);
            richText.setText(text);
        }
    }

    /**
     * Maps the feed type to an icon. Icons with isTint false keep their own colors, and the others
     * are filtered with the accent color. For example, 801 gives the started-meeting icon tinted
     * with the accent color, and 230 gives the file icon untinted. An unlisted type leaves resId
     * at 0, so the icon view keeps whatever a previous bind set.
     */
    private void setTypeIcon(Feed feed)
    {
        int resId = 0;
        boolean isTint = true;
        switch (feed.getType()) {
            case 104:
            case 262:
            case 611:
                resId = ResourceIds.ic_feed_message;
                isTint = false;
                break;
            case 230:
            case 271:
                resId = ResourceIds.ic_feed_file;
                isTint = false;
                break;
            case 240:
            case 270:
                resId = ResourceIds.ic_feed_page;
                break;
            case 1206:
            case 1231:
                resId = ResourceIds.ic_feed_action;
                isTint = false;
                break;
            case 800:
                resId = ResourceIds.ic_meet_scheduled;
                break;
            case 802:
                resId = ResourceIds.ic_meet_scheduled;
                break;
            case 801:
                resId = ResourceIds.ic_meet_started;
                break;
            case 606:
                resId = ResourceIds.ic_feed_action;
                isTint = false;
                break;
            case 805:
                resId = ResourceIds.ic_meet_ended;
                break;
            case 806:
                resId = ResourceIds.ic_meet_edited;
                break;
            case 803:
                resId = ResourceIds.ic_meet_missed;
                break;
            case 804:
                resId = ResourceIds.ic_meet_recording;
                break;
        }
        if (typeIcon != null && resId != 0) {
            typeIcon.setImageResource(resId);
            if (isTint) {
                typeIcon.setColorFilter(ColorUtils2.getColor(typeIcon, ColorRes.accent_color));
            }
        }
    }

    /**
     * Sets the type icon, applies type-specific extras, then writes the body text. For a 1200 feed
     * with no signature document it returns early, so the body text is not updated.
     */
    private void bindEventText(Feed feed)
    {
        if (feed == null) {
            return;
        }

        setTypeIcon(feed);

        switch (feed.getType()) {
            case 610:
                if (bodyText != null) {
                    bodyText.setTextColor(ColorUtils2.getColor(bodyText, ColorRes.highlight_text_color));
                }
                break;
            case 1200:
                Document2 document = feed.getFeedSignatureFile();
                if (document == null) {
                    return;
                }
                // Reply text is only touched when the document status equals 40. Otherwise it
                // stays hidden from the reset in bind.
                if (document.getStatus() == 40) {
                    SigningRequest signee = feed.getFeedSignatureSignee();
                    if (replyText != null && signee != null) {
                        String message = signee.getMessage();
                        if (!TextUtils.isEmpty(message)) {
                            replyText.setText(AppContext.getString(StringRes.signee_message_format, message));
                            replyText.setVisibility(View.VISIBLE);
                        } else {
                            replyText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // bind hid the record layout for view type 105 before calling here, so only recording
            // feeds (type 804) show it.
            case 804:
                if (recordLayout != null) {
                    recordLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
        String text = FeedTextUtils.getFeedText(feed);
        if (bodyText != null) {
            bodyText.setText(text);
        }
    }

    /**
     * Path for view type 102. It binds the header and the comment text but sets no time view.
     */
    private void bindEditedText(Feed feed, Comment comment)
    {
        bindHeader(feed);
        if (richText != null && comment != null) {
            if (maxLines != 0) {
                richText.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                richText.setEllipsize(ellipsize);
            }

            String text = CommentTextUtils.getCommentText(comment);
            // Marker appended to modified comments so the view can show an edited tag
            if (comment.isModified()) {
                CharSequence etcString = "~!@#_EDIT_TAG_~!@#";
                String editedString = text + etcString;
                text = editedString;
            }

            richText.setText(text);
        }
    }

    /**
     * Time view plus the feed's full text, under the configured line limit and ellipsize.
     */
    private void bindRichText(Feed feed)
    {
        if (timeText != null) {
            timeText.setText(DateFormatUtils.formatTodayTime(feed.getTimestamp()));
        }
        if (richText != null) {
            if (maxLines != 0) {
                richText.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                richText.setEllipsize(ellipsize);
            }
            String text = FeedTextUtils.getFeedText(feed);
            richText.setText(text);
        }
    }

    /**
     * Same as bindRichText except that the text comes from the feed summary instead of the full
     * feed text.
     */
    private void bindSummaryText(Feed feed)
    {
        if (timeText != null) {
            timeText.setText(DateFormatUtils.formatTodayTime(feed.getTimestamp()));
        }
        if (richText != null) {
            if (maxLines != 0) {
                richText.setMaxLines(maxLines);
            }
            if (ellipsize != null) {
                richText.setEllipsize(ellipsize);
            }
            richText.setText(FeedTextUtils.getFeedSummary(feed));
        }
    }

    /**
     * Entry point from the adapter. For example, a feed of view type 105 hides the record layout
     * and reply text, restores the original body colors, and then runs bindEventText. An unknown
     * type only gets the date and name views filled.
     */
    @Override
    public void bind(int pos)
    {
        ChatFeedItem item = adapter.getItem(pos);
        if (actionText != null) {
            // The tag is set before the null-feed check, so the action text's click still delivers
            // the item even when nothing else is bound.
            actionText.setTag(item);
        }
        Feed feed = item.getFeed();
        if (feed == null) {
            return;
        }

        // Time
        setTime(feed.getTimestamp());

        if (nameTimeView != null) {
            String userName = ChatCodeUtil.getFeedTitle(feed);
            nameTimeView.setNameAndTime(userName, DateFormatUtils.formatTodayTime(feed.getTimestamp()));
        }

        if (quoteText != null) {
            // Reset on every bind, because only bindQuoted shows this view again.
            quoteText.setVisibility(View.GONE);
        }
        int type = FeedAdapter.getFeedViewType(feed);
        switch (type) {
            case 102:
                bindEditedText(feed, ChatCodeUtil.getFeedComment(feed));
                break;
            case 103:
                bindCard(item);
                break;
            case 104:
                bindStatus(feed);
                break;
            case 105:
                if (recordLayout != null) {
                    recordLayout.setVisibility(View.GONE);
                    recordLayout.setTag(item);
                }
                if (replyText != null) {
                    replyText.setVisibility(View.GONE);
                }
                if (bodyText != null) {
                    bodyText.setTextColor(bodyTextColors);
                }
                bindEventText(feed);
                break;
            case 106:
                bindDetail(feed);
                break;
            case 107:
                bindSummaryText(feed);
                break;
            case 108:
                bindRichText(feed);
                break;
            case 109:
                bindQuoted(feed);
                break;
            case 110:
                bindPlainText(feed);
                break;
            default:
                break;
        }
    }

    /**
     * The item is null whenever the clicked view's tag is not a ChatFeedItem, so listeners must
     * accept a null item. Recording playback is the only branch that requires a non-null item.
     */
    @Override
    public void onClick(View v)
    {
        Object tag = v.getTag();
        ChatFeedItem item = null;
        if (tag instanceof ChatFeedItem) {
            item = (ChatFeedItem) tag;
        }
        int viewId = v.getId();
        if (viewId == IdRes.menu_button) {
            if (listener != null) {
                listener.onMore(v, item);
            }
        } else if (viewId == IdRes.action_text) {
            if (listener != null) {
                listener.onAction(v, item);
            }
        } else if (viewId == IdRes.record_layout) {
            if (item != null) {
                playMeetRecording(item.getFeed());
            }
        }
    }

    /**
     * Item events are ignored by this holder.
     */
    @Override
    public void onItemEvent(View view, int eventType)
    {

    }

    /**
     * Stored only, and takes effect on the next bind.
     */
    public void setEllipsize(TextUtils.TruncateAt ellipsize)
    {
        this.ellipsize = ellipsize;
    }

    /**
     * Zero disables the limit, and the value takes effect on the next bind.
     */
    public void setMaxLines(int max)
    {
        this.maxLines = max;
    }

    /**
     * Callbacks for the menu button and action text. In both, item may be null when the view has
     * no ChatFeedItem tag.
     */
    public static interface ActionListener {
        public void onMore(View v, ChatFeedItem item);

        public void onAction(View v, ChatFeedItem item);
    }
}
