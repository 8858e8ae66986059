package app.binder.files;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.action.FlowDetailsHolder;
import app.config.IdRes;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.Flow;
import app.model.Page;
import app.util.DateTimeUtils;

/**
 * The header of a page's details screen: the page's file name, who added it and when, and a
 * menu button that opens the file's (or, without a file, the page's) share sheet. A tap on the
 * header opens the page in its binder, unless the screen is embedded in another one.
 */
public class PageFlowViewHolder extends FlowDetailsHolder<Page> {

    /** What the page's details screen does for its header and presenter. */
    public interface OnItemActionListener {
        void showFileActionSheet(BinderFile file, String boardId, String binderName, String orgId);

        void showPageActionSheet(Page page, String boardId, String binderName, String orgId);

        void openUrl(String url, String fileName, BinderFile file);

        void openBinderItem(View view, Flow flow, Page curPage);

        void onOperationError(int code, String errorMessage);

        void onRequestFailed(int status, String error);

        void onActionFailed(int status, String error);
    }

    private final TextView titleText;
    private final TextView subtitleText;
    private OnItemActionListener actionListener;
    private boolean embeddedMode;

    public PageFlowViewHolder(Context context, View itemView, Listener listener, OnItemActionListener actionListener) {
        super(context, itemView, listener, false);
        this.actionListener = actionListener;
        titleText = itemView.findViewById(IdRes.tv_title);
        subtitleText = itemView.findViewById(IdRes.tv_subtitle);
        itemView.setOnClickListener(this);
        itemView.findViewById(IdRes.more_button).setOnClickListener(v -> showActionSheet());
    }

    public void setListener(OnItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setEmbeddedMode(boolean embeddedMode) {
        this.embeddedMode = embeddedMode;
    }

    @Override
    public void bind(int state) {
        super.bind(state);
        if (item == null) {
            return;
        }
        BinderFile file = item.getFile() != null ? new BinderFile(item.getBoardId(), item.getFile().getId()) : null;
        titleText.setText(file != null ? file.getName() : item.getName());
        BinderMember creator = file != null ? file.getCreator() : item.getCreator();
        long time = file != null ? file.getCreatedTime() : item.getCreatedTime();
        String by = creator != null ? creator.getDisplayName() : "";
        String when = time > 0 ? DateTimeUtils.formatRelativeOrDate(time, true, false) : "";
        subtitleText.setText(by.isEmpty() || when.isEmpty() ? by + when : by + " · " + when);
    }

    private void showActionSheet() {
        if (actionListener == null || item == null) {
            return;
        }
        String boardId = item.getBoardId();
        String binderName = mBinder != null ? mBinder.getName() : null;
        String orgId = mBinder != null ? mBinder.getOrgId() : null;
        if (item.getFile() != null) {
            actionListener.showFileActionSheet(item.getFile(), boardId, binderName, orgId);
        } else {
            actionListener.showPageActionSheet(item, boardId, binderName, orgId);
        }
    }

    @Override
    public void onClick(View v) {
        if (embeddedMode || actionListener == null || item == null) {
            return;
        }
        Flow flow = new Flow();
        flow.setObjectId(item.getBoardId());
        actionListener.openBinderItem(v, flow, item);
    }
}
