package com.belrazo.meetsdk;

/**
 * One camera of the device as the video engine reports it: its id and which way it faces.
 */
public class CameraInfo {
    public enum Facing {
        Front,
        Back
    }

    private final String id;
    private final Facing facing;

    public CameraInfo(String id, Facing facing) {
        this.id = id;
        this.facing = facing;
    }

    public String getId() {
        return id;
    }

    public Facing getFacing() {
        return facing;
    }

    @Override
    public String toString() {
        return "CameraInfo{" + id + ", " + facing + "}";
    }
}
