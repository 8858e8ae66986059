package esign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks one of a choice field's options ("arg_key_choices", one per line or comma separated;
 * "arg_key_label" titles the screen, "arg_key_current_selected_choice" is checked): the option
 * tapped is returned as the activity's result under "arg_key_new_select_choice".
 */
public class ChoiceListFragment extends Fragment {

    static List<String> parseChoices(String choices) {
        List<String> out = new ArrayList<>();
        if (choices == null) return out;
        for (String choice : choices.split("[\\n,]")) {
            if (!choice.trim().isEmpty()) out.add(choice.trim());
        }
        return out;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        List<String> choices = parseChoices(args.getString("arg_key_choices"));
        if (getActivity() != null && args.getString("arg_key_label") != null) {
            getActivity().setTitle(args.getString("arg_key_label"));
        }
        ListView list = new ListView(inflater.getContext());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_single_choice,
                choices));
        int current = choices.indexOf(args.getString("arg_key_current_selected_choice"));
        if (current >= 0) list.setItemChecked(current, true);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Activity activity = getActivity();
            if (activity == null) return;
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("arg_key_new_select_choice", choices.get(position)));
            activity.finish();
        });
        return list;
    }
}
