package com.belrazo.meetsdk;

import com.belrazo.mxvideo.util.MXCamerasUtil;

/**
 * The device cameras a video can be taken with.
 */
public final class VideoCamera {
    private VideoCamera() {
    }

    public enum Facing {
        FRONT, BACK;

        /** The device camera id for this facing, or -1 when the device has none. */
        public int getCameraId() {
            return this == FRONT ? MXCamerasUtil.getFrontCameraId() : MXCamerasUtil.getBackCameraId();
        }

        public static Facing fromCameraId(int cameraId) {
            return cameraId == MXCamerasUtil.getFrontCameraId() ? FRONT : BACK;
        }
    }
}
