package com.belrazo.binder.ui.webclip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.ActivityNavigator;

/**
 * Shares a website: the user types its address; the result's "web_url" extra carries it back,
 * under the action the caller asked for.
 */
public class WebClipFragment extends Fragment {
    private static final String ARG_ACTION = "web_clip_action";
    private EditText urlView;

    public static void startForResult(Fragment fragment, int requestCode, String action) {
        Bundle args = new Bundle();
        args.putString(ARG_ACTION, action);
        ActivityNavigator.startFragmentForResult(fragment.getContext(), fragment, requestCode,
                BinderNavigator.getActivityClass(8), WebClipFragment.class.getName(), args, null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        urlView = new EditText(inflater.getContext());
        urlView.setHint("https://");
        Button done = new Button(inflater.getContext());
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> finishWith(urlView.getText().toString()));
        root.addView(urlView);
        root.addView(done);
        return root;
    }

    void finishWith(String typed) {
        String url = typed == null ? "" : typed.trim();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!url.contains("://")) {
            url = "https://" + url;
        }
        Intent data = new Intent(getArguments() != null ? getArguments().getString(ARG_ACTION) : null);
        data.putExtra("web_url", url);
        requireActivity().setResult(Activity.RESULT_OK, data);
        requireActivity().finish();
    }
}
