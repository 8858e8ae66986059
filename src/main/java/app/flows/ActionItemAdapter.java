/*
 * Feeds a RecyclerView with action-item rows built from UserBinder entries, plus a dismissible
 * guide row that sits at index 0 when present. setItems fills the shared items list and may
 * prepend an id-less placeholder; getItemViewType picks the guide layout for that placeholder, and
 * onBindViewHolder binds every other entry as a signature, transaction or task row according to
 * its item type. Tapping a row opens the binder's chat through AppServices.openChat. On success, a
 * queued activity action, gated to a chat or project activity, later either notifies the board's
 * chat controller or hands a Transaction to the registered TransactionClickListener. When the open
 * fails with the object-not-found code, an alert dialog is shown instead.
 */
package app.flows;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.domain.OpenChat;

import analytics.Analytics;
import app.callback.CompletionListener;
import chat.MeetActionHandler;
import app.config.AppServices;
import app.config.ColorRes;
import app.config.ErrorCode;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import app.config.StringRes;
import dialog.AlertDialogBuilder;
import app.feed.action.IconStyle;
import app.feed.action.TransactionFormatter;
import app.feed.action.TransactionIconLoader;
import app.meet.SessionManager;
import app.model.Document2;
import app.model.Task;
import app.model.Transaction;
import app.model.UserBinder;
import app.text.StringUtil;
import color.ColorUtils2;
import app.user.ControllerRegistry;
import app.util.BinderActionUtil;
import app.util.BinderUtil;
import app.util.DateTimeUtils;
import app.util.DefaultActivityAction;
import app.util.Preferences;
import app.util.TaskQueue;
import app.workspace.AbsProjectActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Both view types share one items list, so while the guide placeholder occupies index 0 the real
 * items sit at positions 1 and up.
 */
class ActionItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder tests only for GUIDE_TYPE,
     * so any other value inflates the item layout.
     */
    private final static int GUIDE_TYPE = 1;
    private final static int ITEM_TYPE = 2;

    private Context context;
    /**
     * Mutable and shared: setItems replaces its contents and the guide click handler removes index
     * 0 directly, each followed by notifyDataSetChanged.
     */
    public List<UserBinder> items = new ArrayList<>();

    /**
     * Set through setListener and may be null, in which case the delayed transaction runnable
     * skips the callback.
     */
    TransactionClickListener listener;

    /**
     * Receives a Transaction carrying only the tapped row's board id and item id, after its chat
     * has opened and the delay has passed.
     */
    interface TransactionClickListener {
        void onTransactionClick(Transaction trans);
    }

    public ActionItemAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the guide type gets its own layout; every other view type falls through to the item
        // layout.
        if (viewType == GUIDE_TYPE) {
            View v = LayoutInflater.from(context).inflate(LayoutRes.e, parent, false);
            return new GuideViewHolder(v);
        }

        View v = LayoutInflater.from(context).inflate(LayoutRes.f, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class, which matches the view type chosen in
        // onCreateViewHolder.
        if (holder instanceof GuideViewHolder) {
            // On Android 10 and above in dark mode the guide icon is tinted white; every other
            // branch clears the filter explicitly, so a reused holder does not keep an earlier
            // white tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (AndroidUtils.isDarkMode(context)) {
                    ((GuideViewHolder) holder).icon.setColorFilter(Color.WHITE);
                } else {
                    ((GuideViewHolder) holder).icon.setColorFilter(null);
                }
            } else {
                ((GuideViewHolder) holder).icon.setColorFilter(null);
            }
            ((GuideViewHolder) holder).icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the dismissal so that later setItems calls skip the placeholder, then
                    // drops index 0, which relies on the guide row still being first.
                    Preferences.put(context, "show_guide_message", true);
                    items.remove(0);
                    // A full refresh rebinds every row, so positions and the last-row divider are
                    // recomputed after the removal.
                    ActionItemAdapter.this.notifyDataSetChanged();
                }
            });
        } else if (holder instanceof ItemViewHolder) {
            // Position indexes straight into items, so the guide placeholder, when present, shifts
            // every item row down by one.
            final UserBinder item = items.get(position);
            ItemViewHolder h = (ItemViewHolder) holder;

            h.subtitleText.setText("・" + context.getString(StringRes.wx, BinderUtil.getBinderDisplayTitle(item)));

            // The avatar shows only when the item's enabled time is at or after the current
            // session's timestamp; INVISIBLE rather than GONE keeps the row layout from shifting.
            if (item.getEnabledTime() >= SessionManager.getInstance().getCurrentSession().getTimestamp()) {
                h.avatar.setVisibility(View.VISIBLE);
            } else {
                h.avatar.setVisibility(View.INVISIBLE);
            }

            // GONE removes the indicator's space entirely for items where isBoardType100 is false.
            h.indicator.setVisibility(item.isBoardType100() ? View.VISIBLE : View.GONE);

            // The item type string picks the row kind: "signature", "transaction", or anything
            // else, which is treated as a task; getItemType must not return null, since equals is
            // called on it.
            if (item.getItemType().equals("signature")) {
                h.icon.setImageResource(ResourceIds.S0);
                // A new Document2 is addressed by the inner board id and item id, and its due date
                // and name are then read from it.
                Document2 d = new Document2();
                d.setBoardId(item.getInnerBoardId());
                d.setItemId(item.getItemId());

                // A due date of 0 or less counts as none and gives yv; otherwise o8 is used when
                // isBeforeEndOfToday holds for the due date, for example one due earlier today,
                // and yv is used for one due tomorrow.
                if (d.getDueDate() > 0) {
                    if (DateTimeUtils.isBeforeEndOfToday(d.getDueDate())) {
                        h.titleText.setText(StringRes.o8);
                    } else {
                        h.titleText.setText(StringRes.yv);
                    }
                } else {
                    h.titleText.setText(StringRes.yv);
                }

                h.nameText.setText(d.getName());
                h.dateText.setText(DateTimeUtils.formatAge(item.getEnabledTime()));

                holder.itemView.setOnClickListener(v -> openItem(item, v));
            } else if (item.getItemType().equals("transaction")) {
                final Transaction d = new Transaction();
                d.setBoardId(item.getInnerBoardId());
                d.setItemId(item.getItemId());

                // Custom transaction icons go through TransactionIconLoader with the action-icon
                // style; all others use the fixed icon resource for the transaction type.
                if (TransactionIconLoader.isCustomIcon(d)) {
                    TransactionIconLoader.loadIcon(context, d, h.icon, IconStyle.ACTION_ICON);
                } else {
                    h.icon.setImageResource(BinderActionUtil.getTransactionTypeIcon(d));
                }

                // Stays false when there is no due date, so each status case then takes its
                // non-overdue string.
                boolean isOverDue = false;
                if (d.getDueDate() > 0) {
                    isOverDue = DateTimeUtils.isBeforeEndOfToday(d.getDueDate());
                }

                Resources r = context.getResources();
                String title;
                // Each listed status code chooses between an overdue string and a regular string;
                // for example, status 20 with a due date earlier today gives StringRes.C. Codes
                // that are not listed defer to TransactionFormatter.
                switch (d.getStatus()) {
                    case 10:
                        if (isOverDue) {
                            title = r.getString(StringRes.B1);
                        } else {
                            title = r.getString(StringRes.s1);
                        }
                        break;
                    case 20:
                        if (isOverDue) {
                            title = r.getString(StringRes.C);
                        } else {
                            title = r.getString(StringRes.y);
                        }
                        break;
                    case 30:
                        if (isOverDue) {
                            title = r.getString(StringRes.sa);
                        } else {
                            // For status 30 when not overdue, any step of type 50 selects ua.
                            // Otherwise the title depends on the steps, as set out below.
                            List<Transaction.TransactionStep> steps = d.getSteps();
                            boolean isRequestSignGroup = false;
                            for (Transaction.TransactionStep step : d.getSteps()) {
                                if (step.getType() == 50) {
                                    isRequestSignGroup = true;
                                    break;
                                }
                            }
                            if (isRequestSignGroup) {
                                title = r.getString(StringRes.ua);
                            } else {
                                // Only transactions with exactly two steps get ta or pa: ta when
                                // the first step is completed and the second step's assignee
                                // reports isMyself2, pa otherwise. Any other step count leaves the
                                // title empty.
                                if (steps != null && steps.size() == 2) {
                                    if (steps.get(0).isCompleted() && steps.get(1).getAssignee().isMyself2()) {
                                        title = r.getString(StringRes.ta);
                                    } else {
                                        title = r.getString(StringRes.pa);
                                    }
                                } else {
                                    title = "";
                                }
                            }
                        }
                        break;
                    case 50:
                        if (isOverDue) {
                            title = r.getString(StringRes.fb);
                        } else {
                            title = r.getString(StringRes.Za);
                        }
                        break;
                    case 75:
                        if (isOverDue) {
                            title = r.getString(StringRes.o7);
                        } else {
                            title = r.getString(StringRes.yv);
                        }
                        break;
                    case 77:
                        if (isOverDue) {
                            title = r.getString(StringRes.ie);
                        } else {
                            title = r.getString(StringRes.ce);
                        }
                        break;
                    default:
                        // Statuses not listed above get their title built by the formatter
                        // registered for that status.
                        title = TransactionFormatter.Companion.forType(d.getStatus()).format(context, d).build();
                        break;
                }

                h.titleText.setText(title);
                h.nameText.setText(d.getName());
                h.dateText.setText(DateTimeUtils.formatAge(item.getEnabledTime()));

                holder.itemView.setOnClickListener(v -> openTransaction(item, v));
            } else {
                // The fallback branch binds the entry as a task, using the same due-date rule as
                // signatures, with Yq and Vq as the two titles.
                h.icon.setImageResource(ResourceIds.Y0);
                final Task t = new Task();
                t.setBoardId(item.getInnerBoardId());
                t.setItemId(item.getItemId());

                if (t.getDueDate() > 0) {
                    if (DateTimeUtils.isBeforeEndOfToday(t.getDueDate())) {
                        h.titleText.setText(StringRes.Yq);
                    } else {
                        h.titleText.setText(StringRes.Vq);
                    }
                } else {
                    h.titleText.setText(StringRes.Vq);
                }

                h.nameText.setText(t.getName());
                h.dateText.setText(DateTimeUtils.formatAge(item.getEnabledTime()));

                // The listener keeps the Task so that its sequence can be sent to the chat
                // controller after the chat opens.
                holder.itemView.setOnClickListener(new ItemClickListener(this, item, t));
            }

            // Only the last row hides its divider; with 3 items, position 2 gets GONE while
            // positions 0 and 1 stay VISIBLE.
            if (position == (getItemCount() - 1)) {
                h.divider.setVisibility(View.GONE);
            } else {
                h.divider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Holds only the icon, which also serves as the dismiss control for the guide row.
     */
    class GuideViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;

        public GuideViewHolder(View v) {
            super(v);
            icon = v.findViewById(IdRes.W);
        }
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry whose id StringUtil.isEmpty reports as empty renders as the guide row, not
        // just the placeholder added by setItems.
        if (StringUtil.isEmpty(items.get(position).getId())) {
            return GUIDE_TYPE;
        }
        return ITEM_TYPE;
    }

    /**
     * Copies the given entries into the adapter's own list, so later changes to the caller's list
     * do not reach the adapter, then prepends the guide placeholder unless the show_guide_message
     * preference is true.
     */
    public void setItems(List<UserBinder> items) {
        this.items.clear();
        this.items.addAll(items);

        // The default is false, so the guide keeps reappearing until its icon is tapped; the cast
        // requires a Boolean to be stored under this key.
        boolean guideMessageShowed = (Boolean) Preferences.get(context, "show_guide_message", false);
        if (!guideMessageShowed) {
            // An entry without an id is shown as the guide row on top
            this.items.add(0, new UserBinder());
        }
        notifyDataSetChanged();
    }

    /**
     * Looks up every row view once, when the holder is created, so binding only sets values on
     * them.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private ImageView icon;
        private TextView titleText;
        private TextView nameText;
        private TextView dateText;
        private TextView subtitleText;
        private View divider;
        private ImageView colorIcon;
        private WorkFlowIndicator indicator;

        public ItemViewHolder(View v) {
            super(v);
            avatar = v.findViewById(IdRes.BG);
            icon = v.findViewById(IdRes.Z);
            titleText = v.findViewById(IdRes.dz);
            nameText = v.findViewById(IdRes.gz);
            dateText = v.findViewById(IdRes.fz);
            subtitleText = v.findViewById(IdRes.hz);
            divider = v.findViewById(IdRes.E8);
            colorIcon = v.findViewById(IdRes.io);
            // The color icon is tinted here rather than in onBindViewHolder because its color does
            // not depend on the bound item.
            colorIcon.setColorFilter(ColorUtils2.getColor(colorIcon, ColorRes.m));
            indicator = v.findViewById(IdRes.Kh);
        }
    }

    /**
     * Opens the binder's chat at feed sequence 0 when isBoardType100 is true, otherwise at the
     * item's feed sequence, and records an analytics event.
     */
    private void openItem(final UserBinder item, View view) {
        AppServices.openChat(item.getBoardId(),
                item.isBoardType100() ? 0 : item.getFeedSequence(),
                new SignatureOpenCallback(this, item));
        Analytics.getInstance().track("action_items", "action_item");
    }

    /**
     * Uses the same feed-sequence rule as openItem but records no analytics event; the follow-up
     * is handled by TransactionOpenCallback.
     */
    private void openTransaction(final UserBinder item, View view) {
        AppServices.openChat(item.getBoardId(),
                item.isBoardType100() ? 0 : item.getFeedSequence(),
                new TransactionOpenCallback(this, item));
    }

    /**
     * Called by each of the three open callbacks only when openChat fails with
     * MEPObjectNotFoundError; other error codes give no feedback.
     */
    final void showErrorDialog() {
        new AlertDialogBuilder(context)
                .setTitle(StringRes.ti)
                .setMessage(StringRes.Pp)
                .setNegativeButton(StringRes.A6, null)
                .show();
    }

    /**
     * Static, so it reaches the adapter and item through the fields it holds rather than through
     * an outer instance.
     */
    static class SignatureOpenCallback implements CompletionListener<Void> {

        final ActionItemAdapter adapter;
        final UserBinder item;

        SignatureOpenCallback(ActionItemAdapter adapter, UserBinder item) {
            this.adapter = adapter;
            this.item = item;
        }

        @Override
        public void onSuccess(Void aVoid) {
            // Enqueues the follow-up rather than running it at once; the queued action's canRun
            // limits it to a chat or project activity.
            TaskQueue.getInstance().enqueue(new DelayedChatAction(this));
        }

        @Override
        public void onError(int errCode, String errString) {
            if (errCode == ErrorCode.MEPObjectNotFoundError.getCode()) {
                adapter.showErrorDialog();
            }
        }

        static class DelayedChatAction extends DefaultActivityAction {
            final SignatureOpenCallback callback;

            DelayedChatAction(SignatureOpenCallback callback) {
                this.callback = callback;
            }

            @Override
            public boolean canRun(Activity activity) {
                return (activity instanceof OpenChat.ChatActivity) || (activity instanceof AbsProjectActivity);
            }

            @Override
            public void run(Activity activity) {
                // new Handler() binds to the current thread's Looper; this path waits 1000 ms,
                // while the transaction and task paths wait 500 ms.
                Handler handler = new Handler();
                handler.postDelayed(() -> notifyChatController(callback.item), 1000);
            }

            /**
             * Builds a Document2 from the outer board id, not the inner one used when binding,
             * plus the item id. It passes the document id as a string to the board's
             * ChatController; if no controller is registered, nothing happens.
             */
            private static void notifyChatController(UserBinder item) {
                Document2 d = new Document2();
                d.setBoardId(item.getBoardId());
                d.setItemId(item.getItemId());
                MeetActionHandler controller = (MeetActionHandler) ControllerRegistry.getInstance().getController(item.getBoardId(), "ChatController");
                if (controller != null) {
                    controller.notifyOpened("" + d.getDocumentId());
                }
            }
        }
    }

    class TransactionOpenCallback implements CompletionListener<Void> {

        final ActionItemAdapter adapter;
        final UserBinder item;

        TransactionOpenCallback(ActionItemAdapter adapter, UserBinder item) {
            this.adapter = adapter;
            this.item = item;
        }

        @Override
        public void onSuccess(Void aVoid) {
            // Defers the listener call in the same way as the signature path, through a queued
            // action gated by canRun.
            TaskQueue.getInstance().enqueue(new DelayedTransactionAction(this));
        }

        @Override
        public void onError(int errCode, String errString) {
            if (errCode == ErrorCode.MEPObjectNotFoundError.getCode()) {
                adapter.showErrorDialog();
            }
        }

        class DelayedTransactionAction extends DefaultActivityAction {
            final TransactionOpenCallback callback;

            DelayedTransactionAction(TransactionOpenCallback callback) {
                this.callback = callback;
            }

            @Override
            public boolean canRun(Activity activity) {
                return (activity instanceof OpenChat.ChatActivity) || (activity instanceof AbsProjectActivity);
            }

            @Override
            public void run(Activity activity) {
                Handler handler = new Handler();
                // Waits 500 ms on the current thread's Looper before handing the transaction to
                // the listener.
                handler.postDelayed(new TransactionCallbackRunnable(this), 500);
            }

            class TransactionCallbackRunnable implements Runnable {
                final DelayedTransactionAction action;

                TransactionCallbackRunnable(DelayedTransactionAction action) {
                    this.action = action;
                }

                @Override
                public void run() {
                    // Without a listener the tap has no effect once the chat opens; the
                    // Transaction passed on carries the outer board id and the item id.
                    if (action.callback.adapter.listener != null) {
                        Transaction transaction = new Transaction();
                        transaction.setBoardId(action.callback.item.getBoardId());
                        transaction.setItemId(action.callback.item.getItemId());

                        action.callback.adapter.listener.onTransactionClick(transaction);
                    }
                }
            }
        }
    }

    /**
     * Click handler for task rows, holding the adapter, the row's item and the Task whose sequence
     * is focused later.
     */
    class ItemClickListener implements View.OnClickListener {

        final ActionItemAdapter adapter;
        final UserBinder item;
        final Task task;

        ItemClickListener(ActionItemAdapter adapter, UserBinder item, Task task) {
            this.adapter = adapter;
            this.item = item;
            this.task = task;
        }

        @Override
        public void onClick(View v) {
            // Uses the same feed-sequence rule and analytics event as openItem, with a callback
            // that ends in focusing the task.
            AppServices.openChat(item.getBoardId(),
                    item.isBoardType100() ? 0 : item.getFeedSequence(),
                    new ChatOpenCallback(this));
            Analytics.getInstance().track("action_items", "action_item");
        }

        class ChatOpenCallback implements CompletionListener<Void> {

            final ItemClickListener clickListener;

            ChatOpenCallback(ItemClickListener clickListener) {
                this.clickListener = clickListener;
            }

            @Override
            public void onSuccess(Void aVoid) {
                TaskQueue.getInstance().enqueue(new ChatDelayedAction(this));
            }

            @Override
            public void onError(int errCode, String errString) {
                if (errCode == ErrorCode.MEPObjectNotFoundError.getCode()) {
                    clickListener.adapter.showErrorDialog();
                }
            }

            class ChatDelayedAction extends DefaultActivityAction {
                final ChatOpenCallback callback;

                ChatDelayedAction(ChatOpenCallback callback) {
                    this.callback = callback;
                }

                @Override
                public boolean canRun(Activity activity) {
                    return (activity instanceof OpenChat.ChatActivity) || (activity instanceof AbsProjectActivity);
                }

                @Override
                public void run(Activity activity) {
                    Handler handler = new Handler();
                    handler.postDelayed(new ChatMessageRunnable(this), 500);
                }

                class ChatMessageRunnable implements Runnable {
                    final ChatDelayedAction action;

                    ChatMessageRunnable(ChatDelayedAction action) {
                        this.action = action;
                    }

                    @Override
                    public void run() {
                        // Asks the board's chat controller to focus the task's sequence, passed as
                        // a string; nothing happens when no controller is registered.
                        MeetActionHandler controller = (MeetActionHandler) ControllerRegistry.getInstance().getController(action.callback.clickListener.item.getBoardId(), "ChatController");
                        if (controller != null) {
                            controller.notifyFocused("" + action.callback.clickListener.task.getSequence());
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null stops the transaction callbacks.
     */
    public void setListener(TransactionClickListener l) {
        listener = l;
    }
}
