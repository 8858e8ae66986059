package fileimport;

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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.AppContext;

/**
 * The add-file menu's "other sources" page: the files the app has downloaded (its downloads
 * folder); tapping one hands it back to the binder screen that opened the menu, which imports it.
 */
public class FileEntryFragment extends Fragment {
    public static final String EXTRA_PATH = "file_path";

    private final List<File> files = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        File[] found = AppContext.getDownloadDir().listFiles();
        List<String> names = new ArrayList<>();
        if (found != null) {
            for (File f : found) {
                if (f.isFile()) {
                    files.add(f);
                    names.add(f.getName());
                }
            }
        }
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (getActivity() == null) return;
            Intent data = new Intent();
            data.putExtra(EXTRA_PATH, files.get(position).getAbsolutePath());
            if (getArguments() != null) data.putExtras(getArguments());
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        });
        return list;
    }
}
