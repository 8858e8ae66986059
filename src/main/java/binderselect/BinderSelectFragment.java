package binderselect;

import android.os.Bundle;
import android.os.Parcelable;

import com.belrazo.binder.ui.util.UIHelper;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import app.core.AppContext;
import app.filelist.FileItem;
import app.meet.BinderFileManager;
import app.meet.ResultCallback;
import app.model.BinderFile;
import app.model.Room;
import app.util.ItemUtils;
import event.BusEvent;
import parcel.ParcelUtils;
import selectbinder.SelectBinderFragment;
import model.BinderFolder;

/**
 * The add-file menu's "from another conversation": picks a conversation, then some of its files,
 * and copies them into the conversation ("sourceBoardId") and folder ("BinderFolderVO") it was
 * opened from.
 */
public class BinderSelectFragment extends SelectBinderFragment {
    private static final int ACTION_IMPORT_FROM_BINDER = 121;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onBinderPicked(BusEvent event) {
        Bundle args = getArguments();
        if (args == null || event.getCode() != args.getInt("action_id", ACTION_IMPORT_FROM_BINDER)
                || !(event.getData() instanceof List)) {
            return;
        }
        List<BinderFile> files = new ArrayList<>();
        for (Object o : (List<?>) event.getData()) {
            if (o instanceof FileItem && ((FileItem) o).getFile() instanceof BinderFile) {
                files.add((BinderFile) ((FileItem) o).getFile());
            }
        }
        String target = args.getString("sourceBoardId");
        if (files.isEmpty() || target == null) {
            return;
        }
        BinderFolder folder = null;
        Parcelable folderArg = args.getParcelable("BinderFolderVO");
        if (folderArg != null) {
            BinderFolderVO vo = ParcelUtils.unwrap(folderArg);
            folder = vo != null ? vo.toBinderFolder() : null;
        }
        // the copy is sent on the conversation the files come from
        BinderFileManager copier = new BinderFileManager();
        copier.sendRequest(new Room(files.get(0).getBinderId()), null, null);
        // names apart from those of the files already in the target folder (or its top level)
        BinderFolder into = folder != null ? folder : new BinderFolder(target, null);
        List<String> names = new ArrayList<>();
        for (BinderFile there : into.getFiles()) {
            names.add(there.getFileName());
        }
        copier.copyFiles(files, target, folder, ItemUtils.makeUniqueNames(files, names), false, false, null,
                new ResultCallback<List<BinderFile>>() {
                    @Override
                    public void onSuccess(List<BinderFile> copied) {
                        Log.d("BinderSelectFragment", "copied {} files into {}", copied != null ? copied.size() : 0, target);
                    }

                    @Override
                    public void onError3(int errorCode, String message) {
                        UIHelper.showError(AppContext.getContext(), errorCode, message);
                    }
                });
    }
}
