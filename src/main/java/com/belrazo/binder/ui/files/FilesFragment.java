package com.belrazo.binder.ui.files;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.util.ScratchFileProvider;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.filelist.BaseItemHolder;
import app.filelist.BinderView;
import app.filelist.FileItem;
import app.filelist.FileItemHolder;
import app.filelist.FilesPresenter;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.BinderUser;
import app.model.Document2;
import app.model.Room;
import app.model.UserBinder;
import event.BusEvent;
import filepicker.ItemActionListener;
import filepicker.ViewMode;
import fileimport.AddFileEntryListener;
import mvp.MvpFragment;
import parcel.ParcelUtils;

/**
 * The files tab of the binder screen: a browser of the conversation's folders and files
 * (FilesPresenter's BinderView; a tapped folder opens, back goes up a folder) and an add button
 * whose menu hands the picked source, with the open folder, to the binder screen (the parent),
 * which adds the file; its last entry makes a new folder in the open folder.
 */
public class FilesFragment extends MvpFragment<FilesPresenter> implements BinderView {
    /** The add-file menu's entries (the binder screen's entry ids) and their labels. */
    private static final int[] ENTRY_IDS = {60, 40, 300, 320, 80, 9, 110, 50, 35, 31, 32, 33, 34, 8, 36, 37};
    private static final int[] ENTRY_LABELS = {StringRes.files_new_whiteboard, StringRes.selector_files,
            StringRes.selector_gallery, StringRes.selector_take_photo, StringRes.web_clip,
            StringRes.selector_conversation, StringRes.files_location, StringRes.files_new_web_note,
            StringRes.files_new_todo, StringRes.files_new_approval, StringRes.files_new_acknowledgement,
            StringRes.files_new_file_request, StringRes.files_new_meeting_request, StringRes.files_content_library,
            StringRes.files_docusign, StringRes.files_jumio};

    private boolean addButtonVisible = true;
    /** A signing or transaction folder is open. */
    private boolean specialFolder;
    /** False inside folders whose listing can't be refreshed (signing and transaction folders). */
    private boolean refreshEnabled = true;
    private Button addButton;
    private TextView folderTitle;
    private TextView emptyView;
    private ProgressBar progress;
    private FileListAdapter adapter;
    /** The conversation whose files these are (moves and copies stay in it). */
    private UserBinder userBinder;
    /** The open folder's sub-folders and files, by id. */
    private final Map<String, Attachment> folders = new LinkedHashMap<>();
    private final Map<String, BinderFile> files = new LinkedHashMap<>();

    /**
     * While a folder is open, the back key goes through the binder screen's back handling (its
     * open tab's: this tab goes up a folder); what none of them handles goes on to the activity.
     */
    private final OnBackPressedCallback upFolder = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            Fragment parent = getParentFragment();
            boolean handled = parent instanceof presenter.BinderView
                    ? ((presenter.BinderView) parent).handleBackPress() : onBackPressed();
            if (!handled) {
                setEnabled(false);
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
            setEnabled(presenter != null && presenter.getBinder() != null);
        }
    };

    public static FilesFragment newInstance() {
        return new FilesFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        UserBinderVO vo = args == null ? null : ParcelUtils.unwrap(args.getParcelable(UserBinderVO.NAME));
        UserBinder binder = vo != null ? vo.toUserBinder() : null;
        if (binder != null) {
            userBinder = binder;
            presenter = new FilesPresenter();
            presenter.attachBinder(new Room(binder.getBoardId()));
        }
    }

    /** The open folder's name over the list, with an add button over it. */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        LinearLayout column = new LinearLayout(inflater.getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        folderTitle = new TextView(inflater.getContext());
        folderTitle.setVisibility(View.GONE);
        column.addView(folderTitle);
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setId(IdRes.files_list);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new FileListAdapter();
        list.setAdapter(adapter);
        column.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyView = new TextView(inflater.getContext());
        emptyView.setText(StringRes.files_empty);
        emptyView.setVisibility(View.GONE);
        root.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progress = new ProgressBar(inflater.getContext());
        progress.setVisibility(View.GONE);
        root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addButton = new Button(inflater.getContext());
        addButton.setId(IdRes.files_add);
        addButton.setText(StringRes.add_file);
        updateAddButton();
        addButton.setOnClickListener(v -> showAddMenu());
        root.addView(addButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        rootView = root;
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), upFolder);
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.destroy();
        }
        super.onDestroy();
    }

    /** Inside a folder, back goes up to its parent; at the top the binder screen handles it. */
    @Override
    public boolean onBackPressed() {
        if (presenter != null && presenter.getBinder() != null) {
            presenter.dismissDialog();
            return true;
        }
        return super.onBackPressed();
    }

    /** The rows: the open folder's sub-folders, then its files. */
    private class FileListAdapter extends RecyclerView.Adapter<FileItemHolder> implements ItemActionListener {
        private final BaseItemHolder.ItemCallback selection = new BaseItemHolder.ItemCallback();
        private final List<FileItem> rows = new ArrayList<>();

        void update() {
            rows.clear();
            for (Attachment folder : folders.values()) rows.add(new FileItem(folder));
            for (BinderFile file : files.values()) rows.add(new FileItem(file));
            notifyDataSetChanged();
            if (emptyView != null) emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @NonNull
        @Override
        public FileItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // the views FileItemHolder binds: title, time, a sign document's status or its signers
            View row = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.binder_file_row, parent, false);
            FileItemHolder holder = new FileItemHolder(row, selection, false, this, false);
            // The row has no detail button: a long press stands in for it.
            row.setOnLongClickListener(v -> {
                onItemDetailClick(v, holder.getBindingAdapterPosition(), holder.getItemId());
                return true;
            });
            return holder;
        }

        /** FileItemHolder leaves a sign document's views as it bound them: those rows are not reused for others. */
        @Override
        public int getItemViewType(int position) {
            return rows.get(position).isDocument() ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(@NonNull FileItemHolder holder, int position) {
            holder.bind(rows.get(position), position, false, ViewMode.LIST);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /** A folder opens in the tab; a file opens in the page viewer (a sign document to sign or to view). */
        @Override
        public void onItemClick(View view, int position, long itemId) {
            if (position < 0 || position >= rows.size() || presenter == null) return;
            FileItem row = rows.get(position);
            if (row.isFolder()) {
                presenter.deleteBinder(row.getAttachment());
            } else if (row.getItem() instanceof BinderFile) {
                BinderFile file = (BinderFile) row.getItem();
                Room room = new Room();
                room.setObjectId(file.getBinderId());
                if (file instanceof Document2) {
                    BinderNavigator.openDocument(getContext(), file.getBinderId(), file, 0, 0);
                } else {
                    BinderNavigator.openFile(getContext(), room, file);
                }
            }
        }

        /** A row's menu: rename and delete it; a file can also be moved or copied to a folder. */
        @Override
        public void onItemDetailClick(View view, int position, long itemId) {
            if (position < 0 || position >= rows.size() || presenter == null || getContext() == null) return;
            FileItem row = rows.get(position);
            BinderFile file = row.isFolder() ? null : (BinderFile) row.getItem();
            CharSequence[] labels = file == null
                    ? new CharSequence[]{getString(StringRes.rename), getString(StringRes.delete)}
                    : new CharSequence[]{getString(StringRes.rename), getString(StringRes.delete),
                    getString(StringRes.files_move_to), getString(StringRes.copy_to)};
            new MaterialAlertDialogBuilder(getContext())
                    .setItems(labels, (dialog, which) -> {
                        if (which == 0) {
                            showRenameDialog(row.getAttachment(), file);
                        } else if (which == 1 && file == null) {
                            presenter.showBinder(row.getAttachment());
                        } else if (which == 1) {
                            presenter.removeFile(file);
                        } else {
                            showFolderChooser(file, which == 2);
                        }
                    })
                    .show();
        }
    }

    /**
     * Asks for the new name of a folder or a file; a file keeps its extension (the presenter puts
     * it back on the name given).
     */
    private void showRenameDialog(Attachment folder, BinderFile file) {
        EditText name = new EditText(getContext());
        name.setId(IdRes.files_folder_name);
        String current = file == null ? folder.getName() : file.getName();
        String ext = file == null ? "" : "." + file.getExtension();
        if (file != null && !TextUtils.isEmpty(file.getExtension()) && current.endsWith(ext)) {
            current = current.substring(0, current.length() - ext.length());
        }
        name.setText(current);
        name.setHint(StringRes.Name);
        new MaterialAlertDialogBuilder(getContext())
                .setTitle(StringRes.rename)
                .setView(name)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String text = name.getText().toString().trim();
                    if (text.isEmpty() || presenter == null) return;
                    if (file == null) {
                        presenter.renameBinder(folder, text);
                    } else {
                        presenter.renameFile3(file, text);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Lists where a file can go: the open folder's sub-folders, and the top level when a folder is
     * open. The picked folder goes to the presenter as a picker's result would (bus events 126,
     * move, and 125, copy), with the names already there so the file's name is made unique.
     */
    private void showFolderChooser(BinderFile file, boolean move) {
        List<Attachment> targets = new ArrayList<>();
        List<CharSequence> labels = new ArrayList<>();
        if (presenter.getBinder() != null) {
            targets.add(null);
            labels.add(getString(StringRes.files_top_level));
        }
        for (Attachment folder : folders.values()) {
            targets.add(folder);
            labels.add(folder.getName());
        }
        new MaterialAlertDialogBuilder(getContext())
                .setTitle(move ? StringRes.files_move_to : StringRes.copy_to)
                .setItems(labels.toArray(new CharSequence[0]), (dialog, which) -> {
                    Attachment target = targets.get(which);
                    Bundle bundle = new Bundle();
                    if (target != null) {
                        BinderFolderVO vo = new BinderFolderVO();
                        vo.copyFrom(target);
                        bundle.putParcelable("BinderFolderVO", ParcelUtils.wrap(vo));
                    }
                    ArrayList<String> names = new ArrayList<>();
                    Attachment into = target == null ? new Attachment(userBinder.getBoardId(), null) : target;
                    for (BinderFile there : into.getFiles()) {
                        names.add(there.getFileName());
                    }
                    bundle.putStringArrayList("arg_file_list", names);
                    List<BinderFile> picked = new ArrayList<>();
                    picked.add(file);
                    if (move) {
                        presenter.downloadFiles(picked);
                        bundle.putInt("action_module", 5);
                    } else {
                        presenter.deleteFiles2(picked);
                    }
                    BusEvent event = new BusEvent(userBinder, move ? 126 : 125);
                    event.setBundle(bundle);
                    EventBus.getDefault().post(event);
                })
                .show();
    }

    private void showToast(String text) {
        if (getContext() != null && !TextUtils.isEmpty(text)) {
            Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    private void showToast(int textId) {
        if (getContext() != null) showToast(getString(textId));
    }

    /** Offers a link through the share sheet. */
    private void shareLink(String url, String title) {
        if (getContext() == null || TextUtils.isEmpty(url)) return;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, url);
        if (!TextUtils.isEmpty(title)) send.putExtra(Intent.EXTRA_SUBJECT, title);
        startActivity(Intent.createChooser(send, title));
    }

    @Override
    public void showProgress() {
        if (progress != null) progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        if (progress != null) progress.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
        showProgress();
    }

    @Override
    public void hideLoading() {
        hideProgress();
    }

    @Override
    public void onRefreshComplete() {
        hideProgress();
    }

    /** Files were copied into the binder. */
    @Override
    public void showNotice(UserBinder userBinder) {
        showToast(StringRes.files_copied);
    }

    /** Files were moved into the binder. */
    @Override
    public void showMessageInfo(UserBinder userBinder) {
        showToast(StringRes.files_moved);
    }

    /** The tab lists no members (the binder screen's members do). */
    @Override
    public void showUsers(List<BinderMember> members) {
    }

    /** The tab lists no members (the binder screen's members do). */
    @Override
    public void showMembers(List<BinderUser> members) {
    }

    @Override
    public void refresh() {
        if (presenter != null) presenter.showEmptyState();
    }

    /** A pin was set or cleared: the rows are drawn again. */
    @Override
    public void setEditable(boolean enabled) {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void showFileAction(String url, String title, BinderFile file) {
        shareLink(url, title);
    }

    @Override
    public <T> void showInvite(T item, String viewUrl, String pictureUrl, String downloadUrl) {
        shareLink(viewUrl, null);
    }

    /** Local copies of shared files go to the share sheet. */
    @Override
    public void showLocalFiles(List<File> localFiles) {
        if (getContext() == null || localFiles == null || localFiles.isEmpty()) return;
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : localFiles) {
            uris.add(FileProvider.getUriForFile(getContext(), ScratchFileProvider.authority(), f));
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
        send.setType("*/*");
        send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, null));
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        refreshEnabled = refreshing;
    }

    /** The folder now open (null: the top level) is named over the list. */
    @Override
    public void showBinderOptions(Attachment folder) {
        upFolder.setEnabled(folder != null);
        if (folderTitle == null) return;
        folderTitle.setText(folder == null ? "" : folder.getString("name"));
        folderTitle.setVisibility(folder == null ? View.GONE : View.VISIBLE);
    }

    /** Another folder opens: the rows of the previous one go. */
    @Override
    public void showBinderMove(Attachment previous, Attachment current) {
        folders.clear();
        files.clear();
        if (adapter != null) adapter.update();
    }

    /** Signing and transaction folders take no new files from the add menu. */
    @Override
    public void showBinderMenu(Attachment folder) {
        specialFolder = folder != null && (folder.getFolderType() == 20 || folder.getFolderType() == 30);
        updateAddButton();
    }

    /** The open folder's full contents. */
    @Override
    public void showMoveResult(List<Attachment> subFolders, List<BinderFile> folderFiles) {
        folders.clear();
        files.clear();
        showBinders(subFolders);
        showFilteredFiles(folderFiles);
    }

    @Override
    public void showBinders(List<? extends Attachment> list) {
        for (Attachment folder : list) folders.put(folder.getId(), folder);
        if (adapter != null) adapter.update();
    }

    @Override
    public void showBinderList(List<? extends Attachment> list) {
        showBinders(list);
    }

    @Override
    public void showRemovedBinders(List<? extends Attachment> list) {
        for (Attachment folder : list) folders.remove(folder.getId());
        if (adapter != null) adapter.update();
    }

    /** New or changed files: those now in another folder (moved away) leave the list. */
    @Override
    public void showFilteredFiles(List<? extends BinderFile> list) {
        Attachment open = presenter == null ? null : presenter.getBinder();
        for (BinderFile file : list) {
            if (file.isInFolder(open)) files.put(file.getId(), file);
            else files.remove(file.getId());
        }
        if (adapter != null) adapter.update();
    }

    @Override
    public void showSelectedFiles(List<? extends BinderFile> list) {
        showFilteredFiles(list);
    }

    @Override
    public void showCopiedFiles(List<? extends BinderFile> list) {
        for (BinderFile file : list) files.remove(file.getId());
        if (adapter != null) adapter.update();
    }

    @Override
    public void showEmpty() {
        if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEmpty() {
        if (emptyView != null) emptyView.setVisibility(View.GONE);
    }

    /** The connection came back or the binder changed: the open folder is listed again. */
    @Override
    public void showRetry() {
        if (presenter != null) presenter.showEmptyState();
    }

    @Override
    public void showNoConnection() {
        showToast(StringRes.no_connection_message);
    }

    /**
     * FilesPresenter calls this when a picked target arrives (a move's folder, the addresses to
     * email links to), before it starts the work: the picking is over, rows leave selection mode.
     */
    @Override
    public void showAccessDenied() {
        if (adapter != null) adapter.selection.setSelectionMode(false);
    }

    @Override
    public void showFileNotFound() {
        showToast(StringRes.item_not_found_message);
    }

    @Override
    public <T> void showItemAction(T item, int errorCode, String message) {
        showError(errorCode, message);
    }

    @Override
    public void showError(int errorCode, String message) {
        showToast(TextUtils.isEmpty(message) ? getString(StringRes.IGeneral_NetworkError) : message);
    }

    /**
     * Lists where a new file can come from; the binder screen (the parent) adds it to this tab's
     * open folder. The last entry makes a new folder there.
     */
    void showAddMenu() {
        Fragment parent = getParentFragment();
        if (!(parent instanceof AddFileEntryListener) || getContext() == null) {
            return;
        }
        CharSequence[] labels = new CharSequence[ENTRY_LABELS.length + 1];
        for (int i = 0; i < ENTRY_LABELS.length; i++) {
            labels[i] = getString(ENTRY_LABELS[i]);
        }
        labels[ENTRY_LABELS.length] = getString(StringRes.files_new_folder);
        new MaterialAlertDialogBuilder(getContext())
                .setItems(labels, (dialog, which) -> {
                    if (which == ENTRY_LABELS.length) {
                        showNewFolderDialog();
                        return;
                    }
                    Bundle params = new Bundle();
                    params.putString("REQUEST_FROM", "FILES");
                    Attachment folder = presenter == null ? null : presenter.getBinder();
                    if (folder != null) {
                        BinderFolderVO vo = new BinderFolderVO();
                        vo.copyFrom(folder);
                        params.putParcelable("BinderFolderVO", ParcelUtils.wrap(vo));
                    }
                    ((AddFileEntryListener) parent).onEntryClick(null, ENTRY_IDS[which], addButton, params);
                })
                .show();
    }

    /** Asks for a name and makes the folder in the open folder (the presenter then opens it). */
    private void showNewFolderDialog() {
        EditText name = new EditText(getContext());
        name.setId(IdRes.files_folder_name);
        name.setHint(StringRes.files_folder_name);
        new MaterialAlertDialogBuilder(getContext())
                .setTitle(StringRes.files_new_folder)
                .setView(name)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String text = name.getText().toString().trim();
                    if (!text.isEmpty() && presenter != null) {
                        presenter.showMessage(text);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Lists the open folder again. */
    public void reload() {
        if (presenter != null && refreshEnabled) {
            presenter.showEmptyState();
        }
    }

    /** Whether files may be added from this tab (off for read-only conversations). */
    public void setAddButtonVisible(boolean show) {
        addButtonVisible = show;
        updateAddButton();
    }

    private void updateAddButton() {
        if (addButton != null) {
            addButton.setVisibility(addButtonVisible && !specialFolder ? View.VISIBLE : View.GONE);
        }
    }
}
