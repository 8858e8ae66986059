package selectbinder;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import app.board.BoardUtils;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.core.AppContext;
import app.filelist.FileItem;
import app.meet.BinderFileManager;
import app.meet.ResultCallback;
import app.model.BinderFile;
import app.model.Room;
import app.model.UserBinder;
import event.BusEvent;

/**
 * Picks one of the user's conversations (binders) as the target of a copy, save or import. The
 * arguments say what for: "action_id" is the code of the BusEvent posted with the pick,
 * "sourceBoardId" the conversation the action starts from (listed only with
 * "show_current_binder"), and "show_files" asks for files of the picked conversation too.
 * <p>
 * The pick is handed back on the EventBus: a BusEvent whose code is the action id, whose data and
 * target are the picked UserBinder and whose extras are the arguments plus "binder_id". With
 * "show_files" its first argument is the picked files (FileItems) and its second a Bundle holding
 * "binder_id". The hosting activity then finishes with RESULT_OK (a back press leaves it
 * cancelled), for callers that started it for a result.
 */
public class SelectBinderFragment extends Fragment {

    private final List<UserBinder> binders = new ArrayList<>();
    private final List<BinderFile> files = new ArrayList<>();
    private BinderFileManager fileManager;
    private UserBinder pickedBinder;
    private ListView listView;
    private TextView titleView;
    private TextView emptyView;
    private Button doneButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_select_binder, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = view.findViewById(IdRes.select_binder_list);
        titleView = view.findViewById(IdRes.select_binder_title);
        emptyView = view.findViewById(IdRes.select_binder_empty);
        doneButton = view.findViewById(IdRes.select_binder_done);
        doneButton.setOnClickListener(v -> onFilesPicked());
        showBinders();
    }

    @Override
    public void onDestroyView() {
        if (fileManager != null) {
            fileManager.close();
            fileManager = null;
        }
        super.onDestroyView();
    }

    private Bundle args() {
        Bundle args = getArguments();
        return args != null ? args : new Bundle();
    }

    /** The active conversations, without the source one unless it may be picked too. */
    private void showBinders() {
        Bundle args = args();
        String sourceBoardId = args.getString("sourceBoardId");
        boolean showCurrent = args.getBoolean("show_current_binder", true);
        binders.clear();
        List<String> names = new ArrayList<>();
        for (UserBinder binder : AppContext.getInstance().getChannelManager().getBinders()) {
            if (binder.isArchived() || BoardUtils.isExcluded(binder)) {
                continue;
            }
            if (!showCurrent && sourceBoardId != null && sourceBoardId.equals(binder.getBoardId())) {
                continue;
            }
            if (!isListed(binder)) {
                continue;
            }
            binders.add(binder);
            names.add(binder.getName());
        }
        titleView.setText(StringRes.select_binder_title);
        emptyView.setText(StringRes.select_binder_empty);
        emptyView.setVisibility(binders.isEmpty() ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(View.GONE);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, v, position, id) -> onBinderPicked(binders.get(position)));
    }

    /** Whether a conversation may be picked; subclasses narrow the list. */
    protected boolean isListed(UserBinder binder) {
        return true;
    }

    private void onBinderPicked(UserBinder binder) {
        pickedBinder = binder;
        if (args().getBoolean("show_files", false)) {
            loadFiles(binder);
            return;
        }
        BusEvent event = newEvent(binder);
        event.setData(binder);
        post(event);
    }

    /** Lists the files of the picked conversation, to pick several of them. */
    private void loadFiles(UserBinder binder) {
        titleView.setText(StringRes.select_binder_files);
        emptyView.setText(StringRes.select_binder_no_files);
        files.clear();
        listView.setAdapter(null);
        if (fileManager != null) {
            fileManager.close();
        }
        fileManager = new BinderFileManager();
        Room room = new Room();
        room.setBoardId(binder.getBoardId());
        fileManager.sendRequest(room, null, null);
        fileManager.listItems(null, new ResultCallback<List<BinderFile>>() {
            @Override
            public void onSuccess(List<BinderFile> result) {
                if (listView == null || pickedBinder != binder) {
                    return;
                }
                showFiles(result);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (listView == null || pickedBinder != binder) {
                    return;
                }
                showFiles(null);
            }
        });
    }

    private void showFiles(@Nullable List<BinderFile> result) {
        files.clear();
        if (result != null) {
            files.addAll(result);
        }
        List<String> names = new ArrayList<>();
        for (BinderFile file : files) {
            names.add(file.getName());
        }
        emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setOnItemClickListener(null);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_list_item_multiple_choice, names));
        doneButton.setVisibility(View.VISIBLE);
    }

    private void onFilesPicked() {
        if (pickedBinder == null) {
            return;
        }
        List<FileItem> picked = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            if (listView.isItemChecked(i)) {
                picked.add(new FileItem(files.get(i)));
            }
        }
        if (picked.isEmpty()) {
            return;
        }
        BusEvent event = newEvent(pickedBinder);
        event.setData(picked);
        Bundle binderArg = new Bundle();
        binderArg.putString("binder_id", pickedBinder.getBoardId());
        event.setArg2(binderArg);
        post(event);
    }

    private BusEvent newEvent(UserBinder binder) {
        Bundle extras = new Bundle(args());
        extras.putString("binder_id", binder.getBoardId());
        BusEvent event = new BusEvent(args().getInt("action_id"));
        event.setTarget(binder);
        event.setExtras(extras);
        return event;
    }

    private void post(BusEvent event) {
        EventBus.getDefault().post(event);
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }
}
