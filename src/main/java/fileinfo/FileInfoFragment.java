package fileinfo;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.R;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.BinderFileVO;

import app.config.StringRes;
import app.model.BinderFile;
import app.util.UserNameUtil;
import parcel.ParcelUtils;

/**
 * The details of a file (its value object under "vo"): name, pages, size, who added it and when,
 * and whether it is a sign file; under the screen's bar with its title and back.
 */
public class FileInfoFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // the screen's bar: its title, and back
        Toolbar bar = new Toolbar(inflater.getContext());
        bar.setTitle(StringRes.file_info);
        TypedValue up = new TypedValue();
        inflater.getContext().getTheme().resolveAttribute(R.attr.homeAsUpIndicator, up, true);
        bar.setNavigationIcon(up.resourceId);
        bar.setNavigationOnClickListener(v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());
        root.addView(bar);
        TextView text = new TextView(inflater.getContext());
        int pad = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        BinderFileVO vo = getArguments() == null ? null : ParcelUtils.unwrap(getArguments().getParcelable("vo"));
        BinderFile file = vo == null ? null : vo.toBinderFile();
        if (file != null) {
            StringBuilder sb = new StringBuilder(file.getName() == null ? "" : file.getName());
            sb.append('\n').append(file.getPageCount()).append(" page(s)");
            sb.append('\n').append(Formatter.formatShortFileSize(inflater.getContext(), file.getSize()));
            if (file.getCreator() != null) sb.append('\n').append(UserNameUtil.getDisplayName(file.getCreator()));
            if (file.getCreatedTime() > 0) sb.append('\n').append(DateFormat.getDateFormat(inflater.getContext()).format(file.getCreatedTime()));
            if (vo.isSignFile()) sb.append('\n').append("Sign file");
            text.setText(sb);
        }
        root.addView(text);
        return root;
    }
}
