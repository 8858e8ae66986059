package com.belrazo.binder.ui.meet;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/** The screen being shared in a meet: who shares it (the frames come from the video engine). */
public class ScreenShareViewFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        LiveMeetManager.ShareSession share = LiveMeetManager.getInstance().getScreenShareSession();
        view.setText(share == null ? "" : share.title != null ? share.title : share.presenterUserId);
        return view;
    }
}
