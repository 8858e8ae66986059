package app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

/**
 * A PDF shown on its own, full screen (its local path under "PDFPath", its name under "PDFName"
 * as the screen's title): the pages one under the other.
 */
public class PdfViewFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        PDFView pdfView = new PDFView(inflater.getContext());
        Bundle args = getArguments();
        String path = args == null ? null : args.getString("PDFPath");
        if (args != null && args.getString("PDFName") != null && getActivity() != null) {
            getActivity().setTitle(args.getString("PDFName"));
        }
        if (path != null) {
            pdfView.fromFile(new File(path)).enableSwipe(true).load();
        }
        return pdfView;
    }
}
