package app.action;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import app.core.AppContext;
import app.model.BinderFlow;
import app.model.Item;
import app.model.Room;
import app.model.SigningRequest;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import core.CoBrowseTabListener;

/**
 * The header of an action's details screen (a to-do, a signature document ...): it shows the item
 * on top of the action's feed and tells the screen what the user pressed. Subclasses bind their
 * own views; this keeps the item, the screen's listener, the preview type and the screen's mode.
 */
public abstract class FlowDetailsHolder<T extends Item> extends BaseViewHolder implements View.OnClickListener {

    /** What the details screen hears from its header. */
    public interface Listener extends CoBrowseTabListener.Listener {
        /** The user asked to reassign a signer of a document. */
        void onReassign(SigningRequest signee);

        /** The assignee menu was used by the owner of the action. */
        void onAssigneeMenuClickedByOwner();

        /** The assignee menu was used by someone else (to claim or release the action). */
        void onAssigneeMenuClicked();

        /** The action button (complete, submit ...) was pressed. */
        void onActionButtonClicked(boolean start);

        /** An object shown in the header (an attachment, a step) was tapped. */
        void onObjectSelected(Item item);

        @Override
        default void onFileClick(Item item) {
            onObjectSelected(item);
        }

        /** The item was marked done (or not done) from the header. */
        void onCompleteTodo(boolean completed);

        /** The due date of the item is to be picked. */
        void showDatePicker();

        /** The conversation of the item is to be opened (its name was tapped). */
        void openBinderInfo(View view);
    }

    /** Mode of a live action. */
    public static final int MODE_NORMAL = 10;
    /** Mode of an action shown read-only (its binder is archived or the screen only previews it). */
    public static final int MODE_READ_ONLY = 30;

    protected final Context context;
    protected final Context mContext;
    public Listener listener;
    protected Listener mListener;
    protected T item;
    protected T mItem;
    /** The workflow preview the screen shows (100/101 with roles, 102 unassigned roles); 0 when live. */
    protected int previewType;
    protected int mPreviewType;
    /** Whether the binder of the action is archived (nothing can be changed). */
    protected final boolean archived;
    /** The binder the action lives in. */
    protected Room mBinder;
    /** While false, nothing can be submitted from the header (the binder is not synced yet). */
    protected boolean submitEnabled = true;
    /** While set, plain refreshes (reason 0) are skipped; the screen sets it during its own updates. */
    protected boolean refreshBlocked;
    protected final Features features = new Features();
    protected Activity activity;
    protected boolean canPost = true;
    private int mode = MODE_NORMAL;

    /** The org features the header looks at: assignees may claim actions in their own name. */
    public static class Features {
        public boolean isEnabled() {
            return AppContext.getInstance().getCapabilityState() != null
                    && AppContext.getInstance().getCapabilityState().isEnabled();
        }
    }

    protected FlowDetailsHolder(@NonNull Context context, @NonNull View itemView, Listener listener, boolean archived) {
        super(itemView, !archived);
        this.context = context;
        this.mContext = context;
        this.listener = listener;
        this.mListener = listener;
        this.archived = archived;
        this.mode = archived ? MODE_READ_ONLY : MODE_NORMAL;
    }

    public void setItem(T item) {
        this.item = item;
        this.mItem = item;
        refresh(1);
    }

    public T getItem() {
        return item;
    }

    /** The status of the item shown (0 while there is none). */
    protected int getStatus() {
        return item != null ? item.getInt("status") : 0;
    }

    public void setBinder(Room binder) {
        this.mBinder = binder;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
        refresh(1);
    }

    public void setSubmitEnabled(boolean submitEnabled) {
        this.submitEnabled = submitEnabled;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void attachActivity(Activity activity) {
        setActivity(activity);
    }

    /** The flow the item belongs to; the header shows the item again. */
    protected BinderFlow binderFlow;
    /** Whether the header names the conversation of the item (screens opened outside it). */
    protected boolean showBinderName;
    /** Whether the conversation has synced; until then nothing can be submitted. */
    protected boolean syncCompleted = true;

    public void setBinderFlow(BinderFlow binderFlow) {
        this.binderFlow = binderFlow;
    }

    public void setShowBinderName(boolean showBinderName) {
        this.showBinderName = showBinderName;
    }

    public void setSyncCompleted(boolean syncCompleted) {
        this.syncCompleted = syncCompleted;
        setSubmitEnabled(syncCompleted);
        refresh(0);
    }

    public void setCanPost(boolean canPost) {
        this.canPost = canPost;
    }

    /** Shows the item again; state is the screen's load state (the item is kept). */
    public void bind(int state) {
        itemView.setVisibility(item != null ? View.VISIBLE : View.GONE);
    }

    /** Shows the item again; reason 0 is a plain refresh, others follow a change of the item. */
    public void refresh(int reason) {
        bind(reason);
    }

    /** A tap on the header outside its buttons opens nothing by default; the item's file opens. */
    @Override
    public void onClick(View v) {
        if (listener != null && item != null) {
            listener.onFileClick(item);
        }
    }

    public void onItemClick(View v, int position) {
        onClick(v);
    }

    /** A tap on a row (an attachment, a step) inside the header. */
    public void onChildClick(View view, int position) {
        onClick(view);
    }
}
