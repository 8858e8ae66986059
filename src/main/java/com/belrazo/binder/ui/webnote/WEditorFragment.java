package com.belrazo.binder.ui.webnote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.model.Attachment;
import app.model.Page;
import app.model.UserBinder;
import base.BaseFragment;
import parcel.ParcelUtils;

/**
 * The web note editor, hosted by WebNoteActivity: a title and an HTML body edited in place
 * (MXWebView, contenteditable). The page script reports the body on every change through the
 * "WEditor" bridge. Saving writes the note to an .html file, then:
 * - with a conversation (start): inserts it there as a new web note (WebNotePresenter);
 * - for a live meet (startForResult without one): hands the file back (CREATE_WEB_NOTE_FOR_LIVE_MEET);
 * - for a page being annotated (openEditor): hands the file back for that page (UPDATE_WEB_NOTE).
 */
public class WEditorFragment extends BaseFragment implements WebNoteView {
    private static final String TAG = "WEditorFragment";

    static final String ARG_TITLE = "title";
    static final String ARG_ASSIGNEE = "assigned_user_id";
    static final String BRIDGE = "WEditor";

    /** Whether the title or body differ from what was last saved (refreshed by checkChanges). */
    public boolean isDirty;

    private EditText titleView;
    private MXWebView editorView;
    private String initialTitle = "";
    private String initialBody = "";
    private volatile String body = "";
    private WebNotePresenter presenter;

    /** A new web note in binder (in folder, when given); the note is inserted there on save. */
    public static void start(@Nullable Activity activity, @Nullable Fragment fragment, int requestCode,
                             @Nullable Attachment folder, @Nullable UserBinder binder) {
        Bundle args = new Bundle();
        if (binder != null) {
            args.putParcelable(UserBinderVO.NAME, ParcelUtils.wrap(UserBinderVO.fromUserBinder(binder)));
        }
        if (folder != null) {
            args.putParcelable(BinderFolderVO.NAME, ParcelUtils.wrap(BinderFolderVO.from(folder)));
        }
        ActivityNavigator.startFragmentForResult(activity != null ? activity : fragment.getContext(), fragment,
                requestCode, WebNoteActivity.class, WEditorFragment.class, args);
    }

    /** As start; without a binder the saved note comes back to fragment's onActivityResult. */
    public static void startForResult(Context context, Fragment fragment, int requestCode,
                                      @Nullable Attachment folder, @Nullable UserBinder binder) {
        start(context instanceof Activity ? (Activity) context : null, fragment, requestCode, folder, binder);
    }

    /** Edits the note of a page (titled title, for assignedUserId); the file comes back to fragment. */
    public static void openEditor(Activity activity, Fragment fragment, int requestCode, String title,
                                  String assignedUserId, BinderPageVO page) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_ASSIGNEE, assignedUserId);
        if (page != null) {
            args.putParcelable(BinderPageVO.NAME, ParcelUtils.wrap(page));
        }
        ActivityNavigator.startFragmentForResult(activity, fragment, requestCode, WebNoteActivity.class,
                WEditorFragment.class, args);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_web_editor, container, false);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(IdRes.web_note_title);
        editorView = view.findViewById(IdRes.web_note_editor);
        view.findViewById(IdRes.web_note_save).setOnClickListener(v -> save());

        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Page page = getPage();
        initialTitle = args.getString(ARG_TITLE, "");
        if (page != null && page.getResourcePath() != null && new File(page.getResourcePath()).isFile()) {
            initialBody = bodyOf(readFile(new File(page.getResourcePath())));
        }
        body = initialBody;
        titleView.setText(initialTitle);

        editorView.getSettings().setJavaScriptEnabled(true);
        editorView.addJavascriptInterface(new Bridge(), BRIDGE);
        editorView.loadDataWithBaseURL(null, "<html><head><meta charset=\"utf-8\"></head>"
                + "<body contenteditable=\"true\">" + initialBody + "</body><script>"
                + "document.body.addEventListener('input',function(){" + BRIDGE + ".onChange(document.body.innerHTML);});"
                + "</script></html>", "text/html", "utf-8", null);

        UserBinder binder = getBinder();
        if (binder != null) {
            presenter = new WebNotePresenterImpl();
            presenter.setBinder(binder);
            presenter.attachView(this);
        }
    }

    /** The page script's side: told the body's HTML after each edit. */
    final class Bridge {
        @JavascriptInterface
        public void onChange(String html) {
            body = html != null ? html : "";
        }
    }

    /** Recomputes isDirty from the title and the body as they are now. */
    public void checkChanges() {
        String title = titleView != null ? titleView.getText().toString() : initialTitle;
        isDirty = !TextUtils.equals(title, initialTitle) || !TextUtils.equals(body, initialBody);
    }

    /** Leaves the editor, dropping what was not saved. */
    public void closeEditor() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    void save() {
        String title = titleView.getText().toString().trim();
        if (title.isEmpty()) {
            title = getString(StringRes.web_note_default_name);
        }
        File file = writeNote(title, body);
        if (file == null) {
            Toast.makeText(requireContext(), StringRes.web_note_save_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        initialTitle = titleView.getText().toString();
        initialBody = body;
        isDirty = false;
        Activity activity = requireActivity();
        Intent data = new Intent().setData(Uri.fromFile(file)).putExtra("file_name", title);
        BinderPageVO page = getPageVO();
        if (page != null) {
            data.setAction("com.belrazo.action.UPDATE_WEB_NOTE").putExtra(BinderPageVO.NAME, ParcelUtils.wrap(page));
        } else if (presenter != null) {
            View root = getView();
            int width = root != null && root.getWidth() > 0 ? root.getWidth() : getResources().getDisplayMetrics().widthPixels;
            int height = root != null && root.getHeight() > 0 ? root.getHeight() : getResources().getDisplayMetrics().heightPixels;
            presenter.insertWebNote(getFolder(), file.getAbsolutePath(), title + ".html", width, height, null, 0, true);
        } else {
            data.setAction("com.belrazo.action.CREATE_WEB_NOTE_FOR_LIVE_MEET");
        }
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    private File writeNote(String title, String html) {
        File dir = new File(requireContext().getCacheDir(), "webnote");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, title.replaceAll("[\\\\/:*?\"<>|]", "_") + ".html");
        String doc = "<html><head><meta charset=\"utf-8\"><title>" + TextUtils.htmlEncode(title)
                + "</title></head><body>" + html + "</body></html>";
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(doc.getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException e) {
            Log.e(TAG, "writeNote: {}", e.getMessage());
            return null;
        }
    }

    private static String readFile(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** The inside of a document's body, or the whole text when it has none. */
    static String bodyOf(String html) {
        String lower = html.toLowerCase();
        int open = lower.indexOf("<body");
        int close = lower.lastIndexOf("</body>");
        if (open < 0 || close < 0) {
            return html;
        }
        int start = lower.indexOf('>', open) + 1;
        return start > 0 && start <= close ? html.substring(start, close) : html;
    }

    @Nullable
    private UserBinder getBinder() {
        UserBinderVO vo = unwrap(UserBinderVO.NAME);
        return vo != null ? vo.toUserBinder() : null;
    }

    @Nullable
    private Attachment getFolder() {
        BinderFolderVO vo = unwrap(BinderFolderVO.NAME);
        if (vo == null) {
            return null;
        }
        Attachment folder = new Attachment();
        folder.setObjectId(vo.getObjectId());
        folder.setItemId(vo.getItemId());
        return folder;
    }

    @Nullable
    private BinderPageVO getPageVO() {
        return unwrap(BinderPageVO.NAME);
    }

    @Nullable
    private Page getPage() {
        BinderPageVO vo = getPageVO();
        return vo != null ? vo.toBinderPage() : null;
    }

    @Nullable
    private <T> T unwrap(String key) {
        Bundle args = getArguments();
        Parcelable p = args != null ? args.getParcelable(key) : null;
        return p != null ? ParcelUtils.unwrap(p) : null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public void showError(int errorCode, String errorMsg) {
        if (getContext() != null) {
            Toast.makeText(getContext(), errorMsg != null ? errorMsg : getString(StringRes.web_note_save_failed), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showAutoSaveError() {
        showError(0, null);
    }

    @Override
    public void showEditorTypeError() {
        showError(0, null);
    }
}
