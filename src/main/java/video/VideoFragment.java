package video;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Plays back a page recording just made (its file under "path"), with a message above it when
 * one is given (a storage warning, "message").
 */
public class VideoFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        if (args.getString("message") != null) {
            TextView message = new TextView(inflater.getContext());
            message.setText(args.getString("message"));
            root.addView(message);
        }
        VideoView video = new VideoView(inflater.getContext());
        video.setMediaController(new MediaController(inflater.getContext()));
        String path = args.getString("path");
        if (path != null) {
            video.setVideoURI(Uri.parse(path));
        }
        root.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }
}
