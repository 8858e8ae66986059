/*
 * Keeps annotation tool state (tool type, stroke width and color, hidden and locked flags) and
 * forwards each change to two optional listeners, an AnnotationToolListener and a RenderListener.
 * Edit actions such as commit, cancel or setText hold no state and only relay to the
 * AnnotationToolListener when one is set. Changes to tool, stroke color or stroke width all go
 * through notifyChanged, which reports the tool type and its MeetTool form. No event goes out
 * until setListener or setRenderListener has been called.
 */
package app.melrovio;

import app.drawing.AnnotationElement;

public class AnnotationToolState implements AnnotationTool {
    private AnnotationToolListener listener;
    private ToolType tool = ToolType.None;
    private int strokeWidth;
    private int strokeColor;
    private RenderListener renderListener;
    private boolean hidden;
    private boolean locked;


    /**
     * Fires for tool, color and width changes alike, so a listener gets onToolTypeChanged with an
     * unchanged tool when only the stroke changed. The AnnotationToolListener is told first and
     * the render listener second.
     */
    private void notifyChanged() {
        if (listener != null)
            listener.onToolTypeChanged(this, tool);

        if (renderListener != null) {
            renderListener.onMeetToolChanged(this, toMeetTool(tool));
        }
    }

    /**
     * Eight types have a MeetTool counterpart here. Every other one, Ellipse included, falls to
     * MeetTool.None by the default branch, so it reaches the render listener as None.
     */
    private MeetTool toMeetTool(ToolType tool) {
        switch (tool) {
            case None:
                return MeetTool.None;
            case Handwriting:
                return MeetTool.Handwriting;
            case Highlight:
                return MeetTool.Highlight;
            case Arrow:
                return MeetTool.Arrow;
            case Line:
                return MeetTool.Line;
            case RoundRect:
                return MeetTool.RoundRect;
            case Eraser:
                return MeetTool.Eraser;
            case LaserPointer:
                return MeetTool.LaserPointer;
            default:
                return MeetTool.None;
        }
    }

    /**
     * Detaches both listeners but keeps the tool, stroke, hidden and locked values, so a listener
     * set later starts from the old state.
     */
    public void reset() {
        listener = null;
        renderListener = null;
    }

    @Override
    public void setSelection(int[] indexes) {
        if (listener != null)
            listener.onSelectionChanged(indexes);
    }

    @Override
    public void setText(String newText) {
        if (listener != null)
            listener.onTextChanged(newText);
    }

    @Override
    public void commit() {
        if (listener != null)
            listener.onEdited();
    }

    @Override
    public void clearSelection() {
        if (listener != null)
            listener.onCleared();
    }

    @Override
    public void finishEdit() {
        if (listener != null)
            listener.onFinished();
    }

    @Override
    public void cancel() {
        if (listener != null)
            listener.onCanceled();
    }

    @Override
    public void setTool(ToolType tool) {
        this.tool = tool;
        notifyChanged();
    }

    @Override
    public void setAnnotation(AnnotationElement annotation) {
        if (listener != null)
            listener.onAnnotationChanged(annotation);
    }

    @Override
    public void setStrokeColor(int color) {
        this.strokeColor = color;
        notifyChanged();
    }

    @Override
    public void setStrokeWidth(int width) {
        this.strokeWidth = width;
        notifyChanged();
    }

    @Override
    public void setLocked(boolean lock) {
        // The render listener hears the new lock value before the AnnotationToolListener gets
        // onToolChanged, and setHidden keeps the same order.
        this.locked = lock;
        if (renderListener != null) {
            renderListener.onLockChanged(this, lock);
        }

        if (listener != null)
            listener.onToolChanged(this);
    }

    @Override
    public void setHidden(boolean hide) {
        this.hidden = hide;
        if (renderListener != null) {
            renderListener.onHiddenChanged(this, hide);
        }

        if (listener != null)
            listener.onToolChanged(this);
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    @Override
    public boolean isHidden() {
        return hidden;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    public ToolType getTool() {
        return tool;
    }

    @Override
    public void setRenderListener(RenderListener renderListener) {
        this.renderListener = renderListener;
    }

    public void setListener(AnnotationToolListener listener) {
        this.listener = listener;
    }

    @Override
    public void setMeetTool(MeetTool tool) {
        // Routes through setTool, so a MeetTool change notifies both listeners just as a local
        // change does; unmapped MeetTool values become ToolType.None.
        this.setTool(ToolType.fromMeetTool(tool));
    }
}
