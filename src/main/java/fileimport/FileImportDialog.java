package fileimport;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.config.StringRes;

/**
 * The add-file menu of a meet: one row per source (a conversation's files, this device's files,
 * a new whiteboard note, a website, a place, the camera and gallery). A tap tells Callbacks the
 * row's id.
 */
public class FileImportDialog extends DialogFragment {
    private static final int[][] ITEMS = {{9, StringRes.selector_conversation}, {40, StringRes.selector_files},
            {50, StringRes.new_web_note}, {80, StringRes.selector_website}, {110, StringRes.typeLocation},
            {320, StringRes.selector_take_photo}, {300, StringRes.selector_gallery},
            {310, StringRes.selector_pick_video}, {330, StringRes.selector_take_video}};

    public interface Callbacks {
        void onAddButtonVisibilityChanged(String caller, boolean show);

        void onActionSelected(View.OnClickListener listener, int id, View sender, Bundle data);
    }

    private Callbacks callbacks;
    private String binderId;
    private String[] labels;

    public static FileImportDialog newInstance(Callbacks callbacks, String binderId, boolean fromMeet, Bundle args) {
        FileImportDialog dialog = new FileImportDialog();
        dialog.callbacks = callbacks;
        dialog.binderId = binderId;
        Bundle all = new Bundle();
        if (args != null) {
            all.putAll(args);
        }
        all.putString("binder_id", binderId);
        all.putBoolean("from_meet", fromMeet);
        dialog.setArguments(all);
        return dialog;
    }

    /** Reads the rows' labels; the add button shows while there is a source to add from. */
    public void init(Context context) {
        labels = new String[ITEMS.length];
        for (int i = 0; i < ITEMS.length; i++) {
            labels[i] = context.getString(ITEMS[i][1]);
        }
        if (callbacks != null) {
            callbacks.onAddButtonVisibilityChanged("MEET", labels.length > 0);
        }
    }

    /** Runs the source with this id, as a tap on its row would. */
    public void select(int id) {
        if (callbacks != null) {
            callbacks.onActionSelected(null, id, null, getArguments());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (labels == null) {
            init(requireContext());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                labels);
        return new AlertDialog.Builder(requireContext())
                .setAdapter(adapter, (dialog, which) -> select(ITEMS[which][0]))
                .create();
    }

    public String getBinderId() {
        return binderId;
    }
}
