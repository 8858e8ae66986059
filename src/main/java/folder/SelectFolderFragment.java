package folder;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.BinderFileVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.config.FeatureFlags;
import app.config.FeatureFlags2;
import app.config.StringRes;
import app.meet.BinderFileManager;
import app.meet.ChatService;
import app.meet.ResultCallback;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.Room;
import app.util.ItemUtils;
import filepicker.FileSelectPresenterImpl;
import filepicker.FileSelectView;
import parcel.ParcelUtils;

/**
 * Picks a folder of a conversation ("sourceBoardId") for a file of it (under "entity"): the
 * folders are listed under the action's title, and the file is moved ("action_type"
 * action_move_files) or copied into the one tapped, as the files tab's row menu does; then the
 * screen closes.
 */
public class SelectFolderFragment extends Fragment implements FileSelectView {

    private final List<Attachment> folders = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private FileSelectPresenterImpl presenter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // the screen's bar: what the pick does, and back
        Toolbar bar = new Toolbar(inflater.getContext());
        bar.setTitle(isMove() ? StringRes.move_to_folder : StringRes.copy_to);
        TypedValue up = new TypedValue();
        inflater.getContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.homeAsUpIndicator, up, true);
        bar.setNavigationIcon(up.resourceId);
        bar.setNavigationOnClickListener(v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());
        root.addView(bar);
        ListView list = new ListView(inflater.getContext());
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onFolderPicked(folders.get(position)));
        String boardId = getArguments() == null ? null : getArguments().getString("sourceBoardId");
        if (boardId != null) {
            Room room = new Room();
            room.setBoardId(boardId);
            presenter = new FileSelectPresenterImpl();
            presenter.initialize(room, true, false);
            presenter.attachView(this);
            presenter.setFolder(null);
        }
        return root;
    }

    private boolean isMove() {
        return getArguments() != null && "action_move_files".equals(getArguments().getString("action_type"));
    }

    /** Moves or copies the file into the folder, under a name not taken there, then closes. */
    private void onFolderPicked(Attachment folder) {
        String boardId = requireArguments().getString("sourceBoardId");
        BinderFileVO vo = ParcelUtils.unwrap(requireArguments().getParcelable("entity"));
        // the file read in the source chat (the page screen's handle may carry no chat id), so its name is known
        List<BinderFile> picked = Collections.singletonList(new BinderFile(boardId, vo.getItemId()));
        List<String> names = new ArrayList<>();
        for (BinderFile there : folder.getFiles()) names.add(there.getFileName());
        names = ItemUtils.makeUniqueNames(picked, names);
        ChatService operator = new BinderFileManager();
        operator.sendRequest(new Room(boardId), null, null);
        if (isMove()) {
            operator.moveFiles(picked, null, folder, names, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    if (getActivity() != null) getActivity().finish();
                }
            });
        } else {
            boolean toBeLogged = FeatureFlags.getInstance().isEnabled(FeatureFlags2.COPY_MOVE_ENABLED);
            operator.createGroup(picked, boardId, folder, names, toBeLogged, false, null, new ResultCallback<List<BinderFile>>() {
                @Override
                public void onSuccess(List<BinderFile> copied) {
                    if (getActivity() != null) getActivity().finish();
                }
            });
        }
    }

    @Override
    public void showFolderContents(List<Attachment> shown, List<BinderFile> files) {
        folders.clear();
        if (shown != null) folders.addAll(shown);
        if (adapter == null) return;
        adapter.clear();
        for (Attachment folder : folders) adapter.add(folder.getName());
    }

    @Override
    public void showLoading() {
        if (getView() != null) getView().setAlpha(0.5f);
    }

    @Override
    public void hideLoading() {
        if (getView() != null) getView().setAlpha(1f);
    }

    @Override
    public void showProgress() {
        showLoading();
    }

    @Override
    public void hideProgress() {
        hideLoading();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
        }
        super.onDestroyView();
    }
}
