package rk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.config.LayoutRes;

/**
 * A client's archived conversations, opened from the client profile: the timeline's archived list
 * (search, open, unarchive) shown inside this screen.
 */
public class ClientArchivedFragment extends Fragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // the archived list and its unarchive screen, as the archived navigation graph joins them
        return inflater.inflate(LayoutRes.activity_archived_conversations, container, false);
    }
}
