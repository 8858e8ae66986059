/*
 * A details screen for one binder page and its file, with a comment feed, a long-press file menu
 * and export action sheets. It shows the page held in currentPage, which onItemChanged sets. Menu
 * choices turn into presenter calls, dialogs or picker screens. Delete, copy and open all act on
 * currentPage. BinderFilePresenter does the comment and file work; onDestroy releases that
 * presenter and sets it to null, so later callbacks test it for null before use.
 */
package app.binder.files;

import com.belrazo.binder.ui.chat.ChatController;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;

import app.model.Attachment;
import app.model.BinderFile;
import app.model.BinderMember;
import model.BoardAttachment;
import app.model.Comment;
import app.model.Feed;
import app.model.Flow;
import app.model.Item;
import app.model.Page;
import app.model.Room;

import app.config.FeatureFlags2;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;

import java.util.List;

import app.filelist.FileManager;

import share.PageExporter;

import app.config.FeatureFlags;

import parcel.ParcelUtils;

import app.action.AbsFlowDetailsFragment;
import flowdetails.FlowDetailsPresenter;

import app.action.FeedView;
import filedetails.FileDetailsFragment;

import app.core.AppContext;

import app.util.BinderUtil;
import core.CoBrowseTabListener;
import app.util.DownloadHelper;
import app.util.ItemUtils;
import app.util.PageUtils;
import app.util.ToastUtils;
import app.util.TransactionHelper;

import app.pdfform.ChatFeedItem;

import capability.CapabilityManager;
import app.core.CapabilityState;

import config.AppConfig;

import permission.PermissionHelper;

import selectbinder.SelectBinderFragment;
import folder.SelectFolderFragment;

public class BinderFileFragment extends AbsFlowDetailsFragment<FlowDetailsPresenter, Page, PageFlowViewHolder>
        implements FeedView, PageFlowViewHolder.OnItemActionListener {

    public static final String TAG = FileDetailsFragment.class.getSimpleName();

    /** The page the screen shows: the item it was given (onItemChanged). */
    private Page currentPage;

    @Override
    public void onItemChanged(Item item) {
        super.onItemChanged(item);
        // This runs after super.onItemChanged, so this.item already holds the new item when it is
        // copied here.
        currentPage = this.item;
    }

    /** A tapped page of the header opens in the binder's page viewer. */
    @Override
    public void onObjectSelected(Item item) {
        // A Room with only the binder id of the current flow is enough to find the page. Nothing
        // happens when binderFlow is not yet set or the selection is not a Page.
        if (item instanceof Page && binderFlow != null) {
            Room room = new Room();
            room.setObjectId(binderFlow.getBinderId());
            BinderNavigator.openPage(getContext(), room, (Page) item);
        }
    }

    /** Embedded in another screen (shown as a half screen): no toolbar of its own. */
    private boolean isEmbeddedMode() {
        return halfScreen;
    }

    private View findView(int id) {
        return findViewById(id);
    }

    /**
     * Decides whether Delete appears. Without post rights the answer is always false. If the
     * presenter uses custom permissions, its canDeleteFiles decides. Otherwise only the member who
     * created the file, when that member is the current user, may delete it. A page with no file
     * cannot be deleted.
     */
    private boolean canManageFile() {
        if (!canPost()) {
            return false;
        }
        if (presenter != null && presenter.usesCustomPermissions()) {
            return presenter.canDeleteFiles();
        }
        BinderFile file = currentPage.getFile();
        if (file == null) {
            return false;
        }
        BinderMember member = file.getCreator();
        if (member != null && member.isMyself()) {
            return true;
        }
        return false;
    }

    /**
     * The file's id and objectId go into the dialog arguments, wrapped as a BinderFileVO.
     * onPositiveButtonClicked can then rebuild the BinderFile from the dialog alone. It does not
     * need currentPage, which may have changed before the user confirms.
     */
    private void showDeleteFileDialog() {
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(getActivity());
        String title = AppContext.getString(StringRes.delete_file_title);
        String msg = AppContext.getString(StringRes.delete_file_message);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(StringRes.delete, this);
        builder.setNegativeButton(StringRes.cancel, this);

        Item file = currentPage.getFile();
        if (file != null) {
            Bundle args = new Bundle();
            EntityVO entityVO = new BinderFileVO();
            entityVO.setItemId(file.getId());
            entityVO.setObjectId(file.getObjectId());
            args.putParcelable("entity", ParcelUtils.wrap(entityVO));
            builder.setArguments(args);
        }

        // onPositiveButtonClicked matches this tag to tell the delete confirmation apart from the
        // base class's dialogs.
        super.showDialog(builder.create(), "delete_file_dlg");
    }

    private void showFileInfo() {
        if (presenter != null) {
            presenter.showPageInfo(currentPage);
        }
    }

    /**
     * Serves the Open in item (1006). It asks for a permission, then downloads or opens
     * currentPage through DownloadHelper. The result goes to the presenter as a page list
     * (openPages) or as a board attachment (openAttachment).
     */
    private void showCopyToBinderDialog() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        PermissionHelper.requestPermission(activity, 20160, new ChatController.PermissionCallback() {
            @Override
            public void onGranted(int requestCode) {
                // The permission result can arrive after the shown page has changed or been
                // cleared, so the page is checked again here.
                if (currentPage == null) {
                    return;
                }
                DownloadHelper.openFile(getActivity(), (FileManager) presenter, currentPage,
                        new DownloadHelper.DownloadCallback() {
                    @Override
                    public void onPagesLoaded(String boardId, List<Page> pages, boolean isPdf) {
                        // The download finishes later, possibly after onDestroy has cleared the
                        // presenter.
                        if (presenter != null) {
                            presenter.openPages(boardId, pages, isPdf);
                        }
                    }

                    @Override
                    public void onAttachmentLoaded(String boardId, BoardAttachment boardAttachment) {
                        if (presenter != null) {
                            presenter.openAttachment(boardId, boardAttachment);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void showFileActionSheet(BinderFile file, String boardId, String binderName, String orgId) {
        // The presenter may take over the action sheet itself for this board, binder and org. Then
        // nothing is shown.
        if (presenter == null || presenter.interceptActionSheet(boardId, binderName, orgId)) {
            return;
        }

        // PageExporter is a shared singleton. It is reset first so that presenter, activity or
        // item left over from an earlier sheet do not leak into this one.
        PageExporter.getInstance().reset();

        PageExporter.getInstance().setPresenter(presenter);
        PageExporter.getInstance().setActivity(getActivity());
        PageExporter.getInstance().setItem(file);

        // Attachments get menu type 2 with the PDF option off. Other files get type 3, with the
        // PDF option on only if ItemUtils says the file can be converted.
        if ((Item) file instanceof Attachment) {
            PageExporter.getInstance().showMenu(true, false, boardId, 2);
        } else {
            boolean isLegalPDF = ItemUtils.canConvertToPdf(presenter, file);
            PageExporter.getInstance().showMenu(true, isLegalPDF, boardId, 3);
        }
    }

    @Override
    public void showPageActionSheet(Page page, String boardId, String binderName, String orgId) {
        if (presenter == null || presenter.interceptActionSheet(boardId, binderName, orgId)) {
            return;
        }

        PageExporter.getInstance().reset();

        PageExporter.getInstance().setPresenter(presenter);
        PageExporter.getInstance().setActivity(getActivity());
        PageExporter.getInstance().setItem(page);

        // The PDF option is offered for a page only when it has at least one source file.
        boolean pdfSourceFileAvailable = ((FileManager) presenter).getSourceFiles(page).size() > 0;
        PageExporter.getInstance().showMenu(true, pdfSourceFileAvailable, boardId, 1);
    }

    @Override
    public void openUrl(String url, String fileName, BinderFile file) {
        // The file is downloaded from the given URL under fileName. TransactionHelper then records
        // that the file was opened.
        DownloadHelper.download(getActivity(), Uri.parse(url), fileName);
        TransactionHelper.onFileOpened(file);
    }

    @Override
    public void openBinderItem(View view, Flow flow, Page curPage) {
        // flow only serves as a guard here. The Room is built from binderFlow's board id, so
        // binderFlow must be set whenever flow is non-null.
        if (flow != null) {
            Room room = new Room();
            room.setBoardId(binderFlow.getBoardId());
            BinderNavigator.openFlow(getContext(), room, curPage);
        }
    }

    @Override
    protected PageFlowViewHolder createContextHelper() {
        // The file header layout is inflated with no parent. The holder receives this fragment as
        // both of its callback arguments and again as its item-action listener.
        View listHeaderView = LayoutInflater.from(getActivity()).inflate(LayoutRes.file_header, null, false);
        PageFlowViewHolder helper = new PageFlowViewHolder(getContext(), listHeaderView, this, this);
        helper.setEmbeddedMode(isEmbeddedMode());
        helper.setListener(this);
        return helper;
    }

    @Override
    public void onPositiveButtonClicked(DialogFragmentBase dialog) {
        // Only the delete confirmation is handled here; every other dialog falls through to the
        // base class. If the arguments or the wrapped BinderFileVO are missing, the dialog closes
        // and nothing is deleted.
        if ("delete_file_dlg".equals(dialog.getTag())) {
            Bundle arguments = dialog.getArguments();
            if (arguments != null) {
                Object entity = ParcelUtils.unwrap(arguments.getParcelable("entity"));
                if (entity instanceof BinderFileVO) {
                    BinderFile file = new BinderFile();
                    EntityVO entityVO = (BinderFileVO) entity;
                    file.setId(entityVO.getItemId());
                    file.setObjectId(entityVO.getObjectId());
                    if (presenter != null) {
                        presenter.deleteFile(file);
                    }
                }
            }
            return;
        }
        super.onPositiveButtonClicked(dialog);
    }

    @Override
    protected void populateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        Page page = currentPage;
        boolean isSupportedPage = PageUtils.isSupportedType(page);
        String pageUrl = PageUtils.getAddress(page);
        // Copy link is shown only when the page has an address. Open in, further down, needs the
        // address to be empty, so a page never offers both.
        if (!TextUtils.isEmpty(pageUrl)) {
            menu.add(20, 1007, 0, getString(StringRes.copy_link));
        }
        boolean canCopyFile = true;
        CapabilityState capabilityState = CapabilityManager.getInstance().getCapabilities();
        // If CapabilityManager returns no capabilities, copying is allowed by default. The PDF
        // check below falls back the same way.
        if (capabilityState != null) {
            canCopyFile = CapabilityManager.getInstance().getCapabilities().canCopy();
        }
        if (canCopyFile) {
            menu.add(20, 1004, 0, getString(StringRes.copy_to));
        }

        boolean canCreatePdf = true;
        if (CapabilityManager.getInstance().getCapabilities() != null) {
            canCreatePdf = CapabilityManager.getInstance().getCapabilities().canCreatePdf();
        }
        // The File info item depends on the PDF capability as well as on the presenter reporting
        // info as available.
        boolean canShowPdf = (presenter != null && presenter.isInfoAvailable() && canCreatePdf);
        if (canShowPdf) {
            menu.add(20, 1005, 0, getString(StringRes.file_info));
        }

        boolean isExportableBinder = isSupportedPage && AppConfig.isDownloadEnabled() && TextUtils.isEmpty(pageUrl) && canCreatePdf;
        if (isExportableBinder) {
            menu.add(20, 1006, 0, getString(StringRes.open_in));
        }

        // Delete needs management rights and must fall within the chat permission's time limit.
        // isWithinTimeLimit treats -1 as no limit.
        long limitDays = BinderUtil.getDeleteTimeLimit(chatPermission);
        if (canManageFile() && isWithinTimeLimit(limitDays)) {
            menu.add(20, 1002, 0, getString(StringRes.delete));
        }
    }

    @Override
    protected void onExtraContextItem(MenuItem item, ChatFeedItem feedItem) {
        // Handles reply items from the comment feed. Edit (1018) puts the fragment into reply mode
        // 4 with editingFeed set, so the next sendInputText sends an edit of that page comment.
        // 1017 shows the comment's text as a toast. Delete (1019) asks first only when the
        // confirm_delete_reply flag is on.
        Feed feed = feedItem.getFeed();
        Comment c = feed.getPageComment();
        int itemId = item.getItemId();
        switch (itemId) {
            case 1018: {
                editingFeed = feed;
                replyTarget = c;
                replyMode = 4;
                showReplyPanel();
                break;
            }
            case 1017: {
                String content = CoBrowseTabListener.getCommentText(c);
                ToastUtils.showToast(getActivity(), content);
                break;
            }
            case 1019: {
                if (FeatureFlags.getInstance().isEnabled(FeatureFlags2.confirm_delete_reply)) {
                    showDeleteReplyDialog(feedItem.getFeed());
                } else {
                    deleteChatReply(feedItem.getFeed());
                }
            }
            break;
        }
    }

    @Override
    public void showLoading() {
        super.showLoading();
        // The toolbar shows only on the full screen, for users who can post, and only while the
        // show_file_toolbar flag is on. onResume applies the same rule, which overrides the
        // VISIBLE set in initExtraViews.
        if (toolbar != null && !isEmbeddedMode()) {
            boolean canPost = canPost();
            if (canPost && FeatureFlags.getInstance().isEnabled(FeatureFlags2.show_file_toolbar)) {
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (toolbar != null && !isEmbeddedMode()) {
            boolean canPost = canPost();
            if (canPost && FeatureFlags.getInstance().isEnabled(FeatureFlags2.show_file_toolbar)) {
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    private boolean isWithinTimeLimit(long limitDays) {
        return (limitDays == -1) || (System.currentTimeMillis() - currentPage.getCreatedTime() <= limitDays);
    }

    @Override
    public void onOperationError(int code, String errorMessage) {
    }

    @Override
    public void onRequestFailed(int status, String error) {
        if (presenter != null) {
            // handleError returning true means the presenter has dealt with the error. A generic
            // toast appears only when it returns false. With no presenter the failure is dropped
            // silently.
            if (presenter.handleError(status, error)) {
                // 在handler中处理了
            } else {
                ActivityNavigator.showToast(AppContext.getAppContext(), StringRes.request_failed);
            }
        }
    }

    @Override
    public void onActionFailed(int status, String error) {
        if (presenter != null) {
            if(presenter.handleError(status, error)) {
                // 在handler中处理了
            } else {
                ActivityNavigator.showToast(AppContext.getAppContext(), StringRes.action_failed);
            }
        }
    }

    @Override
    protected FlowDetailsPresenter createFlowPresenter() {
        // Several methods here cast presenter to BinderFilePresenter, so this factory must keep
        // returning that type.
        return new BinderFilePresenter();
    }

    @Override
    protected void initExtraViews() {
        toolbar = (MaterialToolbar) findView(IdRes.toolbar);
        // The toolbar starts out visible. showLoading and onResume later hide it when the user
        // cannot post or the feature flag is off.
        toolbar.setVisibility(View.VISIBLE);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            // The view is detached here, but the presenter lives on until onDestroy. That is when
            // release also tears down its comment manager.
            presenter.detachView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.release();
            // Setting presenter to null is what makes the presenter checks in the async callbacks
            // and menu handlers skip their work once the fragment is gone.
            presenter = null;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        switch (groupId) {
            // The base handler still runs after a file menu item, because the method always
            // returns what super.onContextItemSelected returns.
            case 20: {
                onFileMenuItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    private void onFileMenuItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case 1007: {
                PageUtils.copyPageLocation(currentPage);
                break;
            }
            case 1004: {
                startCopyToFolder();
                break;
            }
            case 1006: {
                showCopyToBinderDialog();
                break;
            }
            case 1005: {
                showFileInfo();
                break;
            }
            case 1002: {
                showDeleteFileDialog();
                break;
            }
        }
    }

    /**
     * Opens a picker to copy the file. The extras action_id 119 and action_module 3 are the values
     * that BinderFilePresenter.onSubscribeEvent checks before copying the file. Conversations use
     * the binder picker. Otherwise the folder picker is asked to jump straight to folder
     * selection.
     */
    private void startCopyToFolder() {
        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", binder.getUserBoard().getBoardId());
        bundle.putString("action_type", "action_copy_feed_resource");
        bundle.putInt("action_id", 119);
        bundle.putInt("action_module", 3);
        bundle.putBoolean("only_show_folders", true);
        bundle.putBoolean("show_create_binder", FeatureFlags.getInstance().isEnabled(FeatureFlags2.enable_create_binder));
        bundle.putBoolean("show_current_binder", canPost());
        // The fragment's own arguments must contain a UserBinderVO. getArguments() is read without
        // a null check.
        bundle.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));
        if ((presenter != null) && presenter.isConversation()) {
            ActivityNavigator.startFragment(getActivity(), BinderNavigator.getActivityClass(8),
                    SelectBinderFragment.class.getName(), bundle, "select_binder_fragment");
        } else {
            bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
            ActivityNavigator.startFragment(getActivity(), BinderNavigator.getActivityClass(8),
                    SelectFolderFragment.class.getName(), bundle, "SelectFolderFragment");
        }
    }

    @Override
    protected void sendInputText() {
        if (inputText == null) {
            return;
        }
        // Without an editingFeed, or for type 102 feeds, the base reply path is used, and
        // all others are edited as page comments.
        if (editingFeed == null || editingFeed.getType() == 102) {
            // A feed of type 102 goes through the base class's reply flow, both when sending here
            // and when deleting in deleteChatReply.
            super.sendInputText();
        } else {
            submitEditedComment(inputText.getText().toString());
        }
    }

    /**
     * Sends the edited text through BinderFilePresenter.updateComment for the feed chosen with
     * Edit (1018). It then clears editingFeed so the next send is treated as a new comment rather
     * than another edit.
     */
    public void submitEditedComment(String commentText) {
        ((BinderFilePresenter) presenter).updateComment(editingFeed, commentText, null);
        editingFeed = null;
    }

    @Override
    protected void deleteChatReply(Feed feed) {
        // Feeds of type 102 are deleted as chat replies by the base class. All other feeds are
        // treated as page comments and removed through the presenter.
        if (feed.getType() == 102) {
            super.deleteChatReply(feed);
            return;
        }
        ((BinderFilePresenter) presenter).deleteComment(feed);
    }
}
