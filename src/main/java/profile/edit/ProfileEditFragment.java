/*
 * Lets the signed-in user edit their name, email and avatar picture, and hands the edited values
 * to a presenter. Once the view attaches, the presenter pushes the current account into
 * showProfile. After that, text watchers and the avatar flow keep the Save menu item enabled only
 * while hasChanges finds a difference. An avatar change runs from the popup menu through a
 * permission request, the camera or gallery, a crop step and onActivityResult into
 * applyPickedBitmap, which writes three sized image files whose paths are sent on save. Save
 * results come back through onFinish or showError, and the host hears about them through Callback.
 */
package profile.edit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.ui.common.DialogFragmentBase;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.util.Log;
import com.soundcloud.android.crop.Crop;

import app.core.AppContext;
import app.config.R;
import app.core.ClientManager;
import dialog.AlertDialogBuilder;
import app.flow2.UriFile;
import app.links.FeatureChecks;
import app.model.Account2;
import app.model.Group2;
import app.model.Item;
import mvp.MvpFragment;
import app.permission.PermissionManager;
import permission.PermissionHelper;
import app.util.AvatarUtil;
import app.util.CameraUtils;
import app.util.FilePicker;
import app.util.ImageRecycler;
import app.util.LogoGenerator;
import app.util.Preferences;
import app.util.SnackbarUtils;
import app.util.UserNameUtil;

import java.io.File;
import java.io.IOException;

public class ProfileEditFragment extends MvpFragment<ProfileEditPresenter> implements ProfileEditView {
    private static final String TAG = ProfileEditFragment.class.getSimpleName();
    private MXAvatarImageView avatarView;
    private TextInputEditText nameEdit;
    private EditText bioEdit;
    private TextInputEditText emailEdit;
    private TextWatcher textWatcher;
    private View passwordRow;
    private View ssoRow;
    private View bioRow;
    /**
     * Paths of the three image files written by applyPickedBitmap. They stay null until a picture
     * is applied and are passed to saveProfile as they are.
     */
    private String smallAvatarPath;
    private String mediumAvatarPath;
    private String largeAvatarPath;
    /**
     * Degrees to rotate the cropped bitmap. It is set from the camera file or the crop output and
     * reset to 0 each time the avatar is tapped.
     */
    private int avatarRotation = 0;
    /**
     * Set once a picked bitmap has been applied and never cleared, so after an avatar change
     * hasChanges stays true as long as the name is non-blank.
     */
    private boolean avatarChanged = false;
    private MenuItem saveMenuItem;
    private Callback callback;

    public ProfileEditFragment() {
        // The presenter must exist before onViewCreated, because attaching the view there
        // immediately triggers showProfile.
        presenter = new ProfilePresenter();
    }

    /**
     * Decides whether Save is enabled. A blank trimmed name disables it even when other fields
     * changed; otherwise any difference in name or email, or a changed avatar, enables it. The bio
     * is never compared.
     */
    private boolean hasChanges() {
        String strName = nameEdit.getText().toString().trim();
        Account2 user = presenter.getUser();
        if (TextUtils.isEmpty(strName)) {
            return false;
        } else if (isDifferent(user.getName(), strName)) {
            return true;
        } else if (isDifferent(user.getEmail(), emailEdit.getText().toString().trim())) {
            return true;
        } else return avatarChanged;
    }

    /**
     * Treats null and empty as equal, so a null stored email against an empty field counts as
     * unchanged. The second branch only runs when str1 is empty and str2 is not, so it always
     * returns true there.
     */
    private boolean isDifferent(String str1, String str2) {
        if (!TextUtils.isEmpty(str1)) {
            return !str1.equals(str2);
        } else if (!TextUtils.isEmpty(str2)) {
            return !str2.equals(str1);
        }

        return false;
    }

    @Override
    public void showProfile(final Account2 user) {
        loadAvatar(user);
        boolean external = user.isExternal();
        Group2 myProfile = ClientManager.getInstance().getUserContext().getGroup();
        // The limit is widened to the current name's length so that an existing longer name is not
        // cut off by setText; for example, a 60-character name with a configured limit of 50 gets
        // a filter of 60.
        int maxSize = Math.max(user.getName().length(), getResources().getInteger(R.integer.max_name_length));
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxSize)});
        nameEdit.setText(user.getName());
        // For external accounts only the password row is gated, on the group lock or the
        // edit-block check. For other accounts the avatar, password and SSO rows follow whether
        // the group is editable, and the password row is also disabled after an SSO login, which
        // is read from preferences with false as the default.
        if (external) {
            boolean e = myProfile.isProfileLocked() || FeatureChecks.isEditBlocked(user);
            passwordRow.setEnabled(!e);
        } else {

            boolean isSsoLoggedIn = (boolean) Preferences.get(getContext(),
                    "tag_sso_login", Boolean.FALSE);

            boolean enabled = myProfile.isProfileEditable();
            avatarView.setEnabled(enabled);
            passwordRow.setEnabled(enabled && !isSsoLoggedIn);
            ssoRow.setEnabled(enabled);
        }
        emailEdit.setText(user.getEmail());

        ssoRow.setVisibility(external ? View.GONE : View.VISIBLE);

        String bio = user.getBio();
        bioEdit.setText(bio);
        // The bio row is shown only for non-external users whose bio is non-empty.
        bioRow.setVisibility(TextUtils.isEmpty(bio) || external ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(), requestCode={}, resultCode={}", requestCode, resultCode);
        // Results that are not RESULT_OK are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Code 3 is the camera request started by takePhotoWithCamera. The rotation read from the
        // temp file here is kept so the crop result can use it.
        if (requestCode == 3) {
            File file = new File(AppContext.getTempDir(), "taken_picture.jpg");
            if (file.exists()) {
                // Here we need to check the Orientation of the taken picture if it matches with
                // the orientation of the retrieved image
                avatarRotation = AndroidUtils.getImageRotationFromPath(file.getAbsolutePath());
                CameraUtils.cropImageFile(getActivity(), this, file.getAbsolutePath());
            }
        } else if (requestCode == 2) {
            // Code 2 is the gallery request from pickPhotoFromGallery. Only paths ending in jpg,
            // jpeg or png that are at least 400 by 400 go on to cropping. Any other path gets a
            // format snackbar, and a small image gets a size dialog.
            if (getActivity() != null) {
                String path = UriFile.from(getActivity(), data.getData()).getPath();
                Log.d(TAG, "onActivityResult(), pick \"{}\"", path);
                if (path != null
                        && (path.endsWith("jpg") || path.endsWith("jpeg") || path.endsWith("png"))) {
                    // Crop feature
                    if (LogoGenerator.isImageLargeEnough(getActivity(), data.getData(), 400, 400)) {
                        CameraUtils.cropImage(getActivity(), this, data.getData());
                    } else {
                        showImageTooSmallError();
                    }
                } else {
                    SnackbarUtils.showSnackbarRes(avatarView, R.string.bad_file_format, Snackbar.LENGTH_SHORT);
                }
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            Log.d(TAG, "crop completed");
            try {
                // On Android N and above the rotation is read again from the cropped output,
                // replacing the camera value. Below N, the value from the camera branch is used,
                // or 0 after an avatar tap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    avatarRotation = AndroidUtils.getImageRotationFromUri(getContext(), Crop.getOutput(data));
                }
                Bitmap bitmap =
                        MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Crop.getOutput(data));
                if (avatarRotation != 0) {
                    bitmap = AndroidUtils.rotateBitmap(avatarRotation, bitmap);
                }
                applyPickedBitmap(bitmap);
            } catch (IOException e) {
                Log.e(TAG, "Error when get bitmap from data.", e);
                SnackbarUtils.showSnackbarRes(avatarView, R.string.Oops_something_is_wrong, Snackbar.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (nameEdit != null) {
            nameEdit.removeTextChangedListener(textWatcher);
        }
        super.onDestroyView();
    }


    /**
     * Turns the cropped bitmap into three files chosen by its size, previews one of them and marks
     * the avatar as changed. A size tier applies only when both sides exceed its bound, and below
     * that the original is saved instead. For example, 300x250 gets generated small and medium
     * images with the original as large, while 300x150 drops to the third tier because its height
     * is not over 200.
     */
    private void applyPickedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            Log.e(TAG, "onSelectPhoto(), REQUEST_CODE_CROP_FROM_CAMERA does not work");
            return;
        }

        // Check the image size
        int bmWidth = bitmap.getWidth();
        int bmHeight = bitmap.getHeight();
        if (bmWidth > 400 && bmHeight > 400) {
            smallAvatarPath = LogoGenerator.createSmallImage(bitmap);
            mediumAvatarPath = LogoGenerator.createMediumImage(bitmap);
            largeAvatarPath = LogoGenerator.createLargeImage(bitmap);
        } else if (bmWidth > 200 && bmHeight > 200) {
            smallAvatarPath = LogoGenerator.createSmallImage(bitmap);
            mediumAvatarPath = LogoGenerator.createMediumImage(bitmap);
            largeAvatarPath = LogoGenerator.saveImage(bitmap, true);
        } else if (bmWidth > 100 && bmHeight > 100) {
            smallAvatarPath = LogoGenerator.createSmallImage(bitmap);
            mediumAvatarPath = LogoGenerator.saveImage(bitmap, true);
            largeAvatarPath = LogoGenerator.saveImage(bitmap, true);
        } else {
            smallAvatarPath = LogoGenerator.saveImage(bitmap, true);
            mediumAvatarPath = LogoGenerator.saveImage(bitmap, true);
            largeAvatarPath = LogoGenerator.saveImage(bitmap, true);
        }
        // The preview prefers the medium file, then large, then small, skipping any path that came
        // back empty.
        if (!TextUtils.isEmpty(mediumAvatarPath)) {
            avatarView.setAvatarPicture(mediumAvatarPath);
        } else if (!TextUtils.isEmpty(largeAvatarPath)) {
            avatarView.setAvatarPicture(largeAvatarPath);
        } else if (!TextUtils.isEmpty(smallAvatarPath)) {
            avatarView.setAvatarPicture(smallAvatarPath);
        }

        // The bitmap is recycled once every file has been written, so it must not be used after
        // this point.
        ImageRecycler.recycleBitmap(bitmap);
        avatarChanged = true;
        updateSaveButton();
    }

    private void registerTextWatchers() {
        // Only onTextChanged does work: every edit to the name or email re-runs hasChanges through
        // updateSaveButton.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        nameEdit.addTextChangedListener(textWatcher);
        emailEdit.addTextChangedListener(textWatcher);
    }

    private void onNavigateBack(View v) {
        // Back navigation saves nothing; closing is left entirely to the host.
        if (callback != null) {
            callback.onClose();
        }
    }

    private boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            Editable nameEditText = nameEdit.getText();
            if (nameEditText != null && nameEditText.length() > getResources().getInteger(R.integer.max_name_length)) {
                showEmptyNameError();
            } else {
                // The name is trimmed but the email is sent as typed. The three avatar paths fill
                // the presenter's street, city and state parameters in that order.
                String strName = nameEdit.getText().toString().trim();
                presenter.saveProfile(strName, emailEdit.getText().toString(), smallAvatarPath, mediumAvatarPath, largeAvatarPath);
            }
            // Returns true only for the save item, so other toolbar items are reported as not
            // handled.
            return true;
        }
        return false;
    }

    /**
     * Shows the downloaded small avatar with initials, or only the initials if the download fails.
     * The names are captured before the request starts, and nothing happens if avatarView is not
     * bound yet.
     */
    private void loadAvatar(final Account2 user) {
        final String first = user.getFirstName();
        final String last = user.getLastName();
        if (avatarView != null) {
            AvatarUtil.loadSmallAvatar(user, new Item.DownloadCallback() {

                @Override
                public void onCompleted(String instanceId, String localPath) {
                    avatarView.setAvatar(localPath, UserNameUtil.buildInitials(first, last));
                }

                @Override
                public void onProgress(String s, long position, long total) {

                }

                @Override
                public void onError(String itemId, int errCode, String errMsg) {
                    avatarView.setAvatar(null, UserNameUtil.buildInitials(first, last));
                }
            });
        }
    }

    private void showAvatarMenu() {
        PopupMenu popupMenu = new PopupMenu(getContext(), avatarView);
        // Both choices lead through a permission request to an activity result that
        // onActivityResult handles.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.take_photo) {
                    takePhotoWithCamera();
                } else if (itemId == R.id.choose_photo) {
                    pickPhotoFromGallery();
                }
                return true;
            }
        });
        popupMenu.inflate(R.menu.avatar_options);
        popupMenu.show();
    }

    private void showImageTooSmallError() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        // The 400 by 400 figures in the message match the isImageLargeEnough check in the gallery
        // branch.
        builder.setTitle(R.string.oops).setMessage((AppContext.getString(
                R.string.Your_image_size_is_too_small_r_please_make_sure_the_width_and_hight_larger_than_x_and_try_again, 400,
                400))).setPositiveButton(R.string.ok, null);
        builder.show();
    }

    private void showEmptyNameError() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        // The dialog can't be cancelled, so it only closes through its button, which returns focus
        // to the name field via onErrorDialogOk.
        builder.setTitle(R.string.invalid_action)
                .setMessage(R.string.full_name_cannot_be_empty)
                .setPositiveButton(R.string.dismiss, (DialogInterface.OnClickListener) this::onErrorDialogOk)
                .setCancelable(false);
        builder.show();
    }

    private void pickPhotoFromGallery() {
        Log.d(TAG, "clickOnPickPhoto");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The picker opens only from the grant callback, so nothing happens here on denial.
            // Request code 2 routes the result to the gallery branch of onActivityResult.
            PermissionHelper.request(activity, 20151,
                    new PermissionManager.GrantCallback() {
                        @Override
                        public void onGranted(int requestId) {
                            FilePicker.openImagePicker(ProfileEditFragment.this,
                                    2, false);
                        }
                    });
        }
    }

    private void takePhotoWithCamera() {
        Log.d(TAG, "clickOnTakePhoto()");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The camera opens only after the grant, and request code 3 routes its result to the
            // camera branch of onActivityResult.
            PermissionHelper.request(activity, 20170,
                    new PermissionManager.GrantCallback() {
                        @Override
                        public void onGranted(int requestId) {
                            CameraUtils.takePicture(ProfileEditFragment.this,
                                    3);
                        }
                    });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is also stored in the inherited rootView field.
        return rootView = inflater.inflate(R.layout.fragment_profile_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> onNavigateBack(v));
        toolbar.setOnMenuItemClickListener(item -> onMenuItemSelected(item));
        // saveMenuItem must be bound before any text change, because updateSaveButton uses it
        // without a null check.
        saveMenuItem = toolbar.getMenu().findItem(R.id.menu_save);
        saveMenuItem.setEnabled(false); // Disable the save button by default.

        avatarView = view.findViewById(R.id.avatar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            avatarView.setForceDarkAllowed(false);
        }
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the rotation stops a later gallery pick from inheriting the rotation
                // of an earlier camera photo.
                avatarRotation = 0;
                showAvatarMenu();
            }
        });

        nameEdit = view.findViewById(R.id.name_edit);
        emailEdit = view.findViewById(R.id.email_edit);
        bioEdit = view.findViewById(R.id.bio_edit);
        passwordRow = view.findViewById(R.id.password_row);
        ssoRow = view.findViewById(R.id.sso_row);
        bioRow = view.findViewById(R.id.bio_row);
        // attachView calls showProfile right away, so every view above must be found first. The
        // watchers are added afterwards, so the initial setText calls do not run updateSaveButton.
        presenter.attachView(this);
        registerTextWatchers();
    }

    @Override
    public void onFinish() {
        // Calls onClose then onDone, whereas back navigation only calls onClose.
        if (callback != null) {
            callback.onClose();
            callback.onDone();
        }
    }

    @Override
    public void showError(int errorCode) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        DialogFragmentBase.Builder builder = new DialogFragmentBase.Builder(activity);
        // Code 3000 shows the other-company message, 400 the empty-name message and any other code
        // a generic failure. The fragment itself is passed as the button listener.
        if (errorCode == 3000) {
            builder.setTitle(R.string.Failed_to_update_profile)
                    .setMessage(R.string.This_account_alread_belonges_to_other_company)
                    .setPositiveButton(R.string.dismiss, this);
        } else if (errorCode == 400) {
            builder.setTitle(R.string.invalid_action)
                    .setMessage(R.string.full_name_cannot_be_empty)
                    .setPositiveButton(R.string.dismiss, this);
        } else {
            builder.setTitle(R.string.Update_profile_failed)
                    .setMessage(R.string.Oops_something_is_wrong)
                    .setPositiveButton(R.string.dismiss, this);
        }
        // The dialog is shown through the inherited showDialog with the tag "error".
        super.showDialog(builder.build(), "error");
    }

    private void onErrorDialogOk(DialogInterface dialog, int which) {
        nameEdit.requestFocusFromTouch();
    }

    private void updateSaveButton() {
        saveMenuItem.setEnabled(hasChanges());
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Implemented by the host. onClose fires on back and after saving; onDone fires only after
     * saving, including when the presenter finds nothing to save and calls onFinish directly.
     */
    public interface Callback {
        void onClose();

        void onDone();
    }
}
