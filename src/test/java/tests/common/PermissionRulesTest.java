package tests.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;
import permission.PermissionHelper;
import permission.PermissionRequest;

/**
 * A feature asks for its permissions by request code: held ones grant at once, others go to the
 * system, and only an answer granting all of them reaches the feature.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRulesTest {

    private static PermissionRequest.Callback recorder(final List<String> events) {
        return new PermissionRequest.Callback() {
            @Override
            public void onPermissionGranted(int requestCode) {
                events.add("granted:" + requestCode);
            }

            @Override
            public void onPermissionDenied(int requestCode) {
                events.add("denied:" + requestCode);
            }
        };
    }

    @Test
    public void videoNeedsCameraAndMicrophoneAndBothMustBeGranted() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        List<String> events = new ArrayList<>();
        PermissionHelper.requestPermission(activity, PermissionHelper.TAKE_VIDEO, recorder(events));

        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertNotNull(asked);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        assertEquals(0, events.size());

        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("[denied:20171]", events.toString());

        // The answer was used up: a late duplicate reaches nobody.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("[denied:20171]", events.toString());
    }

    @Test
    public void heldPermissionGrantsAtOnceWithoutAsking() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        final List<Integer> granted = new ArrayList<>();
        PermissionHelper.requestPermissions(activity, PermissionHelper.TAKE_PHOTO, granted::add);

        assertEquals("[20170]", granted.toString());
        assertEquals(null, Shadows.shadowOf(activity).getLastRequestedPermission());
    }
}
