package fileimport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.config.StringRes;

/** The attach panel: one row per source (scan, files, camera, gallery, videos); a tap tells the listener the row's id. */
public class FileSelectorDialog extends Fragment {
    private static final int[][] ITEMS = {{11, StringRes.selector_scan}, {40, StringRes.selector_files},
            {320, StringRes.selector_take_photo}, {300, StringRes.selector_gallery},
            {310, StringRes.selector_pick_video}, {330, StringRes.selector_take_video}};

    public interface Listener {
        void onBinderPicked(String binderId, boolean isChat);

        void onItemClick(View.OnClickListener act, int itemId, View view, Bundle bundle);
    }

    private Listener listener;

    public static FileSelectorDialog newInstance(Listener listener, String binderId, boolean isChat, Bundle args) {
        FileSelectorDialog dialog = new FileSelectorDialog();
        dialog.listener = listener;
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        for (int[] item : ITEMS) {
            TextView row = new TextView(inflater.getContext());
            row.setText(item[1]);
            row.setPadding(32, 24, 32, 24);
            row.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(null, item[0], v, getArguments());
                }
            });
            list.addView(row);
        }
        return list;
    }

    public void show(FragmentManager fm) {
        fm.beginTransaction().show(this).commitAllowingStateLoss();
    }

    public void dismiss() {
        getParentFragmentManager().beginTransaction().hide(this).commitAllowingStateLoss();
    }
}
