package folder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.ArrayList;
import java.util.List;

import app.model.Attachment;
import app.model.BinderFile;
import app.model.Room;
import filepicker.FileSelectPresenterImpl;
import filepicker.FileSelectView;
import parcel.ParcelUtils;

/**
 * Picks a folder of a conversation (its user board under "UserBinderVO") for an action on a file
 * (a move or a copy, "action_id"/"action_type", the file under "entity"): the folders are listed,
 * and the one tapped is handed back as a fragment result under this fragment's tag with the
 * arguments it was given, then the screen closes.
 */
public class SelectFolderFragment extends Fragment implements FileSelectView {
    public static final String RESULT_KEY = "SelectFolderFragment";
    public static final String EXTRA_FOLDER_ID = "folder_id";

    private final List<Attachment> folders = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private FileSelectPresenterImpl presenter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onFolderPicked(folders.get(position)));
        UserBinderVO vo = getArguments() == null ? null : ParcelUtils.unwrap(getArguments().getParcelable("UserBinderVO"));
        if (vo != null) {
            presenter = new FileSelectPresenterImpl();
            presenter.initialize(new Room(vo.getObjectId()), true, false);
            presenter.attachView(this);
        }
        return list;
    }

    private void onFolderPicked(Attachment folder) {
        Bundle result = getArguments() == null ? new Bundle() : new Bundle(getArguments());
        result.putString(EXTRA_FOLDER_ID, folder.getId());
        getParentFragmentManager().setFragmentResult(RESULT_KEY, result);
        if (getActivity() != null) getActivity().finish();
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
