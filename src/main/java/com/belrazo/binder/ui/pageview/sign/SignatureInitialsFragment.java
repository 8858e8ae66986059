/*
 * Screen where the signer enters a full name and initials and provides a signature before
 * confirming. The signature is either an image path stored in AnnotationManager or a text bitmap
 * rendered from the full name in the font last picked in the signature editor. onCreate reads the
 * room and file from the arguments and sets up the presenters; onViewCreated binds views and
 * registers listeners, and onDestroyView undoes that binding. Confirm calls presenter.rename;
 * showRenamed then stores any text signature and calls saveFile, and showSaved navigates on. The
 * confirm button stays enabled only while name, initials and a signature are all present.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.util.Log;

import app.model.Document2;
import app.model.Room;
import app.model.User;

import app.signature.SignatureFragment;
import app.signature.SignaturePresenter;
import app.signature.SignaturePresenterImpl;

import app.config.ColorRes;
import app.config.DimenRes;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import app.config.StringRes;

import app.meet.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.binder.signee.FileContract;
import app.binder.signee.FileView;
import app.binder.signee.FilePresenter;

import dialog.AlertDialogBuilder;

import base.BaseActivity;
import base.BaseFragment;

import bus.EventDispatcher;
import org.greenrobot.eventbus.Subscribe;

import event.BusEvent;

import annotation.AnnotationManager;

import parcel.ParcelUtils;

import icepick.Icepick;

import app.util.ImageLoader;

import color.ColorUtils2;

import app.signature2.SignatureModel;

import app.action.ActionObjectSubscriber;

import app.core.AppContext;

/**
 * 签名设置页面
 */
public class SignatureInitialsFragment extends BaseFragment
        implements
        FileView,
        View.OnClickListener,
        TextWatcher,
        View.OnFocusChangeListener,
        BaseActivity.DialogListener {
    private static final String TAG = SignatureInitialsFragment.class.getSimpleName();

    private TextInputEditText initialsInput;
    private TextInputEditText fullNameInput;
    private MaterialButton confirmButton;
    private ImageView signatureImage;

    /**
     * Drives the file: loading, the name and signature-path lookups, rename, save and delete. Its
     * results come back through the FileView callbacks below.
     */
    private FileContract presenter;
    /**
     * Sends a rendered text signature to the user's profile when signing is not anonymous.
     */
    private SignaturePresenter signatureSaver;
    private Room binderObject;
    private Document2 signatureFile;
    /**
     * Sign-now mode changes where showSaved goes and makes leaving the screen ask for
     * confirmation.
     */
    private boolean signNow;
    /**
     * Anonymous signing keeps the signature path only in AnnotationManager and skips pre-filling
     * the initials.
     */
    private boolean anonymousSign;
    /**
     * Time of the last editor launch, used to ignore repeat taps within 2000 ms.
     */
    private long lastSaveTime = 0;
    private SignatureModel signatureRenderer;
    /**
     * Subscription to updates for signatureFile, held from onViewCreated until onDestroyView.
     */
    private ActionObjectSubscriber signatureSession;

    /**
     * Owned by this fragment. It is recycled and cleared before each re-render, after an editor
     * result and when the view is destroyed.
     */
    private Bitmap textSignatureBitmap;

    public SignatureInitialsFragment() {
        // Font id 0 means no font has been chosen, so no text signature is rendered until the
        // editor returns one.
        mLastFontId = 0;
    }

    /**
     * A recycled bitmap counts as absent.
     */
    private boolean hasSignatureBitmap() {
        return textSignatureBitmap != null && !textSignatureBitmap.isRecycled();
    }

    /**
     * Writes the text bitmap as a PNG to a fixed cache file, overwriting it on every launch.
     * Returns null when there is no bitmap. If writing fails, the stack trace is printed and the
     * path is still returned.
     */
    private Uri createTextSignatureUri() {
        if (textSignatureBitmap == null) {
            Log.w(TAG, "createTextSignatureUri: no temp signature");
            return null;
        }

        File file = new File(getContext().getCacheDir(), "temp_text_signature.png");
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            if (!textSignatureBitmap.isRecycled()) {
                FileOutputStream outputStream = new FileOutputStream(file);
                textSignatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Uri.parse(file.getAbsolutePath());
    }

    private void recycleSignatureBitmap() {
        if (hasSignatureBitmap()) {
            textSignatureBitmap.recycle();
            textSignatureBitmap = null;
        }
    }

    /**
     * Ignores taps within 2000 ms of the last launch. Launching at t=10000 means a tap at 11500
     * (1500 ms later) is dropped, while one at 12100 goes through. The font id is sent only when
     * one has been chosen. The result arrives in onEditSignatureResult.
     */
    private void launchSignatureEditor() {
        if (System.currentTimeMillis() - lastSaveTime > 2000) {
            Bundle params = new Bundle();
            params.putBoolean("isAnonymous", anonymousSign);
            params.putString("full_name", fullNameInput.getText().toString());
            if (mLastFontId != 0) {
                params.putInt("last_font_id", mLastFontId);
            }
            Uri textBitmapUri = createTextSignatureUri();
            if (textBitmapUri != null) {
                params.putParcelable("temp_text_signature_uri", textBitmapUri);
            }
            ActivityNavigator.launchForResult(
                    getHostActivity(), signLauncher, SignatureActivity.class, SignatureFragment.class.getName(),
                    params);
            lastSaveTime = System.currentTimeMillis();
        }
    }

    private void showUnavailableDialog() {
        // In sign-now mode this dialog is never shown.
        if (signNow) {
            return;
        }
        new AlertDialogBuilder(requireContext())
                .setTitle(getString(StringRes.com_sign_tries, getString(StringRes.signature)))
                .setMessageRes(StringRes.com_pay_sign_and_pay_tips)
                .setNegativeButton(StringRes.com_close, this::onUnavailableDismissed)
                .showDialog();
    }

    /**
     * The dialog cannot be cancelled, so only the close button dismisses it, and that finishes the
     * activity.
     */
    private void showSendDialog(final Room binderObject) {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        String sendContact =
                getString(
                        binderObject.isUserType() ? StringRes.send_the_copy_to_other_2 : StringRes.send_the_copy_to_other);
        builder.setTitle(getString(StringRes.com_sign_processed, getString(StringRes.signature)))
                .setCancelableFlag(false)
                .setMessageText(sendContact)
                .setNegativeButton(StringRes.com_close, this::onSendDialogDismissed);
        builder.showDialog();
    }

    /**
     * 显示无法签名的提示
     */
    private void showCannotSignDialog() {
        new AlertDialogBuilder(requireContext())
                .setTitleRes(StringRes.error)
                .setMessageRes(StringRes.you_can_not_sign_this)
                .setNegativeButton(StringRes.com_close, this::onCannotSignDismissed)
                .showDialog();
    }

    /**
     * Name and initials must be non-blank after trimming, and either a stored signature path or a
     * live text bitmap must exist. Before the views are bound, the null inputs count as missing
     * and the null button is skipped.
     */
    private void updateConfirmButton() {
        boolean isEnableBtn = true;
        boolean isNameOk = (fullNameInput != null) && !TextUtils.isEmpty(fullNameInput.getText().toString().trim());
        boolean isInitOk = (initialsInput != null) && !TextUtils.isEmpty(initialsInput.getText().toString().trim());
        boolean isSignatureOk = !TextUtils.isEmpty(AnnotationManager.getInstance().getSignaturePath()) || hasSignatureBitmap();
        if (!isSignatureOk || !isInitOk || !isNameOk) {
            isEnableBtn = false;
        }
        if (confirmButton != null) {
            confirmButton.setEnabled(isEnableBtn);
        }
    }

    /**
     * Recycles any earlier bitmap first, so at most one text bitmap exists at a time. With font id
     * 0 it stops there and leaves no bitmap. An empty name falls back to the presenter's getPath()
     * value when a presenter exists.
     */
    private void renderTextSignature(String fullName) {
        recycleSignatureBitmap();
        Log.i(TAG, "createTextSignature: mLastFontId={}", mLastFontId);
        if (mLastFontId == 0) {
            return;
        }
        String userName;
        if (TextUtils.isEmpty(fullName) && presenter != null) {
            userName = presenter.getPath();
        } else {
            userName = fullName;
        }
        textSignatureBitmap = SignatureModel.createTextBitmap(userName, ResourcesCompat.getFont(requireContext(), mLastFontId));
        signatureImage.setImageBitmap(textSignatureBitmap);
    }

    private void onUnavailableDismissed(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    private void onSendDialogDismissed(DialogInterface dialog, int which) {

        requireActivity().finish();
    }

    private void onCannotSignDismissed(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    /**
     * In sign-now mode it opens ESignActivity for this binder and file. Otherwise it opens the
     * file at the feed sequence from the arguments (0 if absent) and finishes the host.
     */
    @Override
    public void showSaved() {
        if (signNow) {
            startActivity(
                    ESignActivity.createIntent(
                            requireContext(), binderObject.getBinderId(), signatureFile, 3));
        } else {
            BinderNavigator.openBinderFile(
                    getHostActivity(),
                    binderObject,
                    signatureFile,
                    false,
                    this.getArguments().getLong("file_page_feed_sequence", 0));
            ActivityNavigator.finishActivity(getHostActivity());
        }
    }

    @Override
    public void showDeleted() {
        requireActivity().finish();
    }

    /**
     * Only a text signature is handled here; an image from the editor was already stored in
     * onEditSignatureResult. The bitmap is saved, copied to a temp file, and that path is either
     * kept locally (anonymous) or sent to the user profile. saveFile with the full name runs in
     * every case.
     */
    @Override
    public void showRenamed() {
        // 更新签名文件
        if (hasSignatureBitmap() && signatureRenderer != null && signatureSaver != null) {
            signatureRenderer.saveSignatureImage(textSignatureBitmap);

            String signatureFilePath = signatureRenderer.copyToTempFile();
            if (!TextUtils.isEmpty(signatureFilePath)) {
                File file = new File(signatureFilePath);
                if (file.isFile() && file.exists()) {
                    if (anonymousSign) {
                        AnnotationManager.getInstance().setSignaturePath(signatureFilePath);
                    } else {
                        signatureSaver.updateUserSignature(
                                signatureFilePath, 10);
                    }
                }
            }
        }

        presenter.saveFile(
                fullNameInput.getText().toString(), 0, anonymousSign);
    }

    @Override
    public void showTitle(String title) {
        // The title value is not used. User-type rooms get the cannot-sign dialog and all others
        // get the unavailable dialog.
        if (binderObject.isUserType()) {
            showCannotSignDialog();
        } else {
            showUnavailableDialog();
        }
    }

    @Override
    public void showError() {
        // When the first pending signee is someone other than the current user, the send dialog
        // replaces the error toast.
        if (signatureFile.getFirstPendingSignee() != null) {
            User signee = signatureFile.getFirstPendingSignee().getUser();
            if (signee != null && !signee.isMyself2()) {
                showSendDialog(binderObject);
                return;
            }
        }
        Toast.makeText(AppContext.getContext(), StringRes.sign_unknown_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showClosed() {
        showSendDialog(binderObject);
    }

    @Override
    public void setPath(String path) {
        // An empty path leaves the name untouched. Setting the text fires fullNameWatcher, which
        // re-renders the text signature and refreshes the button.
        if (!TextUtils.isEmpty(path)) {
            fullNameInput.setText(path);
        }
    }

    /**
     * Signature
     */
    @Override
    public void showSignature(String path) {
        // The path is stored before the button is refreshed, so updateConfirmButton sees a
        // non-empty signature path.
        AnnotationManager.getInstance().setSignaturePath(path);
        if (signatureImage != null) {
            com.bumptech.glide.Glide.with(this).load(path).into(signatureImage);
        }
        updateConfirmButton();
    }

    @Override
    public boolean onExitRequested() {
        // Returning true consumes the exit in sign-now mode and asks for confirmation. Cancel just
        // closes the dialog.
        if (signNow) {
            new AlertDialogBuilder(requireActivity())
                    .setTitleRes(StringRes.sign_quit_title)
                    .setMessageRes(StringRes.sign_quit_message)
                    .setPositiveButton(StringRes.exit, this::onExitConfirmed)
                    .setNegativeButton(StringRes.cancel, null)
                    .showDialog();
            return true;
        }
        return false;
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        // Confirming the exit deletes the file through the presenter.
        if (presenter != null) {
            presenter.delete();
        }
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent busEvent) {
        // Only event type 227 is handled, and only when its payload is the very same object as
        // signatureFile (reference equality).
        if (busEvent.getType() == 227) {
            Document2 file = (Document2) busEvent.getPayload();
            if (file == signatureFile) {
                showSignedDialog();
            }
        }
    }

    private void showSignedDialog() {
        new AlertDialogBuilder(getContext())
                .setTitleRes(StringRes.congratulations)
                .setMessageRes(StringRes.it_has_landed_in_file_message)
                .setCancelableFlag(false)
                .setPositiveButton(StringRes.com_close, this::onCloseConfirmed)
                .showDialog();
    }

    private void onCloseConfirmed(DialogInterface dialog, int which) {
        // Posts event 222 before finishing the host activity.
        EventDispatcher.getInstance().post(new BusEvent(222));
        getHostActivity().finish();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_signature_initials_layout, container, false);
        // The listener returns false, so touches still reach child views while the keyboard is
        // hidden.
        rootView.setOnTouchListener((v, event) -> onRootTouch(v, event));
        return rootView;
    }

    private boolean onRootTouch(View v, MotionEvent e) {
        if (isTouchOutsideInput(e)) {
            ActivityNavigator.hideKeyboard(getHostActivity());
        }
        return false;
    }

    /**
     * Compares raw screen coordinates with the initials field's bounds, excluding the edges. For a
     * field at (100, 400) of size 300 by 80, a touch at (250, 450) is inside and one at (250, 500)
     * is outside. Only the initials field is checked, so a touch on the name field counts as
     * outside. A null field returns false.
     */
    private boolean isTouchOutsideInput(MotionEvent e) {
        if (initialsInput != null) {
            int[] l = {0, 0};
            initialsInput.getLocationOnScreen(l);

            int xInput = l[0];
            int yInput = l[1];

            // Input Screen边界
            int bInputxLeft = xInput;
            int bInputxRight = bInputxLeft + initialsInput.getWidth();
            int bInputyTop = yInput;
            int bInputyBottom = bInputyTop + initialsInput.getHeight();

            if (e.getRawX() > bInputxLeft && e.getRawX() < bInputxRight && e.getRawY() > bInputyTop && e.getRawY() < bInputyBottom) {
                // Input Screen范围内
                return false;
            } else {
                // 其它范围，关闭Input光标
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        BinderObjectVO binderObjectVO = ParcelUtils.unwrap(getArguments().getParcelable("BinderObjectVO"));
        if (binderObjectVO != null) {
            binderObject = binderObjectVO.toBinderObject();
        }

        BinderFileVO fileVO = ParcelUtils.unwrap(args.getParcelable("BinderFileVO"));
        if (fileVO != null) {
            signatureFile = fileVO.toSignatureFile();
        }

        signNow = getArguments().getBoolean("key_sign_now", false);
        anonymousSign = getArguments().getBoolean("key_anonymous_sign", false);

        // Icepick restores mLastFontId here, before anything reads it.
        Icepick.restoreInstanceState(this, savedInstanceState);

        signatureRenderer = new SignatureModel(AppContext.getAppInstance(), false);

        presenter = new FilePresenter();
        // The presenter gets the file first and then loads data for the room. Its view is bound
        // later, in onViewCreated.
        presenter.init(signatureFile);
        presenter.loadData(binderObject);

        signatureSaver = new SignaturePresenterImpl();
        signatureSaver.init(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventDispatcher.getInstance().register(this);

        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigateUpClicked);

        initialsInput = rootView.findViewById(IdRes.input_initials);
        initialsInput.addTextChangedListener(this);

        fullNameInput = rootView.findViewById(IdRes.input_name);
        fullNameInput.addTextChangedListener(fullNameWatcher);

        ConstraintLayout container = rootView.findViewById(IdRes.container_signature);
        // StateListDrawable uses the first matching state. The negative attribute matches while
        // the window lacks focus and shows the normal background; otherwise a focused container
        // gets the stroked background. Any failure, such as a drawable that is not a
        // GradientDrawable, is only logged and leaves the default background.
        try {
            StateListDrawable drawable = new StateListDrawable();
            int[] arrayOfInt = new int[1];
            arrayOfInt[0] = -android.R.attr.state_window_focused;
            drawable.addState(arrayOfInt, AppContext.getDrawable(ResourceIds.signature_container_bg_normal));
            GradientDrawable gd = (GradientDrawable) AppContext.getDrawable(ResourceIds.signature_container_bg_focused);
            gd.setStroke(
                    AppContext.getDimenPx(DimenRes.focus_stroke_width),
                    ColorUtils2.getThemeColor(container, ColorRes.focus_stroke_color));
            drawable.addState(new int[]{android.R.attr.state_focused}, gd);
            container.setBackground(drawable);
        } catch (Exception e) {
            Log.e(TAG, "set background error");
        }
        container.setOnClickListener(this);
        container.setOnFocusChangeListener(this);

        signatureImage = rootView.findViewById(IdRes.signature);
        signatureImage.setOnClickListener(this);
        rootView.findViewById(IdRes.edit_signature).setOnClickListener(this);
        confirmButton = rootView.findViewById(IdRes.confirm_button);
        confirmButton.setOnClickListener(this);

        if (presenter != null) {
            presenter.bindView(this);
            // Anonymous signing leaves the fields empty. Otherwise the initials are pre-filled,
            // which also fires onTextChanged, and the signature path is requested.
            if (!anonymousSign) {
                setInitialsText(presenter.getLabel());
                presenter.getSignaturePath();
            }
            updateConfirmButton();
        }

        signatureSession = new ActionObjectSubscriber();
        signatureSession.subscribe(signatureFile);
    }

    @Override
    public void onClick(View v) {
        // Confirm renames using the full name. The container, edit button and image all open the
        // editor.
        if (v.getId() == IdRes.confirm_button) {
            presenter.rename(fullNameInput.getText().toString());
        } else if (v.getId() == IdRes.container_signature
                || v.getId() == IdRes.edit_signature
                || v.getId() == IdRes.signature) {
            launchSignatureEditor();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onDestroy() {
        // The presenter is destroyed here, while its view was already detached in onDestroyView,
        // which runs earlier.
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners, bitmap, presenter view, file subscription and bus registration are all
        // released here to match what onViewCreated set up.
        initialsInput.removeTextChangedListener(this);
        fullNameInput.removeTextChangedListener(fullNameWatcher);

        recycleSignatureBitmap();

        if (presenter != null) {
            presenter.detachView();
        }

        if (signatureSession != null) {
            signatureSession.unsubscribe();
            signatureSession = null;
        }

        EventDispatcher.getInstance().unregister(this);
    }

    /**
     * Each edit to the initials asks the presenter for the signature path again.
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        if (presenter != null) {
            presenter.getSignaturePath();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    public void setInitialsText(String text) {
        if (initialsInput != null) {
            initialsInput.setText(text);
            if (!TextUtils.isEmpty(text)) {
                // Moves the cursor to the end of the pre-filled text.
                initialsInput.setSelection(text.length());
            }
        }
    }

    private void onNavigateUpClicked(View v) {
        if (getHostActivity() != null) {
            getHostActivity().onBackPressed();
        }
    }

    /**
     * Registered as a field initializer, so registration happens at construction, before the
     * fragment starts, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent>
            signLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), this::onEditSignatureResult);

    private void onEditSignatureResult(ActivityResult result) {
        Log.d(TAG, "mEditSignatureLauncher result={}", result);
        // Only an OK result with data is handled. A missing font id resets it to 0, which stops
        // text rendering.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent data = result.getData();
            mLastFontId = data.getIntExtra("font_id", 0);

            String signaturePath = data.getStringExtra("KEY_SIGN_FILE_PATH");
            AnnotationManager.getInstance().setSignaturePath(signaturePath);
            if (signatureImage != null) {
                // The image is cleared before the old bitmap is recycled, so the view never draws
                // a recycled bitmap.
                signatureImage.setImageDrawable(null);
            }
            recycleSignatureBitmap();
            if (signatureImage != null) {
                // The new image is loaded at the view's current size, and the button is refreshed
                // only when the image view exists.
                ImageLoader.loadImage(signaturePath, 0, 0,
                        signatureImage.getWidth(), signatureImage.getHeight(), signatureImage);
                updateConfirmButton();
            }
        }
    }

    /**
     * Package-visible so the Icepick injector can read and write it; 0 means no font chosen.
     */
    int mLastFontId;
    /**
     * Separate from the fragment's own TextWatcher, which serves the initials. Each name change
     * re-renders the text signature and refreshes the button.
     */
    private final TextWatcher fullNameWatcher =
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    renderTextSignature(fullNameInput.getText().toString());
                    updateConfirmButton();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
}
