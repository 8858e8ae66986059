package com.belrazo.meetsdk;

/**
 * The annotation tool as the meet's page renderer sees it: the tool in hand, stroke settings, and
 * whether annotating is locked or the annotations hidden. The renderer listens through
 * RenderListener.
 */
public interface MeetAnnotationTool {

    /** The tools the meet renderer draws with. */
    enum MeetTool {
        None, Handwriting, Highlight, Arrow, Line, RoundRect, Ellipse, Eraser, LaserPointer
    }

    /** The renderer's side: told of every tool, lock and visibility change. */
    interface RenderListener {
        void onMeetToolChanged(MeetAnnotationTool tool, MeetTool meetTool);

        void onLockChanged(MeetAnnotationTool tool, boolean locked);

        void onHiddenChanged(MeetAnnotationTool tool, boolean hidden);
    }

    void setStrokeColor(int color);

    void setStrokeWidth(int width);

    boolean isHidden();

    boolean isLocked();

    void setRenderListener(RenderListener listener);

    /** A tool change that came from the renderer. */
    void setMeetTool(MeetTool tool);
}
