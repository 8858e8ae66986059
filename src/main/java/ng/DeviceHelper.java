package ng;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import app.core.AppContext;

/** What the device's own policy allows the app to show. */
public class DeviceHelper {
    private static final DeviceHelper INSTANCE = new DeviceHelper();

    public static DeviceHelper getInstance() {
        return INSTANCE;
    }

    /** True when a device policy turns the camera off, so photos and codes taken with it are hidden. */
    public boolean isPhotoDisabled() {
        Context context = AppContext.getContext();
        DevicePolicyManager dpm = context == null ? null
                : (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.getCameraDisabled(null);
    }
}
