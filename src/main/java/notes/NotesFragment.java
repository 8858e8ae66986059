package notes;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.model.Room;
import base.BaseFragment;

/**
 * The notes of a conversation, opened from its settings: shows the conversation's description,
 * or a placeholder when it has none. Arguments: "binderId".
 */
public class NotesFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_notes, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((Toolbar) view.findViewById(IdRes.toolbar)).setNavigationOnClickListener(v -> requireActivity().finish());
        TextView notesView = view.findViewById(IdRes.tv_notes);
        String binderId = getArguments() == null ? null : getArguments().getString("binderId");
        String notes = null;
        if (!TextUtils.isEmpty(binderId)) {
            Room room = new Room();
            room.setBinderId(binderId);
            notes = room.getDescription();
        }
        if (TextUtils.isEmpty(notes)) {
            notesView.setText(StringRes.notes_empty);
        } else {
            notesView.setText(notes);
        }
    }
}
