/*
 * Lets the user produce a signature or initials image, either by drawing on a SignaturePad or by
 * tapping one of four previews that render the signer's name in a different font, and returns the
 * saved file path to the host activity as its result. onCreate reads the mode flags from the
 * arguments and creates the model and presenter. onCreateView tags each font preview with its font
 * resource id. onViewCreated restores the font selection from those tags and then attaches the
 * view, which makes the presenter call showSignature to preload any existing image. saveSignature
 * writes the pad to a temp file and stores the path, through AnnotationManager in anonymous mode
 * or the presenter otherwise; with an empty pad it either returns the existing path or clears it.
 */
package app.signature;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.github.gcacace.signaturepad.views.SignaturePad;

import res.R;

import app.meet.ResultCallback;
import app.meet.SessionManager;

import app.signature2.SignatureModel;

import java.io.File;

import app.util.UserNameUtil;

import annotation.AnnotationManager;

import app.core.AppContext;

import mvp.MvpFragment;

public class SignatureFragment extends MvpFragment<SignaturePresenter> implements
        SignatureView,
        View.OnClickListener {
    private static final String TAG = SignatureFragment.class.getSimpleName();

    private SignaturePad signaturePad;
    /**
     * Created in onCreate with the initial-edit flag; saveSignature uses it to write the pad
     * bitmap and copy it to a temp file whose path is returned.
     */
    private SignatureModel signatureWriter;
    /**
     * Bitmap last rendered from a font preview; it is recycled before the next one replaces it.
     */
    private Bitmap signatureBitmap;

    private View rootView;
    private TextView fontTextView1;
    private TextView fontTextView2;
    private TextView fontTextView3;
    private TextView fontTextView4;
    /**
     * Path received through showSignature in non-anonymous mode; saveSignature falls back to it
     * when AnnotationManager holds no signature path.
     */
    private String signaturePath;
    /**
     * True when editing initials rather than a signature; it decides which stored path, presenter
     * call and AnnotationManager setter are used.
     */
    private boolean isInitialEdit = false;
    private boolean isAnonymous;
    /**
     * Font resource id from the "last_font_id" argument, or 0 when absent; restoreSelectedFont
     * matches it against the preview tags.
     */
    private int selectedFontId;
    /**
     * Read from the arguments only on first creation; when set, showSignature loads this file
     * instead of the path it is given.
     */
    private Uri tempSignatureUri;
    /**
     * Set once Clear is pressed. With an empty pad, saveSignature treats false as "keep the
     * existing image" and true as "delete it".
     */
    private boolean hasDrawn = false;

    /**
     * Renders the text in the given typeface to a new bitmap and puts it on the pad, disabling the
     * pad so strokes can't be drawn over the typed name.
     */
    private void drawTextSignature(String text, Typeface tf) {
        if (signatureBitmap != null) {
            signatureBitmap.recycle();
            signatureBitmap = null;
        }

        signatureBitmap = SignatureModel.createTextBitmap(text, tf);

        signaturePad.setEnabled(false);
        signaturePad.setSignatureBitmap(signatureBitmap);
    }

    /**
     * Precedence: a non-empty "full_name" argument, then the session name, then the short name
     * from the session config. For example, with no arguments and an empty session name, the short
     * name is returned.
     */
    private String getSignerName() {
        String signerName = SessionManager.getInstance().getName();
        if (TextUtils.isEmpty(signerName)) {
            signerName = UserNameUtil.getShortName(SessionManager.getInstance().getConfig());
        }
        if (getArguments() == null) {
            return signerName;
        }

        String fullName = getArguments().getString("full_name");
        if (TextUtils.isEmpty(fullName)) {
            return signerName;
        }

        return fullName;
    }

    private int getLastFontId() {
        if (getArguments() == null) {
            return 0;
        }

        return getArguments().getInt("last_font_id", 0);
    }

    private Uri getTempSignatureUri() {
        if (getArguments() == null) {
            return null;
        }

        return getArguments().getParcelable("temp_text_signature_uri");
    }

    /**
     * Adds "font_id" with the font resource id tagged on the first selected preview. When no
     * preview is selected, as for a hand-drawn signature, no extra is added.
     */
    private void putFontId(Intent intent) {
        if (fontTextView1.isSelected()) {
            intent.putExtra("font_id", (Integer) fontTextView1.getTag(R.id.text_font_1));
        } else if (fontTextView2.isSelected()) {
            intent.putExtra("font_id", (Integer) fontTextView2.getTag(R.id.text_font_2));
        } else if (fontTextView3.isSelected()) {
            intent.putExtra("font_id", (Integer) fontTextView3.getTag(R.id.text_font_3));
        } else if (fontTextView4.isSelected()) {
            intent.putExtra("font_id", (Integer) fontTextView4.getTag(R.id.text_font_4));
        }
    }

    /**
     * Keeps at most one preview selected; passing -1 matches none of the ids and so clears all
     * four.
     */
    private void selectFont(int viewId) {
        fontTextView1.setSelected(viewId == R.id.text_font_1);
        fontTextView2.setSelected(viewId == R.id.text_font_2);
        fontTextView3.setSelected(viewId == R.id.text_font_3);
        fontTextView4.setSelected(viewId == R.id.text_font_4);
    }

    /**
     * Reads back the tags set in onCreateView, so it must run after that method. If no tag equals
     * selectedFontId (for example 0 when the argument was absent), every preview is deselected.
     */
    private void restoreSelectedFont() {
        if ((int) fontTextView1.getTag(R.id.text_font_1) == selectedFontId) {
            selectFont(R.id.text_font_1);
        } else if ((int) fontTextView2.getTag(R.id.text_font_2) == selectedFontId) {
            selectFont(R.id.text_font_2);
        } else if ((int) fontTextView3.getTag(R.id.text_font_3) == selectedFontId) {
            selectFont(R.id.text_font_3);
        } else if ((int) fontTextView4.getTag(R.id.text_font_4) == selectedFontId) {
            selectFont(R.id.text_font_4);
        } else {
            selectFont(-1);
        }
    }

    /**
     * The pad is disabled even when the path is empty, so a preloaded image can only be replaced
     * after Clear re-enables drawing.
     */
    private void loadSignatureFile(String path) {
        signaturePad.setEnabled(false);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        Bitmap bm = BitmapFactory.decodeFile(path);
        signaturePad.setSignatureBitmap(bm);
    }

    private void clearSignature() {
    }

    /**
     * Called by the presenter on attach. A temp URI from the arguments wins. In anonymous mode the
     * given path is loaded only when AnnotationManager holds a signature path. Otherwise a
     * non-empty path is also remembered in signaturePath for the empty-pad case in saveSignature.
     */
    @Override
    public void showSignature(String path) {
        if (tempSignatureUri != null) {
            loadSignatureFile(tempSignatureUri.getPath());
        } else if (isAnonymous) {
            if (TextUtils.isEmpty(AnnotationManager.getInstance().getSignaturePath())) {
                clearSignature();
            } else {
                loadSignatureFile(path);
            }
        } else {
            if (TextUtils.isEmpty(path)) {
                clearSignature();
            } else {
                signaturePath = path;
                loadSignatureFile(path);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.cancel_btn) {
            dismiss();
        } else if (id == R.id.done_btn) {
            saveSignature();
        } else if (id == R.id.clear_btn) {
            // Marks an explicit clear, so saving an empty pad afterwards deletes the stored image
            // instead of keeping it. Deselecting the fonts makes hasFontSelected false for the
            // next save.
            hasDrawn = true;
            signaturePad.setEnabled(true);
            selectFont(-1);
            signaturePad.clear();

        } else if (id == R.id.text_font_1) {
            // Each font button selects its own preview and renders that preview's current text and
            // typeface, so the bitmap always matches what the user tapped.
            selectFont(id);
            drawTextSignature(fontTextView1.getText().toString(), fontTextView1.getTypeface());

        } else if (id == R.id.text_font_2) {
            selectFont(id);
            drawTextSignature(fontTextView2.getText().toString(), fontTextView2.getTypeface());

        } else if (id == R.id.text_font_3) {
            selectFont(id);
            drawTextSignature(fontTextView3.getText().toString(), fontTextView3.getTypeface());

        } else if (id == R.id.text_font_4) {
            selectFont(id);
            drawTextSignature(fontTextView4.getText().toString(), fontTextView4.getTypeface());

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both flags default to false when there are no arguments.
        if (getArguments() != null && getArguments().getBoolean("KEY_IS_INITIAL_EDIT", false)) {
            isInitialEdit = true;
        }
        if (getArguments() != null && getArguments().getBoolean("isAnonymous", false)) {
            isAnonymous = true;
            // Also set on the shared AnnotationManager, which the presenter's attachView and
            // saveSignature's initials branch read.
            AnnotationManager.getInstance().setAnonymous(true);
        }
        // After recreation the field keeps its default of null, so the argument URI is not loaded
        // again.
        if (savedInstanceState == null) {
            tempSignatureUri = getTempSignatureUri();
        }

        selectedFontId = getLastFontId();
        signatureWriter = new SignatureModel(AppContext.getContext(), isInitialEdit);
        presenter = new SignaturePresenterImpl();
        // init stores the repository the presenter uses in attachView, so it must run before
        // onViewCreated attaches the view.
        presenter.init(isInitialEdit);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sign_layout, container, false);

        View clearBtn = rootView.findViewById(R.id.clear_btn);
        clearBtn.setOnClickListener(this);

        View cancelBtn = rootView.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(this);

        View doneBtn = rootView.findViewById(R.id.done_btn);
        doneBtn.setOnClickListener(this);

        signaturePad = rootView.findViewById(R.id.signaturePad);
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
            }

            @Override
            public void onClear() {
            }
        });

        // Computed once and copied into all four previews; when it is empty, the layout's own
        // preview text is kept.
        String signerName = getSignerName();

        fontTextView1 = (TextView) rootView.findViewById(R.id.text_font_1);
        int fontId = R.font.signature_font_1;
        // The font resource id is stored as a tag keyed by the view's own id; putFontId and
        // restoreSelectedFont read it back with the same key.
        fontTextView1.setTag(R.id.text_font_1, fontId);
        fontTextView1.setTypeface(ResourcesCompat.getFont(getContext(), fontId));
        fontTextView1.setOnClickListener(this);
        if (!TextUtils.isEmpty(signerName)) {
            fontTextView1.setText(signerName);
        }

        fontTextView2 = (TextView) rootView.findViewById(R.id.text_font_2);
        fontId = R.font.signature_font_2;
        fontTextView2.setTag(R.id.text_font_2, fontId);
        fontTextView2.setTypeface(ResourcesCompat.getFont(getContext(), fontId));
        fontTextView2.setOnClickListener(this);
        if (!TextUtils.isEmpty(signerName)) {
            fontTextView2.setText(signerName);
        }

        fontTextView3 = (TextView) rootView.findViewById(R.id.text_font_3);
        fontId = R.font.signature_font_3;
        fontTextView3.setTag(R.id.text_font_3, fontId);
        fontTextView3.setTypeface(ResourcesCompat.getFont(getContext(), fontId));
        fontTextView3.setOnClickListener(this);
        if (!TextUtils.isEmpty(signerName)) {
            fontTextView3.setText(signerName);
        }

        fontTextView4 = (TextView) rootView.findViewById(R.id.text_font_4);
        fontId = R.font.signature_font_4;
        fontTextView4.setTag(R.id.text_font_4, fontId);
        fontTextView4.setTypeface(ResourcesCompat.getFont(getContext(), fontId));
        fontTextView4.setOnClickListener(this);
        if (!TextUtils.isEmpty(signerName)) {
            fontTextView4.setText(signerName);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        restoreSelectedFont();

        // Attaching triggers showSignature, which loads any existing image onto the pad.
        presenter.attachView(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Non-empty pad: the image is saved and stored, and the result carries its path. Empty pad
     * without Clear: the existing path is returned unchanged. Empty pad after Clear: the stored
     * path is removed and an empty path is returned.
     */
    protected void saveSignature() {
        if (!signaturePad.isEmpty()) {
            signatureWriter.saveSignatureImage(signaturePad.getTransparentSignatureBitmap());

            String path = signatureWriter.copyToTempFile();

            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                if (file.isFile() && file.exists()) {
                    if (isInitialEdit) {
                        // The initials branch checks the shared AnnotationManager flag, while the
                        // signature branch below checks the fragment's own field.
                        if (AnnotationManager.getInstance().isAnonymous()) {
                            AnnotationManager.getInstance().setInitialsPath(path);
                        } else {
                            presenter.updateUserInitials(path);
                        }
                    } else {
                        if (isAnonymous) {
                            AnnotationManager.getInstance().setSignaturePath(path);
                        } else {
                            // The step is 10 when a font preview is selected and 20 otherwise; for
                            // example, after Clear and hand drawing, all previews are unselected,
                            // so 20 is passed.
                            presenter.updateUserSignature(path, hasFontSelected() ? 10 : 20);
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra("KEY_SIGN_FILE_PATH", path);
                    putFontId(intent);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                }
            }

            // Finishes even when no temp file was produced; in that case no result was set before
            // finishing.
            dismiss();
        } else {
            Intent intent = new Intent();
            // The pad is empty but was never cleared, so whatever is already stored is handed
            // back; for signatures, signaturePath is used when AnnotationManager has none.
            if (!hasDrawn) {
                String path;
                if (isInitialEdit) {
                    path = AnnotationManager.getInstance().getInitialsPath();
                } else {
                    path = AnnotationManager.getInstance().getSignaturePath();
                    if (TextUtils.isEmpty(path)) {
                        path = signaturePath;
                    }
                }
                intent.putExtra("KEY_SIGN_FILE_PATH", path);
                getActivity().setResult(Activity.RESULT_OK, intent);
                dismiss();
            } else {
                if (isAnonymous) {
                    if (isInitialEdit) {
                        AnnotationManager.getInstance().setInitialsPath(null);
                    } else {
                        AnnotationManager.getInstance().setSignaturePath(null);
                    }
                    intent.putExtra("KEY_SIGN_FILE_PATH", "");
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    dismiss();
                } else {
                    // The activity is finished only in onSuccess, so on error the screen stays
                    // open.
                    ResultCallback<Void> callback = new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            if (isInitialEdit) {
                                AnnotationManager.getInstance().setInitialsPath(null);
                            } else {
                                AnnotationManager.getInstance().setSignaturePath(null);
                            }
                            intent.putExtra("KEY_SIGN_FILE_PATH", "");
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            dismiss();
                        }

                        @Override
                        public void onError3(int errorCode, String message) {
                        }
                    };

                    if (isInitialEdit) {
                        presenter.deleteInitials2(callback);
                    } else {
                        presenter.deleteSignature2(callback);
                    }
                }
            }
        }
    }

    /**
     * True when any preview is selected; drawing after Clear leaves all four unselected.
     */
    private boolean hasFontSelected() {
        return fontTextView1.isSelected()
                || fontTextView2.isSelected()
                || fontTextView3.isSelected()
                || fontTextView4.isSelected();
    }

    /**
     * Finishes the whole host activity, so any result set with setResult before this call is what
     * the caller receives.
     */
    protected void dismiss() {
        getActivity().finish();
    }
}
