package fileinfo;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.vo.BinderFileVO;

import app.model.BinderFile;
import app.util.UserNameUtil;
import parcel.ParcelUtils;

/**
 * The details of a file (its value object under "vo"): name, pages, size, who added it and when,
 * and whether it is a sign file.
 */
public class FileInfoFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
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
        return text;
    }
}
