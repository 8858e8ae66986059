package com.belrazo.meetsdk;

/** A change of the meet's video layout: the active speaker shown big, or everyone in a grid. */
public class LayoutChange {
    private final boolean speakerMode;
    private final boolean gridMode;

    public LayoutChange(boolean speakerMode, boolean gridMode) {
        this.speakerMode = speakerMode;
        this.gridMode = gridMode;
    }

    public boolean isSpeakerMode() {
        return speakerMode;
    }

    public boolean isGridMode() {
        return gridMode;
    }
}
