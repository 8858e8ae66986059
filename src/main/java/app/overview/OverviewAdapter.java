/*
 * Turns a list of feed items into the rows of a RecyclerView overview: in mode 1 a short list of
 * file rows, in mode 2 a header, up to four task, signature or transaction rows and a count
 * summary. setItems copies the caller's items and rebuildRows flattens them into OverviewRow
 * entries. getItemViewType reports each entry's type, onCreateViewHolder inflates the matching
 * holder, and onBindViewHolder hands it to the bind method for that row kind. Tapping a row starts
 * a CancelableLoad held in pendingRequest, which is cancelled before each new load. A successful
 * load opens the item's screen; a failed one offers a dialog whose positive button starts the same
 * load again.
 */
package app.overview;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ProgressDialogHelper;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.mepsdk.overview.OverviewActivity;
import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import app.config.AppPlurals;
import app.config.ColorRes;
import app.config.ColorRes2;
import app.config.DimenRes;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import app.config.StringRes;
import app.feed.action.FeedActionType;
import app.feed.action.FeedActionUtil;
import app.meet.BinderInteractor;
import app.meet.ItemService2;
import app.meet.RemoteApi;
import app.meet.ResultCallback;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.Document2;
import app.model.Flow;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.model.SigningRequest;
import app.model.Task;
import app.model.Transaction;
import app.util.BinderActionUtil;
import app.util.DateFormatUtils;
import app.util.ItemUtils;
import app.util.PageUtils;
import app.util.UserNameUtil;

import analytics.AnalyticsTracker;
import images.ImageSources;
import app.text.StringUtil;
import app.core.AppContext;
import color.ColorUtils2;
import dialog.AlertDialogBuilder;
import parcel.ParcelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Row view types used throughout: 1 view-all header, 3 plain message, 5 HTML text, 9 hint, 10
 * task, signature or transaction item, 11 file; rebuildRows produces them and onCreateViewHolder
 * maps them to holders.
 */
public class OverviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Owned copy of the caller's feed items; pickPriorityItems removes entries from it and
     * rebuildRows sorts it in place, so after a rebuild its order and content can differ from the
     * list passed to setItems.
     */
    private List<ItemService2.FeedItem> items = new ArrayList<>();
    /**
     * Flattened rows actually displayed; the index in this list is the adapter position used by
     * getItemViewType and onBindViewHolder.
     */
    private List<OverviewRow> rows = new ArrayList<>();
    /**
     * Chooses the layout built by rebuildRows (1 or 2); any other value leaves rows empty, so the
     * list shows nothing.
     */
    private int mode;
    private Context context;
    /**
     * Feed item of the most recently long-pressed file row, read back through getSelectedItem.
     */
    private ItemService2.FeedItem selectedItem;
    private int selectedPosition;
    /**
     * The single in-flight item load; each request method cancels the previous one before storing
     * a new load here, and the load's callbacks clear it again.
     */
    private CancelableLoad pendingRequest;
    /**
     * Total reported by the caller; rebuildRows reads it in mode 2, and only when items is empty,
     * to choose between the empty message and a hint plus count.
     */
    private int totalCount;

    public OverviewAdapter(int mode, Context context) {
        this.mode = mode;
        this.context = context;
    }

    /**
     * Collects title, owner label, creator, creation time, due date, member list and a priority
     * flag from whichever of Document2, Task or Transaction backs the row, then writes them into
     * the holder in one place; an entity of any other type is bound with an empty title, time 0
     * and no new click listener.
     */
    private void bindItem(ItemViewHolder holder, OverviewRow element) {
        // Rows that carry no feed item have nothing to show, so the holder is left untouched.
        if(element.getFeedItem() == null) return;

        String title = "";
        String owner = "";
        BinderMember creator = null;
        long time = 0;
        long dueDate = 0;
        List<BinderMember> members = new ArrayList<>();
        boolean priority = false;

        // The room is rebuilt from the entity's board data so the workflow indicator can be shown
        // for user-type rooms and hidden for all others.
        Room room = new Room(element.getFeedItem().getEntity().getBoardData());
        holder.workflowIndicator.setVisibility(room.isUserType() ? View.VISIBLE : View.GONE);

        if (element.getFeedItem().getEntity() instanceof Document2) {
            final Document2 document = (Document2) element.getFeedItem().getEntity();
            title = document.getName();

            owner = AppContext.getString(StringRes.R7);
            time = document.getCreatedTime();
            creator = document.getCreator();
            dueDate = document.getDueDate();

            // Each signee that has an actor becomes a member avatar for the cover view; signees
            // without an actor are skipped rather than added as empty members.
            for (SigningRequest signee : document.getSignees()) {
                if (signee.getActor() != null)
                    members.add(new BinderMember(signee.getActor().getObjectId(), signee.getActor().getId()));
            }

            // A document counts as priority when its first pending signee is the current user;
            // pickPriorityItems and compare apply the same test, so the badge, the top-four
            // selection and the sort order agree.
            priority = document.getFirstPendingSignee() != null && document.getFirstPendingSignee().getActor() != null && document.getFirstPendingSignee().getActor().isCurrentUser();
                        holder.iconView.setImageResource(ResourceIds.S0);
                        // Tapping a signature row loads the document first and opens the sign
                        // request after the load succeeds.
                        holder.itemView.setOnClickListener(v -> onSignNowClick(element, document, v));
        } else if (element.getFeedItem().getEntity() instanceof Task) {
            Task task = (Task) element.getFeedItem().getEntity();
            title = task.getTitle();

            owner = AppContext.getString(StringRes.yq);
            time = task.getCreatedTime();
            creator = task.getCreator();
            dueDate = task.getDueDate();

            // An unassigned task is never priority and contributes no member, so its cover view
            // ends up hidden.
            if (task.getAssignee() != null) {
                priority = task.getAssignee().isCurrentUser();
                members.add(task.getAssignee());
            }

            holder.iconView.setImageResource(ResourceIds.Y0);
            holder.itemView.setOnClickListener(v -> onTodoClick(element, task, v));
        } else if (element.getFeedItem().getEntity() instanceof Transaction) {
            Transaction transaction = (Transaction) element.getFeedItem().getEntity();
            priority = transaction.isPriority();

            title = transaction.getTitle();
            owner = BinderActionUtil.getTransactionTypeName(transaction, true);
            // Transactions with icon actions enabled get an icon loaded asynchronously into the
            // row; otherwise a fixed icon resource for the transaction type is set at once.
            if (FeedActionUtil.isIconActionEnabled(transaction)) {
                FeedActionUtil.loadActionIcon(context, transaction, holder.iconView, FeedActionType.ACTION_ICON);
            } else {
                holder.iconView.setImageResource(BinderActionUtil.getTransactionTypeIcon(transaction));
            }
            time = transaction.getCreatedTime();
            // A blank creator string yields a null creator, which is passed as is to UserNameUtil
            // for the date line; otherwise a member is built from the transaction's object id and
            // the creator value.
            creator = StringUtil.isEmpty(transaction.getCreator()) ? null : new BinderMember(transaction.getObjectId(), transaction.getCreator());
            dueDate = transaction.getDueDate();

            // Every step that has a member adds that member, so a transaction with three assigned
            // steps passes three members to the cover view.
            for (Transaction.TransactionStep step : transaction.getSteps()) {
                BinderMember current = step.getMember();
                if (current != null)
                    members.add(current);
            }

            holder.itemView.setOnClickListener(v -> onTransactionClick(element, transaction, v));
        }

        holder.titleText.setText(title);
        holder.ownerText.setText(owner);

        // Produces "<formatted creation time> • <creator display name>"; with time left at 0 for
        // an unknown entity type, the formatter receives 0.
        holder.dateText.setText(String.format("%1$s \u2022 %2$s", DateFormatUtils.formatDefaultDateTime(time), UserNameUtil.getMemberDisplayName(creator)));

        // Overdue means a non-zero due date already in the past: a due time earlier today shows
        // one label, anything older shows another, and a due date of 0 is treated as no due date.
        // extraText is hidden in both branches.
        if (dueDate != 0 && dueDate < System.currentTimeMillis()) {
            if (DateFormatUtils.isToday(dueDate)) {
                holder.overdueText.setText(context.getResources().getString(StringRes.H7));
            } else {
                holder.overdueText.setText(context.getResources().getString(StringRes.Ui));
            }

            holder.extraText.setVisibility(View.GONE);
            holder.overdueText.setVisibility(View.VISIBLE);
        } else {
            holder.overdueText.setVisibility(View.GONE);
            holder.extraText.setVisibility(View.GONE);
        }

        // Priority rows get the highlighted badge background, fixed colour and text; other rows
        // get the plain badge with a theme-resolved colour. Padding is set again in both branches
        // because a changed background resource can replace the view's padding.
        if (priority) {
            holder.stateText.setBackgroundResource(ResourceIds.w);
            holder.stateText.setPadding(AppContext.getDimensionPixels(DimenRes.R), 0, AppContext.getDimensionPixels(DimenRes.R), 0);
            holder.stateText.setTextColor(AppContext.getColor(ColorRes2.p));
            holder.stateText.setText(StringRes.mv);
        } else {
            holder.stateText.setBackgroundResource(ResourceIds.v);
            holder.stateText.setPadding(AppContext.getDimensionPixels(DimenRes.R), 0, AppContext.getDimensionPixels(DimenRes.R), 0);
            holder.stateText.setTextColor(ColorUtils2.resolveColor(holder.stateText, ColorRes.j));
            holder.stateText.setText(StringRes.uj);
        }

        // With no members the cover view is hidden; otherwise CoverViewHelper.loadTwoItems
        // receives the whole member list.
        if (members.isEmpty()) {
            holder.coverView.setVisibility(View.GONE);
        } else {
            holder.coverView.setVisibility(View.VISIBLE);
            CoverViewHelper.loadTwoItems(holder.coverView, members);
        }

        // Posted so it runs after layout, when hintText has a measured width; run synchronously,
        // getMeasuredWidth could still report the width of a previous binding or 0.
        holder.hintText.post(() -> adjustTitleVisibility(holder, element));
    }

    /**
     * Binds a file row; both image views are tagged with the file id so that thumbnail work
     * finishing after the holder has been recycled for another file can see the mismatch and skip
     * loading.
     */
    private void bindFile(FileViewHolder fileViewHolder, OverviewRow element) {
        BinderFile mFile = (BinderFile) element.getFeedItem().getEntity();
        fileViewHolder.nameText.setText(mFile.getName());
        fileViewHolder.statusIconView.setTag(mFile.getId());
        if (mFile.getId().equals(fileViewHolder.statusIconView.getTag())) {
            // Loads the file's preview source into the status icon with rounded corners; the id
            // check compares against the tag set on the previous line.
            Glide.with(AppContext.getContext()).load(ImageSources.previewSource(mFile)).transform(new RoundedCorners(AppContext.getDimensionPixels(DimenRes.I))).into(fileViewHolder.statusIconView);
        }
        // Set before any thumbnail request starts, so the download callbacks below and
        // loadThumbnail compare against the file this holder shows now.
        fileViewHolder.iconView.setTag(mFile.getId());
        Page page = mFile.getFirstPage();
        if (page != null) {
            // A blank thumbnail path means none is available yet, so one is requested. A
            // successful download loads the new path if the holder still shows this file; a
            // failure passes null, which loadThumbnail treats like a blank path and replaces with
            // an icon or placeholder.
            if (StringUtil.isBlank(page.getThumbnailPath())) {
                mFile.getFirstPage().uploadThumbnail(new Item.DownloadCallback() {
                    @Override
                    public void onProgress(String s, long l, long l1) {

                    }

                    @Override
                    public void onDownloaded(String s, String s1) {
                        if (mFile.getId().equals(fileViewHolder.iconView.getTag())) {
                            loadThumbnail(fileViewHolder.iconView, page.getThumbnailPath(), mFile);
                        }
                    }

                    @Override
                    public void onFailed(String s, int i, String s1) {
                        loadThumbnail(fileViewHolder.iconView, null, mFile);
                    }
                });
            } else {
                if (mFile.getId().equals(fileViewHolder.iconView.getTag())) {
                    loadThumbnail(fileViewHolder.iconView, page.getThumbnailPath(), mFile);
                }
            }
        } else {
            // A file with no first page is passed an empty path, which loadThumbnail turns into
            // the file-type icon.
            if (mFile.getId().equals(fileViewHolder.iconView.getTag())) {
                loadThumbnail(fileViewHolder.iconView, "", mFile);
            }
        }
        // Long press records the selection and returns false, leaving the event unconsumed so
        // other long-click handling on the view can still run.
        fileViewHolder.itemView.setOnLongClickListener(v -> onFileLongClick(element, fileViewHolder, v));
        fileViewHolder.itemView.setOnClickListener(v -> onFileClick(element, mFile, v));
    }

    /**
     * The header button acts only in mode 2, where it opens the full overview screen and logs the
     * view-all event; in any other mode the tap does nothing.
     */
    private void bindViewAll(ViewAllViewHolder holder, final OverviewRow element) {
        holder.titleText.setText(element.getText());
        holder.viewAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mode == 2) {
                    context.startActivity(OverviewActivity.newIntent(context));
                    AnalyticsTracker.getInstance().trackEvent("overview", "esign_view_all");
                }
            }
        });
    }

    /**
     * Null-safe and repeatable, so callbacks and the progress-dialog cancel listener can all call
     * it without checking whether a load is still pending.
     */
    private void cancelPendingRequest() {
        if(pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    // Takes up to four items, moving those awaiting the current user out of the list first.
    private List<ItemService2.FeedItem> pickPriorityItems() {
        // Because matches are removed from items, a priority item is never added twice when the
        // second loop tops the list up from what remains.
        List<ItemService2.FeedItem> ret = new ArrayList<>();

        for(Iterator<ItemService2.FeedItem> i = items.iterator(); i.hasNext();) {
            ItemService2.FeedItem feedItem = i.next();

            if (feedItem.getEntity() instanceof Document2) {
                final Document2 document = (Document2) feedItem.getEntity();

                if (document.getFirstPendingSignee() != null && document.getFirstPendingSignee().getActor() != null && document.getFirstPendingSignee().getActor().isCurrentUser()) {
                    ret.add(feedItem);
                    i.remove();
                }
            } else if (feedItem.getEntity() instanceof Task) {
                Task task = (Task) feedItem.getEntity();

                if (task.getAssignee() != null) {
                    if (task.getAssignee().isCurrentUser()) {
                        ret.add(feedItem);
                        i.remove();
                    }
                }
            } else if (feedItem.getEntity() instanceof Transaction) {
                Transaction transaction = (Transaction) feedItem.getEntity();

                if (transaction.isPriority()) {
                    ret.add(feedItem);
                    i.remove();
                }
            }

            // Stops at four priority matches; later items are not examined, so any further
            // priority items stay in items.
            if(ret.size() == 4) {
                break;
            }
        }

        // Tops up from the remaining items in their current order. Example: six items with
        // priority entries at indexes 1 and 4; the first pass returns those two and leaves four in
        // items, and this loop appends the first two of them.
        if(ret.size() < 4) {
            for(ItemService2.FeedItem feedItem : items) {
                ret.add(feedItem);
                if(ret.size() == 4) {
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Logs the sign-now event and starts the load; the sign request screen opens from
     * onSignatureUploaded only after the load succeeds.
     */
    private void onSignNowClick(OverviewRow element, Document2 document, View view) {
        requestSignature(element, document);
        AnalyticsTracker.getInstance().trackEvent("overview", "sign_now");
    }

    /**
     * Decides whether the owner label fits beside the hint area; the entity id stored as the owner
     * label's tag makes the decision run once per entity per holder, so repeated posts for the
     * same binding do nothing.
     */
    private void adjustTitleVisibility(ItemViewHolder holder, OverviewRow element) {
        int width = holder.hintText.getMeasuredWidth();
        int minWidth = (int) context.getResources().getDimension(DimenRes.J);

        if (!element.getFeedItem().getEntity().getId().equals(holder.ownerText.getTag())) {
            holder.ownerText.setTag(element.getFeedItem().getEntity().getId());

            // A hint area narrower than the minimum hides the owner label.
            if (width < minWidth) {
                holder.ownerText.setVisibility(View.GONE);
            } else {
                // A hidden label is shown again only if it fits with padding on both sides and the
                // minimum still left over: width 300, owner text 150, padding 16 gives 300 - (150
                // + 32) = 118, which is shown when the minimum is 100. A label that is already
                // visible stays visible.
                if (holder.ownerText.getVisibility() == View.GONE) {
                    float ownerTextWidth = holder.ownerText.getPaint().measureText(holder.ownerText.getText().toString());
                    if (width - (ownerTextWidth + AppContext.getDimensionPixels(DimenRes.R) * 2) > minWidth) {
                        holder.ownerText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Stores the item and adapter position so a context action triggered by the long press can
     * find out which file was chosen.
     */
    private boolean onFileLongClick(OverviewRow element, FileViewHolder fileViewHolder, View view) {
        selectedItem = element.getFeedItem();
        setSelectedPosition(fileViewHolder.getAdapterPosition());

        return false;
    }

    /**
     * Logs the tap and starts the load; the folder opens only after the load succeeds.
     */
    private void onFileClick(OverviewRow element, BinderFile file, View view) {
        requestFile(element, file);
        AnalyticsTracker.getInstance().trackEvent("overview", "file_item");
    }

    /**
     * Inflates the layout for each row type produced by rebuildRows; an unknown type returns null,
     * which RecyclerView does not accept, so new row types need a branch here.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.v5, parent, false);
            return new MessageViewHolder(view);
        }

        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.u5, parent, false);
            return new ViewAllViewHolder(view);
        }

        if (viewType == 5) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.t5, parent, false);
            return new HtmlViewHolder(view);
        }

        if (viewType == 11) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.s5, parent, false);
            return new FileViewHolder(view);
        }

        if (viewType == 10) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.U3, parent, false);
            return new ItemViewHolder(view);
        }

        if (viewType == 9) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.w5, parent, false);
            return new HintViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class rather than on the row type; this works because
        // onCreateViewHolder gives each type its own holder class.
        OverviewRow element = rows.get(position);

        if (holder instanceof ViewAllViewHolder) {
            bindViewAll((ViewAllViewHolder) holder, element);
        } else if (holder instanceof HtmlViewHolder) {
            ((HtmlViewHolder) holder).htmlText.setText(Html.fromHtml(element.getText()));
        } else if (holder instanceof FileViewHolder) {
            bindFile((FileViewHolder) holder, element);
        } else if(holder instanceof ItemViewHolder) {
            bindItem((ItemViewHolder) holder, element);
        } else if(holder instanceof HintViewHolder) {
            ((HintViewHolder) holder).hintText.setText(element.getText());
        } else if(holder instanceof MessageViewHolder) {
            ((MessageViewHolder) holder).messageText.setText(element.getText());
        }
    }

    /**
     * Holders look up their child views once at creation so binding does not repeat findViewById
     * calls.
     */
    class HtmlViewHolder extends RecyclerView.ViewHolder {

        private AppCompatTextView htmlText;

        public HtmlViewHolder(View itemView) {
            super(itemView);
            this.htmlText = (AppCompatTextView) itemView.findViewById(IdRes.ZC);
        }
    }

    class ViewAllViewHolder extends RecyclerView.ViewHolder {

        private AppCompatTextView titleText;

        private Button viewAllButton;

        public ViewAllViewHolder(View itemView) {
            super(itemView);
            this.titleText = (AppCompatTextView) itemView.findViewById(IdRes.XC);
            this.viewAllButton = (Button) itemView.findViewById(IdRes.YC);
        }
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {

        private AppCompatTextView messageText;

        public MessageViewHolder(View itemView) {
            super(itemView);
            this.messageText = (AppCompatTextView) itemView.findViewById(IdRes.WC);
        }
    }

    /**
     * Holds the file thumbnail, the status icon and the name; the item view is made long-clickable
     * so onFileLongClick receives long presses.
     */
    class FileViewHolder extends RecyclerView.ViewHolder {

        private AppCompatImageView iconView;

        private AppCompatImageView statusIconView;

        private AppCompatTextView nameText;

        public FileViewHolder(View itemView) {
            super(itemView);
            this.iconView = (AppCompatImageView) itemView.findViewById(IdRes.tg);
            this.statusIconView = (AppCompatImageView) itemView.findViewById(IdRes.ug);
            this.nameText = (AppCompatTextView) itemView.findViewById(IdRes.sg);
            itemView.setLongClickable(true);
        }
    }

    /**
     * Holds every view that bindItem and adjustTitleVisibility write; ownerText's tag is reused by
     * adjustTitleVisibility to remember which entity was last measured.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private AppCompatTextView titleText;
        private AppCompatTextView ownerText;
        private AppCompatTextView dateText;
        private AppCompatTextView stateText;
        private AppCompatTextView overdueText;
        private AppCompatTextView extraText;
        private MXCoverView coverView;
        private AppCompatTextView hintText;
        private WorkFlowIndicator workflowIndicator;

        public ItemViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(IdRes.xh);
            titleText = (AppCompatTextView) view.findViewById(IdRes.gF);
            ownerText = (AppCompatTextView) view.findViewById(IdRes.qF);
            dateText = (AppCompatTextView) view.findViewById(IdRes.OE);
            stateText = (AppCompatTextView) view.findViewById(IdRes.gG);
            overdueText = (AppCompatTextView) view.findViewById(IdRes.TA);
            extraText = (AppCompatTextView) view.findViewById(IdRes.T8);
            coverView = (MXCoverView) view.findViewById(IdRes.b0);
            hintText = (AppCompatTextView) view.findViewById(IdRes.Xu);
            workflowIndicator = (WorkFlowIndicator) view.findViewById(IdRes.ZF);
        }
    }

    class HintViewHolder extends RecyclerView.ViewHolder {

        private AppCompatTextView hintText;

        public HintViewHolder(View itemView) {
            super(itemView);
            this.hintText = (AppCompatTextView) itemView.findViewById(IdRes.aD);
        }
    }

    /**
     * Orders priority items before all others using the same tests as bindItem and
     * pickPriorityItems; entities of any other type, such as files, count as non-priority.
     */
    private static int compare(ItemService2.FeedItem o1, ItemService2.FeedItem o2) {
        boolean priority1 = false;
        boolean priority2 = false;
        if (o1.getEntity() instanceof Document2) {
            final Document2 document = (Document2) o1.getEntity();

            if (document.getFirstPendingSignee() != null && document.getFirstPendingSignee().getActor() != null && document.getFirstPendingSignee().getActor().isCurrentUser()) {
                priority1 = true;
            }
        } else if (o1.getEntity() instanceof Task) {
            Task task = (Task) o1.getEntity();

            if (task.getAssignee() != null && task.getAssignee().isCurrentUser()) {
                priority1 = true;
            }
        } else if (o1.getEntity() instanceof Transaction) {
            Transaction transaction = (Transaction) o1.getEntity();

            if (transaction.isPriority()) {
                priority1 = true;
            }
        }

        if (o2.getEntity() instanceof Document2) {
            final Document2 document = (Document2) o2.getEntity();

            if (document.getFirstPendingSignee() != null && document.getFirstPendingSignee().getActor() != null && document.getFirstPendingSignee().getActor().isCurrentUser()) {
                priority2 = true;
            }
        } else if (o2.getEntity() instanceof Task) {
            Task task = (Task) o2.getEntity();

            if (task.getAssignee() != null && task.getAssignee().isCurrentUser()) {
                priority2 = true;
            }
        } else if (o2.getEntity() instanceof Transaction) {
            Transaction transaction = (Transaction) o2.getEntity();

            if (transaction.isPriority()) {
                priority2 = true;
            }
        }

        // Returns 0 for two priority or two non-priority items, so the stable Collections.sort
        // keeps their original order within each group: for items [plain A, priority B, plain C]
        // the result is [B, A, C].
        if(priority1 == priority2) {
            return 0;
        } else {
            return priority1 ? -1 : 1;
        }
    }

    /**
     * Loads a thumbnail only while the view's tag still holds this file's id, so a late download
     * result never paints over a recycled row; every load is center-cropped with rounded corners.
     */
    private void loadThumbnail(AppCompatImageView iconView, String path, BinderFile mFile) {
        if (mFile.getId().equals(iconView.getTag())) {
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.transform(new CenterCrop(), new RoundedCorners(AppContext.getDimensionPixels(DimenRes.I)));
            Page page = mFile.getFirstPage();
            // Non-default pages (or no page) fall back to the file type icon
            if ((page != null && page.getPageType() != 0) || page == null) {
                // setForceDarkAllowed exists only from Android Q on, hence the version check;
                // force dark is disabled for type icons and real thumbnails on this path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    iconView.setForceDarkAllowed(false);
                }
                // A blank path loads the file-type icon as a boxed Integer so Glide treats it as a
                // resource id; any other path is loaded as a file path.
                Glide.with(AppContext.getContext()).load(StringUtil.isBlank(path) ? Integer.valueOf(ItemUtils.getFileTypeIcon(ImageSources.thumbnailSource(mFile))) : path).apply(requestOptions).into(iconView);
            } else {
                // Pages of type 0 allow force dark and, without a path, fall back to a placeholder
                // drawn from the first page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    iconView.setForceDarkAllowed(true);
                }
                Glide.with(AppContext.getContext()).load(StringUtil.isBlank(path) ? PageUtils.createPagePlaceholder(mFile.getFirstPage()) : path).apply(requestOptions).into(iconView);
            }
        }
    }

    /**
     * Shows a cancelable progress dialog, replaces any previous load and starts a "signature" load
     * for the row's board. A non-null result opens the sign request and a null result shows the
     * error dialog. Error code 3000 without a network connection shows the plain retry dialog;
     * code 3000 with a network, and every other code, show the signature retry dialog. Either
     * dialog's positive button calls this method again.
     */
    private void requestSignature(OverviewRow element, Document2 document) {
        ProgressDialogHelper.showProgress(context, true, t -> cancelSignRequest(t));

        cancelPendingRequest();
        pendingRequest = new app.overview.CancelableLoad(element.getFeedItem().getBoardId(), "signature", document.getDisplayFileName(), new ResultCallback<Item>() {
            @Override
            public void onSuccess(Item entity) {
                // Clears pendingRequest before hiding progress, so a later cancel of the progress
                // dialog does not act on a finished load.
                cancelPendingRequest();
                ProgressDialogHelper.hideProgress();

                if(entity != null) {
                    onSignatureUploaded(element, document);
                } else {
                    showErrorDialog();
                }
            }

            @Override
            public void onError3(int code, String msg) {
                cancelPendingRequest();
                ProgressDialogHelper.hideProgress();
                if(code != 3000) {
                    showSignatureRetryDialog((dialog, which) -> retryOnError(element, document, dialog, which));
                } else {
                    if (AndroidUtils.isNetworkConnected(AppContext.getContext())) {
                        showSignatureRetryDialog((dialog, which) -> retryAfterNetworkCheck(element, document, dialog, which));
                    } else {
                        showRetryDialog((dialog, which) -> retryDirect(element, document, dialog, which));
                    }
                }
            }

            private void retryOnError(OverviewRow element, Document2 document, DialogInterface dialog, int which) {
                requestSignature(element, document);
            }

            private void retryAfterNetworkCheck(OverviewRow element, Document2 document, DialogInterface dialog, int which) {
                requestSignature(element, document);
            }

            private void retryDirect(OverviewRow element, Document2 document, DialogInterface dialog, int which) {
                requestSignature(element, document);
            }
        });
        // The load is stored before it starts, so a callback fired during start would clear this
        // load rather than an older one.
        pendingRequest.start();
    }

    private void cancelSignRequest(DialogInterface dialog) {
        cancelPendingRequest();
    }

    /**
     * Same load, progress and retry pattern as requestSignature with a "file" load; success opens
     * the file's folder through openFolder.
     */
    private void requestFile(OverviewRow element, BinderFile mFile) {
        ProgressDialogHelper.showProgress(context, true, t -> cancelFileRequest(t));

        cancelPendingRequest();
        pendingRequest = new app.overview.CancelableLoad(element.getFeedItem().getBoardId(), "file", mFile.getDisplayFileName(), new ResultCallback<Item>() {
            @Override
            public void onSuccess(Item entity) {
                cancelPendingRequest();
                ProgressDialogHelper.hideProgress();
                if(entity != null) {
                    openFolder(element, mFile);
                } else {
                    showErrorDialog();
                }
            }

            @Override
            public void onError3(int code, String msg) {
                cancelPendingRequest();
                ProgressDialogHelper.hideProgress();
                if(code != 3000) {
                    showSignatureRetryDialog((dialog, which) -> retryOnError(element, mFile, dialog, which));
                } else {
                    if (AndroidUtils.isNetworkConnected(AppContext.getContext())) {
                        showSignatureRetryDialog((dialog, which) -> retryAfterNetworkCheck(element, mFile, dialog, which));
                    } else {
                        showRetryDialog((dialog, which) -> retryDirect(element, mFile, dialog, which));
                    }
                }
            }

            private void retryOnError(OverviewRow element, BinderFile mFile, DialogInterface dialog, int which) {
                requestFile(element, mFile);
            }

            private void retryAfterNetworkCheck(OverviewRow element, BinderFile mFile, DialogInterface dialog, int which) {
                requestFile(element, mFile);
            }

            private void retryDirect(OverviewRow element, BinderFile mFile, DialogInterface dialog, int which) {
                requestFile(element, mFile);
            }
        });
        pendingRequest.start();
    }

    private void cancelFileRequest(DialogInterface dialog) {
        cancelPendingRequest();
    }

    private void requestTodo(OverviewRow element, Task task) {
        ProgressDialogHelper.showProgress(context, true, t -> cancelTodoRequest(t));

        cancelPendingRequest();

        pendingRequest = new CancelableLoad(element.getFeedItem().getBoardId(), "todo", task.getName(), new ResultCallback<Item>() {
            @Override
            public void onSuccess(Item entity) {
                cancelPendingRequest();
                ProgressDialogHelper.hideProgress();
                if(entity != null) {
                    openTodoDetails(task, element);
                } else {
                    showErrorDialog();
                }
            }

            @Override
            public void onError3(int code, String msg) {
                cancelPendingRequest();
                ProgressDialogHelper.hideProgress();
                if(code != 3000) {
                    showSignatureRetryDialog((dialog, which) -> retryOnError(element, task, dialog, which));
                } else {
                    if (AndroidUtils.isNetworkConnected(AppContext.getContext())) {
                        showSignatureRetryDialog((dialog, which) -> retryAfterNetworkCheck(element, task, dialog, which));
                    } else {
                        showRetryDialog((dialog, which) -> retryDirect(element, task, dialog, which));
                    }
                }
            }

            private void retryOnError(OverviewRow element, Task task, DialogInterface dialog, int which) {
                requestTodo(element, task);
            }

            private void retryAfterNetworkCheck(OverviewRow element, Task task, DialogInterface dialog, int which) {
                requestTodo(element, task);
            }

            private void retryDirect(OverviewRow element, Task task, DialogInterface dialog, int which) {
                requestTodo(element, task);
            }
        });
        pendingRequest.start();
    }

    private void cancelTodoRequest(DialogInterface dialog) {
        cancelPendingRequest();
    }

    /**
     * Checks connectivity before starting: offline, only the retry dialog appears and no progress
     * dialog or load is created. Online it follows the same load pattern as the other request
     * methods.
     */
    private void requestTransaction(OverviewRow element, final Transaction transaction) {
        if (!AndroidUtils.isNetworkConnected(context)) {
            showRetryDialog((dialog, which) -> retryTransaction(element, transaction, dialog, which));
        } else {
            ProgressDialogHelper.showProgress(context, true, t -> cancelTransactionRequest(t));

            cancelPendingRequest();

            pendingRequest = new CancelableLoad(element.getFeedItem().getBoardId(), "transaction", transaction.getName(), new ResultCallback<Item>() {
                @Override
                public void onSuccess(Item entity) {
                    cancelPendingRequest();
                    ProgressDialogHelper.hideProgress();
                    if(entity != null) {
                        // The successful result is cast to Transaction, so the "transaction" load
                        // must return a Transaction for this row; the fresh entity, not the bound
                        // one, is what opens.
                        openTransactionDetails(element, (Transaction)entity);
                    } else {
                        showErrorDialog();
                    }
                }

                @Override
                public void onError3(int code, String msg) {
                    cancelPendingRequest();
                    ProgressDialogHelper.hideProgress();
                    if(code != 3000) {
                        showSignatureRetryDialog((dialog, which) -> retryOnError(element, transaction, dialog, which));
                    } else {
                        if (AndroidUtils.isNetworkConnected(AppContext.getContext())) {
                            showSignatureRetryDialog((dialog, which) -> retryAfterNetworkCheck(element, transaction, dialog, which));
                        } else {
                            showRetryDialog((dialog, which) -> retryDirect(element, transaction, dialog, which));
                        }
                    }
                }

                private void retryOnError(OverviewRow element, Transaction transaction, DialogInterface dialog, int which) {
                    requestTransaction(element, transaction);
                }

                private void retryAfterNetworkCheck(OverviewRow element, Transaction transaction, DialogInterface dialog, int which) {
                    requestTransaction(element, transaction);
                }

                private void retryDirect(OverviewRow element, Transaction transaction, DialogInterface dialog, int which) {
                    requestTransaction(element, transaction);
                }
            });
            pendingRequest.start();
        }
    }

    private void cancelTransactionRequest(DialogInterface dialog) {
        cancelPendingRequest();
    }

    private void openTodoDetails(Task task, OverviewRow element) {
        BinderTodoVO todoVO = new BinderTodoVO();
        todoVO.copyFrom(task);

        Bundle args = new Bundle();
        args.putParcelable("BinderTodoVO", ParcelUtils.wrap(todoVO));
        args.putBoolean("extra_need_clear_focus_for_edittext", true);
        args.putInt("arg_start_from_tag", 4);
        args.putLong("feed_sequence", element.getFeedItem().getFeedSequence());
        ActivityNavigator.openFragment(context, BinderNavigator.getContainerId(8), "todo.TodoDetailsFragment", args, "TodoDetailsFragment");
    }

    /**
     * Opens a transaction's flow in two steps: details are fetched for the transaction's board
     * data, then loadBoard resolves the Flow. A non-null flow opens with start tag 5 and the feed
     * sequence, a null flow opens nothing, and an error disconnects the interactor.
     */
    private void openTransactionDetails(OverviewRow element, Transaction transaction) {
        RemoteApi namedLoader = new BinderInteractor();
        namedLoader.addListener(null);
        namedLoader.fetchDetails(transaction.getBoardData(), null);
        namedLoader.loadBoard(transaction, new ResultCallback<Flow>() {

            @Override
            public void onSuccess(Flow flow) {
                if (flow != null) {
                    Bundle args = new Bundle();
                    args.putInt("arg_start_from_tag", 5);
                    args.putLong("feed_sequence", element.getFeedItem().getFeedSequence());
                    BinderNavigator.openFlow(context, flow, args);
                }
            }

            @Override
            public void onError3(int i, String s) {
                namedLoader.disconnect();
            }
        });
    }

    /**
     * Copies the row's board id onto the file and, when present, onto its folder before
     * navigating; a file without a folder is opened with a null folder value object.
     */
    private void openFolder(OverviewRow element, BinderFile file) {
        Room room = new Room(element.getFeedItem().getBoardId());
        file.setBoardId(element.getFeedItem().getBoardId());

        Attachment folder = ((BinderFile)element.getFeedItem().getEntity()).getFolder();
        BinderFolderVO folderVO = null;

        if (folder != null) {
            folder.setBoardId(element.getFeedItem().getBoardId());
            folderVO = new BinderFolderVO();
            folderVO.copyFrom(folder);
        }
        BinderNavigator.openBinderFolder(context, room, file, false, element.getFeedItem().getFeedSequence(), folderVO);
    }

    /**
     * Rebuilds rows from items and totalCount. Mode 1 shows up to six file rows or a message when
     * empty. Mode 2 starts with a header row. Empty items show a message when totalCount is 0,
     * otherwise a hint and a count row. Otherwise at most four item rows are shown and any extra
     * items are summarised. Callers must call notifyDataSetChanged afterwards, as setItems does.
     */
    private void rebuildRows() {
        rows.clear();

        if(mode == 1) {
            if(items.isEmpty()) {
                rows.add(new OverviewRow(3, null, AppContext.getString(StringRes.yb)));
            } else {
                for(int j = 0; j < items.size(); j++) {
                    // Caps mode 1 at six file rows; further items are ignored.
                    if(j == 6) {
                        break;
                    }

                    ItemService2.FeedItem item = items.get(j);
                    rows.add(new OverviewRow(11, item, ""));
                }
            }
        } else if(mode == 2) {
            rows.add(new OverviewRow(1, null, AppContext.getString(StringRes.R)));

            if (items.isEmpty()) {
                if (totalCount == 0) {
                    rows.add(new OverviewRow(3, null, AppContext.getString(StringRes.et)));
                } else {
                    rows.add(new OverviewRow(9, null, AppContext.getString(StringRes.vi)));
                    // Counts above 50 are shown as the text "50+" instead of an exact plural.
                    if (totalCount > 50) {
                        rows.add(new OverviewRow(5, null, AppContext.getStringWithArg(StringRes.xF, "50+")));
                    } else {
                        rows.add(new OverviewRow(5, null, AppContext.getPluralString(AppPlurals.t, totalCount, totalCount)));
                    }
                }
            } else {
                // Number of items beyond the four item rows; for seven items it is 3, so four rows
                // are shown and the summary reports 3.
                int count = items.size() - 4;

                if (count > 0) {
                    // pickPriorityItems is called here only when items has more than four entries,
                    // so it always returns four and the loop below can index 0 to 3 safely. The
                    // call also removes the chosen priority items from items.
                    List<ItemService2.FeedItem> topList = pickPriorityItems();
                    for (int j = 0; j < 4; j++) {
                        ItemService2.FeedItem item = topList.get(j);
                        rows.add(new OverviewRow(10, item, "", true));
                    }

                    if (count > 50) {
                        rows.add(new OverviewRow(5, null, AppContext.getStringWithArg(StringRes.lG, "50+")));
                    } else {
                        // Sorts the items left after pickPriorityItems in place; the summary count
                        // itself was computed before anything was removed.
                        Collections.sort(items, rowComparator);
                        rows.add(new OverviewRow(5, null, AppContext.getPluralString(AppPlurals.y, count, count)));
                    }
                } else {
                    // With four or fewer items every item gets a row in priority order; the final
                    // OverviewRow argument is false for the last row and true for the others.
                    Collections.sort(items, rowComparator);
                    for (int j = 0; j < items.size(); j++) {
                        ItemService2.FeedItem item = items.get(j);
                        rows.add(new OverviewRow(10, item, "", j != items.size() - 1));
                    }
                }
            }
        }
    }

    /**
     * The document receives the row's board id before the sign request opens with start tag 6 and
     * the row's feed sequence.
     */
    private void onSignatureUploaded(OverviewRow element, Document2 document) {
        document.setBoardId(element.getFeedItem().getBoardId());
        BinderNavigator.openSignRequest(context, element.getFeedItem().getBoardId(),document, 6, element.getFeedItem().getFeedSequence());
    }

    /**
     * Retry dialog used when a load fails without a network connection; the negative button only
     * dismisses, the positive button runs the given retry listener.
     */
    private void showRetryDialog(DialogInterface.OnClickListener listener) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(StringRes.fi)
                .setMessage(StringRes.Zj)
                .setNegativeButton(StringRes.A6, null)
                .setPositiveButton(StringRes.Pl, listener);
        builder.show();
    }

    /**
     * Retry dialog used for error code 3000 while connected and for every other error code; its
     * buttons behave like showRetryDialog's with different title and message.
     */
    private void showSignatureRetryDialog(DialogInterface.OnClickListener listener) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(StringRes.Zn)
                .setMessage(StringRes.At)
                .setNegativeButton(StringRes.A6, null)
                .setPositiveButton(StringRes.Pl, listener);
        builder.show();
    }

    /**
     * Does nothing without a context; otherwise shows a single-button alert for a load that
     * succeeded but returned no entity.
     */
    private void showErrorDialog() {
        if(context == null)
            return;

        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(StringRes.ti)
                .setMessage(StringRes.Pp)
                .setPositiveButton(StringRes.A6, null);
        builder.show();
    }

    /**
     * Copies into the adapter's own list so the removal and sorting done in rebuildRows never
     * touch the caller's list; a null list is treated as empty. Every call triggers a full refresh
     * of the RecyclerView.
     */
    public void setItems(List<ItemService2.FeedItem> items, int totalCount) {
        this.items.clear();
        if(items != null) {
            this.items.addAll(items);
        }

        this.totalCount = totalCount;

        rebuildRows();
        notifyDataSetChanged();
    }

    private void onTodoClick(OverviewRow element, Task task, View v) {
        requestTodo(element, task);
    }

    private void onTransactionClick(OverviewRow element, Transaction transaction, View v) {
        requestTransaction(element, transaction);
    }

    /**
     * Positive-button handler of the offline dialog shown by requestTransaction; it checks
     * connectivity again by calling requestTransaction.
     */
    private void retryTransaction(OverviewRow element, Transaction transaction, DialogInterface dialogInterface, int i) {
        requestTransaction(element, transaction);
    }

    public ItemService2.FeedItem getSelectedItem() {
        return selectedItem;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Returns the type stored in the row, which onCreateViewHolder turns into a holder.
     */
    @Override
    public int getItemViewType(int position) {
        return rows.get(position).getType();
    }

    /**
     * Initialised with the instance, before the constructor body runs, so rebuildRows can sort
     * with it on the first setItems call.
     */
    private Comparator<ItemService2.FeedItem> rowComparator = (o1, o2) -> OverviewAdapter.compare(o1, o2);

    /**
     * Called from onFileLongClick with the holder's adapter position.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
