package com.belrazo.binder.ui.files;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

import app.chat.BinderAdapter;
import app.chat.FilePickerPresenter;
import app.chat.SrPresenter;
import app.chat.SrPresenterView;
import app.config.IdRes;
import app.config.StringRes;
import app.model.BinderFile;
import app.model.UserBinder;
import fileimport.BinderUtils;
import mvp.MvpFragment;
import parcel.ParcelUtils;

/**
 * The files tab of the binder screen: the conversation's files (FilePickerPresenter's list, kept
 * up to date as files change) and an add button whose menu hands the picked source to the binder
 * screen (the parent), which adds the file.
 */
public class FilesFragment extends MvpFragment<SrPresenter> implements SrPresenterView {
    /** The add-file menu's entries (the binder screen's entry ids) and their labels. */
    private static final int[] ENTRY_IDS = {60, 40, 300, 320, 80, 9, 110};
    private static final int[] ENTRY_LABELS = {StringRes.files_new_whiteboard, StringRes.selector_files,
            StringRes.selector_gallery, StringRes.selector_take_photo, StringRes.web_clip,
            StringRes.selector_conversation, StringRes.files_location};

    private boolean addButtonVisible = true;
    private Button addButton;
    private BinderAdapter adapter;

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
            presenter = new FilePickerPresenter();
            presenter.init(binder);
        }
    }

    /** The list with an add button over it. */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setId(IdRes.files_list);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new BinderAdapter(inflater.getContext());
        list.setAdapter(adapter);
        root.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addButton = new Button(inflater.getContext());
        addButton.setId(IdRes.files_add);
        addButton.setText(StringRes.add_file);
        addButton.setVisibility(addButtonVisible ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(v -> showAddMenu());
        root.addView(addButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        rootView = root;
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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

    @Override
    public void showOpenSrs(List<BinderFile> items) {
        if (adapter != null) adapter.removeItems(items);
    }

    @Override
    public void showClosedSrs(List<BinderFile> items) {
        if (adapter != null) adapter.addItems(items);
    }

    @Override
    public void showAllSrs(List<BinderFile> items) {
        if (adapter != null) adapter.setItems(items);
    }

    /** Lists where a new file can come from; the binder screen (the parent) adds it to this tab's folder. */
    void showAddMenu() {
        Fragment parent = getParentFragment();
        if (!(parent instanceof BinderUtils) || getContext() == null) {
            return;
        }
        CharSequence[] labels = new CharSequence[ENTRY_LABELS.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getString(ENTRY_LABELS[i]);
        }
        new MaterialAlertDialogBuilder(getContext())
                .setItems(labels, (dialog, which) -> {
                    Bundle params = new Bundle();
                    params.putString("REQUEST_FROM", "FILES");
                    ((BinderUtils) parent).onEntryClick(null, ENTRY_IDS[which], addButton, params);
                })
                .show();
    }

    /** Lists the conversation's files again. */
    public void reload() {
        if (presenter instanceof FilePickerPresenter) {
            ((FilePickerPresenter) presenter).onStateChanged(true);
        }
    }

    /** Whether files may be added from this tab (off for read-only conversations). */
    public void setAddButtonVisible(boolean show) {
        addButtonVisible = show;
        if (addButton != null) {
            addButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
