package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.List;

import app.core.AppContext;

/**
 * Helpers for launching crop, photo and video capture activities.
 */
public class CameraUtils {
    /**
     * Open an activity to crop the photo.
     *
     * @param context  the parent context
     * @param callback the parent fragment, which will be notified when the photo is cropped.
     * @param source   the source photo Uri
     */
    public static void cropImage(Context context, Fragment callback, Uri source) {
        // Every crop writes to the same cache file, so each result overwrites the previous one.
        Uri destination = Uri.fromFile(new File(context.getCacheDir(), "cropped"));
        callback.startActivityForResult(Crop.of(source, destination).asSquare().withMaxSize(400, 400).getIntent(context), Crop.REQUEST_CROP);
    }

    /**
     * Check if any app can handle the request
     *
     * @param context      the parent context
     * @param intentAction the input intent action to check
     * @return will return true if any app can handle the request.
     */
    public static boolean canHandleIntent(Context context, String intentAction) {
        // MATCH_DEFAULT_ONLY counts only activities that accept an implicit start. Returns false
        // when none match.
        List<ResolveInfo> cameraApps = context.getPackageManager().queryIntentActivities(new Intent(intentAction),
                PackageManager.MATCH_DEFAULT_ONLY);
        return cameraApps.size() > 0;
    }

    /**
     * Dispatch an Intent to take a photo.
     *
     * @param parent      the parent fragment
     * @param requestCode the image request code
     */
    public static void takePicture(Fragment parent, int requestCode) {
        Context context = AppContext.getContext();
        // A fixed file name, so each photo replaces the last one in the temp dir.
        File imgFile = new File(AppContext.getTempDir(), "taken_picture.jpg");
        Uri imgUri = FileUriUtil.getFileUri(AppContext.getContext(), imgFile);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);

        // Intent grant flags cover the data and clip data, not EXTRA_OUTPUT, so every resolving
        // camera app gets an explicit read/write grant on the output URI.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(takePictureIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, imgUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        parent.startActivityForResult(takePictureIntent, requestCode);
    }

    /**
     * Same setup as takePicture, but the caller picks the file and starts the intent.
     */
    public static Intent createImageCaptureIntent(File imgFile) {
        Context context = AppContext.getContext();
        Uri imgUri = FileUriUtil.getFileUri(AppContext.getContext(), imgFile);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);

        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(takePictureIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, imgUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return takePictureIntent;
    }

    /**
     * Start activity to record video
     *
     * @param parent      the parent fragment
     * @param requestCode the video request code
     */
    public static void recordVideo(Fragment parent, int requestCode) {
        // A null parent or a missing video app returns silently, and the pending-capture flag is
        // not set.
        if (parent == null) {
            return;
        }

        Context context = AppContext.getContext();
        if (!canHandleIntent(context, MediaStore.ACTION_VIDEO_CAPTURE)) {
            return;
        }

        Intent recordVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);


        parent.startActivityForResult(recordVideoIntent, requestCode);
        // Set only after the start request has been issued.
        AppContext.getAppState().setPendingCapture(true);
    }

    public static String tempPath;

    /**
     * Path must name a local file. It is wrapped in a file URI.
     */
    public static void cropImageFile(Context context, Fragment caller, String path) {
        cropImage(context, caller, Uri.fromFile(new File(path)));
    }

    public static void takePhoto(Fragment parent, int requestCode) {
        takePicture(parent, requestCode);
    }

    public static void takeVideo(Fragment parent, int requestCode) {
        recordVideo(parent, requestCode);
    }
}
